package ir.pointdetector;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Places points on a regular raster (one in the middle of each side x side
 * cell) and filters out those whose cell is flat, i.e. holds one value only.
 */
public class RasterFilterPointDetector implements PointDetector {
	private final int side;

	public RasterFilterPointDetector(int side) {
		this.side = Math.max(1, side);
	}

	public List<Point> getCorners(ImageProcessor ip) {
		List<Point> list = new ArrayList<Point>();
		for (int y = 0; y + side <= ip.getHeight(); y += side) {
			for (int x = 0; x + side <= ip.getWidth(); x += side) {
				if (!isFlat(ip, x, y)) {
					list.add(new Point(x + side / 2, y + side / 2));
				}
			}
		}
		return list;
	}

	private boolean isFlat(ImageProcessor ip, int x0, int y0) {
		float first = ip.getPixelValue(x0, y0);
		for (int y = y0; y < y0 + side; y++) {
			for (int x = x0; x < x0 + side; x++) {
				if (ip.getPixelValue(x, y) != first) {
					return false;
				}
			}
		}
		return true;
	}
}
