/*
 * Manhattan distance between feature vectors, with Double.MAX_VALUE for null or non-vector
 * arguments.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

/**
 * Determines the manhattan distance between two vectors 
 */
public class ManhattenDistance<T extends DataObject> implements DistanceMeasure<T> {

	private static final long serialVersionUID = 4196461681778249720L;

	public double distance(T o, T u) {
		
		if (o==null || u==null)
			return Double.MAX_VALUE;
		FeatureVector euc1 = null, euc2 = null;
		// A failed cast is caught and reported as the maximal distance.
		try {
			euc1 = (FeatureVector) u;
			euc2 = (FeatureVector) o;
		} catch (Exception e) {
			return Double.MAX_VALUE;
		}

		double sum = 0;
		// Absolute differences are summed over u's length: (1,5) and (4,1) give 3+4 = 7.
		for (int x = 0; x < euc1.values.length; x++) {
			double factor = euc1.values[x] - euc2.values[x];
			factor = Math.abs(factor);
			sum += factor;
		}
		

		return sum;
	}

	public String getName() {
		return "ManhattanDistance";
	}

}
