/*
 * Pairs an object with a minimum and maximum distance in public, mutable fields.
 */
package dm.data.database.sstree.halfball;

public class Triplet {
    public double minDist;
    public double maxDist;
    public Object object;

    /**
     * Argument order is object first, then minDist, then maxDist.
     */
    public Triplet(Object object, double minDist, double maxDist) {
        this.minDist = minDist;
        this.maxDist = maxDist;
        this.object = object;
    }
}
