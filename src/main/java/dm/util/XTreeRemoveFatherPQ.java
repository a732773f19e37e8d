package dm.util;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.xtreeS.XNodeEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XTreeRemoveFatherPQ<T extends DataObject & MbrObject>  extends RemoveFatherPQ
{
	protected Map<XNodeEntry<T>, Double> contained = new HashMap<XNodeEntry<T>, Double>();
	protected XNodeEntry<T> maxE;	// points to one of the maxima, if any exist
	protected Set<XNodeEntry<T>> multipleMaxima = null;	// in case of multiple maxima, the other ones are stored here; for all other cases, it should be null
	
	protected XTreeRemoveFatherPQ(int maxSize)
	{
		super(maxSize);
	}

	
	protected boolean removeFather(Object obj, double priority)
	{
		@SuppressWarnings("unchecked")
		XNodeEntry<T> child = (XNodeEntry<T>) obj;
		
		boolean insert = false;
		boolean fatherFound = false;
		Double val = (child.getParentNode() == null ? null : contained.remove(child.getParentNode().getParentEntry()));
		if (val != null)
		{
			// parent entry found!
			// check, if we had a maximum value here:
			if (val.doubleValue() == max)
			{
				// if we removed multiple elements with the same maximum-score,
				// we can keep these; the only thing which changes is that another
				// entry becomes the maxE-entry
				if (multipleMaxima == null)
					max = Double.MAX_VALUE;
				else
				{
				    boolean removed = multipleMaxima.remove(child.getParentNode().getParentEntry());
				    assert removed && multipleMaxima.size() >= 1 : "rm: " + removed + ", mms: " + multipleMaxima.size();
				    
					maxE = multipleMaxima.iterator().next();
				    if (multipleMaxima.size() == 1)
				    	multipleMaxima = null;
				}
			}
			insert = true;
			fatherFound = true;
		}
		
		// check our cap:
		if (priority <= max || contained.size() < getCapacity())
			insert = true;

		if (insert)
		{
			assert !contained.containsKey(child);
			boolean updateMax = true;
			// check, if we have to remove an element from the PQ
			// due to our cap:
			if (contained.size() >= getCapacity())
			{
				if (multipleMaxima != null)
				{
					// several elements have the same score,
					// so we don't have to call the update of the max-score
					updateMax = false;

					if (priority == max)
					{
						// simply insert it here:
						multipleMaxima.add(child);
					}
					else
					{
						if (contained.size() - multipleMaxima.size() + 1 == getCapacity())
						{
							// we insert a new element (that's the +1) and have to remove an element
							// that's the -1;
							// meaning, we have to remove all elements that have same maximum score,
							// because the QPm has now only one maximum left

							for (XNodeEntry<T> bne : multipleMaxima)
							{
								boolean removed = contained.remove(bne) != null;
								assert removed : "no success: " + bne.toString() + "for " + obj.toString() + " with " + priority;
							}
							multipleMaxima = null;
							updateMax = true;
						}	
						else
							// have to maintain that
							// we are still remodelling the cap here
							assert contained.size() - multipleMaxima.size() < getCapacity() - 1;
					}
				}
				else
				{
					// removing the maximum might not always be valid for the inner nodes here,
					// because these nodes might already be in the queue and thus could also
					// be removed

					assert contained.size() == getCapacity() : contained.size() + " != " + getCapacity();
					boolean removed = contained.remove(maxE) != null;
					assert contained.size() == 0 || removed || maxE == child.getParentNode().getParentEntry() : "for " + obj.toString() + " with " + priority; // may get 0, if we remove the mbrt-node in this pq in inner nodes
				}
			}
			
			// add child to this NPQ:
			contained.put(child, priority);
			assert contained.size() <= getCapacity() + (multipleMaxima == null ? 0 : multipleMaxima.size());

			if (!updateMax)
				return fatherFound;
			
			// update our cap:
			assert contained.size() <= getCapacity() || multipleMaxima == null : multipleMaxima.toString() + "\nof size " + multipleMaxima.size() + ", cs: " + contained.size() + ", mms: " + multipleMaxima.size() + ", ms: " + getCapacity() + "; p: " + priority + ", max: " + max;
			max = Double.NEGATIVE_INFINITY;
			Iterator<Map.Entry<XNodeEntry<T>, Double>> iterator = contained.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<XNodeEntry<T>, Double> e = iterator.next();
				if (e.getValue().doubleValue() > max)
				{
					max = e.getValue().doubleValue();
					maxE = (XNodeEntry<T>) e.getKey();
					multipleMaxima = null;
				}
				else if (e.getValue().doubleValue() == max)
				{
					if (multipleMaxima == null)
					{
						assert multipleMaxima == null || contained.containsKey(maxE);
						multipleMaxima = new HashSet<XNodeEntry<T>>();
						multipleMaxima.add(maxE);
					}
					multipleMaxima.add(e.getKey());
				}
			}
			// restore max-entry, if possible:
			if (multipleMaxima != null && !contained.containsKey(maxE))
				contained.put(maxE, max);
		}

		return fatherFound;
	}
	
	public int size()
	{
		return contained.size();
	}
	
	
	public void init(int k)
	{
		super.init(k);
		contained.clear();
	}

}
