package ir.talnovel;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.List;

/**
 * Computes the minimal distance between all instances in o1 to all instances
 * in o2. Only instances whose minimal distance is below coreDist count as
 * matches.
 */
public class ClusterDist implements DistanceMeasure<MultiInstanceObject> {

	double coreDist;

	public ClusterDist(double coreDist) {
		this.coreDist = coreDist;
	}

	@Override
	public double distance(MultiInstanceObject o1, MultiInstanceObject o2) {

		List<FeatureVector> l1 = o1.instances();
		List<FeatureVector> l2 = o2.instances();

		double returnDist = 0;
		int matches = 0;

		for (FeatureVector fv1 : l1) {
			double dist = Double.MAX_VALUE;
			for (FeatureVector fv2 : l2) {
				dist = Math.min(new EuclidianDistance().distance(fv1, fv2),
						dist);
			}
			if (dist < coreDist)
				matches++;
			// Every instance's nearest distance is summed, matched or not; matches only sets the
			// divisor.
			returnDist += dist;
		}
		if (matches == 0)
			return Double.MAX_VALUE;
		// One match is returned as is because log(1) is 0; four matches summing to 8 give 8/(4·ln
		// 4), about 1.44.
		if (matches == 1)
			return returnDist;
		return returnDist / (matches * Math.log(matches));
	}

	@Override
	public String getName() {
		return "minDist";
	}

}
