/*
 * Writes the image as a temporary 8-bit PGM, feeds it to the external binary's standard input and
 * parses its standard output into corner points. Any failure surfaces as an unchecked exception,
 * and the temporary file is deleted in every case.
 */
package ir.pointdetector;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the outside FAST corner program (FastDemo.exe: <code>FastDemo.exe
 * &lt;image.pgm &gt;corners.txt</code>) on the image scaled to 8 bits and reads
 * the corners it writes, "x y" a line.
 */
public class FastWrapper implements PointDetector {
	private final File binary;

	public FastWrapper(File binary) {
		this.binary = binary;
	}

	public List<Point> getCorners(ImageProcessor ip) {
		List<Point> corners = new ArrayList<Point>();
		File pgm = null;
		try {
			pgm = File.createTempFile("fast_", ".pgm");
			new FileSaver(new ImagePlus("", ip.convertToByte(true))).saveAsPgm(pgm.getPath());
			ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath());
			pb.redirectInput(pgm);
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Standard output is read to its end before waitFor, so the child cannot stall on a
			// full pipe; its stderr goes straight to this JVM's stderr.
			for (String line; (line = in.readLine()) != null;) {
				String[] xy = line.trim().split("\\s+");
				// A line with fewer than two integer fields throws here, which fails the whole
				// call.
				corners.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
			}
			in.close();
			if (p.waitFor() != 0) {
				throw new IOException(binary + " exited with " + p.exitValue());
			}
		} catch (Exception e) {
			throw new IllegalStateException("FAST corners by " + binary, e);
		} finally {
			if (pgm != null) {
				pgm.delete();
			}
		}
		return corners;
	}
}
