package dm.data.database;

import static org.junit.Assert.assertEquals;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.bintree.BinTree;
import dm.data.database.filterDBs.AdaptiveZOrderDB;
import dm.data.database.filterDBs.ZOrderDB;
import dm.data.database.index.xtree.CXTree;
import dm.data.database.index.xtree.LongCXTree;
import dm.data.database.mtree.MTree;
import dm.data.database.mtree.SpillTree;
import dm.data.database.sstree.SSTree;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Inserts the same small random data into each index structure and compares
 * its range and k-nearest-neighbour queries with a sequential scan.
 */
@RunWith(Parameterized.class)
public class IndexVsScanTest {

	/**
	 * 300 objects in 3 dimensions; kNN queries use k = 7 and range queries radius 0.2.
	 */
	private static final int N = 300, DIM = 3, K = 7;
	private static final double EPS = 0.2;
	private static final DistanceMeasure<FeatureVector> DIST = new EuclidianDistance<FeatureVector>();

	/** builds an empty structure, or one (M-tree, spill tree) holding the given objects */
	interface Factory {
		Database<FeatureVector> create(List<FeatureVector> objects) throws Exception;
	}

	@Parameters(name = "{0}")
	public static Collection<Object[]> structures() {
		// Each row holds a name, whether range queries are compared, whether kNN is exact
		// (otherwise k = N), and the factory.
		return Arrays.asList(new Object[][] {
			{ "X-tree", true, true, (Factory) o -> new dm.data.database.xtree.XTree<FeatureVector>(4, 10, 0.2, 0.35, DIST, "dm.util.ConsoleDebugger", false, "") },
			{ "X-tree (statistics)", true, true, (Factory) o -> new XTree<FeatureVector>(4, 10, DIM, 0.2, 2, DIST) },
			{ "X-tree DB", true, true, (Factory) o -> new XtreeDB<FeatureVector>(4, 10, DIM, 0.2, 2, DIST) },
			// the bin tree answers no range queries
			{ "bin tree", false, true, (Factory) o -> new BinTree<FeatureVector>(DIM, 10, DIST) },
			{ "SS-tree", true, true, (Factory) o -> new SSTree<FeatureVector>(4, 10, DIST) },
			// the M-tree (and spill tree) answer no range queries
			{ "M-tree", false, true, (Factory) o -> new MTree<FeatureVector>(seq(o), 10, MTree.MEAN, DIST) },
			// with a corridor (tau > 0) a point stands in both children and the M-tree's kNN query finds it twice
			{ "spill tree", false, true, (Factory) o -> new SpillTree<FeatureVector>(seq(o), 10, 0.0) },
			// the CX-trees answer no range queries of objects; they store property feature vectors
			{ "CX-tree", false, true, (Factory) o -> (Database) new CXTree<PropertyFeatureVector>(4, 10, DIM, 0.2, 2, (DistanceMeasure) DIST, 1) },
			{ "long CX-tree", false, true, (Factory) o -> (Database) new LongCXTree<PropertyFeatureVector>(4, 10, DIM, 0.2, 2, (DistanceMeasure) DIST) },
			// the z-order DBs answer no range queries and approximate kNN: k = N must find all
			{ "Z-order DB", false, false, (Factory) o -> new ZOrderDB<FeatureVector>(1, 3) },
			{ "adaptive Z-order DB", false, false, (Factory) o -> new AdaptiveZOrderDB<FeatureVector>(1, 3, 10) },
		});
	}

	private final Factory factory;
	private final boolean range, exactKnn;

	public IndexVsScanTest(String name, boolean range, boolean exactKnn, Factory factory) {
		this.factory = factory;
		this.range = range;
		this.exactKnn = exactKnn;
	}

	private static SequDB<FeatureVector> seq(List<FeatureVector> objects) {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(DIST);
		for (FeatureVector fv : objects) {
			db.insert(fv);
		}
		return db;
	}

	private static List<FeatureVector> randomVectors(Random rnd, int n, String prefix) {
		List<FeatureVector> res = new ArrayList<FeatureVector>();
		for (int i = 0; i < n; i++) {
			double[] v = new double[DIM];
			for (int d = 0; d < DIM; d++) {
				v[d] = rnd.nextDouble();
			}
			// Each object is a PropertyFeatureVector with an empty property set, so the same data
			// also fits the CX-trees.
			res.add(new PropertyFeatureVector(prefix + i, v, 0, new HashSet<Integer>()));
		}
		return res;
	}

	@Test
	public void queriesAgreeWithScan() throws Exception {
		Random rnd = new Random(7);
		// N - 1 random vectors plus one fixed vector make N.
		List<FeatureVector> data = randomVectors(rnd, N - 1, "o");
		// a vector in the lowest z-order bin
		data.add(new PropertyFeatureVector("origin", new double[] { 0.01, 0.02, 0.03 }, 0, new HashSet<Integer>()));
		Database<FeatureVector> db = factory.create(data);
		// A count of 0 means the factory built an empty structure. The M-tree and spill tree
		// arrive already filled from seq(o) and must not be inserted into twice.
		if (db.getCount() == 0) {
			for (FeatureVector fv : data) {
				db.insert(fv);
			}
		}
		// The adaptive Z-order DB is finalized and its hash order built after all inserts and
		// before any query.
		if (db instanceof AdaptiveZOrderDB) {
			((AdaptiveZOrderDB<FeatureVector>) db).finalize(10);
			((AdaptiveZOrderDB<FeatureVector>) db).initHashValueOrder();
		}
		SequDB<FeatureVector> scan = seq(data);
		assertEquals(N, db.getCount());

		// With k = N every object is returned, so the sorted distances must match even where the
		// search is approximate.
		int k = exactKnn ? K : N;
		// The queries are drawn from the same generator after the data, so they are new points.
		for (FeatureVector q : randomVectors(rnd, 5, "q")) {
			if (range) {
				// Range results are compared as sorted key sets, ignoring result order.
				assertEquals(keys(scan.epsRange(q, EPS)), keys(db.epsRange(q, EPS)));
			}
			// kNN results are compared by sorted distances rather than keys, so objects at equal
			// distance may differ between the two results.
			assertEquals(distances(q, scan.kNNQuery(q, k)), distances(q, db.kNNQuery(q, k)));
		}
	}

	private static TreeSet<String> keys(List<?> objects) {
		TreeSet<String> res = new TreeSet<String>();
		for (Object o : objects) {
			res.add(((DataObject) o).getPrimaryKey());
		}
		return res;
	}

	private static List<Double> distances(FeatureVector q, List<?> objects) {
		List<Double> res = new ArrayList<Double>();
		for (Object o : objects) {
			res.add(DIST.distance(q, (FeatureVector) o));
		}
		java.util.Collections.sort(res);
		return res;
	}
}
