package talveFen;

import static org.junit.Assert.assertEquals;

import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.dot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import libsvm.svm_problem;

import org.junit.Test;

/**
 * An svm on a precomputed (normalised dot product) kernel matrix: C is chosen
 * on the training instances, the held out test instances are all classified
 * correctly and ranked perfectly (AUC 1).
 */
public class SVM_ManipTest {

	@Test
	public void kernelMatrixSvmSeparatesTheClasses() {
		// A fixed seed, so the data and the result repeat.
		Random r = new Random(3);
		List<FeatureVector> fvs = new ArrayList<FeatureVector>();
		for (int i = 0; i < 30; i++) {
			boolean pos = i % 2 == 1; // libsvm then takes -1 as its first label
			double a = 0.1 + r.nextDouble() * 0.2;
			// With a in [0.1,0.3[ each vector lies near its own axis, far from the other class by
			// the normalised dot product.
			fvs.add(new FeatureVector("v" + i, pos ? new double[] { 1, a } : new double[] { a, 1 }, pos ? 1 : -1));
		}
		SVM_Manip<FeatureVector> manip = new SVM_Manip<FeatureVector>(new dot<FeatureVector>());
		svm_problem km = manip.createKernelMatrix(fvs, fvs.size(), null, false);

		Set<Integer> train = new HashSet<Integer>(), test = new HashSet<Integer>();
		for (int i = 0; i < fvs.size(); i++)
			(i < 20 ? train : test).add(i);
		double[] accAuc = SVM_Manip.runSVMOnKernelMatrix(km, new int[] { 15, 15 }, train, test, false);

		// Accuracy in percent, AUC as a fraction.
		assertEquals(100, accAuc[0], 1e-9);
		assertEquals(1, accAuc[1], 1e-9);
	}
}
