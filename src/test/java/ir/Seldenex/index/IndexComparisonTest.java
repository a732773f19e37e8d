/*
 * Checks that several index structures return the same k nearest neighbours as a sequential scan
 * over the same vectors, and that the a-k-NN join experiments report no missed objects. Random
 * integer vectors are put into a SequDB and copied into each index. Every stored vector is then
 * used as a query against both. The answers are compared by their sorted distance lists, not by
 * keys, so objects at equal distance may come back in any order. The join tests set static
 * switches of the experiment classes and read their printed summaries from a captured System.out.
 */
package ir.Seldenex.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.bintree.BinTree;
import dm.data.database.mtree.MTree;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rule the comparisons of ir.Seldenex.index rest on: an index answers a kNN query with
 * the same neighbours (distances) as the sequential scan on the same data.
 */
public class IndexComparisonTest {

	/**
	 * Gives each test a fresh folder that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Values are integers 0..255, so equal distances are common, which is why comparisons go by
	 * distance; object i gets class i % 3.
	 */
	private static SequDB<FeatureVector> randomDB(int n, int dim, long seed) {
		Random r = new Random(seed);
		SequDB<FeatureVector> seq = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (int i = 0; i < n; i++) {
			double[] v = new double[dim];
			for (int d = 0; d < dim; d++) v[d] = r.nextInt(256);
			seq.insert(new FeatureVector("o" + i, v, i % 3));
		}
		return seq;
	}

	/**
	 * Sorting makes the list independent of the order in which an index returns objects at equal
	 * distance.
	 */
	private static <T extends DataObject> double[] dists(List<T> l, DataObject q, DistanceMeasure dm) {
		double[] d = new double[l.size()];
		for (int i = 0; i < d.length; i++) d[i] = dm.distance(q, l.get(i));
		Arrays.sort(d);
		return d;
	}

	/**
	 * index is a raw Database so that any index type can be passed. Each stored object is its own
	 * query, so the nearest distance is 0. The query key labels a failing assertion.
	 */
	private static void assertSameKNN(Database<FeatureVector> seq, Database index, int k) {
		DistanceMeasure dm = seq.getDistanceMeasure();
		for (java.util.Iterator<FeatureVector> it = seq.objectIterator(); it.hasNext();) {
			FeatureVector q = it.next();
			List<FeatureVector> exp = seq.kNNQuery(q, k);
			List got = index.kNNQuery(q, k);
			assertEquals(q.getPrimaryKey(), k, got.size());
			// Exact array equality works because both sides use the same measure on the same pairs
			// of vectors.
			assertTrue(q.getPrimaryKey(), Arrays.equals(dists(exp, q, dm), dists(got, q, dm)));
		}
	}

	/** CompareXTvsSS / Test / FilterDBTests: XtreeDB (index.xtree) against the scan; XTreeAKNNTest / NewXTvsSeSc: xtreeS.XTree; MTreeTest: MTree */
	@Test
	public void indexKNNEqualsSequentialScan() throws Exception {
		SequDB<FeatureVector> seq = randomDB(300, 6, 1);
		XtreeDB<FeatureVector> xdb = new XtreeDB<FeatureVector>(4, 8, 6, 0.2, 2, new EuclidianDistance());
		XTree<FeatureVector> xs = new XTree<FeatureVector>(4, 8, 6, 0.2, 2, new EuclidianDistance());
		// The reinsert count is set before any insert.
		xs.setReInsert(2);
		for (java.util.Iterator<FeatureVector> it = seq.objectIterator(); it.hasNext();) {
			FeatureVector fv = it.next();
			xdb.insert(fv);
			xs.insert(fv);
		}
		MTree<FeatureVector> mt = new MTree<FeatureVector>(seq, 10);
		assertSameKNN(seq, xdb, 7);
		assertSameKNN(seq, xs, 7);
		assertSameKNN(seq, mt, 7);
	}

	/** a bin tree no longer answers with objects removed from it */
	@Test
	public void binTreeKNNSkipsRemovedObjects() throws Exception {
		SequDB<FeatureVector> seq = randomDB(200, 3, 4);
		BinTree<FeatureVector> bt = new BinTree<FeatureVector>(3, 8, new EuclidianDistance());
		for (java.util.Iterator<FeatureVector> it = seq.objectIterator(); it.hasNext();) bt.insert(it.next());
		// Removes every third key, o0, o3 … o198, 67 objects in all, leaving 133.
		for (int i = 0; i < 200; i += 3) {
			// remove returns the removed object, and the check confirms it is the one asked for.
			assertEquals("o" + i, bt.remove("o" + i).getPrimaryKey());
			// The scan drops the same keys, so both structures hold the same set.
			seq.delete("o" + i);
		}
		assertEquals(seq.getCount(), bt.getCount());
		assertSameKNN(seq, bt, 5);
	}

	/** MTreeTest reads an ARFF data section that ends with a blank line */
	@Test
	public void mTreeTestLoadsDataWithTrailingBlankLine() throws Exception {
		File arff = tmp.newFile("blank.arff");
		StringBuilder sb = new StringBuilder("@relation r\n@data\n");
		// Two lines per image key, 4 zero fillers, the features i and 2i, and class i % 2.
		for (int i = 0; i < 6; i++) sb.append("img" + (i / 2) + " 0 0 0 0 " + i + " " + (2 * i) + " " + (i % 2) + "\n");
		// The extra newline leaves a blank line after the last data line.
		java.nio.file.Files.write(arff.toPath(), (sb + "\n").getBytes());
		SequDB<FeatureVector> seq = MTreeTest.loadSeqDB(arff.getPath(), Integer.MAX_VALUE, 2);
		assertEquals(6, seq.getCount());
	}

	/** XTLoad4FC / NewXTvsSeSc.xtreePersistence: a serialized xtreeS.XTree loads with the same content and kNN answers */
	@Test
	public void loadedXTreeAnswersLikeTheScan() throws Exception {
		SequDB<FeatureVector> seq = randomDB(200, 4, 2);
		XTree<FeatureVector> xs = new XTree<FeatureVector>(5, 10, 4, 0.9, 1, new SqEuclidianDistance());
		for (java.util.Iterator<FeatureVector> it = seq.objectIterator(); it.hasNext();) xs.insert(it.next());
		String path = new File(tmp.getRoot(), "xt_FC").getPath();
		// serialize and then commit run before load reads the file back.
		xs.serialize(path);
		xs.commit();
		XTree<FeatureVector> loaded = XTree.load(path);
		assertEquals(200, loaded.getCount());
		assertEquals(10, loaded.getMaxEntries());
		// The scan's measure is switched to the squared Euclidean measure of the tree, so both use
		// the same one.
		seq.setDistanceMeasure(new SqEuclidianDistance<FeatureVector>());
		assertSameKNN(seq, loaded, 5);
	}

	/* 240 points of two classes, as the a-k-NN experiments read them */
	private File tacArff() throws Exception {
		File arff = tmp.newFile("tac.arff");
		StringBuilder sb = new StringBuilder("@relation tac\n@data\n");
		Random r = new Random(3);
		for (int i = 0; i < 240; i++) sb.append("p" + i + " " + r.nextInt(256) + " " + r.nextInt(256) + " " + (i % 2) + "\n");
		java.nio.file.Files.write(arff.toPath(), sb.toString().getBytes());
		// key first, features separated by blanks, class last
		dm.data.MIObjects.MIArffReader.ARFF_FEATURE_OFFSET = 1;
		dm.data.MIObjects.MIArffReader.ARFF_FEATURE_SEP = " ";
		dm.data.MIObjects.MIArffReader.NO_CLASS_LABEL = false;
		return arff;
	}

	/** XTreeAKNNTest / NewXTreeAKNNTest with SAVE_XTS: the outer and the inner tree are saved apart, and the join misses nothing */
	@Test
	public void savedTreesKeepOuterAndInnerSetApart() throws Exception {
		File arff = tacArff();
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured because the jobs report "missed …" only by printing it.
		System.setOut(new PrintStream(out));
		try {
			XTreeAKNNTest.VALIDATE = true;
			XTreeAKNNTest.SAVE_XTS = new File(tmp.getRoot(), "xt").getPath();
			XTreeAKNNTest.xTreeAKNNExecuteTest(arff.getPath(), 2, 10, 1, 3, 40, 160);
			NewXTreeAKNNTest.VALIDATE = true;
			NewXTreeAKNNTest.MIN_PAGE_SIZE = 4;
			NewXTreeAKNNTest.SAVE_XTS = new File(tmp.getRoot(), "nxt").getPath();
			NewXTreeAKNNTest.xTreeAKNNExecuteTest(arff.getPath(), 2, 10, 1, 3, 40, 160);
		} finally {
			System.setOut(old);
			// The save paths are reset in finally so later runs in this JVM do not write trees.
			XTreeAKNNTest.SAVE_XTS = null;
			NewXTreeAKNNTest.SAVE_XTS = null;
		}
		String s = out.toString();
		// split with -1 keeps empty trailing pieces, so n occurrences give n + 1 pieces; exactly
		// two means one line per run.
		assertEquals(s, 2, s.split("missed 0 objects", -1).length - 1);
	}

	/** NewXTreeAKNNTest / BinTreeTest: the a-k-NN joins miss no neighbour of the scan (their aKNNTest prints "missed 0") */
	@Test
	public void aknnJoinsMissNothing() throws Exception {
		File arff = tacArff();
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			NewXTreeAKNNTest.VALIDATE = true;
			NewXTreeAKNNTest.MIN_PAGE_SIZE = 4;
			NewXTreeAKNNTest.xTreeBAKNNExecuteTest(arff.getPath(), 2, 10, 1, 3, 40, 160);
			BinTreeTest.VALIDATE = true;
			BinTreeTest.binTreeAKNNExecuteTest(arff.getPath(), 2, 8, 1, 3, 40, 160);
		} finally {
			System.setOut(old);
		}
		String s = out.toString();
		assertTrue(s, s.contains("missed 0 objects"));
		// Rejects any "missed" followed by a non-zero count, such as missed 3 or missed 10.
		assertTrue(s, !s.matches("(?s).*missed [1-9].*"));
		assertEquals(s, 2, s.split("missed 0 objects", -1).length - 1);
	}
}
