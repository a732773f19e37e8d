package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.gaussian.GaussTools;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.database.index.mbrtree.NodeEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Utility methods.
 */
public class GTreeTools  {

	/**
	 * Splits a given list of <code>NodeEntry</code>s into two groups
	 * at the median of one dimension, choosing the dimension that minimizes
	 * the sum of the hull integrals of both groups.
	 * @param entries The entries whose MBRs should be split.
	 * @return Distribution of the MBR entries.
	 */
	public static Distribution<? extends NodeEntry> gtreeSplit(
			Collection<? extends NodeEntry> entries) {
		int numOfEntries = entries.size();

		
		if (numOfEntries < 2) {
			throw new IllegalArgumentException(
			"Splitting less than two entries is pointless.");
		}

		GTree tree = 
			(GTree)entries.iterator().next().getTree();
		
		double optIntegralSum = Double.POSITIVE_INFINITY;
		Distribution<? extends NodeEntry> optDistribution = null;
		final int dimensionality = tree.getDimensionality();
		
		for (int d = 0; d < dimensionality; d++) {
			ArrayList<NodeEntry> entriesByCenter = 
				new ArrayList<NodeEntry>(entries);
			Collections.sort(
					entriesByCenter, 
					new GaussTools.EntryTypeDimensionalMiddleComparator(d));

			int medianPos = (numOfEntries+1)/2;
			
			// Create distribution
			Distribution<NodeEntry> distribution = 
				new Distribution<NodeEntry>(medianPos, d);
			
			// Group1
			for (int i = 0; i < medianPos; i++) {
				distribution.addToGroup1(entriesByCenter.get(i));
			}

			// Group2	
			for (int i = medianPos; i < numOfEntries; i++) {
				distribution.addToGroup2(entriesByCenter.get(i));
			}
			
			double integralSum = 
				GaussTools.mbrHullIntegral(distribution.getMBR1()) + 
				GaussTools.mbrHullIntegral(distribution.getMBR2());
			
			// Check if best
			if (integralSum < optIntegralSum) {
				optIntegralSum = integralSum;
				optDistribution = distribution;
			}
		}

	
		return optDistribution;
	}

}
