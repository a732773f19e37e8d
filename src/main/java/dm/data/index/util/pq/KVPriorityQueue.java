/*
 * Priority queue of key/value entries that forwards most Queue operations to a
 * java.util.PriorityQueue. The entries' own compareTo sets the order, reversed when the sort is
 * DESC, so peek and poll give the smallest entry for ASC and the largest for DESC. Iteration works
 * differently: it drains a copy, so entries come out in priority order rather than in heap layout.
 */
package dm.data.index.util.pq;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class KVPriorityQueue<KeyType extends Comparable<KeyType>,ValueType> extends AbstractKVPQ<KeyType, ValueType> {

  private final static int DEFAULT_INITIAL_CAPACITY = 11;
  /**
   * ASC puts the smallest entry at the head; DESC puts the largest there.
   */
  public static enum Sort { ASC , DESC };
  
  private class KVPQEntryComparator implements Comparator<KVPQEntry<KeyType, ValueType>> {
    public int compare(KVPQEntry<KeyType, ValueType> o1,
        KVPQEntry<KeyType, ValueType> o2) {
      // Swapping the operands reverses the order without changing KVPQEntry.
      if (sort == Sort.DESC)
        return o2.compareTo(o1);
      else
        return o1.compareTo(o2);
    }
    
  }
  
  /**
   * Drains a snapshot of the delegate taken when iterator() is called, so later changes to the
   * queue are not seen. Building the copy is linear, and draining it costs a logarithmic removal
   * per entry.
   */
  private class KVPQIterator implements Iterator<KVPQEntry<KeyType, ValueType>> {
    private final PriorityQueue<KVPQEntry<KeyType, ValueType>> items;
    public KVPQIterator(KVPriorityQueue<KeyType, ValueType> queue) {
      // A PriorityQueue copied from another PriorityQueue keeps its comparator, so the copy
      // follows the same ASC or DESC order.
      this.items = new PriorityQueue<KVPQEntry<KeyType, ValueType>>(queue.delegatePQ);
    }
    
    public boolean hasNext() {
      return !items.isEmpty();
    }

    public KVPQEntry<KeyType, ValueType> next() {
      if (items.isEmpty()) {
        throw new NoSuchElementException();
      }
      return items.remove();
    }

    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }
    
  }
  
  private final Sort sort;
  private final PriorityQueue<KVPQEntry<KeyType, ValueType>> delegatePQ;
  
  public KVPriorityQueue(Sort sort) {
    this.sort = sort;
    delegatePQ = new PriorityQueue<KVPQEntry<KeyType, ValueType>>(DEFAULT_INITIAL_CAPACITY, new KVPQEntryComparator());
  }
  
  public KVPriorityQueue() {
    this.sort = Sort.ASC;
    delegatePQ = new PriorityQueue<KVPQEntry<KeyType, ValueType>>(DEFAULT_INITIAL_CAPACITY, new KVPQEntryComparator());
  }
  
  /**
   * PriorityQueue throws IllegalArgumentException when initialCapacity is below 1.
   */
  public KVPriorityQueue(Sort sort, int initialCapacity) {
    this.sort = sort;
    delegatePQ = new PriorityQueue<KVPQEntry<KeyType, ValueType>>(initialCapacity, new KVPQEntryComparator());
  }
  
  public KVPQEntry<KeyType, ValueType> newEntry(KeyType k, ValueType v) {
    return new KVPQEntry<KeyType, ValueType>(k,v);
  }
  
  public boolean add(KVPQEntry<KeyType, ValueType> e) {
    return delegatePQ.add(e);
  }

  
  public KVPQEntry<KeyType, ValueType> element() {
    // The delegate throws NoSuchElementException on an empty queue, which matches the inherited
    // contract.
    return delegatePQ.element();
  }

  
  public boolean offer(KVPQEntry<KeyType, ValueType> e) {
    return delegatePQ.offer(e);
  }

  
  public KVPQEntry<KeyType, ValueType> peek() {
    return delegatePQ.peek();
  }

  
  public KVPQEntry<KeyType, ValueType> poll() {
    return delegatePQ.poll();
  }

  public ValueType pollV() {
    return poll().getValue();
  }

  public KeyType pollK() {
    return poll().getKey();
  }

  
  public KVPQEntry<KeyType, ValueType> remove() {
    return delegatePQ.remove();
  }

  
  public boolean addAll(Collection<? extends KVPQEntry<KeyType, ValueType>> c) {
    return delegatePQ.addAll(c);
  }

  
  public void clear() {
    delegatePQ.clear();
  }

  
  public boolean contains(Object o) {
    // Matching uses the entries' equals method, not the comparator.
    return delegatePQ.contains(o);
  }

  
  public boolean containsAll(Collection<?> c) {
    return delegatePQ.containsAll(c);
  }

  
  public boolean isEmpty() {
    return delegatePQ.isEmpty();
  }

  
  public Iterator<KVPQEntry<KeyType, ValueType>> iterator() {
    return new KVPQIterator(this);
  }

  
  public boolean remove(Object o) {
    return delegatePQ.remove(o);
  }

  
  public boolean removeAll(Collection<?> c) {
    return delegatePQ.removeAll(c);
  }

  
  public boolean retainAll(Collection<?> c) {
    return delegatePQ.retainAll(c);
  }

  
  public int size() {
    return delegatePQ.size();
  }

  
  public Object[] toArray() {
    return delegatePQ.toArray();
  }

  
  public <T> T[] toArray(T[] a) {
    return delegatePQ.toArray(a);
  }

}
