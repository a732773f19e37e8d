package imagescience.feature;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

import imagescience.image.FloatImage;
import imagescience.image.Image;

/**
 * Stand-in for Edges of the imagescience library, which is not served: the
 * gradient magnitude at a given scale, computed with Gaussian derivative
 * kernels, optionally with suppression of non-maximal magnitudes along the
 * gradient direction (the first steps of the Canny edge detector).
 */
public class Edges {

	public Edges() {
	}

	/**
	 * @param image the input image
	 * @param scale standard deviation of the Gaussian (pixels)
	 * @param nonmaxsup whether to suppress non-maximal gradient magnitudes
	 * @return a new float image holding the gradient magnitude
	 */
	public Image run(Image image, double scale, boolean nonmaxsup) {
		FloatProcessor src = (FloatProcessor) image.imageplus().getProcessor().duplicate().convertToFloat();
		int r = Math.max(1, (int) Math.ceil(3 * scale));
		float[] g = new float[2 * r + 1];
		float[] dg = new float[2 * r + 1];
		double sum = 0;
		for (int i = -r; i <= r; i++) {
			g[i + r] = (float) Math.exp(-i * i / (2 * scale * scale));
			sum += g[i + r];
		}
		for (int i = -r; i <= r; i++) {
			g[i + r] /= sum;
			dg[i + r] = (float) (-i / (scale * scale) * g[i + r]);
		}
		Convolver conv = new Convolver();
		conv.setNormalize(false);
		FloatProcessor dx = (FloatProcessor) src.duplicate();
		conv.convolve(dx, dg, dg.length, 1);
		conv.convolve(dx, g, 1, g.length);
		FloatProcessor dy = (FloatProcessor) src.duplicate();
		conv.convolve(dy, g, g.length, 1);
		conv.convolve(dy, dg, 1, dg.length);

		int w = src.getWidth(), h = src.getHeight();
		float[] gx = (float[]) dx.getPixels();
		float[] gy = (float[]) dy.getPixels();
		float[] mag = new float[w * h];
		for (int i = 0; i < mag.length; i++) {
			mag[i] = (float) Math.hypot(gx[i], gy[i]);
		}
		if (!nonmaxsup) {
			return new FloatImage(new FloatProcessor(w, h, mag, null));
		}
		// keep only magnitudes that are maximal along the gradient direction
		FloatProcessor mp = new FloatProcessor(w, h, mag, null);
		float[] out = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				if (mag[i] == 0) {
					continue;
				}
				double ux = gx[i] / mag[i], uy = gy[i] / mag[i];
				double m1 = mp.getInterpolatedValue(clamp(x + ux, w), clamp(y + uy, h));
				double m2 = mp.getInterpolatedValue(clamp(x - ux, w), clamp(y - uy, h));
				if (mag[i] >= m1 && mag[i] > m2) {
					out[i] = mag[i];
				}
			}
		}
		return new FloatImage(new FloatProcessor(w, h, out, null));
	}

	private static double clamp(double v, int size) {
		return Math.max(0, Math.min(size - 1, v));
	}
}
