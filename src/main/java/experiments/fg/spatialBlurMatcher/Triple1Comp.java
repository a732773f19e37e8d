/*
 * Orders triples by the location of their first feature vector only, using a point comparator; the
 * second vector and the double are ignored.
 */
package experiments.fg.spatialBlurMatcher;

import dm.util.Triple;

import experiments.fg.experiments.FeatureVector2d;
import experiments.fg.experiments.PointComparator;

import java.util.Comparator;

/**
 * Triple Comparator
 */
class Triple1Comp 
implements Comparator<Triple<FeatureVector2d, FeatureVector2d, Double>> {

    PointComparator pc = new PointComparator();

    @Override
    public int compare(Triple<FeatureVector2d, FeatureVector2d, Double> o1,
	    Triple<FeatureVector2d, FeatureVector2d, Double> o2) {
	return pc.compare(
		o1.o1.getLocation(), 
		o2.o1.getLocation());
    }
}
