package ir.pointdetector;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.List;

/**
 * Finds key points (corners, samples, ...) in an image.
 */
public interface PointDetector {

	/**
	 * @return the key points found in ip, all inside its bounds
	 */
	public List<Point> getCorners(ImageProcessor ip);
}
