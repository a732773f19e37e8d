package ir.beldelix;

import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Spatially varying blur around a point: the farther a pixel lies from the
 * point, the stronger it is blurred. The distance from the point up to the
 * radius of the inscribed circle of the requested rectangle is divided into
 * <code>blursteps</code> rings; ring i is blurred with a gaussian of
 * <code>sigma * i / (blursteps - 1)</code>, so the point itself stays sharp
 * and the rim gets <code>sigma</code>. Pixels outside the image are 0.
 * <p/>
 * This class blurs only the surroundings of each requested rectangle; see
 * {@link SpatialBlurCache} for blurring the whole image once.
 */
public class SpatialBlur {
	protected FloatProcessor ip;
	protected double sigma = 2.0;
	protected int blursteps = 15;

	public SpatialBlur() {
	}

	public void setIp(ImageProcessor ip) {
		this.ip = (FloatProcessor) ip.convertToFloat();
	}

	public void setSigma(double sigma) {
		this.sigma = sigma;
	}

	public void setBlursteps(int blursteps) {
		this.blursteps = blursteps;
	}

	/**
	 * @return the blurred region of the image, centered at the center of region
	 */
	public ImageProcessor getRectangle(Rectangle region) {
		FloatProcessor fp = new FloatProcessor(region.width, region.height);
		getRectangle(fp, new Point(region.x + region.width / 2, region.y + region.height / 2));
		return fp;
	}

	/**
	 * Fills fp with the blurred surroundings of p (p lands at the center of fp).
	 */
	public void getRectangle(FloatProcessor fp, Point p) {
		int w = fp.getWidth(), h = fp.getHeight();
		Rectangle region = new Rectangle(p.x - w / 2, p.y - h / 2, w, h);
		double radius = Math.max(1, Math.min(w, h) / 2d);
		FloatProcessor[] levels = new FloatProcessor[Math.max(1, blursteps)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dist = Math.hypot(x - w / 2, y - h / 2);
				int level = Math.min(levels.length - 1, (int) (dist / radius * levels.length));
				if (levels[level] == null) {
					levels[level] = getLevel(level, region);
				}
				fp.setf(x, y, levels[level].getf(x, y));
			}
		}
	}

	/** sigma of the gaussian of the given ring */
	protected double getLevelSigma(int level) {
		return blursteps > 1 ? sigma * level / (blursteps - 1) : 0;
	}

	/**
	 * @return the region of the image, blurred with the sigma of level; pixels
	 *         outside the image are 0
	 */
	protected FloatProcessor getLevel(int level, Rectangle region) {
		double s = getLevelSigma(level);
		int margin = (int) Math.ceil(3 * s);
		Rectangle src = new Rectangle(region.x - margin, region.y - margin, region.width + 2 * margin,
				region.height + 2 * margin).intersection(new Rectangle(ip.getWidth(), ip.getHeight()));
		FloatProcessor out = new FloatProcessor(region.width, region.height);
		if (src.isEmpty()) {
			return out;
		}
		ip.setRoi(src);
		FloatProcessor blurred = (FloatProcessor) ip.crop();
		ip.resetRoi();
		if (s > 0) {
			new GaussianBlur().blurGaussian(blurred, s, s, 0.002);
		}
		copy(blurred, src.x, src.y, out, region);
		return out;
	}

	/**
	 * copies the part of src (placed at srcX, srcY in image coordinates) that
	 * lies in region into dst
	 */
	protected static void copy(FloatProcessor src, int srcX, int srcY, FloatProcessor dst, Rectangle region) {
		for (int y = 0; y < region.height; y++) {
			int sy = region.y + y - srcY;
			if (sy < 0 || sy >= src.getHeight()) {
				continue;
			}
			for (int x = 0; x < region.width; x++) {
				int sx = region.x + x - srcX;
				if (sx >= 0 && sx < src.getWidth()) {
					dst.setf(x, y, src.getf(sx, sy));
				}
			}
		}
	}
}
