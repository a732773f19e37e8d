/*
 * Image position with an orientation in degrees and a descriptor built by flattening a grid of
 * histograms. Equality compares only position and orientation.
 */
package ir.garnevik.lmu;

import java.awt.Point;

public class KeyPoint {

	private int x;
	private int y;
	double deg = 0;
	
	@SuppressWarnings("unused")
	IHistogram[][] histograms;
	private double[] data;
	private boolean moved=false;

	public KeyPoint(int u, int v) {
		x = u;
		y = v;
	}

	public KeyPoint(java.awt.Point p) {
		x = p.x;
		y = p.y;
	}
	public java.awt.Point getPoint(){
		return new Point(x,y);
	}

	public void setHistograms(IHistogram[][] ih) {
		this.histograms = ih;
		int w = ih.length;
		int h = ih[0].length;
		int d = ih[0][0].getData().length;
		
		data = new double[w*h*d];
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				// Cells are laid out row by row: with w=h=4 and d=8 the vector has 128 values, and
				// cell x=1,y=2 starts at (2*4+1)*8 = 72. Every histogram must have at least d
				// bins.
				int dst = (y * w + x) * d;
				double[] src = ih[x][y].getData();
				System.arraycopy(src,0,data,dst,d);
			}
		}
	}

	public void setOrientation(double deg) {
		// A single 360 is added to negative angles, so -30 becomes 330, and 370 becomes 10 after
		// the modulo.
		if (deg < 0)
			deg += 360;
		this.deg = deg % 360;
	}

	public double[] getData() {
		return data;
	}
	@Override
	public String toString() {
		return String.format("[%d; %d; %3.2f°]",x,y,deg);
	}

	public void moveTo(int newX, int newY) {
		this.x=newX;
		this.y=newY;
		moved=true;
	}
	
	public boolean isMoved(){
		return moved;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KeyPoint) {
			KeyPoint pt = (KeyPoint) obj;
			if (x == pt.x && y == pt.y && Math.abs(deg - pt.deg) < 0.0001) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(obj);
		}
	}
}
