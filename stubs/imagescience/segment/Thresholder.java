package imagescience.segment;

import ij.process.ImageProcessor;

import imagescience.image.Image;

import java.util.ArrayDeque;

/**
 * Stand-in for Thresholder of the imagescience library, which is not served:
 * hysteresis thresholding in place.
 */
public class Thresholder {

	public Thresholder() {
	}

	/**
	 * Sets the elements with a value above high, and those above low that are
	 * 8-connected to them, to 255; all others to 0.
	 */
	public void hysteresis(Image image, double low, double high) {
		ImageProcessor ip = image.imageplus().getProcessor();
		int w = ip.getWidth(), h = ip.getHeight();
		boolean[] on = new boolean[w * h];
		ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (ip.getPixelValue(x, y) > high) {
					on[y * w + x] = true;
					stack.push(y * w + x);
				}
			}
		}
		while (!stack.isEmpty()) {
			int i = stack.pop();
			int x = i % w, y = i / w;
			for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
				for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
					int n = ny * w + nx;
					if (!on[n] && ip.getPixelValue(nx, ny) > low) {
						on[n] = true;
						stack.push(n);
					}
				}
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				ip.putPixelValue(x, y, on[y * w + x] ? 255 : 0);
			}
		}
	}
}
