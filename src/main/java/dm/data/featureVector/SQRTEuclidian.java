/*
 * Measures feature vectors by the sum of squared component differences, taking no square root, and
 * averages a cluster into a weighted centroid. Null arguments, objects that are not FeatureVectors
 * and vectors of unequal length all yield Double.MAX_VALUE instead of an exception.
 */
package dm.data.featureVector;

import dm.data.ConsolidateDistanceMeasure;
import dm.data.DataObject;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * this Euclidian Distance returns the sum of the squared component wise differences, without taking the square root.
 * 
 */
public class SQRTEuclidian<T extends DataObject> implements ConsolidateDistanceMeasure<T> {
    private static final long serialVersionUID = 650413919036770069L;

    public double distance(T o, T u) {
	if (o == null || u == null)
	    return Double.MAX_VALUE;
	FeatureVector euc1 = null;
	FeatureVector euc2 = null;
	try {
	    euc1 = (FeatureVector) u;
	    euc2 = (FeatureVector) o;
	} catch (java.lang.ClassCastException e) {
	    return Double.MAX_VALUE;
	}
	if (euc1.values.length != euc2.values.length)
	    return Double.MAX_VALUE;
	double sum = 0;
	for (int x = 0; x < euc1.values.length; x++) {
	    // Example: values {1,2} and {4,6} give 3*3 + 4*4 = 25.
	    double factor = euc1.values[x] - euc2.values[x];
	    factor *= factor;
	    sum += factor;
	}
	return sum;
    }

    public String getName() {
	return "SQRTEuclidianDistance";
    }

    public DataObject consolidate(List cluster) {
	if (cluster.size() == 0)
	    return null;
	FeatureVector first = (FeatureVector) cluster.get(0);
	double result[] = new double[first.values.length];
	double n = 0;
	for (Iterator iter = cluster.iterator(); iter.hasNext();) {
	    FeatureVector obj = (FeatureVector) iter.next();
	    for (int x = 0; x < result.length; x++) {
		// Each vector adds its values scaled by its weight, and the division by total weight below
		// gives the weighted mean; e.g. {0} with weight 1 and {3} with weight 2 give {2}.
		result[x] += obj.values[x] * obj.getWeight();
	    }
	    n += obj.getWeight();
	}
	if (n == 0)
	    return null;
	for (int x = 0; x < result.length; x++) {
	    result[x] /= n;
	}
	return new FeatureVector("Centroid", result);
    }
}
