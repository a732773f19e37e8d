/*
 * Checks blurring around a point on a seeded 80x80 noise image: SpatialBlur cuts a 31x31 window
 * whose centre keeps the exact pixel value while its rim is smoothed, and SpatialBlurCache fills
 * the part of a rectangle outside the image with zeros.
 */
package ir.beldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.FloatProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Random;

import org.junit.Test;

public class SpatialBlurTest {

	private static FloatProcessor noise() {
		FloatProcessor fp = new FloatProcessor(80, 80);
		Random r = new Random(3);
		for (int i = 0; i < 80 * 80; i++)
			fp.setf(i, r.nextFloat() * 100);
		return fp;
	}

	/** the point stays sharp, the rim is smoothed */
	@Test
	public void sharpCenterBlurredRim() {
		FloatProcessor img = noise();
		SpatialBlur sb = new SpatialBlur();
		sb.setSigma(4);
		sb.setBlursteps(5);
		sb.setIp(img);
		FloatProcessor fp = new FloatProcessor(31, 31);
		sb.getRectangle(fp, new Point(40, 40));
		assertEquals(img.getf(40, 40), fp.getf(15, 15), 0);
		// the rim varies far less than the noise
		double diff = 0, imgDiff = 0;
		for (int x = 0; x < 30; x++) {
			diff += Math.abs(fp.getf(x + 1, 0) - fp.getf(x, 0));
			// Image row 25 from column 25 lies under the window's top edge, since the window's
			// centre (15,15) sits on image point (40,40).
			imgDiff += Math.abs(img.getf(x + 26, 25) - img.getf(x + 25, 25));
		}
		assertTrue(diff + " / " + imgDiff, diff < imgDiff / 4);
	}

	/** parts of the rectangle outside the image are 0 */
	@Test
	public void outsideImageIsZero() {
		FloatProcessor fp = (FloatProcessor) new SpatialBlurCache(noise(), 2, 3).getRectangle(new Rectangle(-10, -10, 20, 20));
		// The rectangle starts at (-10,-10), so (0,0) and (9,19) map to image x of -10 and -1,
		// both outside, while (10,10) maps to image point (0,0).
		assertEquals(0, fp.getf(0, 0), 0);
		assertEquals(0, fp.getf(9, 19), 0);
		assertTrue(fp.getf(10, 10) > 0);
	}
}
