/*
 * Fills one SequDB per class and hands the array to ParameterFreeNN with the fixed parameter 1.0.
 * The test then checks that a query near each group is assigned that group's index.
 */
package dm.algorithms;

import static org.junit.Assert.assertEquals;

import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import org.junit.Test;

/**
 * Two classes of one-dimensional vectors, around 0 and around 5.
 */
public class ParameterFreeNNTest {

	@Test
	public void fixedParameterClassifies() {
		SequDB[] db = new SequDB[2];
		for (int c = 0; c < 2; c++) {
			db[c] = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
			for (int i = 0; i < 3; i++)
				db[c].insert(new FeatureVector("c" + c + "i" + i, new double[] { 5 * c + 0.1 * i }, c));
		}
		ParameterFreeNN nn = new ParameterFreeNN(db, 1.0);
		// 0.3 is 0.1 from class 0's nearest vector and 4.7 from class 1's, while 4.8 is 0.2 from
		// 5.
		assertEquals(0, nn.classify(new FeatureVector("q0", new double[] { 0.3 }, 0)));
		assertEquals(1, nn.classify(new FeatureVector("q1", new double[] { 4.8 }, 1)));
	}
}
