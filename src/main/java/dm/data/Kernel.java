package dm.data;

/**
 * A kernel class for examples (not dimensions)
 */
public interface Kernel<T extends DataObject> {

    public double kernel(T a,T b);
}
