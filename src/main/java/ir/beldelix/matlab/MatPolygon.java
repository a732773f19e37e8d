package ir.beldelix.matlab;

import java.awt.Polygon;

/**
 * The MatPolygon class represents the summary of all matlab polygon informaion. A .mat only
 * Polygon from the MatlabReader class. It holds all values but it make no operations or
 * validations excluded via the finish method. One of the main functions of the finish method is to
 * evalute the borders of the polygon.
 * 
 */
public class MatPolygon {
	
	/**
	 * Variables created by the Matlab file.
	 */
	public String strDescription;
	public double[] box_coord;
	public double[][] obj_contour;

	/**
	 * Variables set in this file by finish().
	 */
	public double box_x, box_y, box_w, box_h;
	private double borderLeft = Double.MAX_VALUE;
	private double borderRight = Double.MIN_VALUE;
	private double borderBottom = Double.MIN_VALUE;
	private double borderTop = Double.MAX_VALUE;

	/**
	 * Create a matlabPolygon with empty fields.
	 * Fill strDescription and obj_contour after creation.
	 */
	public MatPolygon() {
		this.strDescription = "";
	}
	
	/**
	 * Calculate bounding box values and minimum and maximum values of the image (boundings).
	 */
	public void finish() {
		/* compute bounding box values */
		this.box_x = this.box_coord[2]; /* left */
		this.box_y = this.box_coord[0]; /* top */
		this.box_w = this.box_coord[3] - this.box_coord[2]; /* right - left */
		this.box_h = this.box_coord[1] - this.box_coord[0]; /* bottom - top */
		/*
		 * search for borders of the polygon; x - y range for sub-window.
		 */
		double x, y;
		for (int i = 0; i < this.obj_contour[0].length; i++) {
			x = this.obj_contour[0][i];
			y = this.obj_contour[1][i];
			if (x < this.borderLeft)
				this.borderLeft = x;
			if (x > this.borderRight)
				this.borderRight = x;
			if (y < this.borderTop)
				this.borderTop = y;
			if (y > this.borderBottom)
				this.borderBottom = y;
		}
	}
	
	/**
	 * Creates a Polygon for the current MatPolygon and return it to the calling reference.
	 * 
	 * @return a Polygon representation of the MatPolygon.
	 */
	public Polygon getPolygon() {
		final int size = this.obj_contour[0].length;
		int[] x = new int[size];
		int[] y = new int[size];

		for (int i = 0; i < this.obj_contour[0].length; i++) {
			x[i] = (int) (this.obj_contour[0][i] + this.box_x);
			y[i] = (int) (this.obj_contour[1][i] + this.box_y);
		}

		return new Polygon(x, y, size);
	}
}
