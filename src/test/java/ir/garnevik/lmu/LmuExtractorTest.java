package ir.garnevik.lmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

public class LmuExtractorTest {
	private final BufferedImage img = MainRunner.square(320, 240, 80, 60, 120, Color.black);

	/** what LmuFrame shows for a clicked point: the 128 values of the vector at that point */
	@Test
	public void vectorAtClickedPoint() {
		LmuVector v = new LmuExtractor().setImage(img).getVector(new Point(80, 60));
		assertEquals(128, v.getValues().length);
		assertEquals(new Point(80, 60), v.getLocation());
		double sum = 0;
		for (double d : v.getValues())
			sum += d;
		assertTrue(sum > 0);
	}

	/** the Harris corners of every octave are mapped back onto the corners of the square */
	@Test
	public void keyPointsOfAllOctavesLieAtTheCorners() {
		List<LmuVector> list = new LmuExtractor().extract(img);
		assertFalse(list.isEmpty());
		boolean scaled = false;
		for (LmuVector v : list) {
			scaled |= v.getScale() < 0.3;
			double d = Double.MAX_VALUE;
			for (int x : new int[] { 80, 200 })
				for (int y : new int[] { 60, 180 })
					d = Math.min(d, Math.hypot(v.getX() - x, v.getY() - y));
			assertTrue(v.getX() + "," + v.getY() + " at scale " + v.getScale(), d <= 3 / v.getScale());
		}
		assertTrue("no key point from the third octave", scaled);
	}

	/** the vector of a point does not change when the image is turned a quarter counter clockwise */
	@Test
	public void vectorOfRotatedImage() {
		BufferedImage turned = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				turned.setRGB(y, img.getWidth() - 1 - x, img.getRGB(x, y));
		LmuVector v = new LmuExtractor().setImage(img).getVector(new Point(84, 60));
		LmuVector w = new LmuExtractor().setImage(turned).getVector(new Point(60, img.getWidth() - 1 - 84));
		assertEquals(0, Math.IEEEremainder(w.getRotation() - v.getRotation() - Math.PI / 2, 2 * Math.PI), 1e-9);
		assertArrayEquals(v.getValues(), w.getValues(), 0.01);
	}
}
