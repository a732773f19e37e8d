package experiments.fg.spatialBlurMatcher;

import static java.lang.Math.abs;
import static java.lang.Math.asin;

import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;
import dm.util.Triple;

import experiments.fg.Collections2;
import experiments.fg.CountTable;
import experiments.fg.EntryValueComp;
import experiments.fg.experiments.FeatureVector2d;

import ir.pointdetector.RasterFilterPointDetector;
import ir.beldelix.CannyWrapper;
import ir.beldelix.Math2;
import ir.beldelix.statistics.SummaryItem;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector2d;

/**
 * SpatialBlurMatcher
 * 
 */
public class SpatialBlurMatcher {

    /**
     * maximal number of source points mapped to the same target point
     */
    public static final int MAX_TARGET_COUNT = 1;

    private final Logger log = Logger.getLogger(SpatialBlurMatcher.class
	    .getName());

    /**
     * A fixed seed makes the drawn samples repeat from run to run.
     */
    private Random random = new Random(1);

    private int blurSlices = 20;
    /** target points per image */
    private int samples = 800;

    /**
     * sample per image for edge-constraint. if the image has no more than
     * edgeSamples points, no sampling is done
     */
    private int edgeSamples = 25;
    private double blurSigma = 12;

    private Dimension descriptorSize = new Dimension(150, 150);

    private int maxModelCandidates = 20;

    /** canny filtering is on when this is true */
    private boolean cannyOn = true;

    private CannyWrapper cannyWrapper = new CannyWrapper(1.0, false, 1.0, 10.0);

    private Hashtable<FeatureVector2d, List<SimpleEntry<FeatureVector2d, Double>>> allMappings = new Hashtable<FeatureVector2d, List<SimpleEntry<FeatureVector2d, Double>>>();

    /** where we store the minimal-cost-model */
    private List<Triple<FeatureVector2d, FeatureVector2d, Double>> minMapping = new ArrayList<Triple<FeatureVector2d, FeatureVector2d, Double>>(
	    edgeSamples);

    /**
     * NaN until initMinMap has run.
     */
    private double minMappingCost = Double.NaN;

    private double gamma = .5;

    private double muD = 0;

    private double alphaD = .5;

    private double betaD = 1;

    private double omegaM = .1;

    private double omegaD = 5;

    private SummaryItem siM = new SummaryItem("mapping");

    private SummaryItem siD = new SummaryItem("distort");
    private DistanceMeasure dm;

    public SpatialBlurMatcher() {
	dm = new EuclidianDistance<FeatureVector2d>();
    }

    public void start(Image a, Image b) throws Exception {
	List<FeatureVector2d> pointsA = initImg(a);
	List<FeatureVector2d> pointsB = initImg(b);

	// Only the source points are sampled; every target point stays available as a candidate.
	pointsA = getSample(pointsA);

	start(pointsA, pointsB);
    }

    public List<FeatureVector2d> getSample(List<FeatureVector2d> in) {
	// Lists at or below edgeSamples keep their order; only a drawn sample is sorted.
	if (in.size() > edgeSamples) {
	    in = Collections2.randomSample(in, edgeSamples, random);
	    Collections.sort(in, new FvComparator());
	}
	return in;
    }

    public void start(List<FeatureVector2d> pointsA,
	    List<FeatureVector2d> pointsB) {
	double time = System.currentTimeMillis();
	mapByCorrelation(pointsA, pointsB);
	initMinMap();
	getBestMapping();
	time = (System.currentTimeMillis() - time) / 1000;
    }

    public List<FeatureVector2d> initImg(Image img) throws Exception {
	// Integer division: an 800x600 image gives 600 squares and side 24. Images with fewer pixels
	// than samples give side 0.
	int squares = (img.getWidth(null) * img.getHeight(null)) / samples;
	int side = (int) Math.sqrt(squares);

	return new SpatialBlurExtractorWithCanny(blurSigma, blurSlices,
		cannyOn, cannyWrapper, new RasterFilterPointDetector(side),
		descriptorSize).extract(img);
    }

    /**
     * according to Chen: distortion cost of the model
     * 
     * @param model
     * @return accumulated distortion cost
     */
    private double getDistortionCost(
	    List<Triple<FeatureVector2d, FeatureVector2d, Double>> model) {
	// Every ordered pair is visited, so a model of n entries takes n*n pair evaluations.
	double sum = 0;
	for (Triple<FeatureVector2d, FeatureVector2d, Double> tA1 : model) {
	    for (Triple<FeatureVector2d, FeatureVector2d, Double> tA2 : model) {
		sum += getDistortionCost(tA1, tA2);
	    }
	}
	return sum;
    }

    /**
     * according to Chen: distortion cost between two model vectors
     * 
     * @param a
     *            model vector1 of the model
     * @param b
     *            model vector2 of the model
     * @return distortion cost between a, b
     */
    private double getDistortionCost(
	    Triple<FeatureVector2d, FeatureVector2d, Double> a,
	    Triple<FeatureVector2d, FeatureVector2d, Double> b) {
	if (a == b) {
	    return 0;
	}

	Point pA1 = a.o1.getLocation();
	Point pB1 = a.o2.getLocation();

	Point pA2 = b.o1.getLocation();
	Point pB2 = b.o2.getLocation();

	Vector2d Rij = new Vector2d(pA2.x - pA1.x, pA2.y - pA1.y);
	Vector2d Sij = new Vector2d(pB2.x - pB1.x, pB2.y - pB1.y);

	double lengthRij = Rij.length();
	double lengthSij = Sij.length();

	// Coinciding points give a zero-length vector; skipping them avoids dividing by zero, so such
	// a pair adds no cost.
	if (lengthRij == 0 || lengthSij == 0) {
	    return 0;
	}
	// Short source vectors weigh the angle more: with alphaD .5 and betaD 1, length 10 gives 1.05
	// and length 1 gives 1.5.
	double weight = alphaD / lengthRij + betaD;
	// Cross product over the product of lengths is the sine of the angle between the source vector
	// Rij and the target vector Sij.
	double asinArg = (Sij.x * Rij.y - Sij.y * Rij.x) / (lengthSij * lengthRij);
	// Rounding can push the normalized cross product slightly past ±1, where asin would return
	// NaN, so it is clamped first.
	asinArg = Math2.bind(-1, asinArg, 1);
	double da = abs(weight * asin(asinArg));
	// Relative length change: with muD 0, lengths 10 and 15 give 0.5.
	double dl = (lengthSij - lengthRij) / (lengthRij + muD);
	dl = abs(dl);

	assert !Double.isNaN(da) : "NaN";
	assert !Double.isNaN(dl) : "NaN";
	assert da >= 0 : "da < 0: " + da;
	assert dl >= 0 : "dl < 0:" + dl;

	return gamma * da + (1 - gamma) * dl;
    }

    /**
     * according to Chen: matching cost of this model
     * 
     * @param match
     * @return matching cost of the model
     */
    private double getMatchCost(
	    List<Triple<FeatureVector2d, FeatureVector2d, Double>> match) {
	double sum = 0;
	for (Triple<FeatureVector2d, FeatureVector2d, Double> t : match) {
	    sum += t.o3;
	}
	assert !Double.isNaN(sum) : "NaN";
	return sum;
    }

    private void mapByCorrelation(List<FeatureVector2d> pointsA,
	    List<FeatureVector2d> pointsB) {
	EntryValueComp comp = new EntryValueComp();
	for (FeatureVector2d pA : pointsA) {
	    List<SimpleEntry<FeatureVector2d, Double>> values = new ArrayList<SimpleEntry<FeatureVector2d, Double>>(
		    pointsB.size());

	    for (FeatureVector2d pB : pointsB) {
		double correlation = dm.distance(pA, pB);
		// NaN distances are dropped so the sort only compares numbers.
		if (Double.isNaN(correlation)) {
		    continue;
		}
		values
			.add(new SimpleEntry<FeatureVector2d, Double>(pB,
				correlation));
	    }
	    // Only the first maxModelCandidates entries after this sort are kept, and initMinMap takes
	    // the first free one, so this order decides the preferred target.
	    Collections.sort(values, comp);
	    Collections2.trimToSize(values, maxModelCandidates);
	    allMappings.put(pA, values);
	}
    }

    /**
     * iterates over minModel and tries the alternative candidates of each
     * entry, keeping any cheaper model
     */
    private void getBestMapping() {
	log.fine("try to find better model");

	minMappingCost = modelCost(this.minMapping);

	CountTable<FeatureVector2d> cnt = new CountTable<FeatureVector2d>();

	// scan the minModel
	for (int row = 0; row < minMapping.size(); row++) {
	    // scan all candidates
	    for (int col = 1; col < maxModelCandidates - 1; col++) {
		// adopt the minModel
		List<Triple<FeatureVector2d, FeatureVector2d, Double>> newModel = changeMapping(
			row, col);

		if (newModel == null) {
		    continue;
		}

		// check for raising the target-count
		cnt.clear();
		int i = 0;
		for (Triple<FeatureVector2d, FeatureVector2d, Double> t : newModel) {
		    i = cnt.raise(t.o2).intValue();
		    if (i > 1) {
			break;
		    }
		}

		// A model using any target more than MAX_TARGET_COUNT times is rejected.
		if (cnt.getMax().getValue().intValue() > MAX_TARGET_COUNT) {
		    continue;
		}

		// find min cost
		double newCost = modelCost(newModel);
		if (newCost < minMappingCost) {

		    double delta = minMappingCost - newCost;
		    // Adopting the cheaper model at once means later rows and columns start from it, so
		    // improvements accumulate.
		    minMapping = newModel;
		    minMappingCost = newCost;

		    // The model is already adopted; this only skips the logging statistics.
		    if (!log.isLoggable(Level.FINE)) {
			continue;
		    }

		    double cm = omegaM * getMatchCost(newModel);
		    double cd = omegaD * getDistortionCost(newModel);

		    siM.add(cm);
		    siD.add(cd);

		    log.fine(String.format(
			    "row %2d / col %2d / delta: %3.2f \t "
				    + "(match cost: %.2f / distortion cost: %.2f)",

			    row, col, delta, cm, cd));
		}
	    }
	}
    }

    private double modelCost(
	    List<Triple<FeatureVector2d, FeatureVector2d, Double>> l) {
	double Cmatch = omegaM * getMatchCost(l);
	double Cdistortion = omegaD * getDistortionCost(l);
	return Cmatch + Cdistortion;
    }

    /**
     * changes the entry at row in the assumedModel and gives the new model
     * 
     * @param row
     * @param col
     * @return new model which is assumed model plus changed match
     */
    private List<Triple<FeatureVector2d, FeatureVector2d, Double>> changeMapping(
	    int row, int col) {
	assert Math2.isIn(0, row, minMapping.size() - 1) : "index out of bounds: "
		+ row;
	assert Math2.isIn(0, col, maxModelCandidates - 1) : "index out of bounds: "
		+ col;

	// copy mapping
	List<Triple<FeatureVector2d, FeatureVector2d, Double>> newMapping = new ArrayList<Triple<FeatureVector2d, FeatureVector2d, Double>>(
		minMapping);
	// The copy is sorted with Triple1Comp, so row indexes the sorted order, not minMapping's own.
	Collections.sort(newMapping, new Triple1Comp());

	// get reference mapping
	Triple<FeatureVector2d, FeatureVector2d, Double> tOld = newMapping
		.get(row);

	// get mapping-candidates
	List<SimpleEntry<FeatureVector2d, Double>> candidates = allMappings
		.get(tOld.o1);

	// A point with fewer than col+1 candidates yields null.
	if (col < candidates.size()) {
	    SimpleEntry<FeatureVector2d, Double> se = candidates.get(col);
	    newMapping.set(row, new Triple<FeatureVector2d, FeatureVector2d, Double>(
		    tOld.o1, se.getKey(), se.getValue()));
	    return newMapping;
	} else {
	    return null;
	}
    }

    /**
     * builds an initial mapping: every point gets its best candidate that is
     * not yet used too often
     */
    private void initMinMap() {
	minMapping.clear();
	CountTable<FeatureVector2d> cnt = new CountTable<FeatureVector2d>(
		allMappings.size());

	// Hashtable key order decides which source wins a contested target.
	for (FeatureVector2d p : allMappings.keySet()) {
	    SimpleEntry<FeatureVector2d, Double> se = null;

	    for (SimpleEntry<FeatureVector2d, Double> s : allMappings.get(p)) {
		// raise counts the target before the check, so with MAX_TARGET_COUNT 1 the first source
		// seeing a target takes it and later ones are refused.
		int c = cnt.raise(s.getKey()).intValue();
		if (c > MAX_TARGET_COUNT) {
		    continue;
		}
		se = s;
		break;
	    }

	    // no free candidate left
	    if (se == null) {
		// Such a point is left out, so minMapping can be shorter than the source list.
		continue;
	    }

	    Triple<FeatureVector2d, FeatureVector2d, Double> t = new Triple<FeatureVector2d, FeatureVector2d, Double>(
		    p, se.getKey(), se.getValue());
	    minMapping.add(t);
	}
	minMappingCost = modelCost(minMapping);
    }

    public List<Triple<FeatureVector2d, FeatureVector2d, Double>> getMinMapping() {
	return this.minMapping;
    }

    /**
     * @return Returns the minMappingCost.
     */
    public double getMinMappingCost() {
	return minMappingCost;
    }

}
