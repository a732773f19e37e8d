package ir.beldelix;

import ij.process.ImageProcessor;

/**
 * A {@link SpatialBlur} that blurs the image for all rings at once, when it is
 * made.
 */
public class SpatialBlurCache extends SpatialBlur {

    public SpatialBlurCache(ImageProcessor ip, double sigma, int blursteps) {
        setSigma(sigma);
        setBlursteps(blursteps);
        setIp(ip);
        for (int i = 0; i < Math.max(1, blursteps); i++) {
            getLevel(i);
        }
    }
}
