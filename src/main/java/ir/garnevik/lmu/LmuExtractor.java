/*
 * Turns an image into local feature descriptors. It builds a pyramid of successively halved
 * copies, detects corners on each level, computes x/y derivative images and gives each keypoint a
 * dominant orientation, duplicating it for strong secondary peaks. It then fills a grid of
 * orientation histograms over a window rotated to that orientation. Keypoints are mapped back to
 * source coordinates, their data is normalized and clipped, and each becomes an LmuVector carrying
 * location, scale and rotation. The image must be set before createFeatures runs, and each pass
 * covers every level before the next pass starts, because later passes read what earlier ones
 * stored.
 */
package ir.garnevik.lmu;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.garnevik.IExtractor;
import ir.pointdetector.PointDetector;
import ir.pointdetector.SamplePointDetector;
import ir.pointdetector.harris.HarrisPointDetector;
import ir.beldelix.Math2;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.vecmath.Tuple3d;

public class LmuExtractor implements IExtractor<LmuVector>
{
	private Logger log = Logger.getLogger(LmuExtractor.class.getName());
	private ImageProcessor sourceImage;
	/**
	 * Central-difference kernels: derivationX subtracts the left neighbour from the right one, and
	 * derivationY subtracts the upper neighbour from the lower one.
	 */
	private int[] derivationX = new int[]{ 0,0,0,-1,0,1,0,0,0};
	private int[] derivationY = new int[]{ 0,-1,0,0,0,0,0,1,0};

	private PointDetector keyPointDetector;

	private int minImageSize = 16;
	private int maxImageSize = 1000;
	//window size for descriptor. must be even!
	private int windowSize = 16;
	// number of histograms per side of descriptor
	private int histograms = 4;
	// threshold for orientation hist. if a peak has this % of the max orientation the point is
	// included a second time with this orientation
	private double multiPeakThreshold = 0.8;
	//how many images should be made per octave
	private double perOctave = 1;
	/**
	 * Scales the normalized descriptor values, which sum to 1, into larger numbers; a value of
	 * 0.05 becomes 250.
	 */
	private double stretchFactor = 5000.0;

	public LmuExtractor() {
		keyPointDetector = new HarrisPointDetector(0.01, 20000);
	}

	public List<LmuVector> createFeatures()
	{
		checkImageSize();
		List<LevelImg> images = createOctaves();
		for (LevelImg img : images) {
			findInterestingPoints(img);
		}
		
		for (LevelImg img : images) {
			createGradients(img);
		}
		
		for (LevelImg img : images) {
			createOrientation(img);
		}
		
		// One interpolator serves every keypoint, but each keypoint gets fresh histograms because
		// createDescriptor stores the array in the point.
		BilinearInterpolator interpol = new BilinearInterpolator(windowSize, histograms);
		
		for (LevelImg img : images) {
			for (KeyPoint p : img.getPoints()) {
				log.fine("create histograms for point " + p + " in " + img);
				IHistogram[][] hist = createHistograms(histograms);
				createDescriptor(p, img, interpol, windowSize, hist);
			}
		}
		
		log.fine("correcting coordinates");
		// Points from every level are mapped back into this frame, which is the scale-1 image
		// size.
		final Rectangle bounds = new Rectangle(sourceImage.getWidth(), sourceImage.getHeight());
		for (LevelImg img : images) {
			correctCoordinates(img, bounds);
		}
		
		log.fine("normalizing key data");
		for (LevelImg img : images) {
			normalizeKeyData(img, 0.2);
		}
		
		List<LmuVector> list = new ArrayList<LmuVector>();
		
		for (LevelImg img : images) {
			linearizeKeypointData(img, list);
		}		
		
		log.fine("finished extractor");
		return list;
	}

	/**
	 * If input image is > maxImageSize it will be resized to maxImageSize for width or height
	 */
	private void checkImageSize() {
		int w = sourceImage.getWidth();
		int h = sourceImage.getHeight();
		
		// Both sides are checked first, so an image that is large on one side but below minimum on
		// the other is rejected, not resized.
		if (w < minImageSize || h < minImageSize) {
			final String message = "Image too small. Both sides must be >= " + minImageSize +
			" but were " + w + "x" + h;
			log.warning(message);
			throw new IllegalArgumentException(message);
		}
	
		if (w > maxImageSize || h > maxImageSize) {
			int newWidth = maxImageSize;
			// For a 2000x1000 image, ratio is 0.5 and the width becomes 1000, giving 1000x500; for
			// 1000x3000, ratio is 3 and the width becomes 333, so the height ends near 1000.
			double ratio = (float)h/w;
			if (ratio > 1)
				newWidth /= ratio;
			log.fine("image > maxImageSize, rescaling to width: " + newWidth + ", aspect ratio: " + ratio);
			sourceImage = sourceImage.resize(newWidth);
		}
	}

	@SuppressWarnings("unused")
	private void correctCoordinates(LevelImg img, final Rectangle bounds)
	{
		List<KeyPoint> points = img.getPoints();
		for (int i = 0; i < points.size(); i++) {
			KeyPoint kp = points.get(i);
			// Level-1 points are already in source coordinates.
			if (Math.abs(img.scale - 1.0) < 0.0001) {
				continue; //scale is 1 -> no transformation needed
			}
			final Point kpP = kp.getPoint();
			// For example, at scale 0.25 the point (10,7) moves to (40,28).
			final int newX = (int)Math.floor(kpP.x / img.scale);
			final int newY = (int)Math.floor(kpP.y / img.scale);
			log.fine("moving point " + kp + " in " + img + " to " + newX + "," + newY);
			if (!bounds.contains(newX, newY))
				throw new IndexOutOfBoundsException("Point to be moved out of window " + newX + "," + newY + " -> " + bounds);
			kp.moveTo(newX, newY);
		}
	}

	/**
	 * Normalizes to sum 1, caps each entry at threshold, then renormalizes if anything was capped;
	 * [0.5,0.3,0.2] with threshold 0.2 becomes [0.2,0.2,0.2] and then a third each.
	 */
	private void normalizeKeyData(LevelImg img, double threshold)
	{
		for (KeyPoint p : img.getPoints()) {
			double[] data = p.getData();
			
			normalize(data);						
			
			boolean cut = false;
			for (int i = 0; i < data.length; i++) {
				if (data[i] > threshold) {
					data[i] = threshold;
					cut = true;
				}
			}
			
			if (cut)
				normalize(data);
		}
	}

	/**
	 * makes sure that the sum of all values == 1 
	 * @param data
	 */
	void normalize(double[] data)
	{
		double sum = 0;
		for (double d : data)
			sum += d;
		
		// An all-zero descriptor is left unchanged, which avoids dividing by zero.
		if (sum == 0)
			return;
		
		final double factor = 1 / sum;
		
		for (int i = 0; i < data.length; i++) {
			data[i] *= factor;
		}
	}

	private void linearizeKeypointData(LevelImg img, List<LmuVector> list) {
		for (KeyPoint p : img.getPoints()) {
			double[] data = p.getData();
			double[] stretched = new double[data.length];
			for (int i = 0; i < data.length; i++) {
				stretched[i] = data[i] * stretchFactor;
			}
	
			LmuVector v = new LmuVector();
			v.setValues(stretched);
			v.setLocation(p.getPoint().x, p.getPoint().y);
			v.setScale(img.scale);
			
			// LmuVector.setRotation then shifts angles above pi into the negative half.
			final double rad = Math.toRadians(p.deg);
			
			log.fine("deg: " + p.deg + ", rad: " + rad);
			
			v.setRotation(rad);
			
			list.add(v);
		}
	}

	void createDescriptor(KeyPoint p, LevelImg img, BilinearInterpolator intPol, int winSize, IHistogram[][] hist)
	{
		// Offsets run from -halfWin to halfWin-1; a window of 16 gives -8..7, which is 256
		// samples.
		int halfWin = winSize / 2;
		Point temp = new Point(0, 0); //avoid reinstantiation
		final Point kP = p.getPoint();

		for (int xRel = -halfWin; xRel < halfWin; xRel++) {
			for (int yRel = -halfWin; yRel < halfWin; yRel++) {
				//calculate point in global coordinates for gradient
				temp.x = kP.x + xRel;
				temp.y = kP.y + yRel;
				
				//calculate rotated point in global coordinates for gradient (y points down, hence -deg)
				Point2D rotated = Math2.rotate(xRel, yRel, -p.deg);
				
				// Samples are taken along the rotated grid and rounded to the nearest pixel.
				int rotX = (int) Math.round(kP.x + rotated.getX());
				int rotY = (int) Math.round(kP.y + rotated.getY());
				double[] grad = img.getGradient(rotX,rotY);
				// Makes the gradient angle relative to the keypoint orientation, and adding 360
				// keeps it non-negative; a gradient of 10° at a keypoint of 350° gives 20°.
				grad[1] = (grad[1] - p.deg + 360) % 360;
				// The Gaussian sigma uses integer division of halfWin; a window of 16 gives sigma
				// 4.
				grad[0] *= Math2.gauss(xRel, yRel, halfWin/2);
				
				//calculate (interpolated) orientation histogram for this subpoint
				List<Tuple3d> t = intPol.interpolate(xRel + halfWin, yRel + halfWin);
				for (Tuple3d aPos : t)
				{
					double value = grad[0]*aPos.z;
					hist[(int)aPos.x][(int)aPos.y].add(grad[1], value);
				}
			}
		}
		
		p.setHistograms(hist);
	}

	IHistogram[][] createHistograms(int w)
	{
		// This makes a w-by-w grid in which each histogram has 8 bins spanning 360°.
		IHistogram[][] hs = new Interpolated1DHistogram[w][w];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < w; y++) {
				hs[x][y] = new Interpolated1DHistogram(360, 8, 22.5);
			}
		}
		return hs;
	}

	protected void createGradients(LevelImg img)
	{
		log.fine("creating derivations");
		// Separate float copies let each convolution run without altering the level image or the
		// other derivative.
		ImageProcessor dx = img.getIp().convertToFloat();
		ImageProcessor dy = img.getIp().convertToFloat();
		
		dx.convolve3x3(derivationX);
		dy.convolve3x3(derivationY);
		
		img.setDerivations(dx, dy);
	}

	/**
	 *After retrieving orientation histogram, add all peaks greater multiPeakThreshold of maxPeak to Keypoints of img 
	 */
	protected void createOrientation(LevelImg img)
	{
		log.fine("find orientation of keypoints");
		List<KeyPoint> newPoints = new ArrayList<KeyPoint>();
		for (KeyPoint kp : img.getPoints())
		{
			Point p = kp.getPoint();
			// The window radius is three times the level sigma and at least 1; samples are
			// weighted with 1.5 times sigma.
			int radius = (int)Math.round(3*img.sigma);
			radius = Math.max(1, radius);
			double sigma = 1.5 * img.sigma;

			double[] hist = getOrientationHistogramFor(img, radius, sigma, p);
					
			// find the highest bin
			int maxBin = 0;
			// If every bin is zero, maxBin stays 0 and the orientation becomes half a bin, which
			// is 5° with 36 bins.
			double maxVal = Double.MIN_VALUE;
			for (int i = 0; i < hist.length; i++) {
				if (hist[i] > maxVal) {
					maxBin = i;maxVal = hist[i];
				}				
			}
			
			double binWidth = 360/hist.length;
			// This takes the bin centre; with 10° bins, bin 4 gives 45°.
			double orientation = binWidth * ((double)maxBin + 0.5);
			kp.setOrientation(orientation);
			log.fine("set orientation to " + orientation + "°");
			
			// select other prominent peaks
			for (int i = 0; i < hist.length; i++) {
				// Copies are collected apart from the main list and added after the loop, so the
				// list being iterated is never changed; they still get descriptors later.
				if (i != maxBin && hist[i] > maxVal * multiPeakThreshold) {
					// copy keypoint but change orientation
					KeyPoint newKey = new KeyPoint(kp.getPoint());
					newKey.setOrientation(binWidth * ((double)i + 0.5));
					newPoints.add(newKey);
				}
			}
		}
		img.addKeyPoints(newPoints);	
		log.fine("created " + newPoints.size() + " new points");
	}

	protected double[] getOrientationHistogramFor(LevelImg img, int radius, double sigma, Point p) {
		// Uses 36 bins of 10° each.
		IHistogram hist = new Histogram(360d, 36);
		final Point temp = new Point();
		for (int y = p.y - radius; y <= p.y + radius; y++) {
			for (int x = p.x - radius; x <= p.x + radius; x++) {
				temp.x = x;temp.y = y;
				double gauss = Math2.gauss(x - p.x, y - p.y, sigma);
				double[] gradient = img.getGradient(x,y);
				hist.add(gradient[1], gradient[0] * gauss);
			}
		}
		
		return hist.getData();
	}

	protected void findInterestingPoints(LevelImg img) {
		log.fine("identify interesting points");
		List<Point> kList = keyPointDetector.getCorners(img.getIp());
		log.fine(kList.size() + " points detected");
		img.addPoints(kList);
	}

	protected List<LevelImg> createOctaves()
	{
		log.fine("creating octaves");
		List<LevelImg> list = new ArrayList<LevelImg>();
		ImageProcessor ip = sourceImage.duplicate();
		double scale = 1.0f;
		int octave = 0;
		// Halves the scale while both scaled sides stay at least minImageSize; a 1000x500 image
		// with minimum 16 yields scales 1 through 1/16, which is five levels.
		while (sourceImage.getWidth() * scale >= minImageSize && sourceImage.getHeight() * scale >= minImageSize)
		{
			octave++;
			// resize im for each octave
			if (Math.abs(scale - 1) > 0.001)
				ip = ip.resize((int)(sourceImage.getWidth()*scale));
						
			// create the images of this octave
			for (int i = 0; i < perOctave; i++)
			{
				// Every image in an octave is a copy at the same scale, differing only in index i.
				LevelImg img = new LevelImg(octave, i, ip.duplicate(), scale);
				list.add(img);
				log.fine(img.toString());
			}

			scale /= 2.0;
		}
		
	return list;		
	}

	@SuppressWarnings("unused")
	void saveIP(ImageProcessor ip, int index)
	{
		ImagePlus plus = new ImagePlus("", ip);
		FileSaver saver = new FileSaver(plus);
		saver.saveAsPng("c:\\temp\\ij-test " + index + ".png");
	}
	
	@SuppressWarnings("unused")
	void saveIP(ImageProcessor ip)
	{
		saveIP(ip, 0);
	}

	@Override
	public List<LmuVector> extract(Image image)
	{
		setImage(image);
		return createFeatures();
	}
	
	/**
	 * Calculates a {@link LmuVector} for the provided point
	 * @param point
	 * @return the first {@link LmuVector} generated for point
	 */
	public LmuVector getVector(Point point)
	{
		// The sample detector replaces the previous one for all later calls. get(0) throws if no
		// vector was produced, and an image must already be set.
		setPointDetector(new SamplePointDetector(point));
		return createFeatures().get(0);
	}
	
	public LmuExtractor setImage(Image image)
	{
		// All later stages work on this colour copy of the AWT image.
		sourceImage = new ColorProcessor(image);
		return this;
	}

	public LmuExtractor setPerOctave(int perOctave)
	{
		// Zero or negative values are rejected; a positive count is stored as a double, which
		// createOctaves compares against its loop index.
		if (perOctave <= 0)
			throw new IllegalArgumentException("perOctave must be > 0.");
		this.perOctave = perOctave;
		return this;
	}

	public LmuExtractor setPointDetector(PointDetector keyPointDetector)
	{
		if (keyPointDetector == null)
			throw new NullPointerException("null is NOT a valid keypoint detector");
		
		this.keyPointDetector = keyPointDetector;
		return this;
	}

	public LmuExtractor setMinImageSize(int minImageSize) {
		this.minImageSize = minImageSize;
		return this;
	}

	public LmuExtractor setWindowSize(int windowSize) {
		// This is stored without any check, although the field comment requires an even value.
		this.windowSize = windowSize;
		return this;
	}
}
