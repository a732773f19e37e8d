package ir.Seldenex;

import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;

import java.io.File;

import org.junit.Test;

public class SiftSMDTest {

	/** the statistics of SiftSMD over three well separated classes: every relevant image comes first */
	@Test
	public void statisticsOfSeparatedClasses() throws Exception {
		File run = SeldenexData.workDir();
		// 3 classes × 3 images × 12 instances with no shared instances. A MAP of 1.0 needs every
		// image of the query's class ranked before any other.
		SeldenexData.miArff(new File(run, "../data/arff/conf_mi_sift_oC.arff"), 3, 3, 12, 132, 0, 1);
		String out = MainRunner.run(run, SiftSMD.class);
		assertTrue(out, out.contains("MAP  : 1.0000"));
	}
}
