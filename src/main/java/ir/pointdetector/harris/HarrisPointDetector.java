package ir.pointdetector.harris;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.SpatialBlur;
import ir.pointdetector.PointDetector;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Harris corner detector: the corner response
 * <code>Q = det(M) - alpha * trace(M)^2</code> of the gaussian weighted
 * structure tensor M of the gray values (0..255); corners are the local
 * maxima (3x3) of Q above threshold.
 */
public class HarrisPointDetector implements PointDetector {
	private final double alpha;
	private final int threshold;
	/** smoothing of the image before differentiation */
	private double sigmaD = 1.0;
	/** gaussian window of the structure tensor */
	private double sigmaI = 1.5;

	public HarrisPointDetector(double alpha, int threshold) {
		this.alpha = alpha;
		this.threshold = threshold;
	}

	public List<Point> getCorners(ImageProcessor ip) {
		FloatProcessor q = getResponse(ip);
		int w = q.getWidth(), h = q.getHeight();
		List<Point> corners = new ArrayList<Point>();
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				float v = q.getf(x, y);
				if (v > threshold && isLocalMax(q, x, y, v)) {
					corners.add(new Point(x, y));
				}
			}
		}
		return corners;
	}

	/**
	 * @return the corner response of every pixel
	 */
	FloatProcessor getResponse(ImageProcessor ip) {
		FloatProcessor img = (FloatProcessor) ip.convertToFloat().duplicate();
		SpatialBlur.blur(img, sigmaD);
		int w = img.getWidth(), h = img.getHeight();
		FloatProcessor a = new FloatProcessor(w, h);
		FloatProcessor b = new FloatProcessor(w, h);
		FloatProcessor c = new FloatProcessor(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float ix = (img.getf(Math.min(w - 1, x + 1), y) - img.getf(Math.max(0, x - 1), y)) / 2;
				float iy = (img.getf(x, Math.min(h - 1, y + 1)) - img.getf(x, Math.max(0, y - 1))) / 2;
				a.setf(x, y, ix * ix);
				b.setf(x, y, iy * iy);
				c.setf(x, y, ix * iy);
			}
		}
		SpatialBlur.blur(a, sigmaI);
		SpatialBlur.blur(b, sigmaI);
		SpatialBlur.blur(c, sigmaI);
		FloatProcessor q = new FloatProcessor(w, h);
		for (int i = 0; i < w * h; i++) {
			double va = a.getf(i), vb = b.getf(i), vc = c.getf(i);
			q.setf(i, (float) (va * vb - vc * vc - alpha * (va + vb) * (va + vb)));
		}
		return q;
	}

	/**
	 * of equal neighbours, the first in raster order is taken
	 */
	private boolean isLocalMax(FloatProcessor q, int x, int y, float v) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				float n = q.getf(x + dx, y + dy);
				boolean before = dy < 0 || (dy == 0 && dx < 0);
				if (n > v || (before && n == v)) {
					return false;
				}
			}
		}
		return true;
	}
}
