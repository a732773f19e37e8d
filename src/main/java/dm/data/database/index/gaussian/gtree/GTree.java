/*
 * Gaussian tree index over MBR-bounded objects, sized by the entry limits m and M. insert hands
 * each object to the root node and builds a new two-child root when the root overflows. rangeQuery
 * and knnQuery both start by resetting the access counters, then open pages best-first by their
 * maximal probability against the query point. They use two key-sorted queues, one of candidate
 * data entries and one of pages still to open, and wrap hits through buildResultItem.
 * dumpTextToStream prints the node hierarchy with fill ratios relative to M.
 */
package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.gaussian.GaussTools;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeEntry;
import dm.data.index.util.pq.KVPQEntry;
import dm.data.index.util.pq.KVPriorityQueue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class GTree extends MBRTree {

	private static final long serialVersionUID = Long.parseLong("$Rev: 187 $".replaceAll("\\D+", ""));

	/**
	 * Tree setting
	 */
	private int minEntries;
	private int maxEntries; 

	/**
	 * Statistics
	 */
	private int size = 0;
	private int height = 0;

	private static Logger logger = Logger.getLogger("xtree");

	/**
	 * set the configuration for this instance.
	 * @param m the min-entry size.
	 * @param M the max-entry size
	 */
	private void init(int m, int M) {
		minEntries = m;
		maxEntries = M;

		// check arguments
		if ( m < 2 ) {
			throw new IllegalArgumentException("m must be >= 2");
		}
		if ( M < m ) {
			throw new IllegalArgumentException("M must be >= m");
		}
	}
	
	/**
	 * Create a tree stored at the specified path.
	 * 
	 * @param filepath the path to the tree.
	 * @param m the min-entry size.
	 * @param M the max-entry size
	 * @param d the tree dimension.
	 */
	public GTree(String filepath, int m, int M, int d) throws IOException {
		// The superclass is given twice the dimension, so d=1 passes 2.
		super(filepath, new GTreeNodeFactory(), d*2);
		init(m,M);
		// update() runs only after init has set and checked m and M.
		update();
	}

	/**
	 * @param m the min-entry size.
	 * @param M the max-entry size
	 * @param d the tree dimension.
	 */
	public GTree(int m, int M, int d) {
		super(new GTreeNodeFactory(), d*2);
		init(m,M);
	}

	public static GTree loadGTree(String filepath) throws IOException{
		// The cast throws ClassCastException if the file holds a tree of another MBRTree subclass.
		return (GTree) MBRTree.load(filepath);
	}

	@Override
	public int getEstNumberOfEntries() {
		// The estimate is the node capacity M.
		return maxEntries;
	}

	/**
	 * how many EntryObjects do we allow (not) to add to a Node ?
	 */
	public int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * how many EntryObjects do we have to add to a Node at least ?
	 */
	public int getMinEntries() {
		return minEntries;
	}

	@Override
	public GTreeNodeFactory getNodeFactory() {
		return (GTreeNodeFactory) super.getNodeFactory();
	}

	/**
	 * Adds an object to the database.
	 */
	@Override
	public void insert(MbrObject data) throws IOException {
		logger.fine("Inserting new data object");
		resetAccessCounters();
		GTreeNodeFactory factory = getNodeFactory();

		// Insert data to root (if possible)
		DirectoryNodeEntry priorRootEntry = getRootEntry();
		Node priorRootNode  = priorRootEntry.getNode();
		// A non-null result is treated as an overflow: it becomes the sibling placed next to the
		// old root under a new root.
		DirectoryNodeEntry newEntry = priorRootNode.addDataEntry( factory.createDataNodeEntry(data) );

		if (newEntry!= null) {

			logger.info("Root node overflowed, creating new directory node.");
			GTreeDirectoryNode rootNode = factory.createDirectoryNode();
			rootNode.addChild(priorRootEntry);
			rootNode.addChild(newEntry);

			// Root node overflow, creating new directory node
			GTreeDirectoryNodeEntry newRootEntry = rootNode.getParentEntry();
			// The new root starts with exactly two children, the old root and the returned
			// sibling.
			newRootEntry.setSize(2);
			setRootEntry(newRootEntry);

			// making root persistent
			priorRootNode.update();
			newRootEntry.getNode().update();
			rootNode.update();
			this.update();
			// height grows only on a root overflow; size grows on every insert.
			height++;
		}
		size++;
	}

	/**
	 * The probability is fixed when the item is built, while getData reads through the entry on
	 * each call and may throw IOException.
	 */
	private GTreeResultItem buildResultItem(final double probability, final GTreeDataNodeEntry entry) {
		final double probabilityFinal = probability;
		final GTreeDataNodeEntry entryFinal = entry;
		return new GTreeResultItem() {
			@Override
			public MbrObject getData() throws IOException {
				return entryFinal.getData();
			}
			@Override
			public double getProbability() {
				return probabilityFinal;
			}
		};
	}
	
	/**
	 * A Gaussian Range Query in @epsilon@-probability range.
	 */
	public List<GTreeResultItem> rangeQuery(GTreePoint queryPoint, double epsilon)
	  throws IOException {
		resetAccessCounters();

		// Both bounds are inclusive, so 0 and 1 are accepted.
		if (epsilon<0.0 || epsilon>1.0)
			throw new IllegalArgumentException("epsilon must be in [0,1]."); 

		KVPriorityQueue<Double, GTreeDataNodeEntry> candidates
		        = new KVPriorityQueue<Double, GTreeDataNodeEntry>(KVPriorityQueue.Sort.ASC);
		KVPriorityQueue<Double, GTreeDirectoryNodeEntry> activePages
		        = new KVPriorityQueue<Double, GTreeDirectoryNodeEntry>(KVPriorityQueue.Sort.DESC);

		GTreeDirectoryNodeEntry curEntry = (GTreeDirectoryNodeEntry) getRootEntry();
		MBR curMBR = curEntry.getMBR();
		int curSize = curEntry.size();
		// The whole tree's bound is the root MBR's bound times its entry count, e.g. size 4 with
		// min 0.1 and max 0.5 gives minSum 0.4 and maxSum 2.0.
		double minSum = GaussTools.minProbabilityVsPoint(curMBR,queryPoint.getPoint()) * curSize;
		double maxSum = GaussTools.maxProbabilityVsPoint(curMBR,queryPoint.getPoint()) * curSize;
		double sum = 0;

		// The root is queued with infinite priority so it is opened first.
		activePages.add(Double.POSITIVE_INFINITY,curEntry);

		do {
			curEntry = activePages.removeV();
			curMBR = curEntry.getMBR();
			curSize = curEntry.size();
			// Subtracting the opened page's contribution before adding its children keeps minSum
			// and maxSum summed over queued pages only. In the example above both return to 0 on
			// the first pass.
			minSum -= GaussTools.minProbabilityVsPoint(curMBR,queryPoint.getPoint()) * curSize;
			maxSum -= GaussTools.maxProbabilityVsPoint(curMBR,queryPoint.getPoint()) * curSize;

			final Node curNode = curEntry.getNode();
			if (curNode.isLeaf()) { // contains data objects
				for (DataNodeEntry entry : ((GTreeDataNode) curNode).getChildEntries()) {
					double p = GaussTools.maxProbabilityVsPoint(entry.getMBR(),queryPoint.getPoint());
					candidates.add(p,(GTreeDataNodeEntry) entry);
					// Values from leaf entries go into sum, which is never reduced, so minSum +
					// sum and maxSum + sum combine exact leaf values with bounds for unopened
					// pages.
					sum += p;
				}
			} else {  // contains directory entries
				for (DirectoryNodeEntry entry : ((GTreeDirectoryNode) curNode).getChildEntries()) {
					final MBR entryMBR = entry.getMBR();
					final double probability = GaussTools.maxProbabilityVsPoint(entryMBR,queryPoint.getPoint());
					final int size = ((GTreeDirectoryNodeEntry)entry).size();
					activePages.add(probability,(GTreeDirectoryNodeEntry)entry);
					minSum += GaussTools.minProbabilityVsPoint(entryMBR,queryPoint.getPoint()) * size;
					maxSum += probability * size;
				}
			}

			// pruning
			while (!candidates.isEmpty()
					&& (candidates.elementK() / (minSum + sum) < epsilon)) {
				candidates.remove();
			}
		} while (!activePages.isEmpty() &&
				(activePages.elementK() / (minSum + sum) >= epsilon));

		LinkedList<GTreeResultItem> result = new LinkedList<GTreeResultItem>();
		for (KVPQEntry<Double, GTreeDataNodeEntry> candidate : candidates) {
			// Keys are normalized by maxSum + sum, and addFirst reverses the queue's iteration
			// order in the result.
			result.addFirst(buildResultItem(candidate.getKey() / (maxSum + sum),candidate.getValue()));
		}

		return result;
	}

	/**
	 * k-nearest-neighbour query by probability; k == 0 returns all candidates.
	 */
	public List<GTreeResultItem> knnQuery(GTreePoint queryPoint, int k)
			throws IOException {
		resetAccessCounters();

		if (k<0) {
			throw new IllegalArgumentException("k must be >= 0");
		}
		// k == 0 disables the size limit and the early stop, so every reachable leaf entry is
		// collected.
		final boolean checkK = k!=0;

		KVPriorityQueue<Double, GTreeDataNodeEntry> candidates
		        = new KVPriorityQueue<Double, GTreeDataNodeEntry>(KVPriorityQueue.Sort.ASC);
		KVPriorityQueue<Double, GTreeDirectoryNodeEntry> activePages
		        = new KVPriorityQueue<Double, GTreeDirectoryNodeEntry>(KVPriorityQueue.Sort.DESC);

		activePages.add(Double.POSITIVE_INFINITY,(GTreeDirectoryNodeEntry) getRootEntry());

		do {
			GTreeDirectoryNodeEntry curEntry = activePages.removeV();
			final Node curNode = curEntry.getNode();
			if (curNode.isLeaf()) { // contains data objects
				for (DataNodeEntry entry : ((GTreeDataNode) curNode).getChildEntries()) {
					double p = GaussTools.maxProbabilityVsPoint(entry.getMBR(),queryPoint.getPoint());
					GTreeDataNodeEntry e = (GTreeDataNodeEntry) entry;
					candidates.add(p,e);
					// Past k entries, the queue's head is removed at once, so the queue never
					// holds more than k.
					if (checkK && candidates.size()>k) {
						candidates.remove();
					}
				}
			} else {  // contains directory entries
				for (DirectoryNodeEntry entry : ((GTreeDirectoryNode) curNode).getChildEntries()) {
					activePages.add(
							GaussTools.maxProbabilityVsPoint(
									entry.getMBR(), queryPoint.getPoint()),
									(GTreeDirectoryNodeEntry)entry);
				}
			}
		} while ( !activePages.isEmpty() && (!checkK || candidates.size() < k
				|| candidates.elementK() < activePages.elementK()) );

		assert !checkK || candidates.size() <= k;

		GTreeResultItem[] result = new GTreeResultItem[candidates.size()];
		// Removing from the head while filling the array from the end reverses the queue's order.
		for (int i=result.length-1;i>=0;i--) {
			KVPQEntry<Double, GTreeDataNodeEntry> candidate = candidates.remove();
			result[i] = buildResultItem(candidate.getKey(),candidate.getValue());
		}
		return Arrays.asList(result);
	}

	@Override
	public GTreeDirectoryNodeEntry getRootEntry() {
		return (GTreeDirectoryNodeEntry) super.getRootEntry();
	}

	public Logger getLogger() {
		return logger;
	}

	private void dumpTextToStream(Writer writer, Node node, int level)
	throws IOException {

		// Indentation is one space per tree level.
		char[] padding = new char[level];
		for (int i=0; i<level; i++) {
			padding[i] = ' ';
		}
		writer.write(padding);

		int s = node.getChildEntries().size();
		if (!node.isLeaf()) {
			writer.write(
					String.format("Directory node,, s=%d (%.0f%%)\n",s,100.0*s/maxEntries));

			for (NodeEntry entry : node.getChildEntries()) {
				dumpTextToStream(writer, ((DirectoryNodeEntry)entry).getNode(), level+1);
			}
		} else {
			writer.write(String.format("Leaf node, s=%d (%.0f%%)\n",s,100.0*s/maxEntries));
		}
	}

	public synchronized void dumpTextToStream(OutputStream stream) throws IOException {
		resetAccessCounters();

		// The writer is flushed but not closed, so the caller's stream stays open.
		Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
		dumpTextToStream(writer,((DirectoryNodeEntry)getRootEntry()).getNode(),0);
		writer.flush();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	/**
	 * This static method hides MBRTree.load and returns the result of loadGTree.
	 */
	public static MBRTree load(String filepath) throws IOException{
		return GTree.loadGTree(filepath);
	}
}
