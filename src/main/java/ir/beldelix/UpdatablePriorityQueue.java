package ir.beldelix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * A priority queue of {@link PriorityObject}s whose priorities can be updated.
 * Each key ({@link PriorityObject#getKey()}) is contained at most once: inserting
 * an object whose key is already contained updates the entry of that key
 * instead of adding a second one (see {@link #insert(PriorityObject)},
 * {@link #insertIfBetter(PriorityObject)} and
 * {@link #insertAdditive(PriorityObject)}).
 * <p>
 * The queue is a binary heap with an index from keys to heap positions, so
 * inserting, updating and removing the first element take O(log n). Entries
 * with equal priority are returned in the order their keys were first
 * inserted.
 * 
 * @param <T>
 *            type of the queued objects
 */
public class UpdatablePriorityQueue<T extends PriorityObject> {

    /**
     * A heap entry: the object, its priority within this queue and the insertion
     * number of its key (for ties).
     */
    private static class Entry<T> {
        T object;
        double priority;
        final long seq;
        int pos;

        Entry(T object, double priority, long seq, int pos) {
            this.object = object;
            this.priority = priority;
            this.seq = seq;
            this.pos = pos;
        }
    }

    /** <code>true</code>: lowest priority first, <code>false</code>: highest priority first */
    private final boolean ascending;

    /** the binary heap */
    private final ArrayList<Entry<T>> heap;

    /** key -&gt; heap entry */
    private final HashMap<Object, Entry<T>> entries;

    /** counter for the insertion order of keys */
    private long insertions = 0;

    /**
     * Creates an empty queue.
     * 
     * @param ascending
     *            <code>true</code> if the object with the lowest priority (e.g. the
     *            smallest distance) comes first, <code>false</code> if the one
     *            with the highest priority (e.g. the highest score) comes first
     */
    public UpdatablePriorityQueue(boolean ascending) {
        this(ascending, 16);
    }

    /**
     * Creates an empty queue.
     * 
     * @param ascending
     *            <code>true</code> if the object with the lowest priority comes
     *            first, <code>false</code> if the one with the highest priority
     *            comes first
     * @param initialCapacity
     *            the expected number of entries
     */
    public UpdatablePriorityQueue(boolean ascending, int initialCapacity) {
        this.ascending = ascending;
        initialCapacity = Math.max(1, initialCapacity);
        this.heap = new ArrayList<Entry<T>>(initialCapacity);
        this.entries = new HashMap<Object, Entry<T>>(Math.max(16, (int) (initialCapacity / 0.75f) + 1));
    }

    /**
     * Inserts an object. If an object with the same key is already contained,
     * it is replaced by the new object and its priority is updated to the
     * priority of the new object.
     * 
     * @param o
     *            the object to insert
     */
    public void insert(T o) {
        Entry<T> e = entries.get(o.getKey());
        if (e == null) {
            add(o, o.getPriority());
        } else {
            e.object = o;
            update(e, o.getPriority());
        }
    }

    /**
     * Inserts an object. If an object with the same key is already contained,
     * it is replaced by the new object only if the new object has a better
     * priority (i.e. comes first according to the order of this queue);
     * otherwise the queue stays unchanged.
     * 
     * @param o
     *            the object to insert
     */
    public void insertIfBetter(T o) {
        Entry<T> e = entries.get(o.getKey());
        if (e == null) {
            add(o, o.getPriority());
        } else if (ascending ? o.getPriority() < e.priority : o.getPriority() > e.priority) {
            e.object = o;
            update(e, o.getPriority());
        }
    }

    /**
     * Inserts an object. If an object with the same key is already contained,
     * the priority of the new object is added to the priority of the contained
     * object (via {@link PriorityObject#setPriority(double)}); the contained
     * object stays in the queue.
     * 
     * @param o
     *            the object to insert
     */
    public void insertAdditive(T o) {
        Entry<T> e = entries.get(o.getKey());
        if (e == null) {
            add(o, o.getPriority());
        } else {
            double newPriority = e.priority + o.getPriority();
            e.object.setPriority(newPriority);
            update(e, newPriority);
        }
    }

    /**
     * Removes and returns the first object, i.e. the one with the lowest
     * (ascending order) or highest (descending order) priority.
     * 
     * @return the first object
     * @throws NoSuchElementException
     *             if the queue is empty
     */
    public T removeFirst() {
        if (heap.isEmpty())
            throw new NoSuchElementException("queue is empty");
        Entry<T> first = heap.get(0);
        Entry<T> last = heap.remove(heap.size() - 1);
        if (last != first) {
            last.pos = 0;
            heap.set(0, last);
            siftDown(last);
        }
        entries.remove(first.object.getKey());
        return first.object;
    }

    /**
     * Returns the priority of the first object without removing it.
     * 
     * @return the lowest (ascending order) or highest (descending order)
     *         priority in the queue
     * @throws NoSuchElementException
     *             if the queue is empty
     */
    public double firstValue() {
        if (heap.isEmpty())
            throw new NoSuchElementException("queue is empty");
        return heap.get(0).priority;
    }

    /**
     * @return the number of objects (i.e. distinct keys) in the queue
     */
    public int size() {
        return heap.size();
    }

    /**
     * @return <code>true</code> if the queue contains no objects
     */
    public boolean isEmpty() {
        return heap.isEmpty();
    }

    /**
     * Returns the order of the queue.
     * 
     * @return <code>true</code> if the lowest priority comes first (ascending),
     *         <code>false</code> if the highest priority comes first (descending)
     */
    public boolean getOrder() {
        return ascending;
    }

    /**
     * Creates a copy of this queue, e.g. to iterate over a ranking with
     * {@link #removeFirst()} without emptying this queue. The queued objects
     * themselves are not copied, but both queues keep their own priorities and
     * order.
     * 
     * @return a new queue with the same order and entries
     */
    public UpdatablePriorityQueue<T> duplicate() {
        UpdatablePriorityQueue<T> copy = new UpdatablePriorityQueue<T>(ascending, heap.size());
        copy.insertions = insertions;
        for (Entry<T> e : heap) {
            Entry<T> c = new Entry<T>(e.object, e.priority, e.seq, e.pos);
            copy.heap.add(c);
            copy.entries.put(e.object.getKey(), c);
        }
        return copy;
    }

    /**
     * Adds a new entry for a key which is not contained yet.
     */
    private void add(T o, double priority) {
        Entry<T> e = new Entry<T>(o, priority, insertions++, heap.size());
        heap.add(e);
        entries.put(o.getKey(), e);
        siftUp(e);
    }

    /**
     * Sets the priority of a contained entry and restores the heap order.
     */
    private void update(Entry<T> e, double priority) {
        e.priority = priority;
        siftUp(e);
        siftDown(e);
    }

    /**
     * @return <code>true</code> if entry <code>a</code> has to be dequeued
     *         before entry <code>b</code>
     */
    private boolean before(Entry<T> a, Entry<T> b) {
        int c = Double.compare(a.priority, b.priority);
        if (c == 0)
            return a.seq < b.seq;
        return ascending ? c < 0 : c > 0;
    }

    private void siftUp(Entry<T> e) {
        int pos = e.pos;
        while (pos > 0) {
            int parentPos = (pos - 1) / 2;
            Entry<T> parent = heap.get(parentPos);
            if (!before(e, parent))
                break;
            parent.pos = pos;
            heap.set(pos, parent);
            pos = parentPos;
        }
        e.pos = pos;
        heap.set(pos, e);
    }

    private void siftDown(Entry<T> e) {
        int pos = e.pos;
        final int size = heap.size();
        while (true) {
            int child = 2 * pos + 1;
            if (child >= size)
                break;
            if (child + 1 < size && before(heap.get(child + 1), heap.get(child)))
                child++;
            Entry<T> c = heap.get(child);
            if (!before(c, e))
                break;
            c.pos = pos;
            heap.set(pos, c);
            pos = child;
        }
        e.pos = pos;
        heap.set(pos, e);
    }
}
