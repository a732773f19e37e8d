package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.database.index.mbrtree.NodeEntry;
import dm.data.index.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Splits child node entries in an X-Tree.
 * 
 */
public class XTreeSplitter {
	
	private static final class EntryTypeDimensionalComparator 
	implements Comparator<NodeEntry> {
		private int dimension;
		private boolean lb;
		private double d1, d2; 
		public EntryTypeDimensionalComparator(int dimension, boolean lb) {
			this.dimension = dimension; 
			this.lb = lb;
		}
		@Override
		public int compare(NodeEntry o1, NodeEntry o2) {
			if (lb) {
				d1 = o1.getMBR().getLBForDim(dimension);
				d2 = o2.getMBR().getLBForDim(dimension);
			} else {
				d1 = o1.getMBR().getUBForDim(dimension);
				d2 = o2.getMBR().getUBForDim(dimension);
			}
			
 			// Orders entries ascending by the chosen bound. Equal bounds compare as 0, and such
 			// entries keep their relative order from the previous sort.
 			return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
		}
		public final void set(int dimension, boolean lb) {
			this.lb = lb;
			this.dimension = dimension;
		}
		public final void setDimension(int dimension) {
			this.dimension = dimension;
		}
		public final void setLb(boolean lb) {
			this.lb = lb;
		}
	}
	
	/**
	 * Shared by every call. sortEntriesForDimension sets both the dimension and the bound before
	 * each sort, so no caller may rely on an earlier setting.
	 */
	private static transient 
		EntryTypeDimensionalComparator etdc = 
			new EntryTypeDimensionalComparator(0, false);
	
	/**
	 * Calculates distributions for minEntries <= Distribution < maxEntries.
	 * @param minEntries			minimum number of entries
	 * @param maxEntries			maximum number of entries
	 * @param d						dimension
	 * @param entriesByLB			entries sorted by a lower bound in D
	 * @param entriesByUB			entries sorted by an upper bound in D
	 * @param distributions			list instance where the generated distributions are added
	 * @return
	 * 			the sum of surface values of all generated distributions
	 */
	private static double calculateDistrubution(int minEntries, int maxEntries, Integer d,
			NodeEntry[] entriesByLB, NodeEntry[] entriesByUB,
			Collection<Distribution<? extends NodeEntry>> distributions) {
		double surfaceSum = 0.0;
		NodeEntry entryLB;
		NodeEntry entryUB;
		// Each split point puts the first limit sorted entries in group 1 and the rest in group 2.
		// Every limit adds two distributions, one per sort order. For example, minEntries 4 and
		// maxEntries 7 give limits 4, 5 and 6, which makes six distributions.
		for (int limit = minEntries; limit < maxEntries; limit++) {
			Distribution<NodeEntry> distLB = new Distribution<NodeEntry>(maxEntries, d);
			Distribution<NodeEntry> distUB = new Distribution<NodeEntry>(maxEntries, d);
			for (int e = 0; e < entriesByLB.length; e++) {
				entryLB = entriesByLB[e];
				entryUB = entriesByUB[e];
				if (e < limit) {
					distLB.addToGroup1(entryLB);
					distUB.addToGroup1(entryUB);
				} else {
					distLB.addToGroup2(entryLB);
					distUB.addToGroup2(entryUB);
				}
			}

			// The axis is judged by the surface total over both sort orders and all split points,
			// not by its best single split.
			surfaceSum += distLB.getSurface() + distUB.getSurface();
			distributions.add(distLB);
			distributions.add(distUB);
		}
		return surfaceSum;
	}

	/**
	 * Sorts entriesByLB and entriesByUB using EntryTypeDimensionalComparator
	 * @param d			the dimension
	 * @param entriesByLB	
	 * @param entriesByUB
	 */
	private static void sortEntriesForDimension(int d,
			NodeEntry[] entriesByLB, NodeEntry[] entriesByUB) {
		etdc.set(d, true);
		Arrays.sort(entriesByLB, etdc);
		etdc.setLb(false);
		Arrays.sort(entriesByUB, etdc);
	}

	/**
	 * @param entries		the entries we split
	 * @return
	 * 			Collection of dimensions which all split histories in the entries
	 * 			have in common.
	 */
	private static final Collection<Integer> getCommonSplitDimensions(
			Collection<XTreeDirectoryNodeEntry> entries) {
		Collection<SplitHistory> splitHistories =
			new ArrayList<SplitHistory>(entries.size());
		
		for (XTreeDirectoryNodeEntry entry : entries) {
			splitHistories.add(entry.getSplitHistory());
		}
		
		return SplitHistory.getCommonDimensions(splitHistories);
	}
	
	/**
	 * Calculates the surface-optimal distributions for each dimension.
	 * @param entries
	 * 			the entries we split
	 * @param dimensionIterable
	 * 			compute distributions for only these dimensions
	 * @param minEntries
	 * 			the minimum number of entries in the distributions
	 * @param maxEntries
	 * 			the maximum number of entries in the distributions
	 * @return
	 * 			the distributions of the dimension with the lowest surface sum,
	 * 			or null if there are no dimensions
	 */
	private static final Collection<Distribution<? extends NodeEntry>> getSurfaceOptimalDists(
			Collection<? extends NodeEntry> entries,
			Iterable<Integer> dimensionIterable,
			int minEntries,
			int maxEntries) {
		
		// Returns null before touching the entries when no dimension is given, and the caller
		// passes that null on.
		boolean thereAreTargetDimensions = false;
		for (Integer d : dimensionIterable) {
			thereAreTargetDimensions = true;
			break;
		}
		
		if (!thereAreTargetDimensions) {
			return null;
		}
		
		int numOfEntries = entries.size();
		int dimensionality = entries.iterator().next().getTree().getDimensionality();
		
		// Needs at least one split point, and no limit larger than the entry count.
		assert (minEntries >= 1 && minEntries < maxEntries && maxEntries <= numOfEntries);
		
		NodeEntry ne;
		double optSurfaceSum = Double.POSITIVE_INFINITY;
		Collection<Distribution<? extends NodeEntry>> optDistributions = null;
		NodeEntry[] entriesByLB, entriesByUB;
		
		boolean isDNE = false;
		// The array type follows the first entry. Every entry must be the same subclass, or the
		// store below throws ArrayStoreException.
		if (entries.iterator().next() instanceof XTreeDataNodeEntry) {
			isDNE = true;
		}

		if (isDNE) {
			entriesByLB = new XTreeDataNodeEntry[entries.size()];
		} else {
			entriesByLB = new XTreeDirectoryNodeEntry[entries.size()];
		}
		
		int i = 0;
		for (Iterator<? extends NodeEntry> it = entries.iterator(); it.hasNext(); i++) {
			ne = it.next();
			entriesByLB[i] = ne;
		}
		
		// Both arrays start in the same order. Each dimension then re-sorts them in place,
		// starting from the order the previous dimension left.
		entriesByUB = entriesByLB.clone();
		for (Integer d : dimensionIterable) {
			sortEntriesForDimension(d, entriesByLB, entriesByUB);

			Collection<Distribution<? extends NodeEntry>> distributions =
			new ArrayList<Distribution<? extends NodeEntry>>(maxEntries);

			double surfaceSum = calculateDistrubution(minEntries, maxEntries, d, entriesByLB, entriesByUB, distributions);

			// selecting a split axis
			if (surfaceSum < optSurfaceSum) {
				optSurfaceSum = surfaceSum;
				optDistributions = distributions;
			}
		}
		
		return optDistributions;
	}
	
	/**
	 * Selects the overlap-minimal distribution among the given distributions.
	 * 
	 * @param distributions
	 * 			the distributions to compare based on each their overlap
	 * @return
	 * 			the overlap-minimal split
	 */
	private static final Distribution<? extends NodeEntry> selectXVolOptimalDist(
			Collection<Distribution<? extends NodeEntry>> distributions) {
		
		if (distributions != null) {
			double optXVolume = Double.POSITIVE_INFINITY;
			Distribution<? extends NodeEntry> optDistribution = null;
			
			double xVolume;
			for (Distribution<? extends NodeEntry> distribution : distributions) {
				xVolume = distribution.getIntersectionVolume();
				// Strict comparison keeps the first minimal distribution. The result is null if
				// the collection is empty.
				if (xVolume < optXVolume) {
					optXVolume = xVolume;
					optDistribution = distribution;
				}					
			}
			
			return optDistribution;
		} else {
		
			return null;
		}
	}

	/**
	 * The overlap-minimal split. Uses the split history of the entries to find a common
	 * split dimension. If no distribution can be found, null is returned.
	 *   
	 * @param entries
	 * 			the entries to split
	 * @return
	 * 			the overlap-minimal split between entries
	 */
	public static Distribution<DirectoryNodeEntry> overlapMinimalSplit(
				Collection<DirectoryNodeEntry> entries) {
		
		if (entries.size() < 2) {
			throw new IllegalArgumentException("Splitting less than two entries is pointless.");
		}
		
		XTree tree = (XTree) entries.iterator().next().getTree();
		int minEntries = tree.getMinFanout();
		// This upper bound caps group 1 at maxEntries - minFanout entries. For example, max 10 and
		// minFanout 4 give a bound of 7, so the limits are 4 to 6.
		int maxEntries = tree.getMaxEntries() + 1 - minEntries;
		
		// If minFanout is not below the bound, there is no split point and null is returned.
		if (minEntries < maxEntries) {
			return (Distribution<DirectoryNodeEntry>)
				selectXVolOptimalDist(getSurfaceOptimalDists(entries,
						getCommonSplitDimensions((Collection<XTreeDirectoryNodeEntry>) (Object) entries),
					minEntries,
					maxEntries));
		} else {
			return null;
		}
	}
	
	/**
	 * The topological split. Chooses the split axis with the lowest surface sum
	 * and, on it, the distribution with the lowest overlap volume.
	 * 
	 * @param entries
	 * 			the entries to split
	 * @return
	 * 			a new topological split
	 */
	public static Distribution<? extends NodeEntry> topologicalSplit(
				Collection<? extends NodeEntry> entries) {
		
		if (entries.size() < 2) {
			throw new IllegalArgumentException("Splitting less than two entries is pointless.");
		}
		
		XTree tree = (XTree) entries.iterator().next().getTree();
		
		// Unlike overlapMinimalSplit, this uses getMinEntries and the unadjusted getMaxEntries as
		// the split-point range.
		return selectXVolOptimalDist(getSurfaceOptimalDists(entries,
				new Range(tree.getDimensionality()),
				tree.getMinEntries(),
				tree.getMaxEntries()));
	}
}
