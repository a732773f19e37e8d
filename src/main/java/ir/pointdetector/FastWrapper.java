package ir.pointdetector;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FAST corners (Rosten &amp; Drummond, segment test on 9 of the 16 pixels of a
 * circle of radius 3), with non-maximum suppression, on the image scaled to
 * 8 bits. The callers name the FAST demo program (FastDemo.exe) that this
 * class once ran; that program is not to be had, the test is computed here.
 */
public class FastWrapper implements PointDetector {
	private static final int[][] CIRCLE = { { 0, -3 }, { 1, -3 }, { 2, -2 }, { 3, -1 }, { 3, 0 }, { 3, 1 },
			{ 2, 2 }, { 1, 3 }, { 0, 3 }, { -1, 3 }, { -2, 2 }, { -3, 1 }, { -3, 0 }, { -3, -1 }, { -2, -2 },
			{ -1, -3 } };
	private static final int ARC = 9;
	private int threshold = 20;

	/**
	 * @param binary the FAST demo program of the callers (not run, see above)
	 */
	public FastWrapper(File binary) {
	}

	public List<Point> getCorners(ImageProcessor ip) {
		ImageProcessor bp = ip.convertToByte(true);
		int w = bp.getWidth(), h = bp.getHeight();
		int[][] score = new int[h][w];
		for (int y = 3; y < h - 3; y++) {
			for (int x = 3; x < w - 3; x++) {
				score[y][x] = score(bp, x, y);
			}
		}
		List<Point> corners = new ArrayList<Point>();
		for (int y = 3; y < h - 3; y++) {
			for (int x = 3; x < w - 3; x++) {
				if (score[y][x] > 0 && isLocalMax(score, x, y)) {
					corners.add(new Point(x, y));
				}
			}
		}
		return corners;
	}

	/**
	 * @return 0 if (x,y) fails the segment test, else the summed absolute
	 *         differences beyond the threshold of the brighter or darker pixels
	 */
	int score(ImageProcessor bp, int x, int y) {
		int p = bp.get(x, y);
		int[] d = new int[CIRCLE.length];
		for (int i = 0; i < CIRCLE.length; i++) {
			d[i] = bp.get(x + CIRCLE[i][0], y + CIRCLE[i][1]) - p;
		}
		int score = 0;
		for (int sign = -1; sign <= 1; sign += 2) {
			int run = 0, sum = 0;
			boolean corner = false;
			for (int i = 0; i < 2 * CIRCLE.length && !corner; i++) {
				run = sign * d[i % CIRCLE.length] > threshold ? run + 1 : 0;
				corner = run >= ARC;
			}
			if (!corner) {
				continue;
			}
			for (int v : d) {
				if (sign * v > threshold) {
					sum += sign * v - threshold;
				}
			}
			score = Math.max(score, sum);
		}
		return score;
	}

	private boolean isLocalMax(int[][] score, int x, int y) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (score[y + dy][x + dx] > score[y][x]) {
					return false;
				}
			}
		}
		return true;
	}
}
