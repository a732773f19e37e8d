/*
 * Orders feature vectors by their location alone, handing each comparison to a shared point
 * comparator and ignoring all other vector values.
 */
package experiments.fg.spatialBlurMatcher;

import experiments.fg.experiments.FeatureVector2d;
import experiments.fg.experiments.PointComparator;

import java.util.Comparator;

/**
 * FeatureVector2d Comparator
 * 
 */
class FvComparator implements Comparator<FeatureVector2d> {
    PointComparator pc = new PointComparator();

    @Override
    public int compare(FeatureVector2d o1, FeatureVector2d o2) {
        return pc.compare(o1.getLocation(), o2.getLocation());
    }
}
