package dm.data.database.xtree;

/**
 * The priority queue of the X-tree: a {@link dm.util.PriorityQueue} whose order
 * is given as 1 (ascending, smallest priority first) or 0 (descending, largest
 * priority first) and which is emptied element by element with
 * {@link #hasNext()} and {@link #next()}.
 */
public class PriorityQueue extends dm.util.PriorityQueue<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty queue.
	 * @param ascending 1: smallest priority first, 0: largest priority first
	 */
	public PriorityQueue(int ascending) {
		super(ascending != 0);
	}

	/** @return true if the queue holds another element */
	public boolean hasNext() {
		return !isEmpty();
	}

	/**
	 * Removes the first element.
	 * @return the first element with its priority
	 */
	public PriorityQueueElement next() {
		dm.util.Pair first = removeFirstEntry();
		return new PriorityQueueElement(first.prio, first.obj);
	}
}
