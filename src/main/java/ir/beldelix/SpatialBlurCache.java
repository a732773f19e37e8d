package ir.beldelix;

import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * A {@link SpatialBlur} that blurs the whole image once for every ring and
 * keeps these images, so that many rectangles of the same image are cut fast.
 */
public class SpatialBlurCache extends SpatialBlur {
	private FloatProcessor[] cache;

	public SpatialBlurCache(ImageProcessor ip, double sigma, int blursteps) {
		setSigma(sigma);
		setBlursteps(blursteps);
		setIp(ip);
	}

	@Override
	public void setIp(ImageProcessor ip) {
		super.setIp(ip);
		cache = null;
	}

	@Override
	public void setSigma(double sigma) {
		super.setSigma(sigma);
		cache = null;
	}

	@Override
	public void setBlursteps(int blursteps) {
		super.setBlursteps(blursteps);
		cache = null;
	}

	@Override
	protected FloatProcessor getLevel(int level, Rectangle region) {
		if (cache == null) {
			cache = new FloatProcessor[Math.max(1, blursteps)];
			for (int i = 0; i < cache.length; i++) {
				cache[i] = (FloatProcessor) ip.duplicate();
				double s = getLevelSigma(i);
				if (s > 0) {
					new GaussianBlur().blurGaussian(cache[i], s, s, 0.002);
				}
			}
		}
		FloatProcessor out = new FloatProcessor(region.width, region.height);
		copy(cache[level], 0, 0, out, region);
		return out;
	}
}
