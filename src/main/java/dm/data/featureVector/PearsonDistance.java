/*
 * Centres each vector on its own mean and returns one minus MathUtil.cosinus of the centred
 * vectors.
 */
package dm.data.featureVector;

import dm.data.DistanceMeasure;
import dm.util.MathUtil;

/**
 * Determines the pearson correlation distance between two vectors 
 * (1 minus the cosinus of the mean-centered vectors)
 */
public class PearsonDistance<T extends FeatureVector> implements DistanceMeasure<T> {

	public double distance(T o, T u) {
		double[] a = o.values;
		double[] b = u.values;
		// Unequal lengths are rejected with an exception rather than compared partially.
		if (a.length != b.length)
			throw new IllegalArgumentException("vector lengths must be equal. "+a.length+" <> "+b.length);

		double amean = 0;
		double bmean = 0;

		for (int i = 0; i < a.length; i++) {
			amean += a[i];
			bmean += b[i];
		}

		amean /= a.length;
		bmean /= a.length;

		double[] am = new double[a.length];
		double[] bm = new double[a.length];

		// Centring makes the result ignore offsets: (1,3) and (2,6) centre to (-1,1) and (-2,2),
		// which point the same way.
		for (int i = 0; i < a.length; i++) {
			am[i] = a[i] - amean;
			bm[i] = b[i] - bmean;
		}

		return 1.0 - MathUtil.cosinus(am, bm);
	}

	public String getName() {
		return "PearsonDistance";
	}

}
