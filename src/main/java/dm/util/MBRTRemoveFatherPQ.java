package dm.util;

import dm.data.database.index.mbrtree.NodeEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MBRTRemoveFatherPQ extends RemoveFatherPQ {

	/** the actual entries */
	protected Map<NodeEntry, Double> contained = new HashMap<NodeEntry, Double>();

	/** the entry with the highest priority */
	protected NodeEntry maxE;

	/** 
	 * If more then one entry has the highest priority, they are no copied int this 
	 * set, otherwise this set is null
	 */
	protected Set<NodeEntry> multipleMaxima = null;

	/** 
	 * Creates a {@link MBRTRemoveFatherPQ} with the given capacity
	 * @param maxSize the specified capacity. Must not be 0.
	 */
	protected MBRTRemoveFatherPQ(int maxSize) {
		super (maxSize);
	}

	/**
	 * Removes the father of the specified object and adds the specified object with an
	 * associated priority to the queue. If the new Object is equally good in 
	 * terms of the priority as the previous element with the highest 
	 * priority, it will be added to the set of equally good objects. If the 
	 * new object has a worse priority then the queue is full, it will not be
	 * inserted.
	 * @param obj the object to be inserted
	 * @param priority the priority of the object
	 * @return if the specified object is the child of an already contained 
	 * element, that element was removed.
	 */
	@Override
	protected boolean removeFather (Object obj, double priority) {

		NodeEntry child = (NodeEntry) obj;
		boolean insert = false;
		boolean fatherFound = false;	// whether a father exists in the elements to be deleted
		
		// delete the father if it is in contained
		// if the new object is equally good then the maximum priority element or
		// if there are no elements of multipleMaxima left in Contained
		// insert the new element
		Double val = 
			child.getParentNode() == null ? null :
			contained.remove(child.getParentNode().getParentEntry());
		if (val != null) {	// the father was found
			if (val == max) {
				// try deleting the father from multipleMaxima if there is more
				// then one
				if (multipleMaxima == null) {
					// it can be recomputed if Capacity is large
					max = Double.MAX_VALUE;
				} else {
					// delete from multiple maxima
					boolean removed = multipleMaxima.remove(
							child.getParentNode().getParentEntry());
					assert removed && multipleMaxima.size() >= 1 :
						"rm: " + removed + ", mms: " + multipleMaxima.size();
					maxE = multipleMaxima.iterator().next();
					if (multipleMaxima.size() == 1) {
						// maximum is unique now
						multipleMaxima = null;
					}
				}
			}
			insert = true;
			fatherFound = true;
		}

		if (priority <= max || contained.size() < getCapacity()) {
			insert = true;
		}		

		if (insert) {
			assert ! contained.containsKey(child);
			boolean updateMax = true;	// cond.: priority < max || max deleted && cs < Capacity

			// if a referenced entry is to be deleted
			if (contained.size() >= getCapacity()) {
				if (multipleMaxima != null) {
					updateMax = false;
					if (priority == max) {
						// equally good as the current maxima: keep them all
						multipleMaxima.add(child);
					} else if (contained.size() - multipleMaxima.size() + 1 == getCapacity()) {
						// delete all and add the referenced one later on
						for (NodeEntry bne : multipleMaxima) {
							boolean removed = contained.remove(bne) != null;
							assert removed : "no success: " + bne.toString() +
							"for " + obj.toString() + " with " + priority;
						}
						multipleMaxima = null;
						updateMax = true;
					} else {
						assert (! (contained.size() - multipleMaxima.size() >= getCapacity() - 1));
						// leave all elements in Contained and add the new one later on
					}
				} else {
					// if the element is better then the first element
					assert contained.size() == getCapacity() :
						contained.size() + " != " + getCapacity();
					boolean removed = contained.remove(maxE) != null;
					assert contained.size() == 0 || removed || 
					      maxE == child.getParentNode().getParentEntry(): 
					"for " + obj.toString() + " with " + priority;
				}
			}

			// now put the new or re-insert the old child with their new priority
			contained.put(child, priority);
			assert contained.size() <= getCapacity() + 
				(multipleMaxima == null ? 0 : multipleMaxima.size());
										
			if (! updateMax) {
				return fatherFound;
			}

			// do not set max (but maxE) here for it may be recomputed and updated 
			// previousely
			assert contained.size() <= getCapacity() ||
				multipleMaxima == null: multipleMaxima.toString() + 
				"\nof size " + multipleMaxima.size() + 
				", cs: " + contained.size() + 
				", mms: " + multipleMaxima.size() +
				", ms: " + getCapacity() +
				"; p: " + priority + ", max: " + max;

			// check forall contained elements whether it is as priority better
			// then the first one
			max = Double.NEGATIVE_INFINITY;
			Iterator<Map.Entry<NodeEntry, Double>> it = contained.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<NodeEntry, Double> e = it.next();
				if (e.getValue() > max) {
					max = e.getValue();
					maxE = e.getKey();
					multipleMaxima = null;
				} else if (e.getValue() == max) {
					if (multipleMaxima == null) {
						assert multipleMaxima == null || 
							contained.containsKey(maxE);
						multipleMaxima = new HashSet<NodeEntry>();
						multipleMaxima.add(maxE);
					}
					multipleMaxima.add(e.getKey());
				}
			}
			if (multipleMaxima != null && ! contained.containsKey(maxE)) {
				// update maxE in the multiple maxima list
				contained.put(maxE, max);
			}
		}

		return fatherFound;
	}

	/** 
	 * Returns the number of elements currently in the PQ.
	 */
	@Override
	public int size() {
		return contained.size();
	}

	/** 
	 * (Re-)initializes the PQ, i.e. empties it.
	 */
	@Override
	public void init (int c) {
		super.init(c);
		contained.clear();
	}

}
