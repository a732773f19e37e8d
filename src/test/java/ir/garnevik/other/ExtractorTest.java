package ir.garnevik.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** main: one ARFF per descriptor, one line per image with its class folder */
	@Test
	public void mainWritesOneArffPerDescriptor() throws Exception {
		File work = tmp.newFolder("work");
		// The class folders a and b become the nominal classes 0 and 1.
		File base = new File(tmp.getRoot(), "data/101_ObjectCategories");
		MainRunner.writeImage(MainRunner.square(40, 30, 5, 5, 15, Color.red), new File(base, "a/1.jpg"));
		MainRunner.writeImage(MainRunner.square(40, 30, 10, 5, 15, Color.blue), new File(base, "a/2.jpg"));
		// Gray over the whole image.
		MainRunner.writeImage(MainRunner.square(40, 30, 0, 0, 40, Color.gray), new File(base, "b/1.jpg"));
		File dest = new File(tmp.getRoot(), "data/arff/caltech_5");
		// The output folder must exist before the main writes to it.
		dest.mkdirs();

		MainRunner.run(work, Extractor.class);

		for (String name : new String[] { "haralick_d1", "haralick_d2", "roughness_tamura", "facet_orientation", "polar_mean" }) {
			List<String> lines = Files.readAllLines(new File(dest, name + ".arff").toPath());
			assertTrue(lines.contains("@attribute class {0, 1}"));
			List<String> data = lines.subList(lines.indexOf("@data") + 1, lines.size());
			assertEquals(3, data.size());
			// The dimension count comes from the header, so the check holds for any descriptor
			// length.
			int dims = (int) lines.stream().filter(l -> l.matches("@attribute d\\d+ numeric")).count();
			for (String line : data) {
				// key, values, class
				assertEquals(line, dims + 2, line.trim().split(" ").length);
			}
		}
	}

	/** a flat image has no texture: one co-occurring level, no contrast, no facet slopes */
	@Test
	public void flatImageHasNoTexture() {
		ImageDescriptor flat = new ImageDescriptor(MainRunner.square(20, 20, 0, 0, 20, Color.gray));
		double[] haralick = flat.featureInfos[0].data;
		// All pixel pairs fall in one cell of the co-occurrence matrix, whose single p = 1 gives a
		// sum of p² of 1.
		assertEquals(1.0, haralick[0], 1e-9); // angular second moment
		assertEquals(0.0, haralick[1], 1e-9); // contrast
		assertEquals(0.0, flat.featureInfos[2].data[1], 1e-9); // tamura contrast
		assertEquals(0.0, sum(flat.featureInfos[3].data), 1e-9); // facet
	}

	/** black left, white right: all facet slopes rise along +x (bin 4 of [-180,180[) */
	@Test
	public void verticalEdgeGivesHorizontalFacetSlopes() {
		double[] facet = new ImageDescriptor(MainRunner.square(20, 20, 0, 0, 10, Color.black)
				.getSubimage(0, 0, 20, 10)).featureInfos[3].data;
		// A share of 1.0 means every slope lies in this one bin; the flat parts add none, as the
		// flat test shows.
		assertEquals(1.0, facet[4], 1e-9);
	}

	private static double sum(double[] d) {
		double s = 0;
		for (double v : d)
			s += v;
		return s;
	}
}
