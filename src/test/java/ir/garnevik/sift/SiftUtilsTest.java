package ir.garnevik.sift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;
import ir.lorronia.SiftFeatureVector;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class SiftUtilsTest {

	/**
	 * SiftExtractor's call: the SIFT program (here the stand-in stubs/sift)
	 * finds key points on a drawn square, in image coordinates
	 */
	@Test
	public void keyPointsOfDrawnSquare() throws Exception {
		SiftUtils sift = new SiftUtils(new File("stubs/sift").getAbsolutePath());
		List<SiftFeatureVector> list = sift.extract(MainRunner.square(100, 80, 30, 20, 40, Color.black));
		assertFalse(list.isEmpty());
		for (SiftFeatureVector v : list) {
			assertEquals(128, v.getValues().length);
			assertTrue(v.getX() + "," + v.getY(), v.getX() > 10 && v.getX() < 90 && v.getY() > 0 && v.getY() < 80);
		}
	}

	/** Lowe's key format: row before column, so y before x */
	@Test
	public void readsLowesKeyFormat() throws Exception {
		StringBuilder key = new StringBuilder("1 128\n12.5 40.25 2.0 -1.5\n");
		for (int i = 0; i < 128; i++)
			key.append(i % 20 == 0 ? "\n " : " ").append(i);
		List<SiftFeatureVector> list = SiftWrapper.readKeys(new BufferedReader(new StringReader(key.toString())));
		assertEquals(1, list.size());
		SiftFeatureVector v = list.get(0);
		assertEquals(40.25, v.getX(), 0);
		assertEquals(12.5, v.getY(), 0);
		assertEquals(2.0, v.getScale(), 0);
		assertEquals(-1.5, v.getRotation(), 0);
		assertEquals(127, v.getValues()[127], 0);
	}
}
