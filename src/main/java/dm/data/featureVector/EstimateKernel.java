/*
 * Maps the distance from the supplied measure through a logistic curve with parameters alpha and
 * beta, giving a kernel value between 0 and 1.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;

/**
 * Kernel applying a logistic function to the distance of two objects
 */
public class EstimateKernel implements Kernel{
		
	double alpha;
	double beta;
	DistanceMeasure dist;
	
	/**
	 * Only a[0] and a[1] are read, as alpha and beta.
	 */
	public EstimateKernel(double[] a,DistanceMeasure dist){
		alpha = a[0];
		beta = a[1];
		this.dist = dist;
	}
		
	public double kernel(DataObject obj1, DataObject obj2) {
		FeatureVector v1 = (FeatureVector)obj1;
		FeatureVector v2 = (FeatureVector)obj2;
		
		double result=0;
		result = dist.distance(obj1, obj2);
		// With alpha 1, beta 0 and distance 0 the result is 1/(1+1) = 0.5.
		result = 1d/(1d+Math.exp(beta+alpha*result));		
		return result;
	}

}
