package experiments.fg.spatialBlur;

import experiments.fg.experiments.FeatureVector2d;
import experiments.fg.experiments.GradientImage;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.garnevik.IExtractor;
import ir.pointdetector.PointDetector;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Creates spatial blur descriptors for detected points.
 * <p/>
 * The procedure is
 * 1) downscaling of the image to {@code scaledWidth} points
 * 2) gradient length image creation
 * 3) cropping of a box of size {@code radius*2} around each detected point
 * 4) conversion of this data to feature vectors, using {@link SpatialBlurExtractor}
 * 5) rescaling of the locations to the original image size
 * <p/>
 * The descriptors length depends on the area of the image blurred!
 * <p/>
 * An instance has to be created for each (point/area) size and sigma.
 *
 * @see SpatialBlurExtractor
 */
public class SpatialBlurExtractor2
        implements IExtractor<FeatureVector2d> {
    /**
     * Point detector used to search the image.
     */
    private PointDetector pd;
    private double blurSigma = 2d;
    private int blurSteps = 15;
    /**
     * Add'l. radius around points.
     */
    private int radius = 10;
    private int scaledWidth;

    /**
     * @param pd
     * @param scaledWidth target width of scaled image
     * @param radius
     * @param blurSigma
     */
    public SpatialBlurExtractor2(PointDetector pd, int scaledWidth, int radius, double blurSigma) {
        this.pd = pd;
        this.scaledWidth = scaledWidth;
        this.radius = radius;
        this.blurSigma = blurSigma;
    }

    @Override
    public List<FeatureVector2d> extract(Image img) throws Exception {
        assert pd != null : "point detector not set";

        // set up downscaled image for further instructions
        ImageProcessor ip = new ColorProcessor(img);
        ip = ip.resize(scaledWidth);

        // create gradient length image
        ip = new GradientImage(ip).getLength();

        // create areas
        Rectangle rectangle = new Rectangle(radius * 2, radius * 2);

        SpatialBlurExtractor dstExt = new SpatialBlurExtractor(blurSigma, blurSteps, rectangle);

        // find the landmarks and describe them
        List<FeatureVector2d> fvs = dstExt.extract(ip.getBufferedImage(), pd.getCorners(ip));

        // rescale to original size
        double factor = 1 * img.getWidth(null) / (double) ip.getWidth();
        for (FeatureVector2d fv : fvs) {
            Point2d p = fv.getLocation2d();
            p.scale(factor);
            fv.setLocation(p);
        }

        // done.
        return fvs;
    }
}
