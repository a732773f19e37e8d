package dm.data.featureVector;

import dm.data.DistanceMeasure;

/**
 * This class computes the simpleDistance of two vectors.
 * Furthermore, this distance can only be used with vectors with the same number of components.
 */
public class SimpleDistance<T extends FeatureVector> implements DistanceMeasure<T> {

    public SimpleDistance() {
    }

    public double distance(T o, T u) {

	double[] a = o.values;
	double[] b = u.values;
	double dist = 0;

	for (int i = 0; i < a.length; i++) {
	    dist += (1 - diff(a[i], b[i]));

	}

	return dist / a.length;

    }

    public String getName() {
	return "simpleDistance";
    }

    /**
     * 
     * @param a
     * @param b
     * @return 0 if different (|a - b| > 0.00001) .. else 1
     */
    private int diff(double a, double b) {
	double d = Math.abs(a - b);
	if (d <= 0.00001) {
	    return 1;
	} else
	    return 0;
    }

}
