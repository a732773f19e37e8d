package ir.Seldenex.phog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Test;

public class PhogFilterTest {

	/**
	 * PhogTest's filter test on PHOG-shaped vectors (levels 0..2 of 10 bins, each cell the sum
	 * of its four sub-cells): the level-0 histogram is a lower bound filter, so the filtered
	 * search finds the exact nearest neighbours ("Fehler" marks a miss)
	 */
	@Test
	public void filterFindsTheExactNeighbours() throws Exception {
		File run = SeldenexData.workDir();
		// PhogTest reads this path.
		File arff = new File(run, "../data/arff/hogs/hogs_10_3_c256.arff");
		arff.getParentFile().mkdirs();
		PrintWriter out = new PrintWriter(arff, "UTF-8");
		out.println("@relation phog\n@attribute id string");
		// 210 attributes are 21 cells (1 + 4 + 16) times 10 bins.
		for (int i = 0; i < 210; i++)
			out.println("@attribute p" + i + " numeric");
		out.println("@attribute class {0,1}\n@data");
		Random r = new Random(5);
		for (int n = 0; n < 520; n++) {
			double[][] leaf = new double[16][10];
			double[][] quad = new double[4][10];
			double[] all = new double[10];
			double total = 0;
			for (int q = 0; q < 4; q++)
				for (int l = 0; l < 4; l++)
					for (int b = 0; b < 10; b++) {
						// Odd vectors weight higher bins more (factor 1 + b) while even ones are
						// uniform, which separates the two classes.
						double v = r.nextDouble() * (1 + (n % 2) * b);
						leaf[4 * q + l][b] = v;
						// Quadrant and whole-image cells sum their leaves, so each parent cell
						// equals the sum of its four children.
						quad[q][b] += v;
						all[b] += v;
						total += v;
					}
			StringBuilder sb = new StringBuilder("'img" + n + "'");
			for (double[] h : concat(all, quad, leaf))
				for (double v : h)
					sb.append(',').append(v / total);
			out.println(sb + "," + (n % 2));
		}
		out.close();
		String text = MainRunner.run(run, PhogTest.class);
		assertTrue(text, text.contains("Refined: "));
		assertFalse(text, text.contains("Fehler"));
	}

	/**
	 * Order is level 0, then 4 quadrants, then 16 leaves; leaf index 4q + l keeps each quadrant's
	 * leaves together.
	 */
	private static double[][] concat(double[] all, double[][] quad, double[][] leaf) {
		double[][] h = new double[21][];
		h[0] = all;
		System.arraycopy(quad, 0, h, 1, 4);
		System.arraycopy(leaf, 0, h, 5, 16);
		return h;
	}
}
