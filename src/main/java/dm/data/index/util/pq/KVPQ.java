/*
 * Queue of key/value entries. It adds to Queue methods that take the key and value separately, and
 * methods suffixed K or V that return only the key or only the value of the entry the matching
 * operation would return.
 */
package dm.data.index.util.pq;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

public interface KVPQ<KeyType extends Comparable<KeyType>, ValueType> extends Queue<KVPQEntry<KeyType, ValueType>> {
  public boolean add(KVPQEntry<KeyType, ValueType> e);
  /**
   * Wraps the pair in an entry and adds it.
   */
  public boolean add(KeyType key, ValueType value);
  public KVPQEntry<KeyType, ValueType> element();
  public KeyType elementK();
  public ValueType elementV();
  public boolean offer(KVPQEntry<KeyType, ValueType> e);
  public boolean offer(KeyType key, ValueType value);
  public KVPQEntry<KeyType, ValueType> peek();
  public KeyType peekK();
  public ValueType peekV();
  public KVPQEntry<KeyType, ValueType> poll();
  public KeyType pollK();
  public ValueType pollV();
  public KVPQEntry<KeyType, ValueType> remove();
  public KeyType removeK();
  public ValueType removeV();
  public boolean addAll(Collection<? extends KVPQEntry<KeyType, ValueType>> c);
  public void clear();
  public boolean contains(Object o);
  public boolean containsAll(Collection<?> c);
  public boolean isEmpty();
  public Iterator<KVPQEntry<KeyType, ValueType>> iterator();

  /**
   * Removes a given entry object, unlike the no-argument remove that takes the head.
   */
  public boolean remove(Object o);
  public boolean removeAll(Collection<?> c);
  public boolean retainAll(Collection<?> c);
  public int size();
  public Object[] toArray();
  public <T> T[] toArray(T[] a);

}
