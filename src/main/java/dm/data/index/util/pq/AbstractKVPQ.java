/*
 * Implements the convenience half of KVPQ on top of add, offer, peek and poll of whole entries,
 * which subclasses supply. The key/value pair forms wrap the pair in a new KVPQEntry before
 * delegating. The K and V variants return only the key or only the value of the entry that the
 * base method yields.
 */
package dm.data.index.util.pq;

import java.util.NoSuchElementException;

public abstract class AbstractKVPQ<KeyType extends Comparable<KeyType>, ValueType> implements
    KVPQ<KeyType, ValueType> {

  
  public boolean add(KeyType key, ValueType value) {
    return add(new KVPQEntry<KeyType, ValueType>(key,value));
  }

  
  /**
   * Turns the null that peek returns for an empty queue into NoSuchElementException, as
   * Queue.element requires.
   */
  public KVPQEntry<KeyType, ValueType> element() {
    KVPQEntry<KeyType, ValueType> entry = peek();
    if (entry == null)
      throw new NoSuchElementException();
    return entry;
  }

  
  public KeyType elementK() {
    return element().getKey();
  }

  
  public ValueType elementV() {
    return element().getValue();
  }

  
  public boolean offer(KeyType key, ValueType value) {
    return offer(new KVPQEntry<KeyType, ValueType>(key,value));
  }

  
  public KeyType peekK() {
    return peek().getKey();
  }

  
  public ValueType peekV() {
    return peek().getValue();
  }

  
  public KeyType pollK() {
    return poll().getKey();
  }

  
  public ValueType pollV() {
    return poll().getValue();
  }

  
  /**
   * Same contract for removal: a null from poll becomes NoSuchElementException.
   */
  public KVPQEntry<KeyType, ValueType> remove() {
    KVPQEntry<KeyType, ValueType> entry = poll();
    if (entry == null)
      throw new NoSuchElementException();
    return entry;
  }

  
  public KeyType removeK() {
    return remove().getKey();
  }

  
  public ValueType removeV() {
    return remove().getValue();
  }
}
