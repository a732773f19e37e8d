package edu.udo.cs.yale.example;

/**
 * Stand-in for Example of YALE 3, which is not served: a data row seen through
 * an example set.
 */
public class Example {

	private final DoubleArrayDataRow row;

	Example(DoubleArrayDataRow row) {
		this.row = row;
	}

	public DoubleArrayDataRow getDataRow() {
		return row;
	}
}
