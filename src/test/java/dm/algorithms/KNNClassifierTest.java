package dm.algorithms;

import static org.junit.Assert.assertEquals;

import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import org.junit.Test;

/**
 * The kNN vote: the 3 nearest neighbours of the query are two of class 0 and
 * one of class 1; class 0 has four objects, class 1 one.
 */
public class KNNClassifierTest {

	private static SequDB<FeatureVector> db() {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		// Distances to the query at 1.05: a0 0.05, a1 0.15, b0 0.15, a2 3.95, a3 4.95. The 3
		// nearest are therefore a0, a1 and b0.
		double[] class0 = { 1.0, 1.2, 5.0, 6.0 };
		for (int i = 0; i < class0.length; i++)
			db.insert(new FeatureVector("a" + i, new double[] { class0[i] }, 0));
		db.insert(new FeatureVector("b0", new double[] { 0.9 }, 1));
		return db;
	}

	private static final FeatureVector QUERY = new FeatureVector("q", new double[] { 1.05 }, 0);

	@Test
	public void majorityVoteWithoutClassDistribution() {
		KNNClassifier<FeatureVector> knn = new KNNClassifier<FeatureVector>(db(), 3);
		knn.ignoreClassDistribution();
		// The raw vote is 2 to 1 for class 0.
		assertEquals(0, knn.classify(QUERY));
	}

	/**
	 * Divided by class size, class 0 scores 2/4 = 0.5 and class 1 scores 1/1 = 1, so class 1 wins.
	 */
	@Test
	public void votesAreDividedByClassSizes() {
		// 2 of 4 objects of class 0 against 1 of 1 object of class 1
		assertEquals(1, new KNNClassifier<FeatureVector>(db(), 3).classify(QUERY));
	}
}
