package experiments.fg.spatialBlur;

import experiments.fg.EntryValueComp;
import experiments.fg.experiments.FeatureVector2d;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import ir.garnevik.IExtractor;
import ir.garnevik.lmu.Interpolated1DHistogram;
import ir.beldelix.SpatialBlur;
import ir.beldelix.SpatialBlurCache;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ReflectionException;

/**
 * Extracts descriptors for points, given their coordinates and a spatially blurred version of the image.
 * <p/>
 * For each point, a small rectangle of the blurred image around it is cropped and rotated by the
 * dominant directions of an angular histogram; each rotation becomes a feature vector holding the
 * point's location followed by the values inside the inscribed circle.
 */
public class SpatialBlurExtractor
        implements IExtractor<FeatureVector2d> {
    /**
     * Points where the descriptors shall be calculated.
     */
    private List<Point> points = null;

    private double blurSigma;
    private int blurSteps;
    /**
     * Size of the small rectangle.
     */
    private Rectangle rectangle;
    /**
     * How many rotations to create.
     */
    private int rotCandidates = 3;
    /**
     * A 1D histogram used for deciding which rotations to create.
     */
    private Interpolated1DHistogram hist = new Interpolated1DHistogram(360.0, 18, 10.0);

    /**
     * Default c'tor.
     */
    public SpatialBlurExtractor() {
    }

    /**
     * @param blurSigma
     * @param blurSteps
     * @param rectangle
     */
    public SpatialBlurExtractor(double blurSigma, int blurSteps, Rectangle rectangle) {
        this.blurSigma = blurSigma;
        this.blurSteps = blurSteps;
        this.rectangle = rectangle;
    }

    public List<FeatureVector2d> extract(Image img, List<Point> points) throws Exception {
        this.points = points;
        return extract(img);
    }

    /**
     * Creates the descriptors of the location in the given image.
     *
     * @param img
     * @param p
     * @return
     * @throws Exception
     */
    public List<FeatureVector2d> extract(Image img, Point p) throws Exception {
        points = new ArrayList<Point>(1);
        points.add(p);
        return extract(img);
    }

    @Override
    public List<FeatureVector2d> extract(Image img) throws Exception {
        if (points == null || points.size() == 0) {
            throw new IllegalStateException("no interesting points set yet!");
        }

        // create some dummy rectangle for additional assertions, if app runs on -ea flag
        Rectangle bound = new Rectangle(img.getWidth(null), img.getHeight(null));

        // ip for further processing
        FloatProcessor ip = (FloatProcessor) new ColorProcessor(img).convertToFloat();

        // create spatial blur
        SpatialBlur blur = new SpatialBlurCache(ip, blurSigma, blurSteps);

        // generate
        List<FeatureVector2d> fvs = new ArrayList<FeatureVector2d>(points.size());
        for (Point p : points) {
            List<FloatProcessor> ips = makeDescriptors(p, blur, rectangle);

            for (ImageProcessor ipP : ips) {
                FeatureVector2d fv = toFV(ipP, p);
                // insert point in feature vector
                fvs.add(fv);
                assert bound.contains(fv.getLocation()) : " Location out of bounds: " + fv.getLocation() + " / " + bound;
            }
        }

        // done
        return fvs;
    }

    public void fillHistogram(FloatProcessor descriptor) {
        hist.clear();
        int w = descriptor.getWidth();
        int radius = (int) Math.floor(w / 2d);
        Point m = new Point(radius, radius);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < w; y++) {
                if (m.distance(x, y) <= radius) {
                    double deg = Math.toDegrees(Math.atan2(x - radius, y - radius));
                    deg = (deg + 360) % 360;    // must be positive
                    hist.add(deg, descriptor.getf(x, y));
                }
            }
        }
    }

    /**
     * Returns n rotated versions of the processor, rotated by the angles of the last n histogram
     * bins after sorting them by value.
     *
     * @param descriptor
     * @param hist
     * @param n number of rotations
     * @return rotated instances
     */
    public List<FloatProcessor> getCandidates(FloatProcessor descriptor, Interpolated1DHistogram hist,
                                              int n) {
        // get the sort order
        List<AbstractMap.SimpleEntry<Double, Double>> list = hist.toList();
        Collections.sort(list, new EntryValueComp());

        // now get the descriptors in the given order
        List<FloatProcessor> candidates = new ArrayList<FloatProcessor>(n);
        for (int i = list.size() - n; i < list.size(); i++) {
            FloatProcessor cand = (FloatProcessor) descriptor.duplicate();
            cand.rotate(list.get(i).getKey());
            candidates.add(cand);
        }
        assert candidates.size() == n : "invalid length";
        return candidates;
    }

    /**
     * creates the descriptor(s) for point p, using the given blurred image.
     *
     * @param p      requested point
     * @param blur   full image, to be cropped around p
     * @param region area around p
     * @return
     * @throws ReflectionException
     */
    public List<FloatProcessor> makeDescriptors(Point p, SpatialBlur blur, Rectangle region) throws ReflectionException {
        assert p != null : "p == null";
        assert blur != null : "blur == null";
        assert region != null : "region == null";

        // crop the region around p
        region.setLocation(p.x - region.width / 2, p.y - region.height / 2);
        FloatProcessor descriptor = (FloatProcessor) blur.getRectangle(region);

        // 1. angular histogram, 2. rotations
        fillHistogram(descriptor);
        List<FloatProcessor> candidates = getCandidates(descriptor, hist, rotCandidates);

        // return best rotations
        return candidates;
    }

    /**
     * Converts the data of the given processor inside its inscribed circle to a feature vector,
     * preceded by the location of p.
     *
     * @param ip
     * @param p
     * @return
     */
    private FeatureVector2d toFV(ImageProcessor ip, Point p) {
        ip = ip.convertToFloat();

        // the image can be assumed to be quadric
        int radius = ip.getWidth() / 2;

        Point mid = new Point(radius, radius);
        double[] vals = new double[2 + (int) Math.ceil(radius * radius * Math.PI)];
        vals[0] = p.x;
        vals[1] = p.y;

        int i = 0;
        for (int x = 0; x < radius * 2; x++) {
            for (int y = 0; y < radius * 2; y++) {
                if (mid.distance(x, y) <= radius) {
                    vals[2 + i++] = ip.getf(x, y);
                }
            }
        }
        return new FeatureVector2d(vals);
    }

}
