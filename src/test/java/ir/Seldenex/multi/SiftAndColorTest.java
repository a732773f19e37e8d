package ir.Seldenex.multi;

import static org.junit.Assert.assertTrue;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.File;

import org.junit.Test;

public class SiftAndColorTest {

	/** SIFT and colour per key point; two classes, each of two copies of one picture */
	@Test
	public void siftAndColorStatistics() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.siftProgram(run);
		// Two classes with two identical pictures each, so every image's nearest neighbour is its
		// copy in the same class.
		for (int c = 0; c < 2; c++)
			for (int i = 0; i < 2; i++)
				SeldenexData.image(new File(run, "../data/conf_data/class" + c + "/img" + i + ".jpg"), c, 160, 120, 15);
		String out = MainRunner.run(run, SiftAndColor.class);
		assertTrue(out, out.contains("1NN-Accuracy  : 1.0000"));
	}
}
