package ir.beldelix;

/**
 * Interface for ranking and sorting.
 *
 */
public interface PriorityObject {

    /**
     * Get object's key
     *
     * @return key
     */
    public Comparable getKey();

    /**
     * Get Priority
     *
     * @return value
     */
    public double getPriority();

    public void setPriority(double newVal);

}
