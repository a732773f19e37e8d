package dm.util;

import dm.data.database.bintree.BinDataNodeEntry;
import dm.data.database.bintree.BinNodeEntry;

import java.util.Arrays;
import java.util.logging.Logger;

public class MinMaxPQ extends PriorityQueue {

	protected static final Logger log = Logger.getLogger(MinMaxPQ.class.getName());

	/** 
	 * This class represents element of the priority queue. It consists of an 
	 * priority value, a maximum distance and an associated object ({@link Object}).  
	 */
	protected final class Triple extends Pair {

		/** maximum distance of objects represented by this entry */ 
		public double maxDist = 0;

		/** 
		 * Creates a new Triple with the specified priority and object
		 * and additionaly the maxDist is set to 0 (the default values).
		 * @param priority the priority of the object
		 * @param object the object to be inserted 
		 */
		public Triple (double priority, Object object) {
			super (priority, object);
			log.fine ("Triple initialized with maxDist = 0");
		}

		/**
		 * Creates a new Triple with the specified values.
		 * @param minDist the minimum distance of objects represented by this entry
		 * @param maxDist the maximum distance of objects represented by this entry
		 * @param object the object associated to this triple.
		 */
		public Triple (double minDist, double maxDist, Object object) {
			super (minDist, object);
			this.maxDist = maxDist;
		}

		/**
		 * String representation of this triple
		 */
		@Override
		public String toString() {
			return prio + ", " + maxDist + ", " + obj.toString();
		}
	}

	/** 
	 * upper bound for the distance of the nearest neighbor (0NN)
	 * of the data rectangle
	 */
	protected double qMaxDist;

	/** 
	 * If the global k nearest neighbor upper bound is applied. This
	 * attribute is not null, if the global kNN algorithm is applied,
	 * i.e. several values are removed/inserted for each new entry
	 * added. 
	 */
	protected RemoveFatherPQ kMaxDists = null;

	/** The {@link BinNodeEntry} which is checked for the nearest neighbors */
	protected BinNodeEntry entry = null;

	/**
	 * Creates a new Priority Queue extended by functionality to prune unneccesary minDists
	 * for nearest neighbor searching (i.e. the k (currently 0-)nearest neighbor is bound 
	 * by the minimum value of all maximum distances of all previously inserted entries and 
	 * objects). The initial size of this queue is given.
	 * @param initialSize the initial size of the queue
	 */
	public MinMaxPQ (int initialSize) {
		this (initialSize, Double.MAX_VALUE);
	}

	/**
	 * Creates a new Priority Queue extended by functionality to prune unneccesary minDists
	 * for nearest neighbor searching (i.e. the k (currently 0-)nearest neighbor is bound 
	 * by the minimum value of all maximum distances of all previously inserted entries and 
	 * objects). The initial size of this queue is given.
	 * @param initialSize the initial size of the queue
	 * @param globalMaxDist the global bound of the k(=1)nn search
	 */
	public MinMaxPQ (int initialSize, double globalMaxDist) {
		if (initialSize <= 0) {
			throw new IllegalArgumentException("PQ of size " + initialSize + 
			" is useless");
		}
		queue = new Triple[initialSize];
		lastIndex = 0;
		asc = true;
		qMaxDist = globalMaxDist;
	}

	/** create a new MinMaxPQ for a node (root for this node == entry) */
	public MinMaxPQ (int initialSize, BinNodeEntry entry) {
		this (initialSize);
		this.entry = entry;
	}

	/** create a new MinMaxPQ for a node (root for this node == entry)
	 * with the given global bound for the k(=1)nn search */
	public MinMaxPQ (int initialSize, BinNodeEntry entry, double maxVal) {
		this (initialSize, maxVal);
		this.entry = entry;
	}

	/** 
	 * create a new MinMaxPQ for a node (root for this node == entry)
	 * which stores the k smallest maxdist in the topmost root
	 * levels of the m-tree
	 */
	public MinMaxPQ (int initialSize, BinNodeEntry entry, double maxVal, int k) {
		this (initialSize, entry, maxVal);
		if (k > 1) {
			kMaxDists = new RemoveFatherPQ(k);
		}
	}

	/**
	 *  tests if this item can possibly be inserted into the priority queue
	 * @param minDist the minimum distance of objects represented by this entry
	 * @param maxDist the maximum distance of objects represented by this entry
	 * @param obj the object associated to this triple.
	 */
	public void addSecure (double minDist, double maxDist, Object obj) {
		if (kMaxDists == null 
				&& queue[0] != null
				&& maxDist < firstPriority()) {
			lastIndex = 1;
			queue[0].prio = minDist;
			queue[0].obj = obj;		// maybe it should be a new pair
			((Triple) queue[0]).maxDist = maxDist;
			setQMaxDist (maxDist, obj);
			return;
		}
		if (size() >= queue.length) {
			// then check whether it can be in
			// this code is now run through for each added element, maybe optimize it
			if (minDist < getQMaxDist()) {				// if it is small enough for kNN..
				// allow entries greater than the first, if it is a knn search
				// otherwise minDist has to be < max
				if (kMaxDists == null 
						&& maxDist < val(0)) {
					removeFirst();
				} else {
					// if not we can doubleSize the queue, since it is then important for searching
					doubleQueue();
				}
				add (minDist, maxDist, obj);
			}
		} else {
			add (minDist, maxDist, obj);
		}
	}

	@Override
	public void doubleQueue() {
		Triple[] newQueue = new Triple[queue.length * 2];
		newQueue = Arrays.copyOf((Triple[]) queue, queue.length * 2, newQueue.getClass());
		queue = newQueue;
	}

	/**
	 * Add a new {@link Triple} to this {@link PriorityQueue}.
	 */
	public void add (double minDist, double maxDist, Object obj) {
		setQMaxDist (maxDist, obj);
		queue[lastIndex] = new Triple (minDist, maxDist, obj);
		lastIndex++;
		sift_up();
	}

	boolean tidyUp = false;
	/** 
	 * this is in fact not usefull when things are such that
	 * you have lots of possible 0-nearest neighbors
	 */
	protected void sift_up_useless() {
		int akt = lastIndex;
		int comp = akt/2;
		Triple x = (Triple) queue[akt - 1];
		while (comp > 0 && val(comp-1) > x.prio) {
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = akt / 2;
		}
		queue[akt - 1] = x;

		tidyUp = true;
		while (firstPriority() == Double.NEGATIVE_INFINITY) {
			removeFirst();
		}
		tidyUp = false;
		assert firstPriority() != Double.NEGATIVE_INFINITY : 
			"for " + queue[akt - 1].toString() + " at " + akt
			+ " [" + ((BinDataNodeEntry) x.obj).getObj().getPrimaryKey();
	}

	private void sift_up_useless(int index) {
		int akt = index;
		int comp = akt/2;
		Triple x = (Triple) queue[akt - 1];
		while (comp > 0 && val(comp-1) > x.prio) {
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = akt / 2;
		}
		queue[akt - 1] = x;
	}

	protected void sift_down_useless() {
		int akt = 1;
		int comp = 2 * akt;
		Triple x = (Triple) queue[akt - 1];
		if (comp < lastIndex && val(comp) < val(comp - 1)) {
			++comp;
		}
		while (comp <= lastIndex	&& val(comp - 1) < x.prio){
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = 2 * akt;
			if (comp < lastIndex && val(comp) < val(comp - 1)) {
				++comp;
			}
		}
		queue[akt - 1] = x;
	}

	/* (non-Javadoc)
	 * @see dm.util.PriorityQueue#sift_up_rev()
	 */
	@Override
	protected void sift_up_rev() {
		throw new UnsupportedOperationException("This method was implemented under "+
		"false assumptions, should not be called yet");
	}

	protected void sift_up_rev(int index) {
		throw new UnsupportedOperationException("This method was implemented under "+
		"false assumptions, should not be called yet");		
	}

	/* (non-Javadoc)
	 * @see dm.util.PriorityQueue#sift_down_rev()
	 */
	@Override
	protected void sift_down_rev() {
		throw new UnsupportedOperationException("This method was implemented under "+
		"false assumptions, should not be called yet");
	}

	/**
	 * @return the entry
	 */
	public BinNodeEntry getEntry() {
		return entry;
	}

	/**
	 * @return the qMaxDist
	 */
	public double getQMaxDist() {
		if (kMaxDists != null) {
			if (kMaxDists.size() >= kMaxDists.getCapacity()) {
				return kMaxDists.firstPriority();
			} else {
				return Double.MAX_VALUE;
			}
		}
		return qMaxDist;
	}

	/**
	 * @param newQMaxDist the qMaxDist to set
	 */
	protected void setQMaxDist(double newQMaxDist, Object obj) {
		if (kMaxDists != null) {
			kMaxDists.addSecure(newQMaxDist, obj, kMaxDists.getCapacity());
			if (qMaxDist < newQMaxDist) {
				qMaxDist = newQMaxDist;
			}
		} else {
			if (qMaxDist > newQMaxDist) {
				qMaxDist = newQMaxDist;
			}
		}
	}

	/**
	 * Removes the smallest element of the PQ.
	 * @return the smallest element of the PriorityQueue. 
	 * @see dm.util.PriorityQueue#removeFirst()
	 */
	@Override
	public Object removeFirst () {
		Object res = super.removeFirst();
		return res;
	}

	/**
	 * Empties the queue for its reuse, which
	 * {@link #init(int, double, Object, int)} then sets up.
	 */
	public void init() {
		Arrays.fill(queue, 0, lastIndex, null);
		lastIndex = 0;
	}

	/**
	 * (Re-)initializes the queue with the given minimum capacity, global bound,
	 * entry and k (a k-bound queue is only used for k > 1).
	 */
	public void init(int maxSize, double maxDist, Object entry, int k) {
		lastIndex = 0;
		if (k > 1) {
			if (kMaxDists != null) {
				kMaxDists.init(k);
			} else {
				kMaxDists = new RemoveFatherPQ(k);
			}
		} else if (kMaxDists != null) {
			kMaxDists = null;
		}
		qMaxDist = maxDist;
		while (queue.length < maxSize) {
			doubleQueue();
		}
		this.entry = (BinNodeEntry) entry;
	}

}
