package ir.beldelix.statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * This class creates a statistical description of a query.
 */
public class StatisticalQueryResult {
	private Logger log = Logger.getLogger(StatisticalQueryResult.class.getName());

	public String query;
	private double[] recallBins = new double[] { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8,
			0.9, 1.0 };
	public ArrayList<PRTuple> pRFixBins;
	public ArrayList<PRTuple> pRAdaptiveBins;
	public double meanAveragePrecision;
	public double nnAccuracy;
	public List<StatisticalQueryResult> subQueryResults = new ArrayList<StatisticalQueryResult>();

	public StatisticalQueryResult() {
	}

	/**
	 * Creates a new <code>StatisticalQueryResult</code> object with the given recall bins for the
	 * given query.
	 * 
	 * @param query
	 * @param recallBins
	 */
	public StatisticalQueryResult(String query, double[] recallBins) {
		setQuery(query);
		setRecallbins(recallBins);
	}

	/**
	 * Creates a new <code>StatisticalQueryResult</code> object with default bins for the given
	 * query.
	 * 
	 * @param query
	 * @param hitArray
	 */
	public StatisticalQueryResult(String query, int[] hitArray) {
		setQuery(query);
		calcHitArray(hitArray);
	}

	/**
	 * Creates a new <code>StatisticalQueryResult</code> object with the given recall bins for the
	 * given query.
	 * 
	 * @param query
	 * @param hitArray
	 * @param recallBins
	 */
	public StatisticalQueryResult(String query, int[] hitArray, double[] recallBins) {
		setQuery(query);
		// The bins must be set before calcHitArray, because the bin arrays are sized from
		// recallBins.
		setRecallbins(recallBins);
		calcHitArray(hitArray);
	}
	
	/**
	 * Create a statistical query result combining the given sub-query results.
	 * 
	 * @param query The query ID
	 * @param subQueryResults
	 */
	public StatisticalQueryResult(String query, List<StatisticalQueryResult> subQueryResults) {
		setQuery(query);
		calcSubQueryResult(subQueryResults);
	}

	/**
	 * @param query
	 * @return this
	 */
	public StatisticalQueryResult setQuery(String query) {
		this.query = query;
		return this;
	}

	/**
	 * @param recallBins
	 * @return this
	 */
	public StatisticalQueryResult setRecallbins(double[] recallBins) {
		if (recallBins == null)
			throw new NullPointerException();
		// The array is kept, not copied. Its last value must be at least 1.0, or the bin search
		// runs past the end.
		this.recallBins = recallBins;
		return this;
	}

	/**
	 * @param hitArray
	 * @return this
	 */
	public StatisticalQueryResult calcHitArray(int[] hitArray) {
		calcPRFixedBins(hitArray);
		calcMAP(hitArray);
		calcNNaccuracy(hitArray);
		return this;
	}
	
	/**
	 * 
	 * @param ranks
	 * @return this
	 */
	public StatisticalQueryResult calcHitArray(List<TieRank> ranks) {
		// nnAccuracy is not computed for tie ranks, so it keeps its current value.
		calcPRFixedBins(ranks);
		calcMAP(ranks);
		return this;
	}
	
	/**
	 * Calculate subresults from the given array.
	 * 
	 * @param subqueryResults List with query results for different descriptors
	 * @return this
	 */
	public StatisticalQueryResult calcSubQueryResult(List<StatisticalQueryResult> subqueryResults) {
		this.subQueryResults = subqueryResults;
		calcSubresults();
		return this;
	}

	private void calcSubresults() {
		nnAccuracy = 0;
		for (StatisticalQueryResult subQueryResult : subQueryResults) {
			nnAccuracy += subQueryResult.nnAccuracy;
		}
		// nnAccuracy and MAP are plain means over the sub-results. An empty list is not allowed,
		// because get(0) below throws.
		nnAccuracy /= subQueryResults.size();
		double map = 0;
		for (StatisticalQueryResult subQueryResult : subQueryResults) {
			map += subQueryResult.meanAveragePrecision;
		}
		this.meanAveragePrecision = map / subQueryResults.size();

		pRFixBins = new ArrayList<PRTuple>();
		// All sub-results must share the first one's recall bins; a longer bin list would overrun
		// prec.
		recallBins = subQueryResults.get(0).recallBins;

		double[] prec = new double[recallBins.length];
		int[] binCount = new int[recallBins.length];

		for (int i = 0; i < recallBins.length; i++) {
			prec[i] = 0;
			binCount[i] = 0;
		}

		for (StatisticalQueryResult subQueryResult : subQueryResults) {
			for (int bin = 0; bin < subQueryResult.pRFixBins.size(); bin++) {
				double binPrec = subQueryResult.pRFixBins.get(bin).precision;
				// PRTuple stores NaN as 0, so the zero test is what skips unreached bins. Each
				// sub-result is weighted by its own sub-result count, or by 1 for a leaf: 0.6 over
				// 3 and 0.2 over 1 give (1.8 + 0.2) / 4 = 0.5.
				if (binPrec != 0 && !Double.isNaN(binPrec)) {
					prec[bin] += binPrec
							* (subQueryResult.subQueryResults.size() > 0 ? subQueryResult.subQueryResults
									.size()
									: 1);
					binCount[bin] += (subQueryResult.subQueryResults.size() > 0 ? subQueryResult.subQueryResults
							.size()
							: 1);
				}
			}
		}

		for (int i = 0; i < recallBins.length; i++) {
			if (binCount[i] == 0)
				pRFixBins.add(new PRTuple(recallBins[i], Double.NaN));
			else
				pRFixBins.add(new PRTuple(recallBins[i], prec[i] / binCount[i]));
		}

		log.finer(this.toString());
	}

	/**
	 * Set the 1NN accuracy to 1 if the first hit is at rank 1, otherwise to 0.
	 * 
	 * @param hitArray
	 */
	private void calcNNaccuracy(int[] hitArray) {
		if (hitArray.length != 0 && hitArray[0] == 1)
			nnAccuracy = 1;
		else
			nnAccuracy = 0;
	}

	/**
	 * Calculate Mean Average Precision (MAP) using the fitting formula.
	 * 
	 * @param hitArray
	 */
	private void calcMAP(int[] hitArray) {
		double map = 0;
		for (int i = 0; i < hitArray.length; i++) {
			// The precision at the i-th hit is (i+1)/rank, so ranks must be 1-based and ascending;
			// for example ranks 1 and 3 give (1/1 + 2/3) / 2 = 0.8333.
			map += (i + 1) / (double) hitArray[i];
		}
		meanAveragePrecision = (hitArray.length == 0) ? 0 : map / hitArray.length;
	}

	/**
	 * Calculate Mean Average Precision (MAP) using the number of hits, which can be inconsistent.
	 * 
	 * @param tieRanks
	 */
	private void calcMAP(List<TieRank> tieRanks) {
		double map = 0;
		double totalTargets = 0;
		double hits = 0;
		double total = 0;

		for (Iterator<TieRank> it = tieRanks.iterator(); it.hasNext();) {
			TieRank tieRank = (TieRank) it.next();
			totalTargets += tieRank.getHits();
		}

		for (Iterator<TieRank> it = tieRanks.iterator(); it.hasNext();) {
			TieRank tieRank = (TieRank) it.next();

			hits += tieRank.getHits(); // assume best ranking for the hits
			// For example, rank 4 with size 3 gives 5, and rank 4 with size 2 gives round(4.5) =
			// 5.
			total = (int) Math.round(tieRank.getRank() + (tieRank.getSize() - 1.) / 2.);
			// Each hit in the group is counted with the precision at that position.
			map += tieRank.getHits() * hits / total;

			// Once all targets are found, later groups have no hits, so stopping changes nothing.
			if (hits == totalTargets)
				break;
		}
		// This divides by the total hits, not by the number of groups.
		meanAveragePrecision = (tieRanks.size() == 0) ? 0 : map / totalTargets;
	}

	/**
	 * 
	 * @param hitArray
	 */
	private void calcPRAdaptiveBins(int[] hitArray) {
		pRFixBins = new ArrayList<StatisticalQueryResult.PRTuple>();
		int hitCount = 0;
		double prec = 0, rec = 0;
		int binCount = 0;

		if (hitArray.length != 0) {
			for (int rank = hitArray[0]; rank <= hitArray[hitArray.length - 1]; rank++) {
				if (hitArray[rank] == rank) {
					if (rank != hitArray[0])
						pRFixBins.add(new PRTuple(rec, prec / binCount));
					prec = 0;
					binCount = 0;
					hitCount++;
				}
				rec = hitCount / hitArray.length;
				prec += hitCount / rank;
				binCount++;
			}
		}
		pRFixBins.add(new PRTuple(1., hitArray.length / hitArray[hitArray.length]));
	}

	/**
	 * Calculate fixed recall bins for the given array of ranks of the correct results.
	 * 
	 * @param hitArray Array containing the ranks for the correct answer(s)
	 */
	private void calcPRFixedBins(int[] hitArray) {
		int hitCount = 0;
		double prec, rec = 0;
		int[] binCount = new int[recallBins.length];
		double[] precision = new double[recallBins.length];

		if (hitArray.length != 0) {
			// Every rank from the first hit to the last is visited, hit or not. hitArray must be
			// ascending without duplicates for hitBin to follow it, and ranks before the first hit
			// are not counted.
			for (int rank = hitArray[0], hitBin = 0; rank <= hitArray[hitArray.length - 1]; rank++) {
				int bin = 0;
				if (hitArray[hitBin] == rank) {
					hitCount++;
					hitBin++;
				}
				// For example, hits at 1 and 3 with the default bins: ranks 1 and 2 (recall 0.5)
				// land in bin 0.5 with mean (1 + 0.5) / 2 = 0.75, and rank 3 lands in bin 1.0 with
				// 2/3.
				prec = (double) hitCount / rank;
				rec = (double) hitCount / hitArray.length;
				// Picks the first bin whose bound is at least the recall.
				while (recallBins[bin] < rec) // find correct recall range
					bin++;
				binCount[bin]++;
				precision[bin] += prec;
			}
		}

		pRFixBins = new ArrayList<PRTuple>();
		for (int i = 0; i < recallBins.length; i++) {
			// Bins that no rank reached stay 0 here, unlike the tie-rank version, which uses NaN.
			if (binCount[i] > 0)
				precision[i] /= binCount[i];
			pRFixBins.add(new StatisticalQueryResult.PRTuple(recallBins[i], precision[i]));
		}
	}

	/**
	 * Calculate precision and recall for fixed bins.
	 * 
	 * @param tieRanks
	 */
	private void calcPRFixedBins(List<TieRank> tieRanks) {
		int totalHits = 0;
		int total = 0;
		int totalTargets;
		double prec, rec = 0;
		int bin;

		totalTargets = 0;
		for (Iterator<TieRank> it = tieRanks.iterator(); it.hasNext();) {
			TieRank type = (TieRank) it.next();
			totalTargets += type.getHits();
		}

		int[] binCount = new int[recallBins.length];
		double[] precision = new double[recallBins.length];

		for (Iterator<TieRank> it = tieRanks.iterator(); it.hasNext();) {
			TieRank tieRank = (TieRank) it.next();

			totalHits += tieRank.getHits(); // assume best ranking for the hits
			total = (int) Math.round(tieRank.getRank() + (tieRank.getSize() - 1.) / 2.);
			prec = (double) totalHits / total;
			rec = (double) totalHits / totalTargets;

			bin = 0;
			while (recallBins[bin] < rec) // find correct recall range
				bin++;

			// Bins are weighted by the hits in each group, so a group of three hits counts three
			// times.
			binCount[bin] += tieRank.getHits();
			precision[bin] += prec * tieRank.getHits();
		}

		pRFixBins = new ArrayList<StatisticalQueryResult.PRTuple>();

		for (int i = 0; i < recallBins.length; i++) {
			if (binCount[i] > 0)
				precision[i] /= binCount[i];
			else {
				// recall bin not achieved
				assert precision[i] == 0;
				// PRTuple turns this NaN into 0, so callers see 0 for unreached bins.
				precision[i] = Double.NaN;
			}

			pRFixBins.add(new StatisticalQueryResult.PRTuple(recallBins[i], precision[i]));
		}
	}

	/**
	 * Print an output string.
	 */
	@Override
	public String toString() {
		String result;
		result = "Precision-Recall Analysis for " + query + "\n";
		// pRFixBins is null until a calc method has run, so one must be called first.
		for (PRTuple t : pRFixBins) {
			result += t.toString() + "\n";
		}
		result += String.format(Locale.US, "MAP  : %.4f ", meanAveragePrecision);
		result += String.format(Locale.US, "\n 1NN-Accuracy  : %.4f ", nnAccuracy);
		return result;
	}

	/**
	 * Print the results for all subqueries
	 * 
	 * @return a table with the precision per recall bin and the MAP of every sub-query
	 */
	public String subResultsToString() {
		String out = "Statistics for " + query;
		out += "\nQuery ";
		for (int recallStep = 0; recallStep < recallBins.length; recallStep++)
			out += String.format(Locale.US, "%.4f ", recallBins[recallStep]);
		out += "MAP";
		for (StatisticalQueryResult sqr : subQueryResults) {
			// Print results for sub-queries
			out += "\n" + sqr.query + " ";
			for (int recallStep = 0; recallStep < recallBins.length; recallStep++)
				out += String.format(Locale.US, "%1.4f ", sqr.pRFixBins.get(recallStep).precision);
			out += String.format(Locale.US, "%.4f ", sqr.meanAveragePrecision);
		}
		return out;
	}

	/**
	 * Class holding a pair of recall and precision with external access to the member variables.
	 * 
	 */
	public class PRTuple {
		/**
		 * If precision is NaN, set it to zero
		 */
		public final double recall, precision;

		/**
		 * Calls with a double precision box to this overload, so every tuple built from double
		 * arithmetic has NaN replaced by 0.
		 */
		private PRTuple(double recall, Double precision) {
			// update NaN precision to zero
			this.precision = precision.isNaN() ? 0. : precision;
			this.recall = recall;
		}

		private PRTuple(double recall, Integer precision) {
			this.precision = precision;
			this.recall = recall;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "%.2f : %2.4f", recall, precision);
		}
	}
}
