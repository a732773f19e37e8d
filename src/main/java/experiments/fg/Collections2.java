package experiments.fg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * List helpers the collections framework lacks: random sampling, trimming and
 * the position of an element in any collection.
 */
public class Collections2 {

    /**
     * draws size distinct elements of in at random (without replacement).
     *
     * @return a new list with the drawn elements in drawing order, or a copy of
     *         in if it holds no more than size elements
     */
    public static <T> List<T> randomSample(List<T> in, int size, Random random) {
        List<T> pool = new ArrayList<T>(in);
        if (size >= pool.size()) {
            return pool;
        }
        List<T> sample = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            // move a random one of the remaining elements to position i
            int j = i + random.nextInt(pool.size() - i);
            T t = pool.get(j);
            pool.set(j, pool.get(i));
            pool.set(i, t);
            sample.add(t);
        }
        return sample;
    }

    /**
     * removes all elements behind the first size ones from list.
     */
    public static void trimToSize(List<?> list, int size) {
        if (list.size() > size) {
            list.subList(size, list.size()).clear();
        }
    }

    /**
     * @return the position of the first element of c that equals o (in
     *         iteration order), -1 if there is none
     */
    public static int indexOf(Collection<?> c, Object o) {
        int i = 0;
        for (Object e : c) {
            if (o == null ? e == null : o.equals(e)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
