package dm.data.database.sstree.knnJoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

public class AKNNJoinTest {

	/** TreeMap that counts the look-ups the join makes into its result map. */
	@SuppressWarnings("serial")
	private static class CountingMap extends TreeMap<String, PriorityQueue> {
		long gets;
		@Override
		public PriorityQueue get(Object key) {
			gets++;
			return super.get(key);
		}
	}

	/**
	 * The BNN join (aknnJoin2) finds the exact kNN of every query object of a ball, and after a data
	 * page it recomputes the ball's kNN bound once, not once per query object (which made it quadratic
	 * in the ball size: hours for the 2000-object balls of sstree.test.TestClass).
	 */
	@Test
	public void bnnJoinIsExactAndLinearInBallSize() {
		Random r = new Random(3);
		// A ball of 1000 queries makes per-query bound recomputation blow far past the linear
		// limit below.
		int k = 2, ballSize = 1000;
		SSTree inner = new SSTree(2, 4);
		List<FeatureVector> innerList = new ArrayList<FeatureVector>();
		for (int i = 0; i < 12; i++) {
			FeatureVector fv = new FeatureVector("i" + i, new double[] { r.nextDouble(), r.nextDouble() });
			inner.insert(fv);
			innerList.add(fv);
		}
		List<FeatureVector> queries = new ArrayList<FeatureVector>();
		for (int i = 0; i < ballSize; i++)
			queries.add(new FeatureVector("q" + i, new double[] { r.nextDouble(), r.nextDouble() }));

		AKNNJoin join = new AKNNJoin(Collections.singletonList(new DataBall(queries)), inner, k, 1.5);
		CountingMap result = new CountingMap();
		// The counting map must be set before the join runs so that every look-up is counted.
		join.aknnJoinResult = result;
		join.aknnJoin(AKNNJoin.BNN);
		long gets = result.gets;

		EuclidianDistance<FeatureVector> ed = new EuclidianDistance<FeatureVector>();
		for (FeatureVector q : queries) {
			double[] d = new double[innerList.size()];
			for (int i = 0; i < d.length; i++)
				d[i] = ed.distance(q, innerList.get(i));
			Arrays.sort(d);
			// The queue is copied so that removing entries leaves the join result intact.
			PriorityQueue pq = result.get(q.getPrimaryKey()).copy();
			assertEquals(k, pq.size());
			// The queue yields the farthest of the k first, so it is checked against the sorted
			// scan from index k-1 down to 0.
			for (int i = k - 1; i >= 0; i--) {
				assertEquals(d[i], pq.firstPriority(), 1e-12);
				pq.removeFirst();
			}
		}
		// per visited page: one look-up per query, one per query and page object, one per query for the bound
		long bound = join.paInner * ballSize * (4 + 2);
		assertTrue(gets + " look-ups for " + join.paInner + " pages", gets <= bound);
	}
}
