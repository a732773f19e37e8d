package ir.garnevik;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Test helper: runs a main in its own JVM from a given working directory (first
 * on the PATH), as the mains read and write fixed relative paths; writes files
 * and draws small test images.
 */
public class MainRunner {

	/**
	 * Runs the main to its end and returns its output with stderr mixed in; a nonzero exit fails
	 * with that output as message.
	 */
	public static String run(File workDir, Class<?> main, String... args) throws Exception {
		Process p = start(workDir, main, true, args);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		// Drain the output before waitFor: a child filling the pipe buffer would otherwise block
		// and never exit.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// Decoded with the platform default charset.
		String text = out.toString();
		assertEquals(text, 0, p.waitFor());
		return text;
	}

	/** for the mains that keep running (windows): the caller reads the output and ends the process */
	public static Process start(File workDir, Class<?> main, boolean headless, String... args) throws Exception {
		// The same java as this JVM; under Maven the surefire class path, else this JVM's own;
		// user.home is passed on.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=" + headless, "-Duser.home=" + System.getProperty("user.home"), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName());
		pb.command().addAll(Arrays.asList(args));
		// workDir goes first, so programs placed there are found before those of the system.
		pb.environment().put("PATH", workDir.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.directory(workDir).redirectErrorStream(true).start();
	}

	public static File write(File file, String text) throws Exception {
		// getAbsoluteFile so a bare name like "x.txt" has a parent; its getParentFile alone would
		// be null.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** a white image with a filled square of the given color from (x,y) to (x+size,y+size) */
	public static BufferedImage square(int w, int h, int x, int y, int size, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(c);
		// Covers the pixels x to x+size-1 in each direction.
		g.fillRect(x, y, size, size);
		g.dispose();
		return img;
	}

	public static void writeImage(BufferedImage img, File f) throws Exception {
		f.getParentFile().mkdirs();
		// The text after the last dot picks the format: "png" gives png, anything else jpg, e.g.
		// "a.PNG".
		ImageIO.write(img, "png".equals(f.getName().replaceAll(".*\\.", "")) ? "png" : "jpg", f);
	}
}
