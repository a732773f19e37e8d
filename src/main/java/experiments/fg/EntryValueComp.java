/*
 * Orders map entries by the natural ordering of their values; the first entry's value must not be
 * null.
 */
package experiments.fg;

import java.util.Comparator;
import java.util.Map;

public class EntryValueComp implements Comparator<Map.Entry<? extends Object,? extends Comparable>> {

  public int compare(Map.Entry<? extends Object, ? extends Comparable> o1,
      Map.Entry<? extends Object, ? extends Comparable> o2) {
    return o1.getValue().compareTo(o2.getValue());
  }

}
