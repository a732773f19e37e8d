/*
 * Supplies a point's coordinates as a double array.
 */
package dm.data.index.gaussian.gmmtree;

public interface GMMPoint {
    double[] getPoint();
}
