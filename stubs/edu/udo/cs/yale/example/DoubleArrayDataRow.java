package edu.udo.cs.yale.example;

/**
 * Stand-in for DoubleArrayDataRow of YALE 3, which is not served: one row of a
 * memory example table, the value of an attribute at its table index. The
 * given array is only read; setting a value beyond its end copies it.
 */
public class DoubleArrayDataRow {

	private double[] data;

	public DoubleArrayDataRow(double[] data) {
		this.data = data;
	}

	public double get(Attribute attribute) {
		int i = attribute.tableIndex;
		return i < data.length ? data[i] : Double.NaN;
	}

	public void set(Attribute attribute, double value) {
		int i = attribute.tableIndex;
		if (i >= data.length) {
			double[] d = new double[i + 1];
			System.arraycopy(data, 0, d, 0, data.length);
			for (int j = data.length; j < i; j++)
				d[j] = Double.NaN;
			data = d;
		}
		data[i] = value;
	}
}
