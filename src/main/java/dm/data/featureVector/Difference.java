/*
 * Returns the Euclidean distance between two feature vectors, or Double.MAX_VALUE when either is
 * null or not a FeatureVector.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

/**
 * Determines the euclidian distance between two vectors 
 */
public class Difference implements DistanceMeasure<DataObject> {

	private static final long serialVersionUID = 1L;

	public double distance(DataObject o, DataObject u) {
		if (o==null || u==null)
			return Double.MAX_VALUE;
		FeatureVector euc1 = null, euc2 = null;
		// A failed cast is caught here, which turns a non-vector argument into the maximal
		// distance instead of an exception.
		try {
			euc1 = (FeatureVector) u;
			euc2 = (FeatureVector) o;
		} catch (Exception e) {
			return Double.MAX_VALUE;
		}

		double sum = 0;
		// The loop runs over u's length; for (0,0) and (3,4) the sum is 25 and the result 5.
		for (int x = 0; x < euc1.values.length; x++) {
			double factor = euc1.values[x] - euc2.values[x];
			sum += factor * factor;
		}

		return Math.sqrt(sum);
	}

	public String getName() {
		return "Difference";
	}

}
