/*
 * Scores two feature vectors by passing their distance through a logistic curve, with alpha and
 * beta taken from the first two parameter entries.
 */
package dm.data.kernels;

import dm.data.DistanceMeasure;
import dm.data.Kernel;
import dm.data.featureVector.FeatureVector;

public class EstimateKernel<T extends FeatureVector> implements Kernel<T>
{
    double alpha, beta;
    DistanceMeasure<T> dist;
    public EstimateKernel(double[] params, DistanceMeasure<T> dist)
    {
        alpha = params[0];
        beta = params[1];
        this.dist = dist;
    }
    @Override
    public double kernel(T obj1, T obj2){

        double result = 0.0;
        result = dist.distance(obj1,obj2);
        // With alpha 1 and beta 0, distance 0 gives 0.5.
        result = 1.0/(1.0+Math.exp(beta+ alpha*result));
        return result;

    }
}
