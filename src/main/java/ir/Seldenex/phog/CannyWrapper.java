package ir.Seldenex.phog;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import imagescience.feature.Edges;
import imagescience.image.FloatImage;
import imagescience.image.Image;
import imagescience.segment.Thresholder;

/**
 * this class is the class that represents the canny algorithm
 */
public class CannyWrapper {
    /** the sigma values of the Canny algorithm */
    private double sigma=3.0;
    /** whether to perform cutting of the canny dropouts */
    private boolean filter= true;
    /** the low and high edges of the Canny algorithm */
    private double low = 1.0, high= 10.0;

    public CannyWrapper() {
    }

    public CannyWrapper(double sigma, boolean filter, double low, double high) {
        setSigma(sigma);
        setFilter(filter);
        setLow(low);
       setHigh(high);
    }

    /**
       * runs the canny edge detection on the given image.
       *
       * @param src the image to work with
       * @return ImageProcessor the resulting edge image
       */
        public ImageProcessor extractEdges(ImageProcessor src, double sigma, boolean filter, double low, double high) {
            src = src.convertToShort(true);

            // loads the image
            ImagePlus imp = new ImagePlus("", src);
            Image edgeImage = new FloatImage(Image.wrap(imp));

            // Create gradient image
            Edges canny = new Edges();
            edgeImage = canny.run(edgeImage, sigma, filter);

            // thresholding depending on the filter
            if(filter)
            {
                // threshold
                Thresholder t = new Thresholder();
                t.hysteresis(edgeImage, low, high);
            }
            return edgeImage.imageplus().getProcessor();
        }

        public ImageProcessor extractEdges(ImageProcessor src) {
            return extractEdges(src, this.sigma, this.filter, this.low, this.high);
        }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public double getHigh() {
        return high;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public double getSigma() {
        return sigma;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    
}
