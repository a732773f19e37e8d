package ir.pointdetector;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns the given sample points, as far as they lie inside the image.
 */
public class SamplePointDetector implements PointDetector {
	private final Point[] points;

	public SamplePointDetector(Point... points) {
		this.points = points;
	}

	public List<Point> getCorners(ImageProcessor ip) {
		Rectangle bounds = new Rectangle(ip.getWidth(), ip.getHeight());
		List<Point> list = new ArrayList<Point>(points.length);
		for (Point p : points) {
			if (bounds.contains(p)) {
				list.add(new Point(p));
			}
		}
		return list;
	}
}
