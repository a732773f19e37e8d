package experiments.fg;

import java.util.AbstractMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Class for counting objects. </br>
 * Using an {@link WeakHashMap} for better memory handling.
 *
 * @param <K> key type
 */
public class CountTable<K> {
  @SuppressWarnings("unchecked")
  K                      maxItem = null;
  /**
   * max and maxItem cache the largest count; maxItem == null marks the cache as stale, and getMax
   * then rescans the map.
   */
  int                    max     = 0;                                       //change if max changes!

  final WeakHashMap<K, Integer> map;
  /**
   * creates new {@link CountTable} with default values
   */
  public CountTable() {
    map = new WeakHashMap<K, Integer>();
  }
  /**
   * creates new one with 'size' as the initial amount of keys.
   */
  public CountTable(int size) {
    map = new WeakHashMap<K, Integer>(size);
  }
  /**
   * increases the counter of k by one
   */
  public Integer raise(K k) {
    // Goes through get, so a new key is stored with 0 before it is raised to 1.
    Integer i = get(k) + 1;
    map.put(k, i);
    // The cache is only moved forward while it is valid; a stale cache is left for getMax to
    // rebuild.
    if (maxItem != null && i > max) {
      max = i;
      maxItem = k;
    }
    return i;
  }
  /**
   * decreases the value of k by one, returns 0 without change if it would become negative
   */
  public Integer lower(K k) {
    // An unseen key still gets a 0 entry through get, even when the call returns early.
    Integer i = get(k) - 1;
    if (i<0) {
      return 0;
    }
    map.put(k, i);
    //need to reset the max/maxitem values
    max = 0;
    maxItem = null;
    return i;
  }
  /**
   * gets the value for k. If no entry exists, a new one (with value 0) is created and returned <br>
   * and the new entry is valid. So, beware of large amounts of data.
   */
  public Integer get(K k) {
    Integer i = map.get(k);
    if (i == null) {
      i = new Integer(0);
      map.put(k, i);
    }
    return i;
  }
  /**
   * clears the data.
   */
  public void clear() {
    map.clear();
    maxItem = null;
    max = 0;
  }
  /**
   * returns a {@link AbstractMap.SimpleEntry} with the key that has the highest value and the value.
   * this method is only O(n) when the maximum has to be recomputed, otherwise O(1)
   */
  public AbstractMap.SimpleEntry<K, Integer> getMax() {
    // If every count is 0 or the map is empty, maxItem stays null, the result is (null, 0), and
    // each call rescans.
    if (maxItem == null) {
      max = 0;
      for (Map.Entry<K, Integer> e : map.entrySet()) {
        if (e.getValue() > max) {
          max = e.getValue();
          maxItem = e.getKey();
        }
      }
    }
    return new AbstractMap.SimpleEntry<K, Integer>(maxItem, max);
  }

}
