package dm.util;

import Jama.Matrix;

/**
 * Levenberg-Marquardt-Verfahren zur nichtlinearen Anpassung (least squares)
 * einer Funktion {@link LMfunc} an gegebene Datenpunkte.
 * <p>
 * Vor der Anpassung werden die x-Werte standardisiert (Mittelwert 0,
 * Standardabweichung 1), damit das Verfahren unabhaengig von der
 * Groessenordnung der Distanzen konvergiert; die gefundenen Parameter werden
 * anschliessend auf die urspruenglichen x-Werte zurueckgerechnet.
 * 
 * @see LMfunc
 * @see Sigmoid
 * @see GaussFunc
 */
public class LM {

	/** Startwert des Daempfungsparameters lambda */
	private static final double LAMBDA = 0.001;

	/** relative Verbesserung von chi^2, unterhalb derer abgebrochen wird */
	private static final double TERMEPSILON = 1e-10;

	/** maximale Anzahl an Iterationen */
	private static final int MAXITER = 1000;

	/** obere Schranke fuer lambda; darueber ist keine Verbesserung mehr moeglich */
	private static final double MAXLAMBDA = 1e12;

	/**
	 * Passt die Sigmoidfunktion f(x) = 1 / (1 + e^(a[0]*x + a[1])) an die
	 * Punkte (x[i], y[i]) an.
	 * 
	 * @param x
	 *            - die x-Werte der Punkte
	 * @param y
	 *            - die y-Werte der Punkte
	 * @return die Parameter a[0] und a[1] der angepassten Sigmoidfunktion
	 * @see Sigmoid
	 */
	public static double[] fitSigmoid(double[] x, double[] y) {
		double[] ms = standardization(x);
		double mean = ms[0], std = ms[1];

		double[] a = fit(standardize(x, mean, std), y, new Sigmoid());

		// a0*(x-mean)/std + a1 = (a0/std)*x + (a1 - a0*mean/std)
		double[] result = new double[2];
		result[0] = a[0] / std;
		result[1] = a[1] - a[0] * mean / std;
		return result;
	}

	/**
	 * Passt den Gausskern f(x) = e^(-(x + a[1])^2 / a[0]) an die Punkte
	 * (x[i], y[i]) an.
	 * 
	 * @param x
	 *            - die x-Werte der Punkte
	 * @param y
	 *            - die y-Werte der Punkte
	 * @return die Parameter a[0] (Breite) und a[1] (negierter Mittelpunkt)
	 *         des angepassten Gausskerns
	 * @see GaussFunc
	 */
	public static double[] fitGaussKernel(double[] x, double[] y) {
		double[] ms = standardization(x);
		double mean = ms[0], std = ms[1];

		double[] a = fit(standardize(x, mean, std), y, new GaussFunc());

		// ((x-mean)/std + a1)^2 / a0 = (x + (a1*std - mean))^2 / (a0*std^2)
		double[] result = new double[2];
		result[0] = a[0] * std * std;
		result[1] = a[1] * std - mean;
		return result;
	}

	/**
	 * Bestimmt Mittelwert und Standardabweichung der Werte; ist die
	 * Standardabweichung 0 (oder nicht definiert), wird 1 verwendet.
	 * 
	 * @return {mean, std}
	 */
	private static double[] standardization(double[] x) {
		double mean = 0;
		for (double v : x)
			mean += v;
		if (x.length > 0)
			mean /= x.length;
		double var = 0;
		for (double v : x)
			var += (v - mean) * (v - mean);
		if (x.length > 0)
			var /= x.length;
		double std = Math.sqrt(var);
		if (!(std > 0) || Double.isInfinite(std))
			std = 1;
		if (Double.isNaN(mean) || Double.isInfinite(mean))
			mean = 0;
		return new double[] { mean, std };
	}

	/**
	 * @return die standardisierten x-Werte als Punkte der Dimension 1
	 */
	private static double[][] standardize(double[] x, double mean, double std) {
		double[][] xs = new double[x.length][1];
		for (int i = 0; i < x.length; i++)
			xs[i][0] = (x[i] - mean) / std;
		return xs;
	}

	/**
	 * Passt die Funktion f, beginnend bei {@link LMfunc#initial()}, an die
	 * Punkte an.
	 * 
	 * @return die angepassten Parameter
	 */
	private static double[] fit(double[][] x, double[] y, LMfunc f) {
		if (x.length != y.length)
			throw new IllegalArgumentException("x and y must have the same length: " + x.length + " != " + y.length);
		double[] a = f.initial();
		if (x.length > 0)
			solve(x, a, y, f, LAMBDA, TERMEPSILON, MAXITER);
		return a;
	}

	/**
	 * Berechnet die Summe der quadrierten Abweichungen zwischen den
	 * Funktionswerten f(x[i]) und y[i].
	 * 
	 * @return chi^2, oder {@link Double#POSITIVE_INFINITY}, falls nicht
	 *         berechenbar
	 */
	private static double chiSquared(double[][] x, double[] a, double[] y, LMfunc f) {
		double sum = 0;
		for (int i = 0; i < y.length; i++) {
			double d = y[i] - f.val(x[i], a);
			sum += d * d;
		}
		if (Double.isNaN(sum))
			return Double.POSITIVE_INFINITY;
		return sum;
	}

	/**
	 * Levenberg-Marquardt: minimiert chi^2 ueber die Parameter a.
	 * 
	 * @param x
	 *            - die Punkte
	 * @param a
	 *            - die Startparameter; enthaelt danach die Loesung
	 * @param y
	 *            - die Zielwerte
	 * @param f
	 *            - die anzupassende Funktion
	 * @param lambda
	 *            - Startwert des Daempfungsparameters
	 * @param termepsilon
	 *            - Abbruch, wenn die relative Verbesserung von chi^2 darunter
	 *            liegt
	 * @param maxiter
	 *            - maximale Anzahl an Iterationen
	 * @return das erreichte chi^2
	 */
	private static double solve(double[][] x, double[] a, double[] y, LMfunc f, double lambda, double termepsilon, int maxiter) {
		int n = y.length;
		int m = a.length;

		double e0 = chiSquared(x, a, y, f);
		double[][] jtj = new double[m][m];
		double[] jtr = new double[m];
		double[] g = new double[m];
		boolean recompute = true;

		for (int iter = 0; iter < maxiter; iter++) {
			if (recompute) {
				// J^T J und J^T r an der aktuellen Stelle
				for (int k = 0; k < m; k++) {
					jtr[k] = 0;
					for (int l = 0; l < m; l++)
						jtj[k][l] = 0;
				}
				for (int i = 0; i < n; i++) {
					double r = y[i] - f.val(x[i], a);
					if (Double.isNaN(r) || Double.isInfinite(r))
						r = 0;
					for (int k = 0; k < m; k++) {
						g[k] = f.grad(x[i], a, k);
						if (Double.isNaN(g[k]) || Double.isInfinite(g[k]))
							g[k] = 0;
					}
					for (int k = 0; k < m; k++) {
						jtr[k] += g[k] * r;
						for (int l = 0; l < m; l++)
							jtj[k][l] += g[k] * g[l];
					}
				}
				recompute = false;
			}

			// gedaempftes Gleichungssystem (J^T J + lambda*diag(J^T J)) da = J^T r
			double[][] h = new double[m][m];
			for (int k = 0; k < m; k++) {
				for (int l = 0; l < m; l++)
					h[k][l] = jtj[k][l];
				h[k][k] += lambda * Math.max(jtj[k][k], 1e-12);
			}

			double[] na = new double[m];
			double e1;
			try {
				Matrix da = new Matrix(h).solve(new Matrix(jtr, m));
				for (int k = 0; k < m; k++)
					na[k] = a[k] + da.get(k, 0);
				e1 = chiSquared(x, na, y, f);
			} catch (RuntimeException singular) {
				e1 = Double.POSITIVE_INFINITY;
			}

			if (e1 < e0) {
				// Schritt annehmen
				System.arraycopy(na, 0, a, 0, m);
				boolean converged = (e0 - e1) <= termepsilon * e0;
				e0 = e1;
				lambda = Math.max(lambda / 10, 1e-15);
				recompute = true;
				if (converged || e0 == 0)
					break;
			} else {
				// Schritt verwerfen, staerker daempfen
				lambda *= 10;
				if (lambda > MAXLAMBDA)
					break;
			}
		}
		return e0;
	}
}
