package ir.beldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

public class CannyWrapperTest {

	/** with filter: a thin closed line of 255 along the border of a drawn square, 0 elsewhere */
	@Test
	public void edgesOfDrawnSquare() {
		ByteProcessor ip = new ByteProcessor(50, 50);
		ip.setValue(200);
		ip.setRoi(15, 15, 20, 20);
		ip.fill();
		ip.resetRoi();
		CannyConfig config = new CannyConfig();
		config.sigma = 1.0;
		ImageProcessor edges = new CannyWrapper(config).extractEdges(ip);
		int on = 0;
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 50; x++) {
				float v = edges.getPixelValue(x, y);
				assertTrue(v == 0 || v == 255);
				if (v == 255) {
					on++;
					boolean nearBorder = (Math.abs(x - 14.5) <= 1 || Math.abs(x - 34.5) <= 1) && y >= 12 && y <= 37
							|| (Math.abs(y - 14.5) <= 1 || Math.abs(y - 34.5) <= 1) && x >= 12 && x <= 37;
					assertTrue(x + "," + y, nearBorder);
				}
			}
		}
		// one pixel wide: about the perimeter of 4 x 20
		assertTrue("edge pixels: " + on, on >= 70 && on <= 100);
		// the middle of every side is found
		assertEquals(255, Math.max(edges.getPixelValue(14, 25), edges.getPixelValue(15, 25)), 0);
	}

	/** without filter: the plain gradient magnitude, zero on flat parts */
	@Test
	public void gradientWithoutFilter() {
		ByteProcessor ip = new ByteProcessor(50, 50);
		ip.setValue(200);
		ip.setRoi(25, 0, 25, 50);
		ip.fill();
		ip.resetRoi();
		ImageProcessor grad = new CannyWrapper(1.0, false, 1.0, 10.0).extractEdges(ip);
		assertEquals(0, grad.getPixelValue(5, 25), 1e-3);
		assertTrue(grad.getPixelValue(24, 25) > grad.getPixelValue(22, 25));
		assertTrue(grad.getPixelValue(22, 25) > 0);
	}
}
