/*
 * Checks PhogGenerator's gradient histogram on grey images drawn with AWT: a horizontal edge must
 * put the same mass into one bin whichever side is bright, and a call on an ImageJ ColorProcessor
 * must leave its pixel array as it was while still seeing an edge that lies only in the right
 * half.
 */
package ir.Seldenex.phog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PhogGeneratorTest {

	/** a horizontal edge counts its gradient length whichever side is bright */
	@Test
	public void horizontalEdgeGivesTheSameMassBothWays() {
		double[] down = getHOG(200, 20);
		double[] up = getHOG(20, 200);
		// A positive value rules out both bins being zero, which would make the next equality hold
		// trivially.
		assertTrue(down[7] > 0);
		assertEquals(down[7], up[0], 1e-6);
		// With the two expected bins cleared, equality with an all-zero array of length 8 shows
		// that the histogram has 8 bins and that no other bin got mass.
		down[7] = up[0] = 0;
		assertArrayEquals(new double[8], down, 0);
		assertArrayEquals(new double[8], up, 0);
	}

	/** on a wide image the HOG of the whole image sees an edge in its right part; the caller's image stays as given */
	@Test
	public void wideImageEdgeCountsAndInputStays() {
		BufferedImage img = new BufferedImage(80, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(110, 110, 110));
		g.fillRect(0, 0, 40, 20);
		g.setColor(new Color(200, 200, 200));
		g.fillRect(40, 0, 40, 10);
		g.setColor(new Color(20, 20, 20));
		g.fillRect(40, 10, 40, 10);
		ImageProcessor ip = new ColorProcessor(img);
		// getPixels hands back the processor's own array, so it is cloned to keep a snapshot to
		// compare with afterwards.
		int[] before = ((int[]) ip.getPixels()).clone();
		double[] hog = new PhogGenerator("wide", ip, 1, 8).getHOG(0, 0, 80, 20, false);
		assertArrayEquals(before, (int[]) ip.getPixels());
		double mass = 0;
		for (double h : hog)
			mass += h;
		assertTrue(mass > 0);
	}

	private static double[] getHOG(int above, int below) {
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(above, above, above));
		g.fillRect(0, 0, 40, 20);
		g.setColor(new Color(below, below, below));
		g.fillRect(0, 20, 40, 20);
		return new PhogGenerator("edge", img, 1, 8).getHOG(0, 0, 40, 40, false);
	}
}
