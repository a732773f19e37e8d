/*
 * Orders map entries by the natural ordering of their keys; the first entry's key must not be
 * null.
 */
package experiments.fg;

import java.util.Comparator;
import java.util.Map;

public class EntryKeyComp implements
    Comparator<Map.Entry<? extends Comparable, ? extends Object> >{

  public int compare(
      Map.Entry<? extends Comparable, ? extends Object> o1,
      Map.Entry<? extends Comparable, ? extends Object> o2) {
    return o1.getKey().compareTo(o2.getKey());
  }

}
