/*
 * Builds X-trees of 300 seeded random 3-d vectors, stores them in two ways and checks that each
 * restored tree still answers a 5-nearest-neighbour query like a linear scan. One test commits a
 * file-backed tree and reopens it with load_2 followed by unserialize. The other serializes an
 * in-memory tree and reopens it through XtreeDB.load. fill records each vector in the data list
 * that assertKnn scans, so fill has to run first within a test.
 */
package dm.data.database.index.mbrtree;

import static org.junit.Assert.assertEquals;

import dm.data.database.XtreeDB;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stores an X-tree with directory nodes in JDBM, brings it back (load, then
 * unserialize; serialize an in-memory tree, then XtreeDB.load) and compares its
 * kNN answers with a scan.
 */
public class MBRTreeStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final EuclidianDistance<FeatureVector> DIST = new EuclidianDistance<FeatureVector>();

	/**
	 * Filled by fill and read by assertKnn; JUnit creates a new test instance per test method, so
	 * it starts empty each time.
	 */
	private final List<FeatureVector> data = new ArrayList<FeatureVector>();

	private XTree fill(XTree tree) throws Exception {
		Random r = new Random(3);
		for (int i = 0; i < 300; i++) {
			FeatureVector fv = new FeatureVector("k" + i, new double[] { r.nextDouble(), r.nextDouble(), r.nextDouble() });
			data.add(fv);
			tree.insert(fv);
		}
		return tree;
	}

	private void assertKnn(XTree tree) throws Exception {
		// A height above 1 means the tree has grown past its root level, so the stored structure
		// includes directory nodes.
		assertEquals(true, tree.getHeight() > 1);
		// The query is itself stored, so the smallest scan distance is 0.
		FeatureVector q = data.get(0);
		List<Double> scan = new ArrayList<Double>();
		for (FeatureVector fv : data)
			scan.add(DIST.distance(fv, q));
		Collections.sort(scan);
		Collection<MbrObject> knn = tree.kNNQuery(q, 5);
		assertEquals(5, knn.size());
		// scan.get(4) is the fifth-smallest distance; comparing with <= accepts any choice among
		// objects tied at that distance.
		for (MbrObject o : knn)
			assertEquals(true, DIST.distance((FeatureVector) o, q) <= scan.get(4));
	}

	@Test
	public void loadedTreeAnswersAfterUnserialize() throws Exception {
		String path = new File(tmp.getRoot(), "xt").getPath();
		fill(new XTree(path, 4, 10, 3, 0.2, 2, DIST)).commit();
		// Reads the tree that the line above committed to the same path.
		XTree loaded = XTree.load_2(path);
		loaded.unserialize();
		assertEquals(false, loaded.isSerialized());
		assertKnn(loaded);
	}

	@Test
	public void serializedInMemoryTreeLoads() throws Exception {
		String path = new File(tmp.getRoot(), "xt").getPath();
		fill(new XTree(4, 10, 3, 0.2, 2, DIST)).serialize(path);
		XtreeDB<FeatureVector> db = XtreeDB.load(path);
		assertEquals(300, db.getCount());
		assertKnn(db.getXTree());
	}
}
