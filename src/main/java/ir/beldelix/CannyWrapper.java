package ir.beldelix;

/**
 * The canny edge detection of {@link ir.Seldenex.phog.CannyWrapper}, also to be
 * set up from a {@link CannyConfig}.
 */
public class CannyWrapper extends ir.Seldenex.phog.CannyWrapper {

    public CannyWrapper() {
        super();
    }

    public CannyWrapper(double sigma, boolean filter, double low, double high) {
        super(sigma, filter, low, high);
    }

    public CannyWrapper(CannyConfig config) {
        super(config.sigma, config.filter, config.low, config.high);
    }
}
