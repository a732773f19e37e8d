package ir.Seldenex.phog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertTrue(down[7] > 0);
		assertEquals(down[7], up[0], 1e-6);
		down[7] = up[0] = 0;
		assertArrayEquals(new double[8], down, 0);
		assertArrayEquals(new double[8], up, 0);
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
