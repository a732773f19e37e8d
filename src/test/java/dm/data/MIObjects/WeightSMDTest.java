/*
 * Checks that WeightSMD over EuclidianDistance returns 1.0 for two small one-dimensional objects
 * whose instances keep the default weight.
 */
package dm.data.MIObjects;

import static org.junit.Assert.assertEquals;

import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.Arrays;

import org.junit.Test;

/**
 * Two objects of one-dimensional instances with the default weight 1.
 */
public class WeightSMDTest {

	@Test
	public void defaultWeightsGiveTheMeanMatchingDistance() {
		// o1 has instances at 0 and 2 and o2 has one at 1, so every instance is exactly 1 from its
		// nearest instance in the other object, and any mean of these distances is 1.
		MultiInstanceObject<FeatureVector> o1 = new MultiInstanceObject<FeatureVector>(Arrays.asList(
				new FeatureVector("a", new double[] { 0 }), new FeatureVector("b", new double[] { 2 })), "o1");
		MultiInstanceObject<FeatureVector> o2 = new MultiInstanceObject<FeatureVector>(Arrays.asList(
				new FeatureVector("c", new double[] { 1 })), "o2");
		// matched distances 1, 1 from o1 and 1 from o2
		assertEquals(1.0, new WeightSMD<FeatureVector>(new EuclidianDistance<FeatureVector>()).distance(o1, o2), 1e-9);
	}
}
