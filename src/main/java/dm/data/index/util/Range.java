/*
 * Iterable over an arithmetic integer sequence whose stop is exclusive. The constructors validate
 * their arguments through set, and iterator() picks an ascending or descending iterator by the
 * sign of step. Each call starts a new iterator at start, independent of earlier ones.
 */
package dm.data.index.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Range implements Iterable<Integer> {

  /**
   * Counts down while pos is strictly above stop: start 5, stop 0, step -2 yields 5, 3, 1.
   */
  private class NegativeIterator implements Iterator<Integer> {

    private final int stop;
    private final int step;
    private int pos;

    public NegativeIterator(int start, int stop, int step) {
      // Only checked when assertions are enabled; iterator() creates this class only for a
      // negative step.
      assert(step < 0);
      this.pos = start;
      this.stop = stop;
      this.step = step;
    }

    
    public boolean hasNext() {
      if (pos > stop)
        return true;
      return false;
    }

    
    public Integer next() {
      if (pos > stop) {
        int ret = pos;
        pos = pos + step;
        return ret;
      }
      throw new NoSuchElementException();
    }

    
    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Counts up while pos is strictly below stop: start 0, stop 10, step 3 yields 0, 3, 6, 9.
   */
  private class PositiveIterator implements Iterator<Integer> {

    private final int stop;
    private final int step;
    private int pos;

    public PositiveIterator(int start, int stop, int step) {
      assert(step > 0);
      this.pos = start;
      this.stop = stop;
      this.step = step;
    }

    
    public boolean hasNext() {
      if (pos < stop)
        return true;
      return false;
    }

    
    public Integer next() {
      if (pos < stop) {
        int ret = pos;
        pos = pos + step;
        return ret;
      }
      throw new NoSuchElementException();
    }

    
    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }

  }

  private int start;
  private int stop;
  private int step;

  private void set(int start, int stop, int step) {
    // Rejects a zero step and any step that moves away from stop. start equal to stop passes and
    // yields an empty sequence.
    if ((step > 0 && start > stop) || (step < 0 && start < stop) || step == 0)
      throw new IllegalArgumentException("Invalid range specified");
    this.start = start;
    this.stop = stop;
    this.step = step;
  }

  public Range(int start, int stop, int step) {
    set(start, stop, step);
  }

  public Range(int start, int stop) {
    set(start, stop, 1);
  }

  /**
   * Range(4) yields 0, 1, 2, 3; a negative stop throws IllegalArgumentException.
   */
  public Range(int stop) {
    set(0, stop, 1);
  }

  
  public Iterator<Integer> iterator() {
    // step cannot be zero here because set rejects it.
    if (this.step > 0)
      return new PositiveIterator(this.start, this.stop, this.step);
    else
      return new NegativeIterator(this.start, this.stop, this.step);  
  }

}
