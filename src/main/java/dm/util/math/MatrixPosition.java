package dm.util.math;

public class MatrixPosition {
	int rowPos;
	int colPos;

	/**
	 * Creates a MatrixPosition 
	 * @param row
	 * @param col
	 */
	MatrixPosition(int row, int col) {
		rowPos = row;
		colPos = col;
	}
}
