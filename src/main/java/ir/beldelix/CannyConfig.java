package ir.beldelix;

/**
 * Settings of the canny edge detection ({@link CannyWrapper}) and whether it
 * is to be applied at all.
 */
public class CannyConfig {
    /** whether the canny edge detection is applied */
    public boolean on = false;
    /** the sigma value of the Canny algorithm */
    public double sigma = 3.0;
    /** whether to perform cutting of the canny dropouts */
    public boolean filter = true;
    /** the low and high edges of the Canny algorithm */
    public double low = 1.0, high = 10.0;

    public CannyConfig() {
    }
}
