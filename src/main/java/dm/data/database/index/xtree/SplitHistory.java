package dm.data.database.index.xtree;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

/** Represents the split history of an XTree node.  */
public final class SplitHistory implements Serializable {

	// ID for serialization
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

	// marks dimensions, that were already split
	private BitSet dimBits;

	
	@Override
	protected Object clone() {
		return new SplitHistory(dimBits);
	}
	
	private SplitHistory(BitSet dimBits){
		this.dimBits = (BitSet)dimBits.clone();
	}
	
	/** Constructs a new, empty history.
	 * 
	 * @param dimensionality The dimensionality of the MBR->the objects by which this node is represented.*/
	public SplitHistory(int dimensionality) {
		dimBits = new BitSet(dimensionality);
	}
	
	/** Call this, if a branch was split along the given dimension. */
	public void addDimension(int dimension) {
		dimBits.set(dimension);
	}
	
	/** Calculates the split dimensions which are common to all history given in histories.
	 * @param splitHistories<em>-- the histories to check </em>
	 * @return	A stack of integers, containing all dimensions which were split in all given histories. */
	public static Collection<Integer> getCommonDimensions(Collection<SplitHistory> splitHistories) {
		
		Collection<Integer> common = new Stack<Integer>();
		
		//Get the dim-bits of the first history ...
		Iterator <SplitHistory>it = splitHistories.iterator();
		BitSet checkSet = (BitSet)it.next().dimBits.clone();
		//... and join with all others.
		while(it.hasNext()) checkSet.and(it.next().dimBits);
		
		int pos = checkSet.nextSetBit(0);
		while (pos >= 0 ) {
			common.add(pos);
			pos = checkSet.nextSetBit(pos+1);
		}
		
		return common;
	}
	
	@Override
	public String toString(){
		return dimBits.toString();
	}
}
