package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.index.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * This class can be used to obtain several possible
 * {@link XDistribution}s for a given node. It utilizes and holds a
 * {@link Comparator} working on two values, but only compares one at a time.
 * 
 * @see EntryTypeDimensionalComparator
 * 
 */
public class XSplitter {
	/**
	 * A comparator which compares two double values calculated from a
	 * dimension.
	 */
	private final static class EntryTypeDimensionalComparator implements
			Comparator<XNodeEntry<?>> {
		private int dimension;
		private boolean lb;

		public EntryTypeDimensionalComparator(int i, boolean b) {
			this.dimension = i;
			this.lb = b;
		}

		private double d1, d2;

		@Override
		public int compare(XNodeEntry<?> o1, XNodeEntry<?> o2) {
			if (lb) {
				d1 = o1.getMBR().getLBForDim(dimension);
				d2 = o2.getMBR().getLBForDim(dimension);
			} else {
				d1 = o1.getMBR().getUBForDim(dimension);
				d2 = o2.getMBR().getUBForDim(dimension);
			}

			return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
		}

		public final void set(int dim, boolean l) {
			this.lb = l;
			this.dimension = dim;
		}

		public final void setDimension(int dimension) {
			this.dimension = dimension;
		}

		public final void setLb(boolean lb) {
			this.lb = lb;
		}
	}

	/** Shared comparator, reconfigured before each sorting. */
	private static transient EntryTypeDimensionalComparator etdc = new EntryTypeDimensionalComparator(
			0, false);

	/**
	 * This method should <b>only</b> be called whenever a sorting has been
	 * performed already, because it relies on a previously configured
	 * {@link Comparator}.
	 */
	private static <T extends DataObject&MbrObject> double generateDistributionsAndSurfaceSums(
			int m, int M, Integer d, XNodeEntry<T>[] entriesByLB,
			XNodeEntry<T>[] entriesByUB,
			Collection<XDistribution<? extends XNodeEntry<T>>> distributions) {
		double surfaceSum = 0;

		for (int k = m; k <= M; k++) {
			XDistribution<XNodeEntry<T>> distLB = new XDistribution<XNodeEntry<T>>(
					M, d);
			XDistribution<XNodeEntry<T>> distUB = new XDistribution<XNodeEntry<T>>(
					M, d);
			XNodeEntry<T> entryLB, entryUB;

			for (int e = 0; e < entriesByLB.length; e++) {
				entryLB = entriesByLB[e];
				entryUB = entriesByUB[e];

				if (e < k) {
					distLB.addToGroup1(entryLB);
					distUB.addToGroup1(entryUB);
				} else {
					distLB.addToGroup2(entryLB);
					distUB.addToGroup2(entryUB);
				}
			}

			surfaceSum += distLB.getSurface() + distUB.getSurface();

			distributions.add(distLB);
			distributions.add(distUB);

		}

		return surfaceSum;
	}

	/**
	 * This method should <b>only</b> be called whenever a sorting has been
	 * performed already, because it relies on a previously configured
	 * {@link Comparator}.
	 */
	private static <T extends DataObject&MbrObject> XDistribution<? extends XNodeEntry<T>> getBestXVolDistribution(
			int m, int M, Integer d, XNodeEntry<T>[] entriesByLB,
			XNodeEntry<T>[] entriesByUB, double[] bestOverlapAndVolume) {
		XDistribution<? extends XNodeEntry<T>> best = null;

		for (int k = m; k <= M; k++) {
			XDistribution<XNodeEntry<T>> distLB = new XDistribution<XNodeEntry<T>>(
					M, d);
			XDistribution<XNodeEntry<T>> distUB = new XDistribution<XNodeEntry<T>>(
					M, d);
			XNodeEntry<T> entryLB, entryUB;

			for (int e = 0; e < entriesByLB.length; e++) {
				entryLB = entriesByLB[e];
				entryUB = entriesByUB[e];

				if (e < k) {
					distLB.addToGroup1(entryLB);
					distUB.addToGroup1(entryUB);
				} else {
					distLB.addToGroup2(entryLB);
					distUB.addToGroup2(entryUB);
				}
			}

			double iv = distLB.getIntersectionVolume();
			if (iv < bestOverlapAndVolume[0]) {
				bestOverlapAndVolume[0] = iv;
				best = distLB;
				bestOverlapAndVolume[1] = Double.NaN;
			} else if (iv == bestOverlapAndVolume[0]) {
				double vol = distLB.getMBR1().getVolume();
				vol += distLB.getMBR2().getVolume();
				if (Double.isNaN(bestOverlapAndVolume[1]))
					bestOverlapAndVolume[1] = best.getMBR1().getVolume()
							+ best.getMBR2().getVolume();
				if (vol < bestOverlapAndVolume[1]) {
					bestOverlapAndVolume[0] = iv;
					bestOverlapAndVolume[1] = vol;
					best = distLB;
				}
			}

			iv = distUB.getIntersectionVolume();
			if (iv < bestOverlapAndVolume[0]) {
				bestOverlapAndVolume[0] = iv;
				best = distUB;
				bestOverlapAndVolume[1] = Double.NaN;
			} else if (iv == bestOverlapAndVolume[0]) {
				double vol = distUB.getMBR1().getVolume();
				vol += distUB.getMBR2().getVolume();
				if (Double.isNaN(bestOverlapAndVolume[1]))
					bestOverlapAndVolume[1] = best.getMBR1().getVolume()
							+ best.getMBR2().getVolume();
				if (vol < bestOverlapAndVolume[1]) {
					bestOverlapAndVolume[0] = iv;
					bestOverlapAndVolume[1] = vol;
					best = distUB;
				}
			}
		}

		return best;
	}

	private static <T extends DataObject&MbrObject> void sortEntriesForDimension(int d,
			XNodeEntry<T>[] entriesByLB, XNodeEntry<T>[] entriesByUB) {
		etdc.set(d, true);
		Arrays.sort(entriesByLB, etdc);
		etdc.setLb(false);
		Arrays.sort(entriesByUB, etdc);
	}

	/**
	 * Returns a {@link Collection} of {@link Integer}s to sort the given
	 * entries by.
	 */
	private static final <T extends DataObject&MbrObject> Collection<Integer> getCommonSplitDimensions(
			Collection<XDirectoryNodeEntry<T>> entries) {
		Collection<SplitHistory> splitHistories = new ArrayList<SplitHistory>(
				entries.size());
		for (XDirectoryNodeEntry<T> entry : entries)
			splitHistories.add(entry.getSplitHistory());

		return SplitHistory.getCommonDimensions(splitHistories);
	}

	private static final <T extends DataObject&MbrObject> XDistribution<? extends XNodeEntry<T>> getXVolOptimalDist(
			Collection<? extends XNodeEntry<T>> entries,
			Iterable<Integer> dimensionIterable, int minEntries, int maxEntries) {
		XDistribution<? extends XNodeEntry<T>> optDistribution = null;
		double optIntVol = Double.MAX_VALUE, optVolume = Double.MAX_VALUE;

		if (!dimensionIterable.iterator().hasNext())
			// no splits possible -> invalid arguments
			return optDistribution;

		final int numOfEntries = entries.size();

		assert minEntries >= 1 && minEntries < maxEntries
				&& maxEntries <= numOfEntries;

		boolean isDNE = false;
		if (entries.iterator().next() instanceof XDataNodeEntry)
			isDNE = true;

		XNodeEntry<T>[] entriesByLB;
		if (isDNE)
			entriesByLB = new XDataNodeEntry[entries.size()];
		else
			entriesByLB = new XDirectoryNodeEntry[entries.size()];
		int i = 0;
		for (XNodeEntry<T> ne : entries)
			entriesByLB[i++] = ne;

		XNodeEntry<T>[] entriesByUB = entriesByLB.clone();
		XNodeEntry<T>[] entriesByLBRev = null, entriesByUBRev = null;
		if (maxEntries <= entries.size() / 2)
			if (isDNE) {
				entriesByLBRev = new XDataNodeEntry[entries.size()];
				entriesByUBRev = new XDataNodeEntry[entries.size()];
			} else {
				entriesByLBRev = new XDirectoryNodeEntry[entries.size()];
				entriesByUBRev = new XDirectoryNodeEntry[entries.size()];
			}

		/*
		 * ChooseSplitAxis
		 */
		for (Integer d : dimensionIterable) {
			// sort the entries by different orders

			// entries are sorted by lower bound AND by upper bound
			sortEntriesForDimension(d, entriesByLB, entriesByUB);

			/*
			 * Try the sorting in reverse direction, too, but only if the
			 * maximum splittable number M is at most the number of entries
			 * divided by 2.
			 */

			// choose index with smallest intersection/overlap
			// on distribution or the best area, respectively
			// for the current d
			double[] bestOverlapAndVolume = new double[] { optIntVol, optVolume };
			XDistribution<? extends XNodeEntry<T>> distr = getBestXVolDistribution(
					minEntries, maxEntries, d, entriesByLB, entriesByUB,
					bestOverlapAndVolume);

			if (bestOverlapAndVolume[0] < optIntVol) {
				optDistribution = distr;
				optIntVol = bestOverlapAndVolume[0];
				if (Double.isNaN(bestOverlapAndVolume[1]))
					bestOverlapAndVolume[1] = optDistribution.getMBR1()
							.getVolume() + optDistribution.getMBR2().getVolume();
				optVolume = bestOverlapAndVolume[1];

			} else if (bestOverlapAndVolume[0] == optIntVol
					&& bestOverlapAndVolume[1] < optVolume) {
				optDistribution = distr;
				optIntVol = bestOverlapAndVolume[0];
				optVolume = bestOverlapAndVolume[1];
			}

			if (maxEntries <= entries.size() / 2) {
				for (int j = 0; j < entriesByUB.length; j++) {
					entriesByUBRev[entries.size() - 1 - j] = entriesByUB[j];
					entriesByLBRev[entries.size() - 1 - j] = entriesByLB[j];
				}

				// and once again the reversed order
				distr = getBestXVolDistribution(minEntries, maxEntries, d,
						entriesByLBRev, entriesByUBRev, bestOverlapAndVolume);

				if (bestOverlapAndVolume[0] < optIntVol) {
					optDistribution = distr;
					optIntVol = bestOverlapAndVolume[0];
					if (Double.isNaN(bestOverlapAndVolume[1]))
						bestOverlapAndVolume[1] = optDistribution.getMBR1()
								.getVolume()
								+ optDistribution.getMBR2().getVolume();
					optVolume = bestOverlapAndVolume[1];

				} else if (bestOverlapAndVolume[0] == optIntVol
						&& bestOverlapAndVolume[1] < optVolume) {
					optDistribution = distr;
					optIntVol = bestOverlapAndVolume[0];
					optVolume = bestOverlapAndVolume[1];
				}
			}
		}

		return optDistribution;
	}

	/**
	 * Computes all possible distributions for each given dimension and
	 * returns those of the dimension with the smallest sum of surfaces.
	 * 
	 * @return the distributions of the surface-optimal dimension, or
	 *         <code>null</code> if no dimension is given
	 */
	private static final <T extends DataObject&MbrObject> Collection<XDistribution<? extends XNodeEntry<T>>> getSurfaceOptimalDists(
			Collection<? extends XNodeEntry<T>> entries,
			Iterable<Integer> dimensionIterable, int minEntries, int maxEntries) {

		if (!dimensionIterable.iterator().hasNext())
			// no splits possible -> invalid arguments
			return null;

		int d;
		final int numOfEntries = entries.size();

		assert minEntries >= 1 && minEntries < maxEntries
				&& maxEntries <= numOfEntries;

		double optSurfaceSum = Double.POSITIVE_INFINITY;
		Collection<XDistribution<? extends XNodeEntry<T>>> optDistributions = null;

		boolean isDNE;
		if (entries.iterator().next() instanceof XDataNodeEntry)
			isDNE = true;
		else
			isDNE = false;

		XNodeEntry<T>[] entriesByLB;
		if (isDNE)
			entriesByLB = new XDataNodeEntry[entries.size()];
		else
			entriesByLB = new XDirectoryNodeEntry[entries.size()];
		int i = 0;
		for (XNodeEntry<T> ne : entries)
			entriesByLB[i++] = ne;

		XNodeEntry<T>[] entriesByUB = entriesByLB.clone();
		XNodeEntry<T>[] entriesByLBRev = null, entriesByUBRev = null;
		if (maxEntries <= entries.size() / 2) {
			if (isDNE) {
				entriesByLBRev = new XDataNodeEntry[entries.size()];
				entriesByUBRev = new XDataNodeEntry[entries.size()];
			} else {
				entriesByLBRev = new XDirectoryNodeEntry[entries.size()];
				entriesByUBRev = new XDirectoryNodeEntry[entries.size()];
			}
		}

		/*
		 * Choose split axis
		 */
		for (Integer dim : dimensionIterable) {
			// sort the entries by different orders
			d = dim;

			// entries are sorted by lower bound AND by upper bound
			sortEntriesForDimension(d, entriesByLB, entriesByUB);

			/*
			 * Try the sorting in reverse direction, too, but only if the
			 * maximum splittable number M is at most the number of entries
			 * divided by 2.
			 */

			Collection<XDistribution<? extends XNodeEntry<T>>> distributions = new ArrayList<XDistribution<? extends XNodeEntry<T>>>(
					maxEntries);
			double surfaceSum = generateDistributionsAndSurfaceSums(minEntries,
					maxEntries, d, entriesByLB, entriesByUB, distributions);

			if (maxEntries <= entries.size() / 2) {
				for (int j = 0; j < entriesByUB.length; j++) {
					entriesByUBRev[entries.size() - 1 - j] = entriesByUB[j];
					entriesByLBRev[entries.size() - 1 - j] = entriesByLB[j];
				}

				surfaceSum += generateDistributionsAndSurfaceSums(minEntries,
						maxEntries, d, entriesByLBRev, entriesByUBRev,
						distributions);
			}

			if (surfaceSum < optSurfaceSum) {
				optSurfaceSum = surfaceSum;
				optDistributions = distributions;
			}
		}

		return optDistributions;
	}

	/**
	 * Choose the distribution with the minimum overlap. If multiple
	 * distributions have the same overlap, they are compared by the sum of
	 * their volumes and the one with the lower volume is chosen.
	 * 
	 * @return the distribution with the minimum overlap
	 */
	private static final <T extends DataObject&MbrObject> XDistribution<? extends XNodeEntry<T>> selectXVolOptimalDist(
			Collection<XDistribution<? extends XNodeEntry<T>>> distributions) {

		if (distributions == null)
			return null;

		// choose index with smallest intersection/overlap
		double optXVolume = Double.POSITIVE_INFINITY, xVolume;
		XDistribution<? extends XNodeEntry<T>> optDistribution = null;
		double optVolume = Double.POSITIVE_INFINITY, vol;

		for (XDistribution<? extends XNodeEntry<T>> dist : distributions) {
			xVolume = dist.getIntersectionVolume();
			if (xVolume < optXVolume) {
				// overlap is smaller
				optXVolume = xVolume;
				optDistribution = dist;
				optVolume = Double.NaN;
			} else if (xVolume == optXVolume) {
				// second opinion: compare by sum of volume
				vol = dist.getMBR1().getVolume();
				vol += dist.getMBR2().getVolume();
				if (Double.isNaN(optVolume)) {
					optVolume = optDistribution.getMBR1().getVolume();
					optVolume += optDistribution.getMBR2().getVolume();
				}
				if (vol < optVolume) {
					optXVolume = xVolume;
					optVolume = vol;
					optDistribution = dist;
				}
			}
		}

		return optDistribution;
	}

	/**
	 * Performs an overlap-minimal split which only considers the dimensions
	 * common to the split histories of all given entries. The best
	 * distribution is the one with minimal overlap and volume among the
	 * distributions of the surface-optimal dimension.
	 * 
	 * @param <T>
	 *            the type of the data,T extends {@link DataObject} & {@link MbrObject}
	 * 
	 * @param entries
	 *            the {@link XDirectoryNodeEntry}s to split
	 * @return the chosen distribution, or <code>null</code> if none is
	 *         possible
	 */
	public static <T extends DataObject&MbrObject> XDistribution<XDirectoryNodeEntry<T>> overlapMinimalSplit(
			Collection<XDirectoryNodeEntry<T>> entries) {
		if (entries.size() < 2)
			throw new IllegalArgumentException(
					"Splitting less than two entries is pointless.");

		XTree<T> tree = entries.iterator().next().getTree();
		int minEntries = tree.getMinFanout();
		int maxEntries = tree.getMaxEntries() + 1 - tree.getMinFanout();

		if (minEntries >= maxEntries)
			return null;

		return (XDistribution) selectXVolOptimalDist(getSurfaceOptimalDists(entries,
				getCommonSplitDimensions(entries), minEntries, maxEntries - 1));
	}

	/**
	 * This is the old algorithm used for getting
	 * {@link XSplitter#overlapMinimalSplit}
	 */
	public static <T extends DataObject&MbrObject> XDistribution<XDirectoryNodeEntry<T>> old_overlapMinimalSplit(
			Collection<XDirectoryNodeEntry<T>> entries) {
		if (entries.size() < 2)
			throw new IllegalArgumentException(
					"Splitting less than two entries is pointless.");

		XTree<T> tree = entries.iterator().next().getTree();
		int minEntries = tree.getMinFanout();
		int maxEntries = tree.getMinEntries();

		if (minEntries >= maxEntries)
			return null;

		return (XDistribution) selectXVolOptimalDist(getSurfaceOptimalDists(entries,
				getCommonSplitDimensions(entries), minEntries, maxEntries - 1));
	}

	/**
	 * Performs a topological split as known from the R*-, R+- and X-tree.
	 * This works with the simple sum of margins over all possible
	 * distributions. The best distribution is then calculated with the minimal
	 * overlap and volume.
	 * 
	 * @param <T>
	 *            the type of the data,T extends {@link DataObject} & {@link MbrObject}
	 * 
	 * @param entries
	 *            the entries, can be either {@link XDirectoryNodeEntry}s
	 *            or {@link XDataNodeEntry}s
	 * @return the chosen distribution
	 */
	public static <T extends DataObject&MbrObject, E extends XNodeEntry<T>> XDistribution<E> topologicalSplit(
			Collection<E> entries) {
		if (entries.size() < 2)
			throw new IllegalArgumentException(
					"Splitting less than two entries is pointless.");

		XTree<T> tree = entries.iterator().next().getTree();

		return (XDistribution) selectXVolOptimalDist(getSurfaceOptimalDists(entries, new Range(
				tree.getDimensionality()), tree.getMinEntries(),
				tree.getMaxEntries() - tree.getMinEntries() + 1));
	}

}
