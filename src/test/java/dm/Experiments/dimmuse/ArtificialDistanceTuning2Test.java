/*
 * Reuses the histogram file and output capture of ArtificialDistanceTuningTest and learns binned
 * estimates with BayesDistanceWeight2 from per-dimension training sets. It then checks that the
 * job's cross validation with EstimateDistance2 recognises all 45 objects.
 */
package dm.Experiments.dimmuse;

import static org.junit.Assert.assertTrue;

import dm.Experiments.ArtificialDistanceTuningTest;
import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.database.SequDbDistributor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ArtificialDistanceTuning2 job: like ArtificialDistanceTuning, with one
 * sigmoid per value bin of each dimension.
 */
public class ArtificialDistanceTuning2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void binnedEstimateDistanceClassifiesTheClasses() throws Exception {
		final Database[] db = ArtificialDistanceTuningTest.load(tmp.getRoot());
		Database[][] localDB = DBLoader.seperateDimensions(db);
		Database[][] trainDB = new Database[localDB.length][];
		for (int r = 0; r < localDB.length; r++)
			trainDB[r] = new SequDbDistributor(10, 10, localDB[r]).getTrainingSet();
		BayesDistanceWeight2 se = new BayesDistanceWeight2(trainDB, 3);
		se.learnEstimates();
		// The distance takes both the learned parameters and the learner's bins, so it is built
		// only after learnEstimates.
		final EstimateDistance2 prodDist = new EstimateDistance2(se.simParam, se.bins);

		String out = ArtificialDistanceTuningTest.printed(() -> ArtificialDistanceTuning2.crossValidation(10, db, prodDist));
		assertTrue(out, out.contains("45 Objekte von 45 wurden erkannt"));
	}
}
