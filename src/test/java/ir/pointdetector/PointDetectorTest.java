package ir.pointdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PointDetectorTest {

	/** white image 60x60 with a black square 15..34 */
	private static ImageProcessor square() {
		ByteProcessor ip = new ByteProcessor(60, 60);
		ip.setValue(255);
		ip.fill();
		ip.setValue(0);
		// Fills x and y 15..34.
		ip.setRoi(15, 15, 20, 20);
		ip.fill();
		ip.resetRoi();
		return ip;
	}

	/** raster cells of one value are left out */
	@Test
	public void rasterSkipsFlatCells() {
		// 6x6 = 36 cells of 10 px; only 9 touch the square.
		List<Point> points = new RasterFilterPointDetector(10).getCorners(square());
		// the cells 10..19, 20..29, 30..39 in x and y hold the border of the square, but the all black 20..29
		assertEquals(8, points.size());
		assertTrue(points.contains(new Point(15, 15)));
		assertTrue(!points.contains(new Point(25, 25)));
	}

	/** the area around each point, clipped to the image, each point once */
	@Test
	public void areaAroundPointsInsideImage() {
		// (70,5) lies outside the 60x60 image, so its area is dropped.
		PointDetector samples = new SamplePointDetector(new Point(0, 0), new Point(1, 1), new Point(70, 5));
		List<Point> area = new AreaDetector(samples, 1).getCorners(square());
		// Radius 1 gives 0..1 squared for (0,0), 4 points, and 0..2 squared for (1,1), 9 points
		// holding those 4, so 9.
		assertEquals(9, area.size());
		assertTrue(area.containsAll(Arrays.asList(new Point(0, 0), new Point(2, 2))));
	}
}
