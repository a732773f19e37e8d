/*
 * Runs the aknn experiments on small generated data: the approximate and exact k-nearest-neighbour
 * joins, the SMD index comparison, cluster screening and the MBR bounds of an ARFF window. Most
 * tests send standard output through capture and count marker strings in it with count, so the
 * assertions rely on the exact text the experiments print. Input files are written into a per-test
 * temporary folder, either by arff or inline. Several tests first set static fields of the code
 * under test, and those values outlive the test within the same JVM.
 */
package experiments.mt.aknn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.IndexSMD;
import dm.data.MIObjects.MultiInstanceIndex;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.SequDB;
import dm.data.database.sstree.knnJoin.Converter;
import dm.data.database.sstree.test.TestRun;
import dm.data.database.xtreeS.XTree;
import dm.data.database.xtreeS.aknn.AKNNQueries;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import ir.Seldenex.index.BinTreeTest;
import ir.Seldenex.index.NewXTreeAKNNTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starts of experiments.mt.aknn on small data: the calls the mains make, with small sizes.
 */
public class AknnJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the real standard output so that capture can put it back after each job, even when the
	 * job throws.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Buffer shared by every capture; it is reset at the start of each one, so a returned string
	 * holds only that job's output.
	 */
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@Test
	public void xTreeAndBinTreeAknnMainsRunOnASmallArff() throws Exception {
		// 160 points in 3 dimensions; the fixed seed in arff writes the same file on every run.
		String arff = arff(160, 3).getPath();
		// These are static settings, so they stay changed for any later test in the same JVM.
		NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 4;
		NewXTreeAKNNTest.RE_INSERT = 0;
		String s = capture(() -> {
			NewXTreeAKNNTest.xTreeBAKNNTests_ViaBIRCH_DBLOADER(arff, 10, new int[] { 1, 5 }, 60, 50d);
			NewXTreeAKNNTest.xTreeBAKNNTests_ViaHilbertDiameter_DBLOADER(arff, 10, new int[] { 1, 5 }, 60, 50d);
			NewXTreeAKNNTest.xTree_MBATests_viaDBLoader(arff, 10, new int[] { 1, 5 }, 60);
			BinTreeTest.binTreeAKNN_viaDBLOADER(arff, 10, new int[] { 1, 5 }, 60);
		});
		// Each call was given the two k values { 1, 5 }, and each tag is expected exactly that
		// many times.
		assertEquals(s, 2, count(s, "BKNN-XTree_BIRCH;"));
		assertEquals(s, 2, count(s, "BKNN-XTree_HilbertD;"));
		assertEquals(s, 2, count(s, "NXNDist-XTree;"));
		assertEquals(s, 2, count(s, "BinTreeNXN-AKNN;"));
	}

	@Test
	public void whyBirchAndOneClusterRunOnASmallArff() throws Exception {
		String arff = arff(160, 3).getPath();
		WhyBirch wb = new WhyBirch(10, 4, 0.2d, 0, 2);
		String s = capture(() -> {
			wb.loadDatabases(arff, 60);
			wb.simplyOneCluster(new int[] { 1, 5 });
			wb.birchTests(new int[] { 1, 5 }, 50d);
			wb.mnnTests(new int[] { 1 });
		});
		// 100 instances is the 160 points of the file less the 60 passed to loadDatabases.
		assertTrue(s, s.contains("#instances: 100;"));
		assertEquals(s, 2, count(s, "BKNN-XTree_ONECL;"));
		assertEquals(s, 2, count(s, "BKNN-XTree_BIRCH;"));
		// mnnTests was given a single k value, so its tag appears once.
		assertEquals(s, 1, count(s, "MNN-XTree;"));
	}

	@Test
	public void birchClusteredKnnJoinFindsTheExactNeighbours() throws Exception {
		// A fixed seed makes the points, and so the exact distances checked below, the same on
		// every run.
		Random rnd = new Random(5);
		SequDB<FeatureVector> outer = new SequDB<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		XTree<FeatureVector> inner = new XTree<FeatureVector>(4, 10, 2, 0.2, 2, new SqEuclidianDistance<FeatureVector>());
		List<FeatureVector> innerList = new ArrayList<FeatureVector>();
		for (int i = 0; i < 200; i++) {
			// x lies near one of the centres 0, 100, 200 or 300 with spread 10, and y lies near 0,
			// so the points form separated groups along x.
			FeatureVector fv = new FeatureVector("p" + i, new double[] { rnd.nextInt(4) * 100 + rnd.nextGaussian() * 10, rnd.nextGaussian() * 10 });
			// The first 50 points become queries in a sequential database. The other 150 are
			// indexed in the X-tree and also kept in a list for the brute-force check.
			if (i < 50) {
				outer.insert(fv);
			} else {
				inner.insert(fv);
				innerList.add(fv);
			}
		}
		// Groups the query points into MBR lists with the value 20. With centres 100 apart and
		// spread 10 this must give more than one group, and the next line checks that so the join
		// really runs over several clusters.
		List<MBRList<FeatureVector>> clusters = Converter.makeDataMBRs(outer, 20d);
		assertTrue(clusters.size() > 1);
		TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
				new TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>>(clusters, inner, 5, "", "", "");
		Map<String, PriorityQueue> res = AKNNQueries.bKNNJoin(tr);
		SqEuclidianDistance<FeatureVector> d = new SqEuclidianDistance<FeatureVector>();
		for (Iterator<FeatureVector> it = outer.objectIterator(); it.hasNext();) {
			FeatureVector q = it.next();
			// Brute force: all squared distances from q to the 150 indexed points, sorted
			// ascending, so all[4] is the distance of the fifth nearest neighbour.
			double[] all = new double[innerList.size()];
			for (int i = 0; i < all.length; i++) all[i] = d.distance(q, innerList.get(i));
			Arrays.sort(all);
			PriorityQueue pq = res.get(q.getPrimaryKey());
			assertEquals(q.getPrimaryKey(), 5, pq.size());
			// The queue must hold exactly 5 entries, and its head must be the fifth smallest
			// distance, i.e. the farthest of the neighbours kept.
			assertEquals(q.getPrimaryKey(), all[4], pq.firstPriority(), 1e-9);
		}
	}

	@Test
	public void smdIndexTestRunsAndIndexSmdAgreesWithSmd() throws Exception {
		SMDIndexTest sit = new SMDIndexTest();
		// dim matches the 4 values per instance built below; the small node sizes keep
		// runtimeTests quick.
		sit.dim = 4;
		sit.M = 10;
		sit.m = 4;
		sit.VERBOSE = false;
		Random rnd = new Random(3);
		SequDB<MultiInstanceObject<FeatureVector>> midb = new SequDB<MultiInstanceObject<FeatureVector>>(new SMD<FeatureVector>(sit.dm_2));
		for (int o = 0; o < 4; o++) {
			List<FeatureVector> inst = new ArrayList<FeatureVector>();
			for (int i = 0; i < 30; i++) {
				double[] v = new double[4];
				// Object o has 30 instances with every coordinate near 3*o and unit spread; for
				// example, object 2 lies around 6.
				for (int j = 0; j < 4; j++) v[j] = o * 3 + rnd.nextGaussian();
				inst.add(new FeatureVector("o" + o + "-" + i, v));
			}
			midb.insert(new MultiInstanceObject<FeatureVector>(inst, "o" + o));
		}
		String s = capture(() -> sit.runtimeTests(midb));
		for (String m : new String[] { "SMD:", "ISMD0:", "ISMD1:", "ISMD2:", "ISMD3:" })
			assertTrue(s, s.contains(m));

		Iterator<MultiInstanceObject<FeatureVector>> it = midb.objectIterator();
		// The first two objects, centred near 0 and 3, are each wrapped in an instance index and
		// compared.
		MultiInstanceIndex<FeatureVector, XTree<FeatureVector>> a = sit.getMII(it.next()), b = sit.getMII(it.next());
		double smd = new SMD<FeatureVector>(sit.dm_2).distance(a, b);
		IndexSMD<FeatureVector, MultiInstanceIndex<FeatureVector, XTree<FeatureVector>>> iSMD =
				new IndexSMD<FeatureVector, MultiInstanceIndex<FeatureVector, XTree<FeatureVector>>>(sit.dm_2, 1);
		for (int option = 0; option <= 3; option++) {
			iSMD.aknnOption = option;
			// Each of the four aknnOption values must give the plain SMD distance within a
			// relative tolerance of 1e-9 times smd; if smd were 0, this would demand exact
			// equality.
			assertEquals("aknnOption " + option, smd, iSMD.distance(a, b), 1e-9 * smd);
		}
	}

	@Test
	public void clusterScreeningCountsClusterSizes() throws Exception {
		List<List<Integer>> clusters = new ArrayList<List<Integer>>();
		// The sizes 3, 1, 3, 12, 1, 3 give two clusters of size 1, three of size 3 and one of size
		// 12, which is the expected histogram below, listed by size.
		for (int size : new int[] { 3, 1, 3, 12, 1, 3 }) {
			List<Integer> c = new ArrayList<Integer>();
			for (int i = 0; i < size; i++) c.add(i);
			clusters.add(c);
		}
		String s = capture(() -> ClusterScreening.printClusterHistograms(clusters));
		// Carriage returns are removed so the comparison holds under either line separator.
		assertEquals("1: 2\n3: 3\n12: 1\n", s.replace("\r", ""));

		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		// Even i lies near x = i and odd i near x = 1000 + i, giving two far-apart strands of 50
		// points each.
		for (int i = 0; i < 100; i++) db.insert(new FeatureVector("" + i, new double[] { (i % 2) * 1000 + i, i }));
		s = capture(() -> ClusterScreening.birchScreening(db));
		assertEquals(s, 6, count(s, "cluster for mr="));
	}

	@Test
	public void mbrForArffTakesBoundsOfTheNumericColumnsInTheWindow() throws Exception {
		File f = tmp.newFile("m.arff");
		FileWriter w = new FileWriter(f);
		// A numeric column a, a string column and a numeric column b, with one blank line among
		// the data rows.
		w.write("@relation r\n@attribute a numeric\n@attribute name string\n@attribute b numeric\n@data\n"
				+ "1,x,-5\n\n4,y,2\n-2,z,7\n9,w,100\n");
		w.close();
		// get_min_max reads these static fields, which are shared with every other caller, so the
		// test sets them back after use.
		MBRForArff.sep = ",";
		MBRForArff.start = 0;
		MBRForArff.end = Integer.MAX_VALUE;
		String s = capture(() -> MBRForArff.get_min_max(f.getPath()));
		// Over all four rows, a spans -2..9 and b spans -5..100; the string column is left out of
		// the bounds.
		assertTrue(s, s.startsWith("lb: [-2.0, -5.0]\nub: [9.0, 100.0]\n"));
		// instances 2 and 3 only
		MBRForArff.start = 1;
		// Counting data rows from 0 and skipping the blank line, start 1 and end 3 take rows 1 and
		// 2, (4, 2) and (-2, 7). That gives lb [-2, 2], ub [4, 7] and volume 6 * 5 = 30, so the
		// end is exclusive.
		MBRForArff.end = 3;
		s = capture(() -> MBRForArff.get_min_max(f.getPath()));
		MBRForArff.start = 0;
		MBRForArff.end = Integer.MAX_VALUE;
		assertTrue(s, s.startsWith("lb: [-2.0, 2.0]\nub: [4.0, 7.0]\nvol: 30.0\n"));
	}

	private interface Job {
		void run() throws Exception;
	}

	/**
	 * Replaces System.out with a stream on the shared buffer while the job runs. The finally block
	 * restores the original stream, so a failing job does not leave output redirected.
	 */
	private String capture(Job job) throws Exception {
		captured.reset();
		System.setOut(new PrintStream(captured, true));
		try {
			job.run();
		} finally {
			System.setOut(stdout);
		}
		return captured.toString();
	}

	/**
	 * Each search restarts one character past the previous hit, so overlapping occurrences are
	 * counted too; the result is 0 when part is absent.
	 */
	private static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
		return n;
	}

	/** numeric ARFF of n points in d dimensions around 4 centres */
	private File arff(int n, int d) throws Exception {
		// The file name is always data.arff, and TemporaryFolder.newFile fails if the file already
		// exists, so this can be called only once per test.
		File f = tmp.newFile("data.arff");
		FileWriter w = new FileWriter(f);
		w.write("@relation r\n");
		for (int j = 0; j < d; j++) w.write("@attribute a" + j + " numeric\n");
		w.write("@data\n");
		Random rnd = new Random(1);
		for (int i = 0; i < n; i++) {
			// Row i lies around (i % 4) * 100 in every coordinate with spread 10; for example, row
			// 5 lies near 100.
			for (int j = 0; j < d; j++) w.write((j > 0 ? "," : "") + ((i % 4) * 100 + rnd.nextGaussian() * 10));
			w.write("\n");
		}
		w.close();
		return f;
	}
}
