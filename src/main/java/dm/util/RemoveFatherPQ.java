package dm.util;

import dm.data.database.bintree.BinNodeEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * A bounded queue which keeps the entries with the smallest priorities and
 * reports the highest of them in {@link #firstPriority()}. When a child entry
 * is added, its father is removed from the queue.
 */
public class RemoveFatherPQ {
	
	/** the capacity */
	private int maxSize;

	/** the actual entries */
	private Map<BinNodeEntry, Double> contained = new HashMap<BinNodeEntry, Double>();
	
	/** the highest priority */
	protected double max;
	
	/** the entry with the highest priority */
	private BinNodeEntry maxE;
	
	/** 
	 * If more then one entry has the highest priority, they are no copied int this 
	 * set, otherwise this set is null
	 */
	private Set<BinNodeEntry> multipleMaxima = null;
	
	/** 
	 * Creates a {@link RemoveFatherPQ} with the given capacity
	 * @param maxSize the specified capacity. Must not be 0.
	 */
	protected RemoveFatherPQ (int maxSize) {
		this.maxSize = maxSize;
		this.max = Double.MAX_VALUE;
		this.maxE = null;
	}

	/**
	 * See {@link #removeFather} 
	 * (added just for compatibility reasons with {@link PriorityQueue}) 
	 */
	public void addSecure (double priority, Object obj, int maxSize) {
		removeFather (obj, priority);
	}
	
	/** 
	 * Returns the capacity of the queue.
	 * @return the capacity of the {@link RemoveFatherPQ}.
	 */
	public int getCapacity() {
		return maxSize;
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
	protected boolean removeFather (Object obj, double priority) {

		// check if the father is contained
		// if it, accept the new element (after checking the priority)
		// if all children with this priority have been removed
		// accept the new one whenever the priority is equal
		
		BinNodeEntry child = (BinNodeEntry) obj;
		boolean insert = false;
		boolean fatherFound = false;	// whether a father exists in the elements to be deleted
		
		// delete the father if it is in contained
		// if the new object is equally good then the maximum priority element or
		// if there are no elements of multipleMaxima left in Contained
		// insert the new element
		Double val = 
			child.getParent() == null ? null :
			contained.remove(child.getParent().getEntry());
		if (val != null) {	// the father was found
			if (val == max) {
				// try deleting the father from multipleMaxima if there is more
				// then one
				if (multipleMaxima == null) {
					// it can be recomputed if Capacity is large
					max = Double.MAX_VALUE;
				} else {
					// delete from multiple maxima
					boolean removed = 
						multipleMaxima.remove(child.getParent().getEntry());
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

		if (priority <= max || contained.size() < maxSize) {
			insert = true;
		}		

		if (insert) {
			assert ! contained.containsKey(child);
			boolean updateMax = true;	// cond.: priority < max || max deleted && cs < Capacity

			// if a referenced entry is to be deleted
			if (contained.size() >= maxSize) {
				if (multipleMaxima != null) {
					updateMax = false;
					if (priority == max) {
						// equally good as the current maxima: keep them all
						multipleMaxima.add(child);
					} else if (contained.size() - multipleMaxima.size() + 1 == maxSize) {
						// delete all and add the referenced one later on
						for (BinNodeEntry bne : multipleMaxima) {
							boolean removed = contained.remove(bne) != null;
							assert removed : "no success: " + bne.toString() +
							"for " + obj.toString() + " with " + priority;
						}
						multipleMaxima = null;
						updateMax = true;
					} else {
						assert (! (contained.size() - multipleMaxima.size() >= maxSize - 1));
						// leave all elements in Contained and add the new one later on
					}
				} else {
					assert contained.size() == maxSize;
					boolean removed = contained.remove(maxE) != null;
					assert contained.size() == 0 || 
							removed || maxE == child.getParent().getEntry(): 
					"for " + obj.toString() + " with " + priority;
				}
			}
			
			// now put the new or re-insert the old child with their new priority
			contained.put(child, priority);
			assert contained.size() <= maxSize + 
				(multipleMaxima == null ? 0 : multipleMaxima.size()) : 
					"cs: " + contained.size() + 
					", mms: " + (multipleMaxima == null ? 0 : multipleMaxima.size()) +
					", ms: " + maxSize +
					"; p: " + priority + ", max: " + max;
										
			if (! updateMax) {
				return fatherFound;
			}

			// do not set max (but maxE) here for it may be recomputed and updated 
			// previousely
			assert contained.size() <= maxSize ||
				multipleMaxima == null: multipleMaxima.toString() + 
				"\nof size " + multipleMaxima.size() + 
				", cs: " + contained.size() + 
				", mms: " + multipleMaxima.size() +
				", ms: " + maxSize +
				"; p: " + priority + ", max: " + max;

			// check forall contained elements whether it is as priority better
			// then the first one
			max = Double.NEGATIVE_INFINITY;
			Iterator<Map.Entry<BinNodeEntry, Double>> it = contained.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<BinNodeEntry, Double> e = it.next();
				if (e.getValue() > max) {
					max = e.getValue();
					maxE = e.getKey();
					multipleMaxima = null;
				} else if (e.getValue() == max) {
					if (multipleMaxima == null) {
						assert multipleMaxima == null || 
							contained.containsKey(maxE);
						multipleMaxima = new HashSet<BinNodeEntry>();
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
	public int size() {
		return contained.size();
	}
	/** 
	 * Returns the maximum priority in the PQ.
	 */
	public double firstPriority() {
		return max;
	}

	/** 
	 * (Re-)initializes the PQ, i.e. empties it.
	 */
	public void init (int c) {
		this.maxSize = c;
		this.max = Double.MAX_VALUE;
		this.maxE = null;
		this.contained.clear();
		this.multipleMaxima = null;
	}
	
}
