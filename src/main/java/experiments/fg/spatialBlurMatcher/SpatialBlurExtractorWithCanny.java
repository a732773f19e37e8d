/*
 * Turns an image into one feature vector per detected corner. The image becomes a float grayscale
 * processor and corners are found on it. For each corner, the spatial blur fills a fixed-size
 * patch around that point, which is optionally replaced by its Canny edges and then flattened.
 * Each vector holds the corner's x and y first, then the patch pixels.
 */
package experiments.fg.spatialBlurMatcher;

import experiments.fg.experiments.FeatureVector2d;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import ir.garnevik.IExtractor;
import ir.pointdetector.PointDetector;
import ir.beldelix.CannyWrapper;
import ir.beldelix.SpatialBlur;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class SpatialBlurExtractorWithCanny implements IExtractor {
    private final SpatialBlur sb = new SpatialBlur();
    private final PointDetector pd;
    private final Dimension size;
    private final boolean cannyOn;
    private final CannyWrapper cannyWrapper;

    public SpatialBlurExtractorWithCanny(double sigma, int slices,
	    boolean cannyOn, CannyWrapper cannyWrapper,
	    PointDetector pd, Dimension size) {
	sb.setSigma(sigma);
	sb.setBlursteps(slices);
	this.cannyOn = cannyOn;
	this.cannyWrapper = cannyWrapper;
	this.pd = pd;
	this.size = size;
    }

    @Override
    public List<FeatureVector2d> extract(Image img) throws Exception {
	FloatProcessor ip = (FloatProcessor) new ColorProcessor(img)
		.convertToFloat();
	List<Point> points = pd.getCorners(ip);
	// The blur source is set once per image, before the loop, because every getRectangle call
	// reads from it.
	sb.setIp(ip);

	List<FeatureVector2d> l = new ArrayList<FeatureVector2d>(points.size());
	for (Point p : points) {
	    FloatProcessor fp = new FloatProcessor(size.width, size.height);
	    sb.getRectangle(fp, p);
	    if (cannyOn) {
		fp.setPixels(cannyWrapper.extractEdges(fp).getPixels());
	    }

	    float[] v = (float[]) fp.getPixels();
	    // Two extra slots hold the location, so a 5x5 patch gives 27 values.
	    double[] values = new double[2 + v.length];
	    values[0] = p.x;
	    values[1] = p.y;
	    for (int i = 0; i < v.length; i++) {
		values[i + 2] = v[i];
	    }
	    l.add(new FeatureVector2d(values));
	}
	return l;
    }
}
