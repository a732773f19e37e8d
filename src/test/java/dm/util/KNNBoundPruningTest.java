package dm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.database.xtreeS.XTree;
import dm.data.database.xtreeS.aknn.AKNNQueries;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/**
 * The k(>1)-bound of the MinMaxPQs: the queue of the k smallest maxDists fills up even if
 * the maxDists come in ascending order, and it still bounds when tied maxima make it hold
 * more than k entries; so the X-tree kNN join prunes for k > 1 and still finds the kNN.
 */
public class KNNBoundPruningTest {

	@Test
	public void testXTreeJoinPrunesForKGreaterOne() throws Exception {
		SqEuclidianDistance<FeatureVector> dist = new SqEuclidianDistance<FeatureVector>();
		XTree<FeatureVector> r = new XTree<FeatureVector>(4, 10, 2, 0.9, 2, dist);
		XTree<FeatureVector> s = new XTree<FeatureVector>(4, 10, 2, 0.9, 2, dist);
		List<FeatureVector> rs = new ArrayList<FeatureVector>(), ss = new ArrayList<FeatureVector>();
		// A fixed seed keeps the grid points, and so the tie pattern, the same on every run.
		Random rnd = new Random(1);
		// points on an 8x8 grid: many equal distances
		for (int i = 0; i < 1100; i++) {
			// The first 500 points go to r and the other 600 to s, all on integer coordinates 0-7.
			FeatureVector fv = new FeatureVector((i < 500 ? "r" : "s") + i, new double[] { rnd.nextInt(8), rnd.nextInt(8) });
			(i < 500 ? rs : ss).add(fv);
			(i < 500 ? r : s).insert(fv);
		}
		int k = 10;
		long[] counts = new long[5];
		// counts[4] is read below as the number of distance computations.
		Map<String, PriorityQueue> res = AKNNQueries.kNNJoin(r, s, k, counts, false);
		for (FeatureVector q : rs) {
			double[] d = new double[ss.size()];
			for (int j = 0; j < d.length; j++)
				d[j] = dist.distance(q, ss.get(j));
			Arrays.sort(d);
			// Despite the ties, every query gets exactly k results.
			assertEquals(q.getPrimaryKey(), k, res.get(q.getPrimaryKey()).size());
			// The front of a result queue is its k-th smallest distance, checked against brute
			// force.
			assertEquals(q.getPrimaryKey(), d[k - 1], res.get(q.getPrimaryKey()).firstPriority(), 0);
		}
		// The bound is half of 500 * 600 = 150000 computations, so pruning must work for k = 10.
		assertTrue("distance computations: " + counts[4], counts[4] < rs.size() * ss.size() / 2);
	}
}
