package dm.util;

public class Sigmoid implements LMfunc {
	
	@Override
	public double val (double[] x, double[] a) {

		if (a.length != 2 || x.length != 1)
		    System.exit(1);

		return 1.0/(1.0+exp(a[0]*x[0]+a[1]));
	}

	/* 
	 * @return derivative of the equation with respect to parameter a[ak].
	 */
	@Override
	public double grad(double[] x, double[] a, int ak) {
	
		if (ak == 0) {
	
			double zaehler = x[0]*exp(a[0]*x[0]+a[1]);
			double nenner = 1.0 + exp (a[0]*x[0]+a[1]);
			nenner *= nenner;
			return -zaehler/nenner;
		}
	
		if (ak == 1) {

			double zaehler = exp(a[0]*x[0]+a[1]);
			double nenner  = 1.0 + exp (a[0]*x[0]+a[1]);
			nenner *= nenner;
			return -zaehler/nenner;
		}

		else {
			System.exit(1);
		}
	
		return 0;
	}

	double exp(double d) {
		return Math.exp(d);
	}

	/* 
	 * @return Initial values for parameters. The length of the array 
	 * determines the number of parameters.
	 */
	@Override
	public double[] initial() {

		double[] initial = {0, 2};
		return initial;
	}
	
	@Override
	public Object[] testdata () {
		System.out.println ("Warningn: Method not implemented!");
		return null;
	}
}
