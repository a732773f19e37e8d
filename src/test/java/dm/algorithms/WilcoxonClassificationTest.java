/*
 * Writes a generated multi-instance file at the path the jobs read, relative to the temporary root
 * used as the working directory. It runs each job through MainRunner and expects a mean accuracy
 * of 1.0 in its output.
 */
package dm.algorithms;

import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WilcoxonClassification and WeightedMIDMClassification jobs on a small
 * musk-like file (bags of 166 features, class last) whose two classes are far
 * apart in the first features.
 */
public class WilcoxonClassificationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String muskFile() {
		Random r = new Random(1);
		StringBuilder sb = new StringBuilder("@relation musk1\n@attribute molecule_name string\n");
		for (int f = 1; f <= 166; f++)
			sb.append("@attribute f").append(f).append(" numeric\n");
		sb.append("@attribute class {0,1}\n@data\n");
		for (int b = 0; b < 20; b++) {
			int c = b % 2;
			// Bag b has 2 + b % 3 instance lines: bag00 has two, bag01 three, bag02 four, and then
			// the cycle repeats.
			for (int i = 0; i < 2 + b % 3; i++) {
				sb.append(String.format("bag%02d", b));
				for (int f = 0; f < 166; f++)
					sb.append(',').append(Math.round((f < 20 ? (c == 1 ? 40 : -40) : 0) + r.nextGaussian() * 20));
				sb.append(',').append(c).append('\n');
			}
		}
		return sb.toString();
	}

	private File workingDir() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(new File(dir, "P:/nfs/infdbs/WissProj/Theseus/Data/musk1_mi.arff"), muskFile());
		return dir;
	}

	@Test
	public void wilcoxonLeaveOneOut() throws Exception {
		File dir = workingDir();
		File weights = new File(dir, "P:/nfs/infdbs/WissProj/Theseus/Data/Experimente/MIDMs/muskPvalues");
		// The output folder is created before the run; the test then checks that a non-empty file
		// for bag00 was written into it.
		weights.mkdirs();
		String out = MainRunner.run(dir, WilcoxonClassification.class);
		assertTrue(out, out.contains("mean accuracy: 1.0"));
		assertTrue(new File(weights, "m1_bag00.txt").length() > 0);
	}

	@Test
	public void weightedMIDMRepeatedCrossValidation() throws Exception {
		String out = MainRunner.run(workingDir(), WeightedMIDMClassification.class);
		assertTrue(out, out.contains("mean accuracy: 1.0"));
	}
}
