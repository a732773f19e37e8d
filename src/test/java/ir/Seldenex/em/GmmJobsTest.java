package ir.Seldenex.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GmmJobsTest {

	/**
	 * RGBtoGMM: one colour GMM per image, class folder 4 left out; the component weights of an
	 * image add up to one
	 */
	@Test
	public void rgbToGmm() throws Exception {
		File run = SeldenexData.workDir();
		// Six class folders 0 to 5 with one image each; the job is expected to leave class 4 out.
		for (int c = 0; c < 6; c++)
			SeldenexData.image(new File(run, "../data/101_ObjectCategories/class" + c + "/image_0001.jpg"), c, 20, 16, 4);
		new File(run, "../data/arff").mkdirs();
		MainRunner.run(run, RGBtoGMM.class);
		Map<String, Double> weight = new HashMap<String, Double>();
		boolean data = false;
		// Only rows after the "@data" line are counted.
		for (String line : Files.readAllLines(new File(run, "../data/arff/RGB_GMM_caltech_5.arff").toPath())) {
			if (data && !line.trim().isEmpty()) {
				String[] v = line.trim().split(" ");
				assertFalse(line, v[v.length - 1].equals("4"));
				Double w = weight.get(v[0]);
				// The last field is the class and the one before it a component weight; weights
				// are summed per image key in the first field.
				weight.put(v[0], (w == null ? 0 : w) + Double.parseDouble(v[v.length - 2]));
			}
			// This is set after the check above, so the "@data" header line itself is never parsed
			// as a row.
			data |= line.startsWith("@data");
		}
		// There are five images left, one per class except class 4.
		assertEquals(5, weight.size());
		for (double w : weight.values())
			assertEquals(1, w, 1e-6);
	}

	/** SIFTtoGMM's speed test: SIFT key points of the test image and a GMM for each */
	@Test
	public void siftToGmm() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.siftProgram(run);
		SeldenexData.image(new File(run, "../data/test/DSC03736.JPG"), 7, 120, 90, 6);
		String out = MainRunner.run(run, SIFTtoGMM.class);
		// The first output line is the key point count, and each key point prints one "Image
		// Patch".
		int keys = Integer.parseInt(out.split("\\R")[0].trim());
		assertTrue(out, keys > 0);
		// The -1 limit keeps a trailing empty piece, so the piece count minus one equals the
		// number of occurrences.
		assertEquals(keys, out.split("Image Patch", -1).length - 1);
		assertTrue(out, out.contains("SIFT: "));
	}
}
