/*
 * Measures a weighted Euclidean distance between feature vectors: it multiplies each squared
 * component difference by the weight at that index, sums the results and takes the square root.
 * Weights come from the constructor or from normalizeFeatures, which derives them from a
 * database's feature totals.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;

import java.util.Iterator;

/**
 * Computes the Weighted-Euclidian distance of two objects
 * 
 * 
 */
public class WEuclidian<T extends DataObject> implements DistanceMeasure<T> {

    private static final long serialVersionUID = -4692005083019649019L;

    int dim;

    public double[] weights;

    public WEuclidian(double[] weights) {
	this.weights = weights;

	this.dim = weights.length;
    }

    /**
     * Null arguments or a failed cast to FeatureVector give Double.MAX_VALUE. For example, values
     * (1,2) and (3,2) with weights (0.5,1) give (−2)²·0.5 + 0 = 2, so the result is √2 ≈ 1.414.
     */
    public double distance(T o, T u) {
	if (o == null || u == null)
	    return Double.MAX_VALUE;
	FeatureVector euc1 = null;
	FeatureVector euc2 = null;
	try {
	    euc1 = (FeatureVector) u;
	    euc2 = (FeatureVector) o;
	} catch (Exception e) {
	    return Double.MAX_VALUE;
	}
	double sum = 0;

	// The loop runs over u's length, so o's values and the weights need at least as many entries.
	for (int x = 0; x < euc1.values.length; x++) {
	    double factor = euc1.values[x] - euc2.values[x];
	    factor = factor * factor * this.weights[x];
	    sum += factor;
	}
	return Math.sqrt(sum);
    }

    public String getName() {
	return "WeightedEuclidianDistance";
    }

    @Override
    public String toString() {
	String out = "";
	for (int w = 0; w < this.weights.length; w++) {
	    out += this.weights[w] + " ";
	}
	out += "\n";
	return out;
    }

    /**
     * this static helper function normalizes the weights of the Euclidian distance:
     * each weight is the number of objects divided by the sum of that feature over the database
     */
    public static <T extends FeatureVector> WEuclidian<T> normalizeFeatures(Database<T> db) {
		T obj = db.objectIterator().next();
		double[] myWeights = new double[obj.values.length];
		Iterator<T> iterator = db.objectIterator();
		while (iterator.hasNext()) {
		    obj = iterator.next();
		    for (int i = 0; i < myWeights.length; i++) {
		    	myWeights[i] += obj.values[i];
		    	assert (myWeights[i]>=0):"w["+i+"]"+"="+myWeights[i];
		    }
		}
		for (int i = 0; i < myWeights.length; i++) {
		    // A feature whose total is zero keeps weight 0. Otherwise, 4 objects whose feature
		    // sums to 2 give that feature weight 4 / 2 = 2.
		    if (myWeights[i] != 0)
		    	myWeights[i] = db.getCount() / myWeights[i];
		}

		System.out.println("weights:");
		for (int i = 0; i < myWeights.length; i++) {
		    System.out.println(i + ": " + myWeights[i]);
		}

		WEuclidian<T> weuc = new WEuclidian<T>(myWeights);
		return weuc;
    }
}
