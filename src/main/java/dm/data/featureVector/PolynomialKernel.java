/*
 * Polynomial kernel: the dot product of two vectors raised to the power k.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.Kernel;

/**
 * Polynomial kernel
 */
public class PolynomialKernel implements Kernel{
		
	public int k = 0;
	public PolynomialKernel(int k){
		this.k = k;
	}
		
	public double kernel(DataObject obj1, DataObject obj2) {
		FeatureVector v1 = (FeatureVector)obj1;
		FeatureVector v2 = (FeatureVector)obj2;
		
		double result=0;
		for (int x=0;x<v1.values.length;x++)	{
			result += v1.values[x]*v2.values[x];
		}
				
		// (1,2) and (3,4) give 11, squared 121 for k = 2; k = 0 gives 1.
		return Math.pow(result,k);
	}

}
