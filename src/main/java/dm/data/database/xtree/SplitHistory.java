/*
 * BitSet in which bit i marks dimension i as having been used for a split; getCommonSplitDimension
 * ANDs every history in a vector and lists the dimensions set in all of them, ascending, as
 * Integers.
 */
package dm.data.database.xtree;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;

public class SplitHistory extends BitSet{	
	// Bit i is set if dimension i belongs to the split history
	
	public void setSplitDimension(int dimension){
		set(dimension);
	}
	
	public SplitHistory getSplitHistory(){
		return this;
	}
	
	/**
	 * An empty vector fails, because element 0 is read first.
	 */
	public static ArrayList getCommonSplitDimension(Vector splitHistoriesVector){
		ArrayList commonDimensions = new ArrayList();
		// Cloned so the first history is not changed by the AND.
		BitSet check = (BitSet) ((BitSet)splitHistoriesVector.get(0)).clone();
		for (int i=0; i<splitHistoriesVector.size(); i++){
			check.and((BitSet)splitHistoriesVector.get(i));
		}
		for (int i = check.nextSetBit(0); i >= 0; i = check.nextSetBit(i+1)) {
			commonDimensions.add(new Integer(i));  
		}
		return commonDimensions;
	}

}
