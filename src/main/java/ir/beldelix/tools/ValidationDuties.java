package ir.beldelix.tools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Figuring out the AUC in a ROC or precision recall curve.
 */
public class ValidationDuties {
	/** Printout mode. */
	public static boolean VERBOSE = false;

	/**
	 * Calculates precision and recall curve and returns a list of tuples.
	 * 
	 * @param num_pos_neg
	 *            map containing key detection distribution and for positive and
	 *            negatives the number of corresponding samples
	 * @param ascending
	 *            order of the distance values (mostly one is interested in
	 *            ascending with a minimum distance function)
	 * @param avg_precision
	 *            average precision
	 * @return a linked list of double tuples; consisting of precision, recall,
	 *         and fpr (false positive rate)
	 */
	public static List<double[]> getPrecisionRecallAndFPR(
			Map<Double, int[]> num_pos_neg, boolean ascending, double[] avg_precision) {
		List<double[]> prec_rec_fpr = new LinkedList<double[]>();

		int pos = 0, neg = 0;
		double[] keys = new double[num_pos_neg.size()];
		int i = 0;
		for (Map.Entry<Double, int[]> dist : num_pos_neg.entrySet()) {
			pos += dist.getValue()[0];
			neg += dist.getValue()[1];
			keys[i++] = dist.getKey();
		}
		if (avg_precision != null)
			avg_precision[0] = 0;

		int tp = 0, fp = 0;
		System.out.println("pos=" + pos + ", neg=" + neg);
		Arrays.sort(keys);
		for (i = 0; i < keys.length; i++) {
			double[] entry = new double[3];
			int j = i;
			if (!ascending)
				j = keys.length - i - 1;
			tp += num_pos_neg.get(keys[j])[0];
			fp += num_pos_neg.get(keys[j])[1];
			entry[0] = (double) tp / (tp + fp);
			entry[1] = (double) tp / pos;
			entry[2] = (double) fp / neg;
			prec_rec_fpr.add(entry);
			if (avg_precision != null)
				avg_precision[0] += (double) (num_pos_neg.get(keys[j])[0] * tp) / (tp + fp);

			if (VERBOSE) {
				System.out.print("tp=" + tp + " " + ", fp=" + fp + " ");
				for (j = 0; j < entry.length; j++)
					System.out.print(entry[j] + " ");
				System.out.println();
			}
		}
		if (avg_precision != null)
			avg_precision[0] = avg_precision[0] / pos;

		return prec_rec_fpr;
	}

	/**
	 * Calculates the area under the curve.
	 * 
	 * @param prec_rec_fpr
	 *            precision, recall, and fpr (false positive rate)! Take care
	 *            that fpr is monotonically increasing; otherwise you will get
	 *            garbage
	 * @return area under the curve
	 */
	public static double getAUC(List<double[]> prec_rec_fpr) {
		return getAreaUnderCurve(prec_rec_fpr, 2, 1);
	}

	/**
	 * Calculates the area under an arbitrary curve. Note that the values have
	 * obviously to be monotonically increasing!
	 * 
	 * @param values
	 *            list of tuples (precision, recall, or fpr (false positive
	 *            rate))
	 * @param xind
	 *            the index of the x-position in the tuple
	 * @param yind
	 *            the index of the y value in the tuple
	 * @return area under the curve
	 */
	public static double getAreaUnderCurve(List<double[]> values, int xind, int yind) {
		double auc = 0;

		double prevx = 0;
		double prevy = 0;
		boolean wrong_ordering = false;
		double[] vals = null;
		for (Iterator<double[]> it = values.iterator(); it.hasNext();) {
			vals = it.next();
			if (vals[xind] < prevx) {// TODO make some epsilon
				wrong_ordering = true;
				System.err.println(vals[xind] + " < " + prevx);
				break;
			}
			auc += (vals[xind] - prevx) * (prevy + (vals[yind] - prevy) / 2);

			prevx = vals[xind];
			prevy = vals[yind];
		}
		if (wrong_ordering) {// TODO make iterative solution
			System.err.println("warning: wrong ordering!");
			System.err.println("         NOT implemented yet");
			return 0;
		}

		return auc;
	}

	/**
	 * Main method for testing purpose.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("HERE WE GO");

		Map<Double, int[]> num_pos_neg = new HashMap<Double, int[]>();
		num_pos_neg.put(0.01, new int[] { 10, 1 });
		num_pos_neg.put(0.015, new int[] { 12, 0 });
		num_pos_neg.put(0.02, new int[] { 5, 5 });
		num_pos_neg.put(0.04, new int[] { 6, 7 });
		num_pos_neg.put(0.05, new int[] { 3, 5 });
		num_pos_neg.put(0.07, new int[] { 1, 9 });
		num_pos_neg.put(0.1, new int[] { 0, 21 });

		List<double[]> prec_rec_fpr = getPrecisionRecallAndFPR(num_pos_neg, true, null);
		System.out.println("AUC: " + getAUC(prec_rec_fpr));
		System.out.println("area under precesion recall curve: "
				+ getAreaUnderCurve(prec_rec_fpr, 1, 0));

		// print out
		System.out.println("precision recall curve:");
		for (double[] entry : prec_rec_fpr)
			System.out.println(entry[1] + "," + entry[0] + ",");
		System.out.println("ROC:");
		for (double[] entry : prec_rec_fpr)
			System.out.println(entry[2] + "," + entry[1] + ",");

		// go through
		int total = 0, totalN = 0;
		for (int[] pair : num_pos_neg.values()) {
			total += pair[0] + pair[1];
			totalN += pair[1];
		}
		double n = 0;
		for (double[] ds : prec_rec_fpr)
			n += ds[2] * ds[1] * total;
		System.out.println("total: " + total + ", N=" + totalN + ", n=" + n);

		// make QuickPlot
		MySweetQuickPlot qp = new MySweetQuickPlot(prec_rec_fpr, 2, 1, "ROC Plot",
				"False Positive Rate", "True Positive Rate");
		qp.init();

		qp = new MySweetQuickPlot(prec_rec_fpr, 1, 0, "Precision Recall Graph",
				"Recall", "Precision");
		qp.init();
	}
}
