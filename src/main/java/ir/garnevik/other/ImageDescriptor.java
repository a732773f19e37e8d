package ir.garnevik.other;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Image;

/**
 * Global texture and layout descriptors of an image, computed on its gray
 * values:
 * <ul>
 * <li>haralick_d1, haralick_d2: co-occurrence statistics (angular second
 * moment, contrast, correlation, entropy, homogeneity) of 16 gray levels at
 * pixel distance 1 and 2, over the four directions</li>
 * <li>roughness_tamura: Tamura coarseness, contrast and their sum, the roughness</li>
 * <li>facet_orientation: histogram (8 bins) of the slope directions of the planes fitted
 * to each 3x3 neighbourhood (facet model), weighted by the slopes</li>
 * <li>polar_mean: mean gray value in 3 rings x 8 sectors around the image center</li>
 * </ul>
 * Gray values are scaled to [0,1] by the range found in {@link #info}.
 */
public class ImageDescriptor {
	private static final int LEVELS = 16;
	public DescriptorInfo[] featureInfos;
	public ImageInfo info;
	private final FloatProcessor gray;

	public ImageDescriptor(Image img) {
		gray = (FloatProcessor) new ColorProcessor(img).convertToFloat();
		gray.resetMinAndMax();
		info = new ImageInfo((float) gray.getMin(), (float) gray.getMax());
		featureInfos = new DescriptorInfo[] { new DescriptorInfo("haralick_d1", haralick(1)),
				new DescriptorInfo("haralick_d2", haralick(2)), new DescriptorInfo("roughness_tamura", roughness()),
				new DescriptorInfo("facet_orientation", facet()), new DescriptorInfo("polar_mean", polar(3, 8)) };
	}

	/** gray value at x,y scaled to [0,1] */
	private double norm(int x, int y) {
		float range = info.maxVal - info.minVal;
		return range > 0 ? (gray.getf(x, y) - info.minVal) / range : 0;
	}

	double[] haralick(int d) {
		int w = gray.getWidth(), h = gray.getHeight();
		double[][] p = new double[LEVELS][LEVELS];
		int[][] offsets = { { d, 0 }, { d, d }, { 0, d }, { -d, d } };
		double n = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = level(x, y);
				for (int[] o : offsets) {
					int x2 = x + o[0], y2 = y + o[1];
					if (x2 >= 0 && x2 < w && y2 < h) {
						int j = level(x2, y2);
						p[i][j]++;
						p[j][i]++;
						n += 2;
					}
				}
			}
		}
		double mean = 0;
		for (int i = 0; i < LEVELS; i++)
			for (int j = 0; j < LEVELS; j++) {
				p[i][j] = n > 0 ? p[i][j] / n : 0;
				mean += i * p[i][j];
			}
		double var = 0, asm = 0, contrast = 0, cov = 0, entropy = 0, homogeneity = 0;
		for (int i = 0; i < LEVELS; i++)
			for (int j = 0; j < LEVELS; j++) {
				double v = p[i][j];
				var += (i - mean) * (i - mean) * v;
				asm += v * v;
				contrast += (i - j) * (i - j) * v;
				cov += (i - mean) * (j - mean) * v;
				entropy -= v > 0 ? v * Math.log(v) : 0;
				homogeneity += v / (1 + (i - j) * (i - j));
			}
		return new double[] { asm, contrast, var > 0 ? cov / var : 0, entropy, homogeneity };
	}

	private int level(int x, int y) {
		return Math.min(LEVELS - 1, (int) (norm(x, y) * LEVELS));
	}

	double[] roughness() {
		int w = gray.getWidth(), h = gray.getHeight();
		// integral image for the means of the 2^k windows
		double[][] sum = new double[h + 1][w + 1];
		double mean = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double v = norm(x, y);
				mean += v;
				sum[y + 1][x + 1] = v + sum[y][x + 1] + sum[y + 1][x] - sum[y][x];
			}
		mean /= w * h;
		// coarseness: mean of the window sizes with the largest difference
		// between the averages of opposite neighbouring windows
		double coarseness = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double best = 0;
				int bestSize = 1;
				for (int k = 1; k <= 5; k++) {
					int s = 1 << k, half = s / 2;
					double e = Math.max(
							Math.abs(boxMean(sum, x + half, y, half, w, h) - boxMean(sum, x - half, y, half, w, h)),
							Math.abs(boxMean(sum, x, y + half, half, w, h) - boxMean(sum, x, y - half, half, w, h)));
					if (e > best) {
						best = e;
						bestSize = s;
					}
				}
				coarseness += bestSize;
			}
		coarseness /= w * h;
		// contrast: standard deviation over the fourth root of the kurtosis
		double m2 = 0, m4 = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double d = norm(x, y) - mean;
				m2 += d * d;
				m4 += d * d * d * d;
			}
		m2 /= w * h;
		m4 /= w * h;
		double contrast = m2 > 0 ? Math.sqrt(m2) / Math.pow(m4 / (m2 * m2), 0.25) : 0;
		return new double[] { coarseness, contrast, coarseness + contrast };
	}

	/** mean of the window of the given half size around cx,cy, clipped to the image */
	private static double boxMean(double[][] sum, int cx, int cy, int half, int w, int h) {
		int x0 = Math.max(0, cx - half), y0 = Math.max(0, cy - half);
		int x1 = Math.min(w, cx + half), y1 = Math.min(h, cy + half);
		if (x1 <= x0 || y1 <= y0)
			return 0;
		return (sum[y1][x1] - sum[y0][x1] - sum[y1][x0] + sum[y0][x0]) / ((x1 - x0) * (y1 - y0));
	}

	double[] facet() {
		int w = gray.getWidth(), h = gray.getHeight();
		double[] hist = new double[8];
		double total = 0;
		for (int y = 1; y < h - 1; y++)
			for (int x = 1; x < w - 1; x++) {
				// least squares plane a + b*dx + c*dy over the 3x3 neighbourhood
				double b = 0, c = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) {
						double v = norm(x + dx, y + dy);
						b += dx * v;
						c += dy * v;
					}
				b /= 6;
				c /= 6;
				double slope = Math.hypot(b, c);
				if (slope == 0)
					continue;
				double angle = Math.atan2(c, b) + Math.PI;
				hist[Math.min(7, (int) (angle / (2 * Math.PI) * 8))] += slope;
				total += slope;
			}
		for (int i = 0; i < hist.length && total > 0; i++)
			hist[i] /= total;
		return hist;
	}

	double[] polar(int rings, int sectors) {
		int w = gray.getWidth(), h = gray.getHeight();
		double cx = (w - 1) / 2d, cy = (h - 1) / 2d, radius = Math.min(w, h) / 2d;
		double[] values = new double[rings * sectors];
		int[] counts = new int[rings * sectors];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double r = Math.hypot(x - cx, y - cy);
				if (r >= radius)
					continue;
				double angle = Math.atan2(y - cy, x - cx) + Math.PI;
				int cell = (int) (r / radius * rings) * sectors
						+ Math.min(sectors - 1, (int) (angle / (2 * Math.PI) * sectors));
				values[cell] += norm(x, y);
				counts[cell]++;
			}
		for (int i = 0; i < values.length; i++)
			values[i] = counts[i] > 0 ? values[i] / counts[i] : 0;
		return values;
	}
}
