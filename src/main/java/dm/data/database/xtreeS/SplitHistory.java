package dm.data.database.xtreeS;

import dm.data.featureVector.properties.LargeProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

final public class SplitHistory implements Serializable {


	/**
	 * Serial ID
	 */
	final private static long serialVersionUID = -340123050472355300L;


	/**
	 * A bit set which represents on which axis of a MBR the node has been split in
	 * the past.
	 */
	private LargeProperties dimBits;


	/**
	 * Ctor for constructing an empty history for a node.
	 *
	 * @param dim -
	 * 	The dimensionality of the vector space
	 */
	public SplitHistory(int dim) {
		dimBits = new LargeProperties(dim);
	}


	/**
	 * Ctor. for cloning the split history
	 *
	 * @param lp
	 * @throws CloneNotSupportedException
	 */
	public SplitHistory(LargeProperties lp) throws CloneNotSupportedException {
		dimBits = (LargeProperties) lp.clone();
	}


	/**
	 * Sets the particular dimension as one of the dimensions already
	 * seen by the previous split history
	 *
	 * @param dimension
	 */
	public void setDim(int dimension) {
		dimBits.setProperty(dimension);
	}


	/**
	 * Retrieve all the common dimensions of the split history between
	 * the child nodes.
	 *
	 * @param splitHistories
	 */
	public static Collection<Integer> getCommonDimensions(Collection<SplitHistory> splitHistories) {
		// Return an ordered collection
		Collection<Integer> common = new Stack<Integer>();

		// Retrieve bit set shared between all of them
		Iterator<SplitHistory> it = splitHistories.iterator();
		LargeProperties checkSet = null;
		try {
			checkSet = (LargeProperties) it.next().dimBits.clone();
		} catch (CloneNotSupportedException ex) {
			Logger.getLogger(SplitHistory.class.getName()).log(Level.SEVERE, null, ex);
		}
		while (it.hasNext()) {
			SplitHistory sh = it.next();
			checkSet.intersect(sh.dimBits);
		}

		// Iterate through common array
		int i = 0;
		Iterator<Boolean> bIt = checkSet.iterator();
		while (bIt.hasNext()) {
			if (bIt.next()) {
				common.add(i);
			}
			i++;
		}

		// Return set
		return common;
	}


	public String toString() {
		return dimBits.toString();
	}


	/**
	 * Returns a clone of the object. Whatever is inside it is also cloned.
	 */
    public Object clone() throws CloneNotSupportedException {
		return new SplitHistory(dimBits);
    }

}
