package dm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A priority queue as a binary heap of {@link Pair}s (priority, object).
 * An ascending queue returns the element with the smallest priority first,
 * a descending queue the one with the largest; the latter, filled with
 * {@link #addSecure(double, Object, int)}, keeps the k smallest priorities
 * (e.g. a k-nearest-neighbour list whose first priority is the k-distance).
 * The backing array doubles when it is full.
 */
public class PriorityQueue<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the heap, its first lastIndex positions are used */
	protected Pair[] queue;

	/** the number of elements in the queue */
	protected int lastIndex;

	/** true: smallest priority first, false: largest priority first */
	protected boolean asc;

	/** Creates an ascending queue. */
	public PriorityQueue() {
		this(true, 10);
	}

	/**
	 * Creates an ascending queue.
	 * @param initialSize the initial size of the queue
	 */
	public PriorityQueue(int initialSize) {
		this(true, initialSize);
	}

	/**
	 * Creates a queue.
	 * @param ascending true if the smallest priority comes first
	 */
	public PriorityQueue(boolean ascending) {
		this(ascending, 10);
	}

	/**
	 * Creates a queue.
	 * @param ascending true if the smallest priority comes first
	 * @param initialSize the initial size of the queue
	 */
	public PriorityQueue(boolean ascending, int initialSize) {
		queue = new Pair[Math.max(1, initialSize)];
		lastIndex = 0;
		asc = ascending;
	}

	/**
	 * Adds an object with the given priority.
	 * @param priority the priority of the object
	 * @param obj the object
	 */
	public void add(double priority, T obj) {
		if (lastIndex >= queue.length) {
			doubleQueue();
		}
		queue[lastIndex] = new Pair(priority, obj);
		lastIndex++;
		if (asc) {
			sift_up();
		} else {
			sift_up_rev();
		}
	}

	/**
	 * Adds an element taken from a queue.
	 * @param entry the object with its priority
	 */
	public void add(Pair<T> entry) {
		add(entry.prio, entry.obj);
	}

	/**
	 * Adds an object while the queue holds fewer than maxSize elements;
	 * otherwise it replaces the first element if it is better than that,
	 * i.e. smaller in a descending queue or larger in an ascending one.
	 * @param priority the priority of the object
	 * @param obj the object
	 * @param maxSize the maximum number of elements
	 */
	public void addSecure(double priority, T obj, int maxSize) {
		if (lastIndex < maxSize) {
			add(priority, obj);
		} else if (asc ? priority > firstPriority() : priority < firstPriority()) {
			removeFirst();
			add(priority, obj);
		}
	}

	/**
	 * Removes the first element.
	 * @return the object of the first element, null if the queue is empty
	 */
	public T removeFirst() {
		return lastIndex == 0 ? null : removeFirstEntry().obj;
	}

	/**
	 * Removes the first element.
	 * @return the first element with its priority
	 */
	@SuppressWarnings("unchecked")
	public Pair<T> removeFirstEntry() {
		if (lastIndex == 0) {
			throw new java.util.NoSuchElementException("PriorityQueue is empty");
		}
		Pair<T> first = queue[0];
		lastIndex--;
		queue[0] = queue[lastIndex];
		queue[lastIndex] = null;
		if (lastIndex > 0) {
			if (asc) {
				sift_down();
			} else {
				sift_down_rev();
			}
		}
		return first;
	}

	/** @return the priority of the first element, infinity if the queue is empty */
	public double firstPriority() {
		return lastIndex == 0 ? Double.POSITIVE_INFINITY : queue[0].prio;
	}

	/** @return the object of the first element */
	public Object getFirst() {
		return queue[0].obj;
	}

	/** @return the number of elements */
	public int size() {
		return lastIndex;
	}

	/** @return true if the queue holds no element */
	public boolean isEmpty() {
		return lastIndex == 0;
	}

	/**
	 * @return the objects of the queue in the order in which they would be
	 *         removed; the queue itself is left unchanged
	 */
	public List<T> asList() {
		PriorityQueue<T> rest = copy();
		List<T> res = new ArrayList<T>(lastIndex);
		while (!rest.isEmpty()) {
			res.add(rest.removeFirst());
		}
		return res;
	}

	/** @return the size of the backing array */
	public int getCapacity() {
		return queue.length;
	}

	/** @return true if the smallest priority comes first */
	public boolean isAscending() {
		return asc;
	}

	/**
	 * @param i a position in the heap
	 * @return the priority at that position
	 */
	protected double val(int i) {
		return queue[i].prio;
	}

	/**
	 * @param i a position in the heap (not an order)
	 * @return the priority at that position
	 */
	public double getPriority(int i) {
		return queue[i].prio;
	}

	/**
	 * @param i a position in the heap (not an order)
	 * @return the object at that position
	 */
	public Object getObject(int i) {
		return queue[i].obj;
	}

	/** doubles the size of the backing array */
	public void doubleQueue() {
		Pair[] newQueue = new Pair[queue.length * 2];
		System.arraycopy(queue, 0, newQueue, 0, lastIndex);
		queue = newQueue;
	}

	/** @return a copy of this queue with the same elements */
	@SuppressWarnings("unchecked")
	public PriorityQueue<T> copy() {
		PriorityQueue<T> res = new PriorityQueue<T>(asc, queue.length);
		for (int i = 0; i < lastIndex; i++) {
			res.queue[i] = new Pair(queue[i].prio, queue[i].obj);
		}
		res.lastIndex = lastIndex;
		return res;
	}

	/** moves the last element up (smallest first) */
	protected void sift_up() {
		int akt = lastIndex;
		int comp = akt / 2;
		Pair x = queue[akt - 1];
		while (comp > 0 && val(comp - 1) > x.prio) {
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = akt / 2;
		}
		queue[akt - 1] = x;
	}

	/** moves the first element down (smallest first) */
	protected void sift_down() {
		int akt = 1;
		int comp = 2;
		Pair x = queue[0];
		while (comp <= lastIndex) {
			if (comp < lastIndex && val(comp) < val(comp - 1)) {
				comp++;
			}
			if (val(comp - 1) >= x.prio) {
				break;
			}
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = 2 * akt;
		}
		queue[akt - 1] = x;
	}

	/** moves the last element up (largest first) */
	protected void sift_up_rev() {
		int akt = lastIndex;
		int comp = akt / 2;
		Pair x = queue[akt - 1];
		while (comp > 0 && val(comp - 1) < x.prio) {
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = akt / 2;
		}
		queue[akt - 1] = x;
	}

	/** moves the first element down (largest first) */
	protected void sift_down_rev() {
		int akt = 1;
		int comp = 2;
		Pair x = queue[0];
		while (comp <= lastIndex) {
			if (comp < lastIndex && val(comp) > val(comp - 1)) {
				comp++;
			}
			if (val(comp - 1) <= x.prio) {
				break;
			}
			queue[akt - 1] = queue[comp - 1];
			akt = comp;
			comp = 2 * akt;
		}
		queue[akt - 1] = x;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < lastIndex; i++) {
			sb.append(i == 0 ? "" : "; ").append(queue[i]);
		}
		return sb.append("]").toString();
	}
}
