/*
 * Collects the components that share one data ID, storing each in the array slot equal to its
 * index. The first component fixes the array length, from its GMM size, and the data ID. add fills
 * further slots until every index is present, and lookups go straight to a slot by index. toArray
 * and iterator return the filled slots in index order, and removal and bulk changes are
 * unsupported.
 */
package dm.data.index.gaussian.gmmtree;

import ir.beldelix.tools.ArrayIterator;
import dm.data.index.util.NullIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class GMMComponentCollection implements Collection<GMMComponent> {

    /**
     * Slot i holds the component whose index is i, and unfilled slots are null.
     */
    private final GMMComponent[] delegateArray;
    /**
     * Counts filled slots, and isComplete compares it with the array length.
     */
    private int size = 0;
    private final long dataID;

    /**
     * Example: a first component with GMM size 3 and index 1 gives slots [null, e, null] and size
     * 1.
     */
    public GMMComponentCollection(GMMComponent e) {
        delegateArray = new GMMComponent[e.getGMMSize()];
        delegateArray[e.getIndex()]=e;
        dataID = e.getDataID();
        size++;
    }
    
    public boolean add(GMMComponent e) {
        long compDataID = e.getDataID();
        int compIndex = e.getIndex();
        // Only components with the data ID set by the constructor are accepted.
        if (dataID != compDataID) throw new IllegalArgumentException("The given component does not belong in this collection");
        // A second component for an index throws instead of overwriting, so size stays equal to
        // the number of filled slots.
        if (delegateArray[compIndex] != null) throw new IllegalArgumentException("The given component already has been added to this collection");
        assert compIndex < delegateArray.length;
        delegateArray[compIndex] = e;
        size++;
        return true;
    }

    public boolean addAll(Collection<? extends GMMComponent> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
        
    }

    /**
     * Checks a slot by index alone, and an index past the array end gives false.
     */
    public boolean contains(int i) {
        if ((delegateArray == null) 
            || (i >= delegateArray.length)
            || (delegateArray[i] == null)) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean contains(GMMComponent e) {
        final int compIndex = e.getIndex();
        if ((delegateArray == null) 
            || (e.getDataID() != dataID)
            || (compIndex >= delegateArray.length)
            || (delegateArray[compIndex] != e)
        ) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean contains(Object o) {
        return false;
    }

    /**
     * Integers are checked as slot indices and components by their slot, while any other element
     * gives false at once. An empty argument gives true.
     */
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (o instanceof GMMComponent) {
                if (!this.contains((GMMComponent)o)) {
                    return false;
                }
            } else if (o instanceof Integer) {
                if (!this.contains(((Integer)o).intValue())) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        if (delegateArray == null) {
            return true;
        } else {
            return false;
        }
    }

    public Iterator<GMMComponent> iterator() {
        if (delegateArray == null) {
            return new NullIterator<GMMComponent>();
        } else {
            // Iterates over a fresh compacted array, so later adds do not reach an existing
            // iterator.
            return new ArrayIterator<GMMComponent>(toArray(new GMMComponent[size]));
        }
        
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return size;
    }

    public Object[] toArray() {
        Object[] arr = new Object[size];
        if (delegateArray == null) {
            return arr;
        }
        int j = 0;
        // Example: slots [a, null, c] with size 2 give [a, c], keeping index order.
        for (int i = 0; i < delegateArray.length; i++) {
            Object o = delegateArray[i];
            if (o != null) {
                arr[j++] = o;
            }
        }
        return arr;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        // Only an array whose component type is exactly GMMComponent is accepted. The argument is
        // never filled, and a new array of length size is returned.
        if (a.getClass().getComponentType() != GMMComponent.class) {
            throw new ArrayStoreException("Illegal array type provided.");
        } else {
            // Copy into an array of the requested runtime type
            return (T[]) Arrays.copyOf(toArray(), size, a.getClass());
        }
    }

    /**
     *  
     * @return <tt>true</tt> if this collection contains each component
     */
    public boolean isComplete() {
        // True once size reaches the GMM size, meaning every index has been added.
        if ((delegateArray != null) && (size==delegateArray.length)) {
            return true;
        } else {
            return false;
        }
    }

}
