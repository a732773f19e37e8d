package talveFen;

/**
 * Statistics for the evaluation of svm models.
 */
public class Stats {

	/**
	 * Computes the area under the ROC curve of the first <tt>n</tt> decision
	 * values: the probability that a positive instance (label 1) gets a higher
	 * score than a negative one, ties counting one half.
	 * 
	 * @param dec_values
	 *            the decision values of libsvm
	 * @param labels
	 *            the true labels, 1 marks a positive instance
	 * @param n
	 *            the number of used entries
	 * @param firstMLabelIsOne
	 *            whether the first label of the model is 1, i.e. whether
	 *            positive decision values vote for label 1
	 * @return the AUC
	 */
	public static double getAUC(double[] dec_values, double[] labels, int n, boolean firstMLabelIsOne) {
		double sign = firstMLabelIsOne ? 1 : -1;
		double pairs = 0, correct = 0;
		for (int i = 0; i < n; i++) {
			if (labels[i] != 1)
				continue;
			for (int j = 0; j < n; j++) {
				if (labels[j] == 1)
					continue;
				pairs++;
				double diff = sign * (dec_values[i] - dec_values[j]);
				if (diff > 0)
					correct += 1;
				else if (diff == 0)
					correct += 0.5;
			}
		}
		return pairs == 0 ? 0 : correct / pairs;
	}
}
