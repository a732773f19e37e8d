/*
 * Scores two multi-instance objects by summing scalar products over all instance pairs, then
 * dividing by the product of the square roots of each object's summed self products. With (1,0) on
 * one side and (1,0),(0,1) on the other, this gives 1 / (1 × √2), about 0.71.
 */
package ir.talnovel;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;

import java.util.List;

/**
 * Uses inner (scalar) product!
 */
public class TestDist implements DistanceMeasure<MultiInstanceObject> {

	@Override
	public double distance(MultiInstanceObject o1, MultiInstanceObject o2) {

		List<FeatureVector> l1 = o1.instances();
		List<FeatureVector> l2 = o2.instances();

		double zaehler = 0;

		for (FeatureVector fv1 : l1) {
			for (FeatureVector fv2 : l2) {

				zaehler += this.scalar(fv1, fv2);
			}
		}

		double nenner1 = 0;
		double nenner2 = 0;

		for (FeatureVector fv1 : l1) {
			nenner1 += this.scalar(fv1, fv1);
		}

		for (FeatureVector fv2 : l2) {
			nenner2 += this.scalar(fv2, fv2);
		}

		// If either instance list is empty, the result is 0/0, which is NaN.
		return zaehler / (Math.sqrt(nenner1) * Math.sqrt(nenner2));
	}

	@Override
	public String getName() {
		return "minDist";
	}

	private double scalar(FeatureVector f1, FeatureVector f2) {
		double scalar = 0;

		// Vectors of different length give NaN, which makes the whole result NaN.
		if (f1.values.length != f2.values.length)
			return Double.NaN;

		for (int d = 0; d < f1.values.length; d++) {
			scalar += f1.values[d] * f2.values[d];
		}

		return scalar;

	}

}
