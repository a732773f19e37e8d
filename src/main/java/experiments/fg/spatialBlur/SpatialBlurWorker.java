/*
 * Runs one comparison in the background: the clicked source point is described by spatial blur
 * features and matched against features at corner points detected in the destination. Both images
 * are scaled by scaleFactor and turned into gradient magnitude images first. Each destination
 * feature gets its smallest distance to the source features, and that distance is written into a
 * heat map, with a fraction-done event after each point. The heat map is then shown, resized to
 * original scale, and feature locations are scaled back by 1/scaleFactor. getQueryprocessors
 * repeats the source preprocessing and returns descriptors at p.
 */
package experiments.fg.spatialBlur;

import dm.data.DistanceMeasure;

import experiments.fg.experiments.FeatureVector2d;
import experiments.fg.experiments.GradientImage;
import experiments.fg.experiments.UniDist;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import ir.pointdetector.AreaDetector;
import ir.pointdetector.FastWrapper;
import ir.pointdetector.PointDetector;
import ir.beldelix.HeatMap;
import ir.beldelix.SpatialBlur;
import ir.beldelix.SpatialBlurCache;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ReflectionException;
import javax.swing.SwingWorker;
import javax.vecmath.Point2d;

class SpatialBlurWorker extends SwingWorker {

    /**
     * Name of the progress event; its values are Double fractions from 0 to 1.
     */
    public final static String PROP_PROGRESS = "PROP_PROGRESS";
    private Point p;
    private double scaleFactor;
    private BufferedImage src;
    private BufferedImage dst;
    private double blurSigma;
    private int blurSteps;
    private int blurW;
    private int blurH;
    private DistanceMeasure dm = new UniDist<FeatureVector2d>();
    private int scanradius = 1;

    public SpatialBlurWorker(Point p, double scaleFactor, BufferedImage src, BufferedImage dst, double blurSigma, int blurSteps, int blurW, int blurH) {
        super();
        this.p = p;
        this.scaleFactor = scaleFactor;
        this.src = src;
        this.dst = dst;
        this.blurSigma = blurSigma;
        this.blurSteps = blurSteps;
        this.blurW = blurW;
        this.blurH = blurH;
    }

    @Override
    protected Object doInBackground() {
        // Checked against the unscaled source size before scaling; a point exactly at the width or
        // height still passes.
        if (p.x > src.getWidth() || p.y > src.getHeight()) {
            return null;
        }


        try {
            // Scales the caller's Point in place; the compound assignment truncates, so 101 times
            // 0.4 gives 40.
            p.x *= scaleFactor;
            p.y *= scaleFactor;

            Rectangle rect = new Rectangle(blurW, blurH);
            List<FeatureVector2d> fvSrcList = null;
            ImageProcessor srcIp = new ColorProcessor(src);
            // resize with a single width keeps the aspect ratio.
            srcIp = srcIp.resize((int) (srcIp.getWidth() * scaleFactor));
            srcIp = new GradientImage(srcIp).getLength();
            List<Point> srcPoints = new ArrayList<Point>();
            srcPoints.add(p);
            SpatialBlurExtractor srcExt = new SpatialBlurExtractor(blurSigma, blurSteps, rect);
            fvSrcList = srcExt.extract(srcIp.getBufferedImage(), srcPoints);

            List<FeatureVector2d> fvDstList = null;
            ImageProcessor dstIp = new ColorProcessor(dst);
            // Rounds the scaled width down to a multiple of 4, so 815 times 0.4, which is 326,
            // becomes 324.
            int newW = (int) (dstIp.getWidth() * scaleFactor) / 4 * 4;

            dstIp = dstIp.resize(newW);

            dstIp = new GradientImage(dstIp).getLength();
            File home = new File(System.getProperty("user.home"));

            PointDetector pd = new FastWrapper(new File(home, "Eigene Dateien/imageprocessing/fastDetector/FastDemo.exe"));
            // Wraps the executable-based detector, with scanradius passed through to the
            // AreaDetector.
            pd = new AreaDetector(pd, scanradius);
            List<Point> dstPoints = pd.getCorners(dstIp);

            SpatialBlurExtractor dstExt = new SpatialBlurExtractor(blurSigma, blurSteps, rect);
            fvDstList = dstExt.extract(dstIp.getBufferedImage(), dstPoints);


            HeatMap hm = new HeatMap(dstIp.getWidth(), dstIp.getHeight());
            hm.setUnprocessedColor(Color.black);
            int size = fvDstList.size();
            // count starts at 1, so the last event reports exactly 1.0. An empty destination list
            // fires no events, and an empty source list leaves every distance at Double.MAX_VALUE.
            double count = 1;
            for (FeatureVector2d dstFv : fvDstList) {
                double minDst = Double.MAX_VALUE;
                for (FeatureVector2d srcFv : fvSrcList) {
                    double dist = dm.distance(srcFv, dstFv);
                    minDst = Math.min(minDst, dist);
                }
                hm.raiseTemp((int) dstFv.getX(), (int) dstFv.getY(), minDst);
                firePropertyChange(PROP_PROGRESS, 0, count++ / size);
            }

            hm.show();
            ImagePlus iplus = hm.getImageWindow().getImagePlus();
            // Scales the heat map back up, so 324 divided by 0.4 gives 810 pixels.
            iplus.setProcessor("", iplus.getProcessor().resize((int) (dstIp.getWidth() / scaleFactor)));

            // Maps feature locations from scaled pixels back to original image pixels.
            for (FeatureVector2d fv : fvDstList) {
                Point2d fvp = fv.getLocation2d();
                fvp.scale(1.0 / scaleFactor);
                fv.setLocation(fvp);
            }
            for (FeatureVector2d fv : fvSrcList) {
                Point2d fvp = fv.getLocation2d();
                fvp.scale(1.0 / scaleFactor);
                fv.setLocation(fvp);
            }

        } catch (Throwable ex) {
            Logger.getLogger(SpatialBlurWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Uses p as it stands when called and builds descriptors from a cached blur of the gradient
     * image over a blurW by blurH rectangle.
     */
    public List<FloatProcessor> getQueryprocessors() throws ReflectionException {

        ImageProcessor srcIp = new ColorProcessor(src);
        srcIp = srcIp.resize((int) (srcIp.getWidth() * scaleFactor));
        srcIp = new GradientImage(srcIp).getLength();

        SpatialBlur srcBlur = new SpatialBlurCache(srcIp, blurSigma, blurSteps);
        List<FloatProcessor> queries = new SpatialBlurExtractor().makeDescriptors(p, srcBlur, new Rectangle(blurW, blurH));
        return queries;
    }
}
