package dm.util;

import dm.data.database.bintree.BinNodeEntry;
import dm.data.database.index.mbrtree.NodeEntry;

/**
 * Priority Queue based on the MinMaxPriorityQueue that includes a NodeEntry. The
 * entry holds the MBR.
 */
public class MBRTMinMaxPQ extends MinMaxPQ {

	/**
	 * Saves the Entry where the find happens
	 */
	protected NodeEntry entry = null;

	/**
	 * Constructor creates an object of MBRTMinMaxPQ.
	 * 
	 * @param size
	 *            initialSize
	 * @param entry
	 */
	public MBRTMinMaxPQ(final int size, final NodeEntry entry) {
		super(size);
		this.entry = entry;
	}

	public MBRTMinMaxPQ(final int size, final NodeEntry entry, double maxDist) {
		super(size, maxDist);
		this.entry = entry;
	}

	public MBRTMinMaxPQ(final int size, final NodeEntry entry, double maxDist,
			int k) {
		this(size, entry, maxDist);
		kMaxDists = new MBRTRemoveFatherPQ(k);
	}

	/**
	 * getter for field entry.
	 * 
	 * @return field entry.
	 */
	public NodeEntry getMBRTEntry() {
		return this.entry;
	}

	/**
	 * Not supported, this queue holds no BinNodeEntry.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public BinNodeEntry getEntry() {
		throw new UnsupportedOperationException(
				"no BinNodeEntries in MBR-Tree-compatible queue");
	}

	/**
	 * Bring the priority queue to initial state: Parameter
	 * 
	 * @param size
	 *            new size
	 * @param searchDist
	 *            maximum search distance
	 * @param entry
	 *            NodeEntry
	 * @param k
	 *            the current size of kMaxDists (only refilled if necessary)
	 */
	@Override
	public void init(final int size, final double searchDist,
			final Object entry, final int k) {
		this.lastIndex = 0;
		if (k > 1) {
			if (this.kMaxDists != null) {
				this.kMaxDists.init(k);
			} else {
				// this should only be called once...
				this.kMaxDists = new MBRTRemoveFatherPQ(k);
			}
		} else if (this.kMaxDists != null)
			this.kMaxDists = null;
		this.qMaxDist = searchDist;
		while (this.queue.length < size)
			doubleQueue();
		this.entry = (NodeEntry) entry;
	}
}
