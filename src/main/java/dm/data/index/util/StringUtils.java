/*
 * Builds a delimited string. Each element is mapped to text, FunctionalTools.join puts the
 * separator between the mapped pieces, and a StringBuilder appends them in order. The overloads
 * without a functor use toString. The array forms wrap their input as a list or as a boxing
 * iterator and then use the Iterable form.
 */
package dm.data.index.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class StringUtils {
  
  public static <T> String join(Iterable<T> i, String separator, FunctionalTools.MapFunctor<T, String> f) {
    // An empty input gives an empty string; ["a", "b"] with "," gives "a,b".
    StringBuilder sb = new StringBuilder();
    for (String s : FunctionalTools.join(FunctionalTools.map(i, f), separator)) {
      sb.append(s);
    }
    return sb.toString();
  }
  
  public static <T> String join(Iterable<T> i, String separator) {
    return join(i, separator, new FunctionalTools.MapFunctor<T, String>() {
      public String transform(T v) {
        // A null element makes this call throw NullPointerException.
        return v.toString();
      }
    });
  }
  
  public static <T> String join(T[] arr, String separator, FunctionalTools.MapFunctor<T, String> f) {
    // The mapped strings then go through the toString overload, which leaves each string
    // unchanged.
    return join(FunctionalTools.map(Arrays.asList(arr), f), separator);
  }
  
  public static <T> String join(T[] arr, String separator) {
    return join(Arrays.asList(arr), separator);
  }
  
  public static String join(final double[] arr, String separator) {
    // Each double is boxed as it is read, so {1.5, 2} joined with ";" gives "1.5;2.0".
    return join(new Iterable<Double>() {
      public Iterator<Double> iterator() {
        return new Iterator<Double>() {
          private int i = 0;
          public boolean hasNext() {
            if (i < arr.length)
              return true;
            return false;
          }
          public Double next() {
            if (i < arr.length)
                return arr[i++];
            throw new NoSuchElementException();
          }
          public void remove() {
            throw new UnsupportedOperationException();
          }  
        };
      }
      
    }, separator);
  }
}
