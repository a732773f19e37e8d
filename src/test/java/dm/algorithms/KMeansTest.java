/*
 * Splits six two-dimensional points over two class databases, unites them without classes and
 * clusters the union into two clusters. It then compares the clusters' key sets and centroid means
 * with the two obvious groups.
 */
package dm.algorithms;

import static org.junit.Assert.assertEquals;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The KMeans job: the class databases are united and clustered; each object
 * ends in the cluster of its nearest centroid.
 */
public class KMeansTest {

	@Test
	public void clustersTheUnitedClassDatabases() {
		// the round-robin start mixes both groups in each cluster
		Database[] dbs = { new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>()),
				new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>()) };
		double[][] points = { { 0, 0 }, { 10, 10 }, { 1, 0 }, { 11, 10 }, { 0, 1 }, { 10, 11 } };
		for (int i = 0; i < points.length; i++)
			dbs[i % 2].insert(new FeatureVector("p" + i, points[i], i % 2));
		Database union = KMeans.uniteDBsWithoutClasses(dbs);

		KMeans km = new KMeans(union, 2, new EuclidianDistance());
		km.cluster();

		Set<Set<String>> found = new HashSet<Set<String>>();
		for (Object cluster : km.getClusters())
			found.add(new HashSet<String>((List<String>) cluster));
		Set<Set<String>> expected = new HashSet<Set<String>>();
		expected.add(new HashSet<String>(java.util.Arrays.asList("p0", "p2", "p4")));
		expected.add(new HashSet<String>(java.util.Arrays.asList("p1", "p3", "p5")));
		assertEquals(expected, found);
		for (FeatureVector c : km.getCentroids()) {
			// The low group (0,0), (1,0), (0,1) has an x mean of 1/3, and the high group (10,10),
			// (11,10), (10,11) has 31/3. The centroid's own x decides which mean to expect.
			double mean = c.values[0] < 5 ? 1 / 3.0 : 31 / 3.0;
			assertEquals(mean, c.values[0], 1e-9);
		}
	}
}
