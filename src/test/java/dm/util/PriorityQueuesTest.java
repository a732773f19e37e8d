package dm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dm.data.database.bintree.BinNodeEntry;
import dm.data.database.bintree.BinTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Order, capacity and update rules of the priority queues.
 */
public class PriorityQueuesTest {

	/** both orders, beyond the initial capacity; asList leaves the queue intact; entries move between queues */
	@Test
	public void testOrder() {
		Random rnd = new Random(3);
		// true orders ascending; capacity 2 with 50 entries forces the queues to grow.
		PriorityQueue<Integer> asc = new PriorityQueue<Integer>(true, 2);
		PriorityQueue<Integer> desc = new PriorityQueue<Integer>(false, 2);
		List<Double> prios = new ArrayList<Double>();
		for (int i = 0; i < 50; i++) {
			double p = rnd.nextDouble();
			prios.add(p);
			asc.add(p, i);
			desc.add(p, i);
		}
		Collections.sort(prios);
		// Taken before any removal: asList comes in priority order and leaves all 50 entries in
		// place.
		List<Integer> ascObjects = asc.asList();
		assertEquals(50, asc.size());
		// 49 removals leave one entry in each queue: the largest priority in asc and the smallest
		// in desc.
		for (int i = 0; i < 49; i++) {
			assertEquals(prios.get(i), asc.firstPriority(), 0);
			assertSame(ascObjects.get(i), asc.removeFirst());
			assertEquals(prios.get(49 - i), desc.firstPriority(), 0);
			desc.removeFirst();
		}
		// an entry taken from one queue is added to another with its priority
		asc.add(desc.removeFirstEntry());
		// The entry moved from desc carries the smallest priority, so it becomes the front of asc.
		assertEquals(prios.get(0), asc.firstPriority(), 0);
		asc.removeFirst();
		asc.removeFirst();
		assertTrue(asc.isEmpty() && desc.isEmpty());
	}

	/** addSecure keeps the best maxSize: the k smallest in a descending, the k largest in an ascending queue */
	@Test
	public void testAddSecure() {
		// false keeps the largest of the kept entries at the front, so addSecure with limit 3
		// keeps the 3 smallest.
		PriorityQueue<String> knn = new PriorityQueue<String>(false, 3);
		PriorityQueue<String> top = new PriorityQueue<String>(true, 3);
		double[] values = { 5, 1, 9, 3, 7, 2, 8 };
		for (double v : values) {
			knn.addSecure(v, "v" + v, 3);
			top.addSecure(v, "v" + v, 3);
		}
		assertEquals(3, knn.size());
		// Of 5, 1, 9, 3, 7, 2, 8 the kept ones are 1, 2 and 3; the front is the third smallest, 3.
		assertEquals(3.0, knn.firstPriority(), 0);
		assertEquals("[v3.0, v2.0, v1.0]", knn.asList().toString());
		assertEquals("[v7.0, v8.0, v9.0]", top.asList().toString());
	}

	/** the min-max queue: an entry whose maxDist beats all minDists replaces the queue; full queues drop hopeless entries */
	@Test
	public void testMinMaxPQ() {
		MinMaxPQ pq = new MinMaxPQ(2);
		pq.addSecure(1, 6, "a");
		pq.addSecure(2, 8, "b");
		// The bound is the smallest maxDist so far, a's 6.
		assertEquals(6, pq.getQMaxDist(), 0);
		pq.addSecure(7, 9, "c"); // full and minDist above the bound: dropped
		assertEquals(2, pq.size());
		pq.addSecure(0.5, 0.8, "d"); // maxDist below every minDist: the only candidate left
		assertEquals(1, pq.size());
		assertEquals("d", pq.removeFirst());
		pq.addSecure(3, 4, "e");
		pq.init();
		assertTrue(pq.isEmpty());
	}

	/** with k > 1 the bound is the k-th smallest maxDist, and a child replaces its father there */
	@Test
	public void testKBoundWithFathers() {
		BinTree<FeatureVector> tree = new BinTree<FeatureVector>(new EuclidianDistance<FeatureVector>());
		BinNodeEntry<FeatureVector> root = new BinNodeEntry<FeatureVector>(tree);
		BinNodeEntry<FeatureVector> father = new BinNodeEntry<FeatureVector>(root.getNode());
		BinNodeEntry<FeatureVector> other = new BinNodeEntry<FeatureVector>(root.getNode());
		BinNodeEntry<FeatureVector> child = new BinNodeEntry<FeatureVector>(father.getNode());

		// The last argument 2 is k: the bound stays MAX_VALUE until two maxDists are known.
		MinMaxPQ pq = new MinMaxPQ(4, root, Double.MAX_VALUE, 2);
		pq.addSecure(0, 5, father);
		assertEquals(Double.MAX_VALUE, pq.getQMaxDist(), 0);
		pq.addSecure(0, 3, other);
		// With maxDists 5 and 3, the second smallest is 5.
		assertEquals(5, pq.getQMaxDist(), 0);
		pq.addSecure(1, 4, child);
		// The child's 4 takes its father's 5, leaving 3 and 4, so the bound is 4.
		assertEquals(4, pq.getQMaxDist(), 0);
	}
}
