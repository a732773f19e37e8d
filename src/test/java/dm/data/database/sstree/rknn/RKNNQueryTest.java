package dm.data.database.sstree.rknn;

import static org.junit.Assert.assertEquals;

import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import ir.beldelix.datagenerator.DataGenerator;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The reverse k-nearest-neighbour query of {@link RKNNTest} (generated data in
 * an SS-tree, queries taken from the data) against a brute-force answer, with
 * and without page pruning.
 */
public class RKNNQueryTest {

	@Test
	public void testRknnAgainstScan() {
		int k = 3;
		EuclidianDistance<FeatureVector> dist = new EuclidianDistance<FeatureVector>();
		List<FeatureVector> data = new DataGenerator(0.0, 100.0, 400, 2).generate();
		SSTree<FeatureVector> sstree = new SSTree<FeatureVector>(4, 10);
		for (FeatureVector fv : data) {
			sstree.insert(fv);
		}
		RKNN reverse = new RKNN();
		// The queries come from the data, so at distance 0 each query counts as its own reverse
		// neighbour.
		for (FeatureVector query : data.subList(0, 5)) {
			// p is a reverse kNN of the query if fewer than k objects lie closer to p than the query
			TreeSet<String> expected = new TreeSet<String>();
			for (FeatureVector p : data) {
				double dq = dist.distance(p, query);
				int closer = 0;
				for (FeatureVector o : data) {
					// Comparing by reference excludes only p itself, and the strict less-than lets
					// ties with the query count in p's favour.
					if (o != p && dist.distance(p, o) < dq) {
						closer++;
					}
				}
				if (closer < k) {
					expected.add(p.getPrimaryKey());
				}
			}
			// Both pruning modes must give the same brute-force set, and the TreeSet ignores
			// result order.
			for (boolean pagePruning : new boolean[] { true, false }) {
				reverse.pagePruning = pagePruning;
				TreeSet<String> result = new TreeSet<String>();
				for (Object fv : reverse.rknn(query, sstree, k)) {
					result.add(((FeatureVector) fv).getPrimaryKey());
				}
				assertEquals(expected, result);
			}
		}
	}
}
