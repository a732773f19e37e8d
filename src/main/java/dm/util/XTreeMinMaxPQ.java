package dm.util;

import dm.data.DataObject;
import dm.data.database.bintree.BinNodeEntry;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.xtreeS.XNodeEntry;

/**
 * An X-Tree Compatible Priority Queue
 */
public class XTreeMinMaxPQ<T extends DataObject & MbrObject> extends MinMaxPQ
{
	private static final long serialVersionUID = 476181164103322730L;


	/**
	 * an XNodeEntry of the holding node
	 */
	protected XNodeEntry<T> entry = null;


	/**
	 * create a new queue of size k
	 * @param k size of the queue
	 * @param entry an XNodeEntry of the holding node
	 */
	public XTreeMinMaxPQ(int k, XNodeEntry<T> entry)
	{
		super(k);
		this.entry = entry;
	}


	/**
	 * Creates a k-queue with a defined maximum value. If the priority of the last element lies over this value,
	 * the value of this element has to be updated or, if it changes and is below the threshold, this element has to be inserted.
	 * @param k The size of the k-queue.
	 * @param maxVal The threshold value, over that elements won't be inserted.
	 * @param entry an XNodeEntry of the holding node
	 */
	public XTreeMinMaxPQ(int k, XNodeEntry<T> entry, double maxVal)
	{
		super(k, maxVal);
		this.entry = entry;
	}	


	/**
	 * Creates a k-queue with a defined maximum value. If the priority of the last element lies over this value,
	 * the value of this element has to be updated or, if it changes and is below the threshold, this element has to be inserted.
	 * @param initialSize The initial size of the backing array, should be equal to k.
	 * @param k The size of the k-queue.
	 * @param maxVal The threshold value, over that elements won't be inserted.
	 * @param entry an XNodeEntry of the holding node
	 */
	public XTreeMinMaxPQ(int initialSize, XNodeEntry<T> entry, double maxVal, int k)
	{		
		// Passes initialSize as k to the three-argument constructor, then replaces kMaxDists with
		// an XTreeRemoveFatherPQ sized by the real k.
		this(initialSize, entry, maxVal) ;
		kMaxDists = new XTreeRemoveFatherPQ<T>(k);
	}	

	
	/**
	 * return the XNodeEntry for the holding node given with constructing this object
	 * @return the XNodeEntry for the holding node
	 */
	public XNodeEntry<T> getMBRTEntry()
	{
		return this.entry;
	}	
	
	
	/**
	 * not implemented
	 */
	public BinNodeEntry<T> getEntry()
	{
		// This queue only carries an XNodeEntry, so callers must use getMBRTEntry instead.
		throw new UnsupportedOperationException("no BinNodeEntries in MBR-Tree-compatible queue");
	}	

	
	/**
	 * Inits the priority queue without reallocating memory. The maximum capacity of this <code>XTreeMinMaxPQ</code>
	 * is modified to the given size.
	 * @param maxSize new maximum size of this <code>XTreeMinMaxPQ</code>.
	 * @param maxDist The max distance/priority value.
	 * @param entry an XNodeEntry of the holding node
	 */
	@SuppressWarnings("unchecked")
	public void init(int maxSize, double maxDist, Object entry, int k)
	{
		// Resetting lastIndex empties the queue but keeps the backing array for reuse.
		lastIndex = 0;
		// A separate k-queue is kept only for k above 1, and an existing one is reused rather than
		// reallocated.
		if (k > 1)
		{
			if (kMaxDists != null)
				kMaxDists.init(k);
			else
				kMaxDists = new XTreeRemoveFatherPQ<T>(k);
		}
		else if (kMaxDists != null)
			kMaxDists = null;
		qMaxDist = maxDist;
		
		// The array only grows here, so its length may end above maxSize.
		while (queue.length < maxSize)
		{
			doubleQueue();
		}
		// An argument that is not an XNodeEntry throws ClassCastException here, after the other
		// fields were already reset.
		this.entry = (XNodeEntry<T>) entry;
	}



}
