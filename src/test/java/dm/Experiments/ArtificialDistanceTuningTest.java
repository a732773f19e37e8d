/*
 * Builds a small ARFF file of 45 histogram-like objects and loads it with DBLoader. It learns
 * per-dimension estimates from training sets drawn from each single-dimension database, runs the
 * job's cross validation with the resulting distance and captures what it prints. The static
 * helpers histograms, load and printed are shared with the other experiment tests.
 */
package dm.Experiments;

import static org.junit.Assert.assertTrue;

import dm.algorithms.BayesDistanceWeight;
import ir.garnevik.MainRunner;
import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.database.SequDbDistributor;
import dm.data.featureVector.EstimateDistance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ArtificialDistanceTuning job: per-dimension similarity sigmoids are
 * learned from a training sample and the resulting estimate distance
 * classifies three well separated colour histogram classes in a 10-fold
 * cross validation (the main loads the file through DBLoader's dialog, here
 * with the same choices: class attribute, artificial id, no normalisation).
 */
public class ArtificialDistanceTuningTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static String histograms() {
		Random r = new Random(4);
		StringBuilder sb = new StringBuilder("@relation colorhistogram_hsv\n@attribute class {red,green,blue}\n");
		for (int d = 0; d < 6; d++)
			sb.append("@attribute h").append(d).append(" numeric\n");
		sb.append("@data\n");
		for (int o = 0; o < 45; o++) {
			sb.append(new String[] { "red", "green", "blue" }[o % 3]);
			for (int d = 0; d < 6; d++)
				sb.append(',').append((d / 2 == o % 3 ? 0.3 : 0) + r.nextDouble() * 0.05);
			sb.append('\n');
		}
		return sb.toString();
	}

	public static Database[] load(File dir) throws Exception {
		// write returns the written file, which goes straight to the loader.
		return DBLoader.loadDataFromFile(MainRunner.write(new File(dir, "colorhistogram_hsv.arff"), histograms()),
				"class", "[artificial id]", false);
	}

	public static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and the finally block keep the captured text complete and restore the real
		// stream even when the runnable throws.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void estimateDistanceClassifiesTheClasses() throws Exception {
		final Database[] db = load(tmp.getRoot());
		Database[][] localDB = DBLoader.seperateDimensions(db);
		Database[][] trainDB = new Database[localDB.length][];
		for (int r = 0; r < localDB.length; r++)
			trainDB[r] = new SequDbDistributor(10, 10, localDB[r]).getTrainingSet();
		BayesDistanceWeight se = new BayesDistanceWeight(trainDB);
		// simParam is read only after learnEstimates has run.
		se.learnEstimates();
		final EstimateDistance prodDist = new EstimateDistance(se.simParam);

		String out = printed(() -> ArtificialDistanceTuning.crossValidation(10, db, prodDist));
		assertTrue(out, out.contains("45 Objekte von 45 wurden erkannt"));
	}
}
