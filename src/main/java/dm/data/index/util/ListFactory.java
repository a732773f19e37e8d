/*
 * Factory that returns a List each time createList is called.
 */
package dm.data.index.util;

import java.util.List;

public interface ListFactory<T> {
  public List<T> createList();
}
