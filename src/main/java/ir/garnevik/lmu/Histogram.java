/*
 * Fixed-width histogram over positions in [0, max) whose bins accumulate arbitrary weights. add
 * validates the position, rotates it by a cyclic shift, and then getBinFor maps it to a bin by
 * binary search over keys, which hold the lower bounds of the bins. getData and getKeys return the
 * internal arrays themselves, so callers see later updates and any change they make alters the
 * histogram.
 */
package ir.garnevik.lmu;

import ir.beldelix.ArrayUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
* provides a simple histogram
* On create, the keys are filled with the lower bound of each bin. 
* The user can user keys as reference for e.g. position in image when drawing to matrix
* 
*/
public class Histogram implements IHistogram,Iterable<AbstractMap.SimpleEntry> {
	private double bins[];
	private double keys[];
	private final double max;
	private final double binWidth;
	private final double shift;
	
	public Histogram(double max, int binCount,double shift){
		// These checks run only when assertions are enabled.
		assert !Double.isNaN(max) : "max NaN";
		assert max>0 :"max <= 0:"+max;
		assert binCount>0 :"bincount <= 0:"+binCount;
		
		this.max=max;
		this.shift=shift;
		this.binWidth = max/binCount;
		this.bins =new double[binCount];
		this.keys = new double[binCount];
		this.bins=new double[binCount];
		for(int i=0;i<binCount;i++){
			keys[i]=i*binWidth;
		}
	}
	public Histogram(double max, int binCount){
		this(max,binCount,0.0);
	}

	@Override
	public void add(double pos, double value){
		if(Double.isNaN(pos) || pos >=max || pos < 0){
			throw new IllegalArgumentException("pos '"+pos+"' out of bounds [0-"+max+"[");
		}
		if(Double.isNaN(value)){
			throw new IllegalArgumentException("value is NaN");
		}
		// Cyclic shift: with max=360 and shift=5, pos 358 becomes (358+5+360)%360 = 3 and falls
		// into the first bin. A shift below -max-pos leaves a negative result, which getBinFor
		// rejects.
		pos=(pos+shift+max)%max;
		
		bins[getBinFor(pos)]+=value;
	}
	
	int getBinFor(double pos) {
		int bin = Arrays.binarySearch(keys, pos);
		if(bin<0){
			// A miss returns -(insertion point)-1, so this yields insertion point minus 1, the bin
			// whose lower bound precedes pos; keys 0,10,20 and pos 15 give -3, then bin 1.
			bin=-bin-2;
			if(bin<0){
				throw new IllegalArgumentException("Search position may not be negative; is '"+pos+"'");
			}
		}
		return bin;
	}

	@Override
	public double[] getData() {
		return bins;
	}

	@Override
	public void clear() {
		Arrays.fill(bins, 0);
	}
	
	@Override
	public String toString() {
		String[] s = new String[bins.length];
		for (int i=0;i<bins.length;i++)
			s[i] = String.format("%.2f", bins[i]);
        return "[" + ArrayUtils.join(s, ", ") + "]";
	}
	
	@Override
	public double[] getKeys() {
		return keys;
	}
	
	@Override
	public Iterator<AbstractMap.SimpleEntry> iterator() {
		List<AbstractMap.SimpleEntry> l = new ArrayList<AbstractMap.SimpleEntry>();
		for(int i=0;i<bins.length;i++){
			l.add(new AbstractMap.SimpleEntry(keys[i],bins[i]));
		}
		return l.iterator();
	}
}
