/*
 * Accumulates weighted entries into equal-width bins over [min, max). Each entry's value is split
 * linearly between the bin holding its shifted position and one neighbouring bin, and the
 * neighbours wrap from the last bin to the first and back. The constructor precomputes each bin's
 * start key, and add locates the bin through getKeyPosFor. getData and getKeys hand out the
 * internal arrays, so callers see later adds and clears.
 */
package ir.garnevik.lmu;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * wraps up a weighted histogram where each entry
 * is split between the 2 nearest bins.
 * the bins wrap around at the ends, which suits angles.
 */
public class Interpolated1DHistogram implements IHistogram{
	final double min;
	final double max;
	final double[] bins;
	final double binWidth;
	private final double shift;
	private final double keys[];
	private final double accuracy;
	
	/**
	 * same as @see this(min=0,max,bins)
	 * @param max
	 * @param bins
	 */
	public Interpolated1DHistogram(double max, int bins) {
		this(0d,max,bins,0d);
	}
	/**
	 * same as @see this(min=0,max,bins)
	 * @param max
	 * @param bins
	 * @param shift
	 * all entries will be shifted by this amount
	 */
	public Interpolated1DHistogram(double max, int bins, double shift) {
		this(0d,max,bins,shift);
	}
	/**
	 * 
	 * @param min
	 * @param max
	 * @param binCount
	 * @param shift - added to each position add(pos, *)
	 * not tested with min != 0
	 */
	public Interpolated1DHistogram(double min, double max, int binCount, double shift) {
		if(min>=max)
			throw new IllegalArgumentException("min must be > max. But was "+min+" / "+max);
		if(min!=0 && shift != 0){
			throw new UnsupportedOperationException("min != 0 AND shift != 0 not yet supported (tested)");
		}
		this.min = min;
		this.max = max;
		this.shift = shift;
		this.binWidth = (this.max-this.min)/binCount;
		assert binWidth >0 : "binWidth must be > 0 but was: "+ binWidth;
		// Positions closer than a tenth of a bin width to a bin's midpoint go wholly to that bin
		// instead of being split.
		this.accuracy = binWidth/10d;
		
		this.keys = new double[binCount];
		this.bins =new double[binCount];
		
		for(int i=0;i<binCount;i++){
			keys[i]=this.min+i*binWidth;
		}
	}
	
	@Override
	public void add(double pos, double value){
		if( Double.isNaN(pos) || Double.isNaN(value) ){
			throw new IllegalArgumentException("pos or value is NaN: "+pos+"; "+value);
		}
		if(pos<min || pos>=max){
			throw new IllegalArgumentException("value must be in ["+min+", "+max+"[ but was: "+pos);
		}
		// The shift is applied after the range check, and results at or past max wrap by modulo.
		// For example, with max 360, shift 20 and pos 350, the position becomes 370 and then 10.
		// This wrap assumes min is 0, which the constructor enforces whenever shift is non-zero.
		pos+=shift;
		if(pos>=max)
			pos%=max;
		int index1 = getKeyPosFor(pos);
		double b1 = getKeyFor(pos);
		// Example: 36 bins over [0,360) give width 10. For pos 27, the bin is index 2 with key 20
		// and mid 25, so weight is 0.2: bin 2 gets 0.8·value and bin 3 gets 0.2·value.
		double mid = b1+0.5*binWidth;
		
		if(Math.abs(pos-mid)<accuracy){
			raiseWeight(index1, value);
		}else{
			if(pos>mid){
				int index2 = index1+1>=bins.length?0:index1+1;
				double weight = (pos-mid)/binWidth;
				
				raiseWeight(index1, (1-weight)*value);
				raiseWeight(index2, weight*value);
			} else if(pos<mid){
				//pos lies before mid
				int index2=index1-1<0?bins.length-1:index1-1;
				double weight = (mid-pos)/binWidth;
				raiseWeight(index1, (1-weight)*value);
				raiseWeight(index2, weight*value);
			}
		}
	}
	
	@Override
	public double[] getData() {
		return bins;
	}
	
	@Override
	public double[] getKeys() {
		return keys;
	}
	
	@Override
	public void clear() {
		Arrays.fill(bins, 0d);
	}
	
	/**
	 * Linear scan that returns the index of the last key not above pos; positions past the final
	 * key map to the last bin.
	 */
	int getKeyPosFor(double pos){
		for(int i=1;i<keys.length;i++){
			if(pos<keys[i]){
				return i-1;
			}
		}
		return keys.length-1;
	}
	double getKeyFor(double pos){
		int i=getKeyPosFor(pos);
		return keys[i];
	}
	/**
	 * Steps one bin width forward, wrapping past the last key back to the first; getPreviousKey
	 * mirrors this backwards.
	 */
	double getNextKey(double k){
		k+=binWidth;
		if(k>keys[keys.length-1]){
			k=keys[0];
		}
		return k;
	}
	double getPreviousKey(double k){
		k-=binWidth;
		if(k<keys[0]){
			k=keys[keys.length-1];
		}
		return k;
	}
	
	private void raiseWeight(int index, double value) {
		assert !Double.isNaN(value) : "value is NaN";
		bins[index]+=value;
	}
	
	/**
	 * Pairs each bin's start key with its accumulated weight, in bin order.
	 */
	public List<AbstractMap.SimpleEntry<Double,Double>> toList(){
		List<AbstractMap.SimpleEntry<Double,Double>> list = new ArrayList<AbstractMap.SimpleEntry<Double,Double>>(bins.length);
		for(int i=0;i<bins.length;i++){
			list.add(new AbstractMap.SimpleEntry<Double,Double>(keys[i],bins[i]));
		}
		return list;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(keys.length*4*2);
		for(int i=0;i<bins.length;i++){
			sb.append(String.format("%7.2f : %7.2f%n", keys[i], bins[i]));
		}
		return sb.toString();
	}
}
