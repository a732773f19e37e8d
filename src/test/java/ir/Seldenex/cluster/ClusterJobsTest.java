/*
 * Runs the mains of the cluster package as separate jobs, on generated input placed at the
 * relative ../data paths that a fresh run directory resolves. Each test then checks either a file
 * the job wrote or text in the output string that MainRunner.run returns. Every test builds its
 * own temporary working directory, so no state passes between tests, and a fixed seed per test
 * makes each input reproducible.
 */
package ir.Seldenex.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The starts of ir.Seldenex.cluster, each on small input at the paths their code names. */
public class ClusterJobsTest {

	/** ImageClusterer writes the cluster images that ClusterTest then evaluates */
	@Test
	public void imageClustererThenClusterTest() throws Exception {
		File run = SeldenexData.workDir();
		// Two classes of two images, with 35 instances each, give four distinct image ids, which
		// the count below expects to find again in the clustered file.
		SeldenexData.miArff(new File(run, "../data/arff/easy_caltech.arff"), 2, 2, 35, 132, 0, 2);
		MainRunner.run(run, ImageClusterer.class);
		Set<String> images = new HashSet<String>();
		boolean data = false;
		// Only lines after the @data header count, and blank lines are skipped; the flag is set
		// after the check on the same line, so the header line itself is never taken as data.
		for (String line : Files.readAllLines(new File(run, "../data/arff/cluster_easy_caltech.arff").toPath())) {
			if (data && !line.trim().isEmpty())
				images.add(line.split("[ ,]")[0]);
			data |= line.startsWith("@data");
		}
		assertEquals(4, images.size());
		MainRunner.run(run, ClusterTest.class);
	}

	/** the self-energizing ranking puts the other image of a well separated class first */
	@Test
	public void selfEnergizingRanking() throws Exception {
		File run = SeldenexData.workDir();
		// With shared = 5, the first five of the ten instances of each image are the same for both
		// images of its class, so the two images of a class have half their instances in common.
		SeldenexData.miArff(new File(run, "../data/arff/easy_caltech.arff"), 3, 2, 10, 132, 5, 3);
		String out = MainRunner.run(run, MISelfEnergizingRanking.class);
		assertTrue(out, out.contains("1.0 ; 1.0"));
	}

	/** the approximate smallest enclosing ball is never larger than the k-means ball (+1%) */
	@Test
	public void sebComputation() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.siftProgram(run);
		SeldenexData.image(new File(run, "../data/conf_data/white_house/IMG_0872.JPG"), 1, 480, 360, 150);
		String out = MainRunner.run(run, SEBcomputation.class);
		Matcher m = Pattern.compile("K-Means: (\\S+) ASEB: (\\S+)").matcher(out);
		int n = 0;
		for (; m.find(); n++)
			assertTrue(m.group(), Double.parseDouble(m.group(2)) <= 1.01 * Double.parseDouble(m.group(1)) + 1e-9);
		assertTrue(out, n > 0);
	}

	@Test
	public void pruningTest() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "../data/arff/caltech_5_of_each_class_o.arff"), 3, 10, 70, 60, 0, 4);
		String out = MainRunner.run(run, TestClass.class);
		assertTrue(out, out.contains("Sequential Scan: 20000000"));
	}

	@Test
	public void multiStep() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "../data/arff/caltech_5_of_each_class_o.arff"), 2, 10, 500, 100, 0, 5);
		String out = MainRunner.run(run, multiStep.class);
		assertTrue(out, out.contains("Generated : db=5000 queryDB=5000"));
	}
}
