/*
 * Models exp(-|x|/a) with the single parameter a, giving its value and its derivative in a, and
 * starting a at 1.
 */
package dm.util;

public class NewOrder implements LMfunc {
	
	@Override
	public double grad(double[] x, double[] a, int ak) {
		
		
		
		if (ak == 0) {
			
			// The derivative of exp(-|x|/a) in a is |x|/a² times exp(-|x|/a); for x=1 and a=1 this
			// gives about 0.368.
			double gradient = Math.abs(x[0]) * Math.exp (-1 * Math.abs(x[0]) / a[0]) / (a[0] * a[0]);
			return gradient;
		}
	
		else {
			System.exit(1);
		}
		return 0;
	}
	
	@Override
	public double[] initial() {
		
		double[] initial = { 1 };
		return initial;
	}
	
	@Override
	public Object[] testdata() {
		
		System.out.println("Warningn: Method not implemented!");	
		return null;
	}
	
	@Override
	public double val(double[] x, double[] a) {
		
		if (a.length != 1 || x.length != 1)
		    System.exit(1);
		
		return Math.exp (-1 * Math.abs(x[0]) / a[0]);
	}

}
