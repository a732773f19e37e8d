package ir.beldelix;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Spatially varying blur around a point: the farther a pixel lies from the
 * point, the stronger it is blurred. The distance from the point up to the
 * radius of the inscribed circle of the requested rectangle is divided into
 * <code>blursteps</code> rings; ring i is taken from the image blurred with a
 * gaussian of <code>sigma * i / (blursteps - 1)</code>, so the point itself
 * stays sharp and the rim gets <code>sigma</code>. Pixels outside the image
 * are 0.
 * <p/>
 * The blurred images are made when first needed and kept until the image or
 * the settings change; {@link SpatialBlurCache} makes all of them at once.
 */
public class SpatialBlur {
    protected FloatProcessor ip;
    protected double sigma = 2.0;
    protected int blursteps = 15;
    private FloatProcessor[] levels;

    public SpatialBlur() {
    }

    public void setIp(ImageProcessor ip) {
        this.ip = (FloatProcessor) ip.convertToFloat();
        levels = null;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
        levels = null;
    }

    public void setBlursteps(int blursteps) {
        this.blursteps = blursteps;
        levels = null;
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
        int x0 = p.x - w / 2, y0 = p.y - h / 2;
        double radius = Math.max(1, Math.min(w, h) / 2d);
        int steps = Math.max(1, blursteps);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ix = x0 + x, iy = y0 + y;
                if (ix < 0 || iy < 0 || ix >= ip.getWidth() || iy >= ip.getHeight()) {
                    fp.setf(x, y, 0);
                    continue;
                }
                double dist = Math.hypot(x - w / 2, y - h / 2);
                int level = Math.min(steps - 1, (int) (dist / radius * steps));
                fp.setf(x, y, getLevel(level).getf(ix, iy));
            }
        }
    }

    /**
     * @return the image blurred with the gaussian of ring level
     */
    protected FloatProcessor getLevel(int level) {
        if (levels == null) {
            levels = new FloatProcessor[Math.max(1, blursteps)];
        }
        if (levels[level] == null) {
            levels[level] = (FloatProcessor) ip.duplicate();
            double s = blursteps > 1 ? sigma * level / (blursteps - 1) : 0;
            if (s > 0) {
                blur(levels[level], s);
            }
        }
        return levels[level];
    }

    /**
     * gaussian blur with a separable kernel of radius 3 sigma (single threaded:
     * ImageJ's GaussianBlur leaves its worker threads running, so a program
     * would not end)
     */
    public static void blur(FloatProcessor fp, double sigma) {
        int r = Math.max(1, (int) Math.ceil(3 * sigma));
        float[] kernel = new float[2 * r + 1];
        for (int i = -r; i <= r; i++)
            kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
        Convolver c = new Convolver();
        c.convolve(fp, kernel, kernel.length, 1);
        c.convolve(fp, kernel, 1, kernel.length);
    }
}
