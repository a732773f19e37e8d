/*
 * Computes the quadratic form fᵀWf of the difference vector f, without a square root, returning
 * Double.MAX_VALUE for null or non-vector arguments.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

/**
 * Calculate the (weighted) quadratic distance between two vectors.
 * 
 * The weight matrix should be positive semi-definite.
 */
public class QuadraticDistance<T extends DataObject> implements DistanceMeasure<T> {

	private static final long serialVersionUID = 8031150036033919662L;
		
	int dim;
	double[][] weights;
	
	public QuadraticDistance(double weights[][]) {
		this.weights = weights;
		// dim sizes the difference array, so vectors longer than the matrix do not fit.
		this.dim = weights.length;
	}

	
	public double distance(T o, T u) {
		if (o==null || u==null)
			return Double.MAX_VALUE;
		FeatureVector euc1 = null, euc2 = null;
		try {
			euc1 = (FeatureVector) u;
			euc2 = (FeatureVector) o;
		} catch (Exception e) {
			return Double.MAX_VALUE;
		}
		double sum = 0;
		double factor[] = new double[dim];
		// Diagonal terms first: each squared difference times its diagonal weight.
		for (int x = 0; x < euc1.values.length; x++) {
			factor[x] = euc1.values[x] - euc2.values[x];
			sum += weights[x][x] * factor[x] * factor[x];
		}
			 
		// Only the upper triangle is read and each entry counted twice, which equals the full form
		// for a symmetric matrix; zero entries are skipped.
		for (int x = 0; x < euc1.values.length; x++) {
			for (int y = x+1; y < euc1.values.length; y++) {
				if (weights[x][y]!=0)
					sum += 2 * factor[x] * factor[y] * weights[x][y];
			}
		}

		return sum;
	}
		
	public double[][] getFunction() {
		return weights;
	}	
	
	public String getName() {
		return "SquaredDistance";
	}

}
