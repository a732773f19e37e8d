package dm.util;

public interface LMfunc {

	/**
	 * Bestimmt den Funktionswert f(x) bei gegebenem Punkt x und Parametern a
	 * 
	 * @param x
	 *            - der Punkt, an dem der Funktionswert bestimmt werden soll
	 * @param a
	 *            - die Funktionsparameter
	 * @return f(x)
	 */
	public double val(double[] x, double[] a);

	/**
	 * Bestimmt die Ableitung fuer einen Parameter
	 * 
	 * @param x
	 *            - der Punkt, an dem abgeleitet werden soll
	 * @param a
	 *            - der Funktionsparameter
	 * @param ak
	 *            - der Index für den Parameter für den abgeleitet wird
	 * @return die Ableitung nach dem Parameter ak
	 */
	public double grad(double[] x, double[] a, int ak);

	/**
	 * Liefert n Startpositionen der Parameter zurueck
	 * 
	 * @return die Startwerte der Parameter
	 */
	public double[] initial();

	/**
	 * Liefert den Punkten und die Paramter für einige Tests
	 * 
	 * @return die Testdaten
	 */
	public Object[] testdata();

}
