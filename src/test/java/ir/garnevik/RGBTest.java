package ir.garnevik;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RGBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** main: one ARFF line per image, the share of pixels dominated by red, green, blue */
	@Test
	public void mainWritesDominantChannelShares() throws Exception {
		File work = tmp.newFolder("work");
		// The fixed path the main reads, placed under work, the directory it runs in.
		File images = new File(work, "\\\\fileserver.example\\public\\nfs\\infdbs\\WissProj\\"
				+ "Theseus\\Data\\Caltech_256\\");
		MainRunner.writeImage(MainRunner.square(40, 40, 0, 0, 40, Color.red), new File(images, "c1/red.png"));
		MainRunner.writeImage(MainRunner.square(40, 40, 0, 0, 20, Color.green), new File(images, "c2/half.png"));
		// The output folder is created beforehand; the ARFF files are read from here.
		new File(tmp.getRoot(), "data/arff").mkdirs();

		MainRunner.run(work, RGB.class);

		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "data/arff/caltech_256_color_3.arff").toPath());
		String[] v = values(lines, "red.png");
		// v[0] is the image name, v[1] to v[3] the shares of red, green and blue.
		assertEquals(1.0, Double.parseDouble(v[1]), 0.01);
		v = values(lines, "half.png");
		// a quarter green; white has no channel above the others and counts as blue
		assertEquals(0.0, Double.parseDouble(v[1]), 0.02);
		// The green square is 20x20 of 40x40: 400 / 1600 = 0.25.
		assertEquals(0.25, Double.parseDouble(v[2]), 0.02);
		assertEquals(0.75, Double.parseDouble(v[3]), 0.02);

		// 12 bins: the dominant channel's 4 levels of its value; full green and white in the top levels
		lines = Files.readAllLines(new File(tmp.getRoot(), "data/arff/caltech_256_color_12.arff").toPath());
		v = values(lines, "half.png");
		// Bins 1 to 4 are red, 5 to 8 green, 9 to 12 blue, so v[8] is green's top level and v[12]
		// blue's.
		assertEquals(0.25, Double.parseDouble(v[8]), 0.02);
		assertEquals(0.75, Double.parseDouble(v[12]), 0.02);
	}

	private static String[] values(List<String> lines, String image) {
		for (String line : lines) {
			if (line.startsWith(image + " "))
				return line.trim().split(" ");
		}
		// Lists all lines so a wrong file name shows in the failure.
		throw new AssertionError("no line for " + image + " in " + lines);
	}
}
