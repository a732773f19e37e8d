package ir.pointdetector;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Widens the points of another detector to areas: returns every point of the
 * image within radius (in x and in y) of a detected point, each once.
 */
public class AreaDetector implements PointDetector {
	private final PointDetector detector;
	private final int radius;

	public AreaDetector(PointDetector detector, int radius) {
		this.detector = detector;
		this.radius = radius;
	}

	public List<Point> getCorners(ImageProcessor ip) {
		Set<Point> area = new LinkedHashSet<Point>();
		for (Point p : detector.getCorners(ip)) {
			for (int y = Math.max(0, p.y - radius); y <= Math.min(ip.getHeight() - 1, p.y + radius); y++) {
				for (int x = Math.max(0, p.x - radius); x <= Math.min(ip.getWidth() - 1, p.x + radius); x++) {
					area.add(new Point(x, y));
				}
			}
		}
		return new ArrayList<Point>(area);
	}
}
