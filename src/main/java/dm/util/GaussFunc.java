/*
 * Evaluates the Gaussian-shaped curve f(x) = exp(-(x[0]+a[1])²/a[0]) for one input and two
 * parameters, and supplies its partial derivatives and a starting guess through LMfunc.
 */
package dm.util;

public class GaussFunc implements LMfunc {

	public GaussFunc() {
	}

	/**
	 * @see dm.util.LMfunc#val(double[], double[])
	 */
	@Override
	public double val(double[] x, double[] a) {
		// Any other array length ends the whole JVM with status 1.
		if (a.length != 2 || x.length != 1)
			System.exit(1);

		return Math.exp(-1 * (x[0] + a[1]) * (x[0] + a[1]) / a[0]);
	}

	/**
	 * @see dm.util.LMfunc#grad(double[], double[], int)
	 */
	@Override
	public double grad(double[] x, double[] a, int ak) {
		if (ak == 1) {
			// The derivative with respect to a[1] is -2(x+a[1])/a[0]·f. For example, x=0 and
			// a={2,1} give about -0.607.
			double gradient = -2 * (x[0] + a[1]) / a[0]
					* Math.exp(-1 * (x[0] + a[1]) * (x[0] + a[1]) / a[0]);
			return gradient;
		} else if (ak == 0) {

			// The derivative with respect to a[0] is f·(x+a[1])²/a[0]².
			double gradient = Math.exp(-1 * (x[0] + a[1]) * (x[0] + a[1]) / a[0])
					* ((x[0] + a[1]) * (x[0] + a[1]))
					/ (a[0] * a[0]);
			return gradient;
		} else {
			System.exit(1);

			return 0.0;
		}
	}

	/**
	 * @see dm.util.LMfunc#initial()
	 */
	@Override
	public double[] initial() {
		double[] initial = { 2.0, 1.0 };

		return initial;
	}

	/**
	 * @see dm.util.LMfunc#testdata()
	 */
	@Override
	public Object[] testdata() {
		System.out.println("Warningn: Method not implemented!");

		return null;
	}
}
