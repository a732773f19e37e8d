/*
 * Measures how far apart two multi-instance objects are: each instance of the first finds its
 * nearest instance in the second, and only nearest distances below coreDist are summed and
 * counted.
 */
package ir.talnovel;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.List;

/**
 * Computes the minimal distance between all instances in o1 to all instances
 * in o2, but only if it is smaller than coreDist.
 */
public class PartDist implements DistanceMeasure<MultiInstanceObject> {

	double coreDist;

	public PartDist(double coreDist) {
		this.coreDist = coreDist;
	}

	@Override
	public double distance(MultiInstanceObject o1, MultiInstanceObject o2) {

		List<FeatureVector> l1 = o1.instances();
		List<FeatureVector> l2 = o2.instances();

		double returnDist = 0;
		int matches = 0;

		for (FeatureVector fv1 : l1) {
			// Starting at coreDist leaves the value unchanged unless a closer instance exists, so
			// an unchanged value means no match.
			double dist = coreDist;
			for (FeatureVector fv2 : l2) {
				double d = new EuclidianDistance<FeatureVector>().distance(fv1,
						fv2);
				if (d < dist) {
					dist = d;
				}
			}

			if (dist != coreDist) {
				returnDist += dist;
				matches++;
			}
		}
		if (matches == 0)
			return Double.MAX_VALUE;
		if (matches == 1)
			return returnDist;
		// Two matches summing 3.0 give 3.0/(2·ln 2) ≈ 2.16; one match returns earlier because ln 1
		// is zero.
		return returnDist / (matches * Math.log(matches));
	}

	@Override
	public String getName() {
		return "minDist";
	}

}
