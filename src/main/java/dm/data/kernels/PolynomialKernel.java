package dm.data.kernels;

import dm.data.Kernel;
import dm.data.featureVector.FeatureVector;

/**
 * This Kernel is for polynomial functions of the form:
 * k(x,y)= (gamma<x,y> + a)^d
 * 
 *
 * @param <T> The type of Objects this Kernel works on (must be subtypes of FeatureVector)
 */
public class PolynomialKernel<T extends FeatureVector> implements Kernel<T> {
        /**
         * The parameters of the polynomial kernel.
         */
	private double a;
	private double d;
        private double gamma=1;
        private boolean dIsInteger=false;
        
        /**
         * Create a polynomial kernel with offset a and degree d.
         * k(x,y)= (<x,y> + a)^d
         */
	public PolynomialKernel(double a, double d) {
		this.a = a;
                this.d = d;
                if(Math.abs(d-(int)d)<Double.MIN_VALUE) dIsInteger=true;
	}
        
        /**
         * Create a polynomial kernel with scale factor gamma, offset a, and degree d.
         * k(x,y)= (gamma<x,y> + a)^d
         */
        public PolynomialKernel(double a, double d,double gamma) {
		this.a = a;
                this.d = d;
                this.gamma=gamma;
                if(Math.abs(d-(int)d)<Double.MIN_VALUE) dIsInteger=true;
	}

	@Override
	public double kernel(T obj1, T obj2) {
		double result = 0.0;
		for (int x=0;x<obj1.values.length;x++) {
			result = result + obj1.values[x]*obj2.values[x];
		}
                result*=gamma;
		if (dIsInteger && d<=100) {
                    //this case is especially fast:
                    double times=result+a;
                    double pow=times;
                    for(int i=1;i<(d>0?d:-d);i++) {
                        pow=pow*times;
                    }
                    return (d>0?pow:1d/pow);
                }
                else {
                    //the d is no integer or too high:
                    return Math.pow(result + a, d);
                }
	}
}
