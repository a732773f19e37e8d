/*
 * Holds a ball as a center vector and radius, both publicly mutable.
 */
package ir.Seldenex.cluster;

import dm.data.featureVector.FeatureVector;

public class SEB {

    public double radius;

    public FeatureVector center;

    public SEB(FeatureVector c, double r) {
        radius = r;
        center = c;
    }
}
