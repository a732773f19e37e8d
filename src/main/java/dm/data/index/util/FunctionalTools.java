/*
 * Lazy map and join adapters over iterables and arrays, plus eager left folds. map and join return
 * Iterables, and each iterator() call starts a fresh pass over the source, so a mapping function
 * runs again on every pass. reduce walks its input once, handing each element and the running
 * accumulator to the functor and keeping whatever it returns. The returned iterators are
 * read-only, since remove always throws.
 */
package dm.data.index.util;

import java.util.Iterator;

import ir.beldelix.tools.ArrayIterator;

public class FunctionalTools {
  /**
   * Single-argument transform that map applies to one element at a time.
   */
  public interface MapFunctor<InType, OutType> {
    public OutType transform(InType value);
  }

  /**
   * Receives the current element and the accumulator so far, and returns the next accumulator.
   */
  public interface ReduceFunctor<InType, OutType> {
    public OutType transform(InType value, OutType acc);
  }

 
  public static <InType, OutType> Iterable<OutType> map(final Iterable<InType> i, final MapFunctor<InType, OutType> f) {
    return new Iterable<OutType>() {
      public Iterator<OutType> iterator() {
        final Iterator<InType> it = i.iterator();
        return new Iterator<OutType>() {
          public boolean hasNext() {
            return it.hasNext();
          }
          public OutType next() {
            // The transform runs here, when the element is pulled, not when map is called.
            return f.transform(it.next());
          }
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  public static <InType, OutType> Iterable<OutType> map(final InType[] i, final MapFunctor<InType, OutType> f) {
    return new Iterable<OutType>() {
      public Iterator<OutType> iterator() {
        final Iterator<InType> it = new ArrayIterator<InType>(i);
        return new Iterator<OutType>() {
          public boolean hasNext() {
            return it.hasNext();
          }
          public OutType next() {
            return f.transform(it.next());
          }
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }



  /**
   * Left fold: for [1, 2, 3] with a summing functor and start 0, acc goes 0, 1, 3, 6. An empty
   * input returns startValue unchanged.
   */
  public static <InType, OutType> OutType reduce(Iterable<InType> i, ReduceFunctor<InType, OutType> f, OutType startValue) {
    OutType acc = startValue;
    for (InType o : i) {
      acc = f.transform(o, acc);
    }
    return acc;
  }

  public static <InType, OutType> OutType reduce(InType[] i, ReduceFunctor<InType, OutType> f, OutType startValue) {
    OutType acc = startValue;
    for (InType o : i) {
      acc = f.transform(o, acc);
    }
    return acc;
  }

  /**
   * Starts from null, so the functor must accept a null accumulator for the first element.
   */
  public static <InType, OutType> OutType reduce(Iterable<InType> i, ReduceFunctor<InType, OutType> f) {
    return reduce(i, f, null);
  }

  public static <InType, OutType> OutType reduce(InType[] i, ReduceFunctor<InType, OutType> f) {
    return reduce(i, f, null);
  }



  /**
   * Yields the elements with the separator between each pair of neighbours, never before the first
   * element or after the last.
   */
  public static <T> Iterable<T> join(final Iterable<T> i, final T separator) {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = i.iterator();
        return new Iterator<T>() {
          // false means the next item is a source element; true means a separator is due.
          private boolean even = false;

          public boolean hasNext() {
            // Only the source is checked, so a separator appears only when another element
            // follows: [a, b] gives a, sep, b, and after b hasNext is false.
            return it.hasNext();
          }
          public T next() {
            T v = even ? separator : it.next();
            even = !even;
            return v;
          }
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  /**
   * Same alternation as the Iterable form, reading the array in index order.
   */
  public static <T> Iterable<T> join(final T[] i, final T separator) {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = new ArrayIterator<T>(i);
        return new Iterator<T>() {
          private boolean even = false;

          public boolean hasNext() {
            return it.hasNext();
          }
          public T next() {
            T v = even ? separator : it.next();
            even = !even;
            return v;
          }
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  
}
