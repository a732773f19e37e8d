/*
 * Runs HarrisPointDetector(0.01, 20000) on two synthetic images: a black square on white must give
 * exactly four points near its corners, and a uniformly grey image must give none.
 */
package ir.pointdetector.harris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;

import java.awt.Point;
import java.util.List;

import org.junit.Test;

public class HarrisPointDetectorTest {

	/** the four corners of a drawn square, one point each, and none along its straight edges */
	@Test
	public void cornersFoundAtDrawnCorners() {
		ByteProcessor ip = new ByteProcessor(60, 60);
		ip.setValue(255);
		ip.fill();
		ip.setValue(0);
		ip.setRoi(20, 20, 20, 20);
		ip.fill();
		ip.resetRoi();
		List<Point> corners = new HarrisPointDetector(0.01, 20000).getCorners(ip);
		assertEquals(corners.toString(), 4, corners.size());
		for (Point p : corners) {
			// 19.5 and 39.5 are the square's edges: its black pixels span 20..39, so each edge
			// lies between pixel 19 and 20 or between 39 and 40. For example, (21, 38) gives dx =
			// dy = 1.5 and passes.
			double dx = Math.min(Math.abs(p.x - 19.5), Math.abs(p.x - 39.5));
			double dy = Math.min(Math.abs(p.y - 19.5), Math.abs(p.y - 39.5));
			assertTrue(p.toString(), dx <= 2 && dy <= 2);
		}
	}

	@Test
	public void noneOnFlatImage() {
		ByteProcessor ip = new ByteProcessor(40, 40);
		ip.setValue(128);
		ip.fill();
		assertTrue(new HarrisPointDetector(0.01, 20000).getCorners(ip).isEmpty());
	}
}
