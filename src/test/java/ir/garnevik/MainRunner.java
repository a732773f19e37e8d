package ir.garnevik;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Test helper: runs a main in its own JVM from a given working directory, as
 * the mains read and write fixed relative paths; and draws small test images.
 */
public class MainRunner {

	public static String run(File workDir, Class<?> main) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-cp", cp, main.getName());
		pb.directory(workDir).redirectErrorStream(true);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		String text = out.toString();
		assertEquals(text, 0, p.waitFor());
		return text;
	}

	/** a white image with a filled square of the given color from (x,y) to (x+size,y+size) */
	public static BufferedImage square(int w, int h, int x, int y, int size, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(c);
		g.fillRect(x, y, size, size);
		g.dispose();
		return img;
	}

	public static void writeImage(BufferedImage img, File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png".equals(f.getName().replaceAll(".*\\.", "")) ? "png" : "jpg", f);
	}
}
