/*
 * Gaussian kernel: exp(-d / (2·s²)), with d from an SQRTEuclidian measure.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;

/**
 * Gauss kernel
 */
public class GaussKernel implements Kernel{
		
	double sigma = 0;
	public GaussKernel(double s){
		// Stores 2·s² so kernel only divides; s = 1 gives 2, and d = 2 then gives exp(-1).
		sigma = 2*s*s;
	}
		
	public double kernel(DataObject obj1, DataObject obj2) {
		FeatureVector v1 = (FeatureVector)obj1;
		FeatureVector v2 = (FeatureVector)obj2;
		DistanceMeasure dist = new SQRTEuclidian();
		double d = dist.distance(v1,v2);
		double result = Math.exp(-d/sigma); 
		return result;
	}

}
