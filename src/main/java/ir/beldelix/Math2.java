package ir.beldelix;

import java.awt.geom.Point2D;

/**
 * Static math helpers complementing {@link Math}.
 */
public class Math2 {

    /**
     * Binds a value to an interval.
     * 
     * @param min
     *            lower bound
     * @param value
     *            the value to bind
     * @param max
     *            upper bound
     * @return <code>min</code> if <code>value &lt; min</code>, <code>max</code>
     *         if <code>value &gt; max</code>, <code>value</code> otherwise
     */
    public static double bind(double min, double value, double max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    /**
     * Tests whether a value lies within a closed interval.
     * 
     * @param min
     *            lower bound (inclusive)
     * @param value
     *            the value to test
     * @param max
     *            upper bound (inclusive)
     * @return <code>true</code> if <code>min &lt;= value &lt;= max</code>
     */
    public static boolean isIn(double min, double value, double max) {
        return min <= value && value <= max;
    }

    /**
     * Value of the two dimensional gaussian (normal) distribution centered at
     * the origin, i.e. the gaussian weight of the point (x, y).
     * 
     * @param x
     *            x-distance to the center
     * @param y
     *            y-distance to the center
     * @param sigma
     *            standard deviation
     * @return <code>1 / (2 pi sigma^2) * exp(-(x^2 + y^2) / (2 sigma^2))</code>
     */
    public static double gauss(double x, double y, double sigma) {
        final double s2 = 2 * sigma * sigma;
        return Math.exp(-(x * x + y * y) / s2) / (Math.PI * s2);
    }

    /**
     * Rotates a point around the origin (counter clockwise in a coordinate
     * system with the y axis pointing up).
     * 
     * @param x
     *            x-coordinate of the point
     * @param y
     *            y-coordinate of the point
     * @param deg
     *            rotation angle in degrees
     * @return the rotated point
     */
    public static Point2D rotate(double x, double y, double deg) {
        final double rad = Math.toRadians(deg);
        final double cos = Math.cos(rad);
        final double sin = Math.sin(rad);
        return new Point2D.Double(x * cos - y * sin, x * sin + y * cos);
    }

    /**
     * Creates a one dimensional, normalized (sum 1) gaussian kernel, e.g. for
     * smoothing histograms with {@link ArrayUtils#convolve(int[], int[], double[])}.
     * The kernel covers +/- 3 sigma, i.e. sigma is <code>size / 6</code>.
     * 
     * @param size
     *            number of kernel values; should be odd so that the kernel has a
     *            center
     * @return the kernel
     */
    public static double[] getGauss(int size) {
        if (size <= 0)
            throw new IllegalArgumentException("size must be > 0 but was " + size);
        final double sigma = size / 6.0;
        final double center = (size - 1) / 2.0;
        double[] kernel = new double[size];
        double sum = 0;
        for (int i = 0; i < size; i++) {
            final double d = i - center;
            kernel[i] = Math.exp(-d * d / (2 * sigma * sigma));
            sum += kernel[i];
        }
        for (int i = 0; i < size; i++)
            kernel[i] /= sum;
        return kernel;
    }
}
