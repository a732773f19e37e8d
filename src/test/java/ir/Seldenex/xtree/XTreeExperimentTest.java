package ir.Seldenex.xtree;

import static org.junit.Assert.assertTrue;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.File;

import org.junit.Test;

public class XTreeExperimentTest {

	/** builds the X-tree of SIFT vectors on disk, loads it and compares range queries with a scan */
	@Test
	public void createAndQueryXTree() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "data/caltech_5_of_each_class.arff"), 2, 1, 110, 132, 0, 8);
		SeldenexData.miArff(new File(run, "data/caltech_5_of_each_class_o.arff"), 2, 1, 110, 128, 0, 8);
		// Query 99 must appear for both the X-tree and the sequential scan. The two labels differ
		// in spacing ("Anfrage 99" vs "Anfrage99"), so match them exactly as written.
		String out = MainRunner.run(run, XTreeExperiment.class);
		assertTrue(out, out.contains("X-Tree Anfrage 99: ") && out.contains("SeqScan Anfrage99: "));
	}
}
