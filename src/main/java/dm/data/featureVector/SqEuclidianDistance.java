/*
 * Delegates to a held EuclidianDistance's squareDistance and returns that result unchanged, under
 * its own name.
 */
package dm.data.featureVector;

import dm.data.DistanceMeasure;

public class SqEuclidianDistance<T extends FeatureVector> implements DistanceMeasure<T> {

    private static final long serialVersionUID = 2759440976409266004L;

    EuclidianDistance<T> eucDist = new EuclidianDistance<T>();

    public double distance(T o, T u) {
	double d = eucDist.squareDistance(o, u);
	return d;
    }

    public String getName() {
	return "SqEuclidianDistance";
    }
}
