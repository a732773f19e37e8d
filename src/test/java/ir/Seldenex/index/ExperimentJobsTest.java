/*
 * Runs the index experiment jobs of this package through the same static loaders and query methods
 * their mains call, on small synthetic files written into a JUnit temporary folder. Most tests
 * first build an ARFF text. They then set the public static parsing switches that the loaders
 * read, such as the feature offset, separator, class-label flag and reinsert count. Finally they
 * call the job and either check the returned accuracies or capture standard output and search it
 * for the job's printed summary. The switches are static and shared across tests, so each test
 * sets every one it relies on before loading, and one test sets the offset back after changing it.
 */
package ir.Seldenex.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.xforest.XForest;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.PropertyFeatureVector;

import ir.Seldenex.index.cxTree.LongCXTreeVsSequDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The experiment jobs of ir.Seldenex.index, each through the methods its main calls, on small
 * ARFF files in the format the main reads (SIFT lines: image x y scale orientation f1..fd class).
 * The classes are well separated, so every kNN-based accuracy is 1.
 */
public class ExperimentJobsTest {

	/**
	 * Gives each test method a fresh folder that is deleted afterwards, so files of the same name
	 * made by different tests never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 3 classes x 4 images x 5 SIFT instances of dimension d */
	private File siftArff(String name, int d, String sep, int offset) throws Exception {
		// A fixed seed makes every call write the same data, so the accuracy assertions are
		// reproducible.
		Random r = new Random(5);
		StringBuilder sb = new StringBuilder("@relation sift\n@data\n");
		for (int c = 0; c < 3; c++)
			for (int im = 0; im < 4; im++)
				for (int k = 0; k < 5; k++) {
					// The key is class/image, so the 5 lines of one image share a key and are
					// grouped into one bag by the MI loaders.
					sb.append("c" + c + "/img" + im + ".jpg");
					// Filler columns sit between the key and the features: offset 5 gives 4 of
					// them (x, y, scale, orientation) and offset 1 gives none, so the features
					// always start at column offset.
					for (int i = 1; i < offset; i++) sb.append(sep).append(r.nextInt(100));
					// Class c draws every feature from 60c..60c+19, so classes 0, 1 and 2 lie in
					// 0..19, 60..79 and 120..139 and never overlap; that gap is why every kNN
					// accuracy must be exactly 1.
					for (int i = 0; i < d; i++) sb.append(sep).append(60 * c + r.nextInt(20));
					sb.append(sep).append(c).append('\n');
				}
		File f = tmp.newFile(name);
		Files.write(f.toPath(), sb.toString().getBytes());
		return f;
	}

	/**
	 * Redirects System.out into a buffer while r runs and returns what was printed; the finally
	 * block restores the old stream even when r throws, so later tests print normally again.
	 */
	private static String capture(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * Expects one accuracy per class and each equal to 1 within 1e-9; the size check catches a run
	 * that dropped a class.
	 */
	private static void assertAllOne(Map<Integer, Double> accs, int classes) {
		assertEquals(classes, accs.size());
		for (double a : accs.values()) assertEquals(1d, a, 1e-9);
	}

	/** MMDTests, WilcoxMIDMTest, NumObjectsPerClass, ReLabelArffFile: MI loading, relabelled rewrite and k-NN accuracies */
	@Test
	public void miLoadingRelabelAndAccuracies() throws Exception {
		// Uses 8 features after 4 filler columns, which matches the offset 5 set on the next line.
		File arff = siftArff("easy_caltech.arff", 8, " ", 5);
		MMDTests.ARFF_FEATURE_OFFSET = 5;
		MMDTests.ARFF_FEATURE_SEP = " ";
		// The bags are grouped by image key: 3 classes x 4 images give 12 objects of 5 instances
		// each.
		SequDB<MultiInstanceObject<FeatureVector>> dbs = MMDTests.loadMISeqDB(arff.getPath(), Integer.MAX_VALUE, 8,
				new SMD<FeatureVector>(new SqEuclidianDistance<FeatureVector>()));
		assertEquals(12, dbs.getCount());
		assertEquals(5, dbs.getInstance("c1/img2.jpg").instances().size());
		assertAllOne(new AccuracyTestsUnthreaded().getAccuracies(dbs, 3, 0.0), 3);

		// ReLabelArffFile writes the objects back (id f1..fd class); MMDTests reads them with offset 1
		File out = tmp.newFile("relabelled.arff");
		java.io.BufferedWriter w = new java.io.BufferedWriter(new java.io.FileWriter(out));
		// The header gets the class set {0, 1, 2} and the dimension 8 of the vectors that follow.
		ReLabelArffFile.writeHeader(w, new java.util.HashSet<Integer>(java.util.Arrays.asList(0, 1, 2)), 8);
		for (java.util.Iterator<MultiInstanceObject<FeatureVector>> it = dbs.objectIterator(); it.hasNext();) {
			MultiInstanceObject<FeatureVector> mio = it.next();
			// Each instance is written with its bag's key, so reading the file back regroups the
			// same 12 bags.
			for (FeatureVector fv : mio.instances()) ReLabelArffFile.writeInstance(w, fv, mio.getPrimaryKey());
		}
		w.close();
		// The rewritten lines have no filler columns, so this load needs offset 1; the offset goes
		// back to 5 right after, so later loads of the SIFT layout are not shifted.
		MMDTests.ARFF_FEATURE_OFFSET = 1;
		SequDB<MultiInstanceObject<FeatureVector>> back = MMDTests.loadMISeqDB(out.getPath(), Integer.MAX_VALUE, 8,
				new SMD<FeatureVector>(new SqEuclidianDistance<FeatureVector>()));
		MMDTests.ARFF_FEATURE_OFFSET = 5;
		assertEquals(12, back.getCount());
		FeatureVector first = back.getInstance("c2/img3.jpg").instances().get(0);
		// Equal values for the first instance of one bag show that the round trip neither shifted
		// columns nor reordered that bag's instances.
		assertTrue(java.util.Arrays.equals(dbs.getInstance("c2/img3.jpg").instances().get(0).values, first.values));
		assertEquals(2, first.getClassNr());
	}

	/** TripletTest: 10-fold runs on 2 classes x 10 bags, where a bag's nearest instances may all lie in one class */
	@Test
	public void tripletTestRunsToItsAccuracies() throws Exception {
		File work = tmp.newFolder("triplet");
		Random r = new Random(4);
		StringBuilder sb = new StringBuilder("@relation musk\n@data\n");
		for (int c = 0; c < 2; c++)
			for (int b = 0; b < 10; b++)
				for (int k = 0; k < 3; k++) {
					sb.append("bag" + c + "_" + b);
					// Each bag has 166 Gaussian features with spread 10, centred at 0 for class 0
					// and at 30 for class 1.
					for (int i = 0; i < 166; i++) sb.append(',').append(30 * c + 10 * r.nextGaussian());
					sb.append(',').append(c).append('\n');
				}
		// The data is written under work at this fixed path, and the job is then run with work as
		// its folder.
		ir.garnevik.MainRunner.write(new File(work, "P:/nfs/infdbs/WissProj/Theseus/Data/musk1_mi.arff"), sb.toString());
		String out = ir.garnevik.MainRunner.run(work, TripletTest.class);
		assertTrue(out, out.contains("mean accuracy: 1.0"));
	}

	/** XForestTests, AccuracyTestsUnthreaded: an XForest built from the ARFF file (16 splits of 128-d SIFT) */
	@Test
	public void xForestAccuracies() throws Exception {
		// The file has 134 columns per line: key, 4 fillers, 128 features and class.
		File arff = siftArff("caltech_5_of_each_class.arff", 128, " ", 5);
		StringBuilder header = new StringBuilder("@relation sift\n");
		// Inserts one @attribute line for each of the 134 columns directly after the @relation
		// line.
		for (int i = 0; i < 134; i++) header.append("@attribute a" + i + " numeric\n");
		String s = new String(Files.readAllBytes(arff.toPath())).replace("@relation sift\n", header.toString());
		Files.write(arff.toPath(), s.getBytes());
		// This static setting stays in force for any later test in the same JVM.
		XForest.EXTEND_K_BY = 25;
		final XForest[] xf = new XForest[1];
		final File a = arff;
		// The one-element array carries the result out of the anonymous Runnable, which can only
		// capture final locals and cannot assign them.
		capture(new Runnable() { public void run() {
			// Runnable.run cannot throw checked exceptions, so they are wrapped and still fail the
			// test.
			try { xf[0] = XForestTests.loadXForest(null, 0, a.getPath()); } catch (Exception e) { throw new RuntimeException(e); }
		}});
		// The count is 60 because it counts instances (3 x 4 x 5), not bags.
		assertEquals(60, xf[0].getCount());
		assertAllOne(new AccuracyTestsUnthreaded().getAccuracies(xf[0], 3, 0), 3);
	}

	/** XForestTests: an XBundle (type 1) reads all lines of a file longer than 10000 lines (below XForest.STOP_NUM_INSTANCES) */
	@Test
	public void xBundleReadsAllLines() throws Exception {
		// There are 22 columns: key, 4 zeros, 16 features and class.
		StringBuilder sb = new StringBuilder("@relation sift\n");
		for (int i = 0; i < 22; i++) sb.append("@attribute a" + i + " numeric\n");
		sb.append("@data\n");
		// 10050 lines, just over 10000, check that the reader does not stop at the 10000th line.
		for (int n = 0; n < 10050; n++) {
			sb.append("img" + n + " 0 0 0 0");
			// The values (7n + i) mod 100 stay in 0..99 and need no random source.
			for (int i = 0; i < 16; i++) sb.append(' ').append((n * 7 + i) % 100);
			sb.append(" 0\n");
		}
		final File a = tmp.newFile("long.arff");
		Files.write(a.toPath(), sb.toString().getBytes());
		final XForest[] xf = new XForest[1];
		capture(new Runnable() { public void run() {
			try { xf[0] = XForestTests.loadXForest(null, 1, a.getPath()); } catch (Exception e) { throw new RuntimeException(e); }
		}});
		assertEquals(10050, xf[0].getCount());
	}

	/** ReInsertScreenings / NewXTvsSeSc: X-tree against sequential scan (which is run and timed) on the same file misses no k-NN */
	@Test
	public void xTreeVsSeqScan() throws Exception {
		// Offset 1 means no filler columns: each line is key, 4 features and class.
		final File arff = siftArff("caltech.arff", 4, " ", 1);
		NewXTvsSeSc.reInsert = 5;
		String s = capture(new Runnable() { public void run() {
			try { NewXTvsSeSc.xtreeVsSeqScan(arff.getPath(), 4, 10); } catch (Exception e) { throw new RuntimeException(e); }
		}});
		assertTrue(s, s.contains("#instances: 60;"));
		assertTrue(s, s.contains("missed 0 kNNs"));
		// A scan time other than 0.0 shows that the sequential scan was really run and timed.
		assertTrue(s, s.contains(" s for the XTree and ") && !s.contains(" 0.0 s for the sequential scan"));
	}

	/** LiverRanking: the ranking of the chosen liver, and the (stand-in) viewer started on the chosen rank's mesh */
	@Test
	public void liverRanking() throws Exception {
		// Builds the folder layout the ranking reads: dataRen, rendered/<id>/hog4.arff and
		// old2newIDs.txt.
		File dir = tmp.newFolder("LeberMeshes");
		new File(dir, "dataRen").mkdirs();
		StringBuilder ids = new StringBuilder("vtk\tnew\n");
		for (int i = 1; i <= 6; i++) {
			File obj = new File(dir, "rendered/" + i);
			obj.mkdirs();
			StringBuilder sb = new StringBuilder("@relation hog4\n@data\n");
			// Each liver gets two lines whose third value is 10*(i%2)+k: odd livers get 10 and 11
			// with class 1, even livers get 0 and 1 with class 0.
			for (int k = 0; k < 2; k++) sb.append(k + ",0," + (10 * (i % 2) + k) + "," + (i % 2) + "\n");
			Files.write(new File(obj, "hog4.arff").toPath(), sb.toString().getBytes());
			// Maps liverN.vtk to the new id N, tab-separated, under a header line.
			ids.append("liver" + i + ".vtk\t" + i + "\n");
		}
		Files.write(new File(dir, "old2newIDs.txt").toPath(), ids.toString().getBytes());
		InputStream oldIn = System.in;
		// The first input line chooses liver 3, and the empty line answers the following prompt;
		// the old System.in is restored in finally.
		System.setIn(new ByteArrayInputStream("3\n\n".getBytes()));
		try {
			final LiverRanking[] lr = new LiverRanking[1];
			final File d = dir;
			String s = capture(new Runnable() { public void run() {
				try { lr[0] = new LiverRanking(d.getPath(), "hog4.arff", 2); lr[0].getRanking(); } catch (Exception e) { throw new RuntimeException(e); }
			}});
			assertTrue(s, s.contains("Ranking for 3:"));
			// the odd livers are nearest to liver 3
			assertTrue(s, s.matches("(?s).*\t0:\t3\t\\(liver3.vtk\\).*\t1:\t[15]\t.*\t2:\t[15]\t.*"));
		} finally {
			System.setIn(oldIn);
		}
	}

	/** CXTreeTests / LongCXTreeVsSequDB: the CX-tree (and the X-tree) k-NN accuracies equal the sequential scan's */
	@Test
	public void cxTreeVsSequDB() throws Exception {
		File arff = siftArff("colormoment_hsv.arff", 4, " ", 1);
		File props = tmp.newFile("props.txt");
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < 3; c++)
			for (int im = 0; im < 4; im++) sb.append(c + ";x;x;x;c" + c + "/img" + im + ".jpg;" + c + "," + (3 + im) + "\n");
		Files.write(props.toPath(), sb.toString().getBytes());
		// These static MIArffReader switches say: key first, features separated by blanks, class
		// label present.
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		MIArffReader.ARFF_FEATURE_SEP = " ";
		MIArffReader.NO_CLASS_LABEL = false;
		SequDB<MultiInstanceObject<PropertyFeatureVector>> dbMI = MIArffReader.loadMISeqDB(arff.getPath(), Integer.MAX_VALUE, 4,
				new SMD<PropertyFeatureVector>(new SqEuclidianDistance<PropertyFeatureVector>()), props.getPath());
		// Collects the instances of all bags into one plain database of vectors for the tree
		// comparison.
		final SequDB<PropertyFeatureVector> seq = MultiInstanceObject.resolveDB(dbMI);
		// Runs two tree variants in turn, each without wildcards, on the same vectors.
		for (final int which : new int[] {0, 2}) {
			LongCXTreeVsSequDB.WHICH_XTREE = which;
			LongCXTreeVsSequDB.USE_WILDCARDS = 0;
			String s = capture(new Runnable() { public void run() {
				try { LongCXTreeVsSequDB.kNNClassificationTestOfXTrees(seq, 3); } catch (Exception e) { throw new RuntimeException(e); }
			}});
			assertTrue(s, s.contains("#instances: 60;"));
			// Both printed mean accuracies must be 1.0.
			assertTrue(s, s.contains("mean_accuracy:\t1.0\t1.0"));
		}
	}
}
