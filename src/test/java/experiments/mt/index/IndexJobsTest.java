/*
 * Checks DBSCAN, OPTICS and X-tree range queries on small data sets. groups() supplies three
 * separated groups of 30 points plus two isolated points. It feeds both the DBSCAN comparison
 * between a sequential database and an X-tree and the check of the file OPTICS writes into the
 * temporary folder. The range test reads what XTreeProfiling prints to standard output and also
 * calls its regionQuery directly.
 */
package experiments.mt.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dm.algorithms.OPTICs;
import dm.algorithms.cluster.DBScan;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The calls of experiments.mt.index (DBSCANTest, OPTICSTest, XTreeProfiling) on small data.
 */
public class IndexJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 3 groups of 30 points, 2 points far off */
	private static List<FeatureVector> groups() {
		// The groups lie near x = 0, 100 and 200 with unit spread; the two extra points at (50,
		// 50) and (150, -50) are far from every group.
		Random rnd = new Random(7);
		List<FeatureVector> l = new ArrayList<FeatureVector>();
		for (int g = 0; g < 3; g++)
			for (int i = 0; i < 30; i++)
				l.add(new FeatureVector("g" + g + "-" + i, new double[] { g * 100 + rnd.nextGaussian(), rnd.nextGaussian() }));
		l.add(new FeatureVector("noise1", new double[] { 50, 50 }));
		l.add(new FeatureVector("noise2", new double[] { 150, -50 }));
		return l;
	}

	@Test
	public void dbscanFindsTheSameClustersOnSequDBAndXTree() throws Exception {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		XTree<FeatureVector> xt = new XTree<FeatureVector>(4, 10, 2, .2, 3, new EuclidianDistance<FeatureVector>());
		for (FeatureVector fv : groups()) {
			db.insert(fv);
			xt.insert(fv);
		}
		// Built on the tree; setDb switches the database before each of the two runs below.
		DBScan<FeatureVector> dbs = new DBScan<FeatureVector>(xt, 10, 10);
		dbs.VERBOSE = false;
		for (Object database : new Object[] { db, xt }) {
			dbs.setDb(database == db ? db : xt);
			List<List<FeatureVector>> clusters = new ArrayList<List<FeatureVector>>();
			dbs.cluster(clusters);
			assertEquals(3, clusters.size());
			for (List<FeatureVector> c : clusters) {
				Set<String> keys = new HashSet<String>();
				// The first two characters of a key give the group, for example g1, so every
				// cluster must carry a single prefix.
				for (FeatureVector fv : c) keys.add(fv.getPrimaryKey().substring(0, 2));
				assertEquals("one group per cluster: " + keys, 1, keys.size());
				// A size of 30 also means that neither far-off point was added to the cluster.
				assertEquals("each point once: " + c, 30, c.size());
			}
		}
	}

	@Test
	public void dbscanPutsEachBorderPointIntoOneCluster() throws Exception {
		// keys give the order of the scan; eps 1, 4 points: "a" is seen as noise before its
		// cluster reaches it, "f" borders both clusters
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		String[] keys = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j" };
		// Traced with eps 1 and 4 points. a (-0.8) reaches only c, so it is first seen as noise. c
		// reaches a, b, d and e, so c is a core point and takes a back. b reaches c, d, e and f,
		// so f joins the first cluster.
		double[] xs = { -0.8, 0.9, 0, 0.3, 0.6, 1.8, 2.7, 3.0, 3.3, 3.6 };
		for (int i = 0; i < xs.length; i++)
			db.insert(new FeatureVector(keys[i], new double[] { xs[i] }));
		DBScan<FeatureVector> dbs = new DBScan<FeatureVector>(db, 1, 4);
		dbs.VERBOSE = false;
		List<List<FeatureVector>> clusters = new ArrayList<List<FeatureVector>>();
		dbs.cluster(clusters);
		assertEquals(2, clusters.size());
		// The first cluster is a to f. g reaches f, h, i and j, which makes it core for g to j,
		// but f is 0.9 from g and is already taken, so the second cluster holds only 4 points.
		assertEquals(6, clusters.get(0).size());
		assertEquals(4, clusters.get(1).size());
	}

	@Test
	public void opticsWritesEachObjectOnceAndStartsOncePerGroup() throws Exception {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (FeatureVector fv : groups()) db.insert(fv);
		// A static setting, so it stays pointed at this temporary folder for any later use in the
		// same JVM.
		OPTICs.DIRECTORY = tmp.getRoot().getPath() + "/";
		new OPTICs(db).scan(10.0, 2, "opti1");
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "opti1").toPath());
		// 92 lines: the 3 * 30 group points plus the 2 far-off points, one line for each.
		assertEquals(92, lines.size());
		Set<String> keys = new HashSet<String>();
		int starts = 0;
		for (String line : lines) {
			OPTICs.OpticsLine l = OPTICs.parseLine(line);
			keys.add(l.key);
			// An undefined reachability marks where the ordering starts anew from an unreached
			// point.
			if (l.reachability == OPTICs.UNDEFINED) starts++;
		}
		assertEquals(92, keys.size());
		// a start for each group and each far-off point
		assertEquals(5, starts);
	}

	@Test
	public void xTreeRangeQueryEqualsTheScanOfXTreeProfiling() throws Exception {
		Random rnd = new Random(11);
		XTree<FeatureVector> xt = new XTree<FeatureVector>(4, 10, 4, .2, 3, new EuclidianDistance<FeatureVector>());
		for (int i = 0; i < 400; i++)
			xt.insert(new FeatureVector("" + i, new double[] { rnd.nextDouble() * 300, rnd.nextDouble() * 300, rnd.nextDouble() * 40, (rnd.nextDouble() - .5) * 6.28 }));
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			XTreeProfiling.rangeTest(xt, new MBR(new double[] { 0, 0, 0, -3.14 }, new double[] { 100, 100, 10, 3.14 }));
			XTreeProfiling.rangeTest(xt, new MBR(new double[] { 150, 150, 10, -1.5 }, new double[] { 260, 260, 25, 1.5 }));
		} finally {
			System.setOut(stdout);
		}
		String s = out.toString();
		// Counts the phrase by splitting on it, expecting one occurrence for each of the two
		// rangeTest calls.
		assertEquals(s, 2, s.split("contained lists: true").length - 1);
		assertEquals(s, 2, s.split("intersects lists: true").length - 1);
		assertFalse(s, s.contains("false"));
		// Queries the same box as the first rangeTest call; the first list returned must not be
		// empty.
		List<FeatureVector>[] ci = XTreeProfiling.regionQuery(xt, new MBR(new double[] { 0, 0, 0, -3.14 }, new double[] { 100, 100, 10, 3.14 }));
		assertTrue(ci[0].size() > 0);
	}
}
