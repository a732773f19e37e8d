package dm.data.index.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over no elements.
 */
public class NullIterator<T> implements Iterator<T> {

    /**
     * @return always <tt>false</tt>
     */
    @Override
    public boolean hasNext() {
        return false;
    }

    /**
     * @throws NoSuchElementException
     *             always
     */
    @Override
    public T next() {
        throw new NoSuchElementException();
    }

    /**
     * @throws IllegalStateException
     *             always, since no element has been returned
     */
    @Override
    public void remove() {
        throw new IllegalStateException("no element has been returned");
    }
}
