/*
 * Bins of accumulated values addressed by position, with keys, data and reset.
 */
package ir.garnevik.lmu;

public interface IHistogram {
	public void add(double pos, double value);
	public double[] getData();
	public double[] getKeys();
	public void clear();
}
