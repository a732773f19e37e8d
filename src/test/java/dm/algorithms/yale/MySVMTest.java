/*
 * Builds a three-class iris-like ARFF file, loads it with DBLoader, trains a one-against-the-rest
 * MySVM and checks every prediction and the sign of the weights. A second test fits
 * MySVMRegression with a dot kernel on generated data and checks one prediction.
 */
package dm.algorithms.yale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;
import dm.data.DBLoader;
import dm.data.RegressionDataGenerator;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MySVM job (one class against the others, trained on an ARFF file) and
 * the MySVMRegression job (a linear function learned from generated data).
 */
public class MySVMTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void separatesTheTargetClass() throws Exception {
		StringBuilder sb = new StringBuilder("@relation iris\n@attribute petallength real\n@attribute petalwidth real\n"
				+ "@attribute class {setosa,versicolor,virginica}\n@data\n");
		// Five objects per class. Setosa's petal length (1.4 to 1.6) and width (0.2 to 0.28) are
		// far below those of versicolor (from 4.2 and 1.3) and virginica (from 5.5 and 2.0).
		for (int i = 0; i < 5; i++)
			sb.append(1.4 + i * 0.05).append(',').append(0.2 + i * 0.02).append(",setosa\n")
				.append(4.2 + i * 0.1).append(',').append(1.3 + i * 0.05).append(",versicolor\n")
				.append(5.5 + i * 0.1).append(',').append(2.0 + i * 0.05).append(",virginica\n");
		File arff = MainRunner.write(new File(tmp.getRoot(), "iris.arff"), sb.toString());
		Database[] db = DBLoader.loadDataFromFile(arff, "class", "[artificial id]", true);

		MySVM svm = new MySVM(db, 0);
		svm.trainModel();
		// the target class is the negative one (index 0), the others positive
		for (int c = 0; c < db.length; c++)
			for (Iterator it = db[c].objectIterator(); it.hasNext();)
				assertEquals(c == 0 ? 0 : 1, svm.getPrediction((FeatureVector) it.next()), 0);
		double[] w = svm.getWeights();
		assertEquals(2, w.length);
		// Positive weights fit the data, since the positive classes lie at larger values in both
		// features.
		assertTrue(w[0] > 0 && w[1] > 0);
	}

	@Test
	public void regressionPredictsTheLinearFunction() {
		RegressionDataGenerator generator = new RegressionDataGenerator(new double[] { -1, 3, 5 }, 0.05, 60);
		MySVMRegression reg = new MySVMRegression(generator.db, 3);
		reg.setParameter("kernel_type", "dot");
		reg.setParameter("C", "10");
		reg.setParameter("epsilon", "0.01");
		reg.trainModel();
		double predicted = reg.getPrediction(new FeatureVector("q", new double[] { 0.5, 0.2, 0.4 }));
		// With the coefficients -1, 3 and 5, the query (0.5, 0.2, 0.4) gives -0.5 + 0.6 + 2.0 =
		// 2.1, and the prediction may be off by 0.1.
		assertEquals(-0.5 + 0.6 + 2.0, predicted, 0.1);
	}
}
