package dm.data.featureVector;

import dm.data.DistanceMeasure;

/**
 * This class computes the simple00Distance of two vectors, i.e., the number of differing components,
 * normalized by the number of components that are not "0" in both vectors.
 * 
 */
public class Simple00Distance<T extends FeatureVector> implements DistanceMeasure<T> {

    public String getName() {
	return "Simple00Distance";
    }

    public double distance(T o, T u) {
	double[] a = o.values;
	double[] b = u.values;
	double dist = 0;
	double diffCount = 0;

	for (int i = 0; i < a.length; i++) {
	    dist += (1 - diff(a[i], b[i]));
	    if (Math.abs(a[i]) < 0.0001 && Math.abs(b[i]) < 0.0001)
		diffCount++;
	}

	return (dist / (a.length - diffCount));
    }

    /**
     * 
     * @param a
     * @param b
     * @return 0 if different (|a - b| > 0.00001) .. else 1
     */
    private int diff(double a, double b) {
	double d = Math.abs(a - b);
	if (d <= 0.00001)
	    return 1;
	else
	    return 0;
    }

}
