/*
 * Runs the X-tree experiment end to end on generated SIFT files and checks the recall-precision
 * output of Statistics on a tiny hand-built tree. In the second test, image A's only vector is at
 * the origin. One vector of C is at 0.5 and B's four vectors are at 1.0, 1.1, 1.2 and 1.3, so
 * around A the C vector comes first and then B's. Class 0 holds bags A and B, and the class 1
 * database is empty.
 */
package ir.Seldenex.xtree;

import static org.junit.Assert.assertTrue;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.xtree.XTree;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class XTreeExperimentTest {

	/** builds the X-tree of SIFT vectors on disk, loads it and compares range queries with a scan */
	@Test
	public void createAndQueryXTree() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "data/caltech_5_of_each_class.arff"), 2, 1, 110, 132, 0, 8);
		SeldenexData.miArff(new File(run, "data/caltech_5_of_each_class_o.arff"), 2, 1, 110, 128, 0, 8);
		String out = MainRunner.run(run, XTreeExperiment.class);
		// Both the tree and the scan must have printed an answer for query 99.
		assertTrue(out, out.contains("X-Tree Anfrage 99: ") && out.contains("SeqScan Anfrage99: "));
	}

	/** the recall-precision graph walks the ranking by votes: image A's five neighbours vote B (class 0) before C (class 1) */
	@Test
	public void recallPrecisionFollowsTheRanking() throws Exception {
		XTree xtree = new XTree(2, 4, 2, 0.2, 1);
		SiftFeatureVector a = new SiftFeatureVector("A-0", 0, 0, 0, 0, 0, new double[] { 0, 0 });
		xtree.insert(a);
		xtree.insert(new SiftFeatureVector("C-0", 1, 0, 0, 0, 0, new double[] { 0.5, 0 }));
		SiftFeatureVector[] b = new SiftFeatureVector[4];
		for (int i = 0; i < b.length; i++)
			xtree.insert(b[i] = new SiftFeatureVector("B-" + i, 0, 0, 0, 0, 0, new double[] { 1 + i / 10.0, 0 }));
		SequDB<MultiInstanceObject> class0 = new SequDB<MultiInstanceObject>((DistanceMeasure) null);
		class0.insert(new MultiInstanceObject<SiftFeatureVector>(Arrays.asList(a), "A", 0));
		class0.insert(new MultiInstanceObject<SiftFeatureVector>(Arrays.asList(b), "B", 0));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			// Passes one database of bags per class, in class order.
			Statistics.getRecallPrecicionGraph(xtree, new Database[] { class0, new SequDB<MultiInstanceObject>((DistanceMeasure) null) });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("Sim;0.0; 1.0"));
	}
}
