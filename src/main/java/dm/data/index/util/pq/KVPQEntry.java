/*
 * Pairs a fixed key with a replaceable value as a Map.Entry that sorts by key alone. Equality and
 * hashing cover both key and value, as Map.Entry requires.
 */
package dm.data.index.util.pq;

import java.util.Map;
import java.util.Objects;

public class KVPQEntry<KeyType extends Comparable<KeyType>, ValueType> implements
    Comparable<KVPQEntry<KeyType, ValueType>>, Map.Entry<KeyType, ValueType> {
  private final KeyType k;
  private ValueType v;

  public KVPQEntry(KeyType k, ValueType v) {
    this.k = k;
    this.v = v;
  }

  public KVPQEntry(Map.Entry<KeyType, ValueType> e) {
    this.k = e.getKey();
    this.v = e.getValue();
  }

  public KeyType getKey() {
    return this.k;
  }

  public ValueType getValue() {
    return this.v;
  }

  
  @Override
  public int compareTo(KVPQEntry<KeyType, ValueType> o) {
    // Only the keys are compared, so two entries with equal keys but different values compare as 0
    // yet are not equal.
    return k.compareTo(o.k);
  }

  
  public ValueType setValue(ValueType value) {
    ValueType oldValue = this.v;
    this.v = value;
    return oldValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Map.Entry)) {
      return false;
    }
    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
    return Objects.equals(k, e.getKey()) && Objects.equals(v, e.getValue());
  }

  @Override
  public int hashCode() {
    // XOR of both hashes follows the Map.Entry formula, so an equal entry of another Map.Entry
    // class hashes the same.
    return Objects.hashCode(k) ^ Objects.hashCode(v);
  }
}
