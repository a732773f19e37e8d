package dm.data.kernels;

import dm.data.Kernel;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.dot;

/**
 * This Kernel is for a sigmoid function of the form:
 * k(x,y)=tanh( k*<x,y>+a)
 * @param <T> The type this Kernel works on (subtypes of FeatureVector)
 */
public class SigmoidKernel<T extends FeatureVector> implements Kernel<T> {
    private double a,k;
    private Kernel<T> dotK;

    /**
     * Kernel for a sigmoid function with offset a and scale factor k:
     * k(x,y)=tanh( k*<x,y>+a)
     */
    public SigmoidKernel(double a, double k){
        this.a=a;
        this.k=k;
        //scalar product
        dotK=new dot<T>();
    }

    @Override
    public double kernel(T obj1, T obj2) {
        return Math.tanh(k*dotK.kernel(obj1,obj2)+a);
    }
}
