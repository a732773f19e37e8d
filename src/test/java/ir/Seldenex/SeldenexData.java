package ir.Seldenex;

import ir.garnevik.MainRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

/**
 * Test helper: small input for the image retrieval experiments, written where their mains
 * look for it (they read "../data/..." relative to a working directory "run"), and a runner
 * for the mains in that working directory.
 */
public class SeldenexData {

	/** a fresh working directory "run" below a temporary folder, with logging.properties */
	public static File workDir() throws Exception {
		// Each call makes a new temporary directory, so "../data" is never shared between tests.
		File run = new File(Files.createTempDirectory("seldenex").toFile(), "run");
		run.mkdirs();
		// The source is relative to the process working directory. The copy throws if
		// logging.properties is not there.
		Files.copy(new File("logging.properties").toPath(), new File(run, "logging.properties").toPath());
		return run;
	}

	/** the SIFT stand-in stubs/sift as ./SiftWin32.exe of the working directory */
	public static void siftProgram(File run) throws Exception {
		File exe = new File(run, "SiftWin32.exe");
		// REPLACE_EXISTING lets the method run twice on one directory. The executable bit is
		// needed to start the program.
		Files.copy(new File("stubs/sift").toPath(), exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
		exe.setExecutable(true);
	}

	/**
	 * A multi-instance ARFF: attribute id (string), <code>dim</code> numeric attributes, class
	 * {c0,...}. Each class has its own centre; an instance is the centre plus noise. The first
	 * <code>shared</code> instances of each image are the same for all images of its class.
	 * Values are whole numbers from 0 to 255, like SIFT descriptors.
	 */
	public static void miArff(File f, int classes, int images, int instances, int dim, int shared, long seed)
			throws Exception {
		// One generator feeds centres, pools and instances. Changing the order of the draws
		// changes the file for a given seed.
		Random r = new Random(seed);
		double[][] centre = new double[classes][dim];
		for (double[] c : centre)
			for (int d = 0; d < dim; d++)
				c[d] = r.nextDouble() * 255;
		f.getParentFile().mkdirs();
		PrintWriter out = new PrintWriter(f, "UTF-8");
		out.println("@relation sift\n\n@attribute id string");
		for (int d = 0; d < dim; d++)
			out.println("@attribute d" + d + " numeric");
		StringBuilder cls = new StringBuilder();
		for (int c = 0; c < classes; c++)
			cls.append(c == 0 ? "" : ",").append("c").append(c);
		out.println("@attribute class {" + cls + "}\n\n@data");
		for (int c = 0; c < classes; c++) {
			// The pool is drawn per class before its images. With shared = 0 every instance is
			// fresh. Pool entries beyond instances are never used.
			String[] pool = new String[shared];
			for (int i = 0; i < shared; i++)
				pool[i] = instance(centre[c], r);
			for (int img = 0; img < images; img++)
				for (int i = 0; i < instances; i++)
					out.println("'img_c" + c + "_" + img + "'," + (i < shared ? pool[i] : instance(centre[c], r)) + ",c" + c);
		}
		out.close();
	}

	private static String instance(double[] centre, Random r) {
		StringBuilder sb = new StringBuilder();
		for (int d = 0; d < centre.length; d++)
			sb.append(d == 0 ? "" : ",").append(Math.round(Math.max(0, Math.min(255, centre[d] + r.nextGaussian() * 20))));
		return sb.toString();
	}

	/** a w x h image of random filled circles and rectangles on white (gives SIFT key points) */
	public static void image(File f, long seed, int w, int h, int shapes) throws Exception {
		Random r = new Random(seed);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < shapes; i++) {
			g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
			// Sizes run from 5 to 4 + max(6, w/8). For w = 480 that is 5..64. Shapes near the edge
			// are clipped.
			int x = r.nextInt(w), y = r.nextInt(h), s = 5 + r.nextInt(Math.max(6, w / 8));
			if (r.nextBoolean())
				g.fillOval(x, y, s, s);
			else
				g.fillRect(x, y, s, s / 2 + 3);
		}
		g.dispose();
		MainRunner.writeImage(img, f);
	}
}
