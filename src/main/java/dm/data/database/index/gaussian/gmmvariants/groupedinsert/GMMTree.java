package dm.data.database.index.gaussian.gmmvariants.groupedinsert;

import dm.data.database.index.mbrtree.DirectoryNode;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.Node;
import dm.data.index.gaussian.gmmtree.GMM;
import dm.data.index.gaussian.gmmtree.GMMComponent;
import dm.data.index.gaussian.gmmtree.GMMData;
import dm.data.index.gaussian.gmmtree.GMMDataNode;
import dm.data.index.gaussian.gmmtree.GMMDirectoryNode;
import dm.data.index.gaussian.gmmtree.GMMDirectoryNodeEntry;
import dm.data.index.gaussian.gmmtree.GMMTools;
import dm.data.index.util.pq.KVPQEntry;
import dm.data.index.util.pq.KVPriorityQueue;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

public final class GMMTree extends dm.data.index.gaussian.gmmtree.GMMTree
{
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

	public GMMTree(String filepath, int m, int M, int d, double pPH) throws IOException {
		super(filepath, m, M, d, pPH);
	}

	public GMMTree(String filepath, int m, int M, int d) throws IOException {
		super(filepath, m, M, d);
	}

	public GMMTree(int m, int M, int d, double pPH) {
		super(m, M, d, pPH);
	}

	public GMMTree(int m, int M, int d) {
		super(m, M, d);
	}

	private static class TryInsertResult
	{
		public final double                  value;
		public final DirectoryNodeEntry entry;

		public TryInsertResult(double value, DirectoryNodeEntry entry) {
			this.value = value;
			this.entry = entry;
		}
	}

	/**
	 * returns the leaf page with minimal volume increase of the specified GMMComponent.
	 */
	private TryInsertResult tryInsert(GMMComponent component) throws IOException {

		final MBR compMBR = component.getMBR();
		// candidate entries of the current level
		Collection<DirectoryNodeEntry> candidates = new Stack<DirectoryNodeEntry>();
		// start with the root entry.
		candidates.add(getRootEntry());

		while (true) {

			final Stack<DirectoryNodeEntry> exactFits = new Stack<DirectoryNodeEntry>();
			// collect candidates which are able to "contain" the mbr.
			for (DirectoryNodeEntry candidate : candidates) {

				final MBR candidateMBR = candidate.getMBR();
				
				if (candidateMBR == null || candidateMBR.contains(compMBR)) {
					exactFits.add(candidate);
				}
			}
			final int numberOfExactFits = exactFits.size();

			if (numberOfExactFits == 1) {

				// there is one candidate which is able to "contain" the MBR
				// Just pick the only element in exactFits and get its node.
				final DirectoryNodeEntry fit = exactFits.peek();
				final Node fitNode = fit.getNode();

				if (fitNode.isLeaf()) {

					// node is leaf, we are done.
					return new TryInsertResult(0, fit);

				} else {

					// increase level i by 1 and go again
					candidates = new Stack<DirectoryNodeEntry>();
					candidates.addAll(((DirectoryNode) fitNode)
							.getChildEntries());
				}

			} else if (numberOfExactFits == 0) {

				double optVolumeIncrease = Double.POSITIVE_INFINITY;
				DirectoryNodeEntry optCandidate = null;

				// there is no optimal candidate node, we go with the one with
				// minimal volume increase.
				for (DirectoryNodeEntry candidate : candidates) {

					double volumeIncrease = GMMTools.weightedMBRHullIntegralInc(
							candidate.getMBR(), compMBR);
					
					if (volumeIncrease < optVolumeIncrease) {
						optVolumeIncrease = volumeIncrease;
						optCandidate = candidate;
					}
				}

				// there is either more than one candidate or one candidate in
				// the candidates collection.
				final Node optNode = optCandidate.getNode();

				if (optNode.isLeaf()) {
					return new TryInsertResult(optVolumeIncrease,optCandidate);
				}

				candidates = new Stack<DirectoryNodeEntry>();
				candidates.addAll(((DirectoryNode) optNode).getChildEntries());

			} else {

				// numberOfExactFits > 1
				// there is more than one mbr which "contains" the MBR
				// return the first leaf, otherwise descend into all fits
				candidates = new Stack<DirectoryNodeEntry>();
				for (DirectoryNodeEntry fit : exactFits) {

					final Node fitNode = fit.getNode();

					if (fitNode.isLeaf()) {
						return new TryInsertResult(0.0,fit);
					}
					candidates.addAll(((DirectoryNode) fitNode).getChildEntries());
				}
			}
			assert candidates.size()>0;
		}
	}

	/**
	 * returns the volume increase of the specified GMMComponent.
	 */
	private double tryInsert(DirectoryNodeEntry entry, GMMComponent component) throws IOException {

		final MBR compMBR = component.getMBR();
		return GMMTools.weightedMBRHullIntegralInc(entry.getMBR(), compMBR);
	}
	
	/**
	 * insert a component into a node
	 */
	private void insert(GMMDataNode node, GMMComponent component)
			throws IOException {
		
		// insert component to node.
		DirectoryNodeEntry newEntry = node.addDataEntry(getNodeFactory()
				.createDataNodeEntry(component));
		
		final DirectoryNodeEntry priorRootEntry = getRootEntry();
		final Node priorRootNode = priorRootEntry.getNode();

		Node addToNode = node;

		while (newEntry != null && addToNode != priorRootNode) {
			addToNode = addToNode.getParentEntry().getParentNode();
			newEntry = ((DirectoryNode) addToNode).addDirectoryEntry(newEntry);
		}

		if (newEntry != null) {
			// Root node overflowed, we have to create a new directory node.

			getLogger().info("Root node overflowed, creating new directory node.");
			final GMMDirectoryNode newRootNode = getNodeFactory().createDirectoryNode();
			newRootNode.addChild(priorRootEntry);
			newRootNode.addChild(newEntry);
			
			final GMMDirectoryNodeEntry newRootEntry = newRootNode.getParentEntry();
			newRootEntry.setSize(2);
			setRootEntry(newRootEntry);

			// making new root persistent.
			priorRootNode.update();
			newEntry.getNode().update();
			newRootNode.update();
			this.update();
		}

	}

	@Override
	public void insert(GMMData data) throws IOException {

		final Logger logger = getLogger();
		logger.fine("Inserting new data object.");
		resetAccessCounters();

		KVPriorityQueue<Double, DirectoryNodeEntry>iPages = new KVPriorityQueue<Double, DirectoryNodeEntry>();
		Set<Long> iPagesIDs = new HashSet<Long>();

		final GMM gmm = data.getGMM();
		final int gmmSize = gmm.size();
		final boolean serialized = isSerialized();

		long dataRecordID = serialized ? addObject(data) : 0l;

		for (int i = 0; i < gmmSize; i++) {
			final GMMComponent component = serialized ? new GMMComponent(this,data,dataRecordID,i)
			                                          : new GMMComponent(this,data,i);
			
			// get the optimum
			TryInsertResult tryInsertResult = tryInsert(component);
			double 		     optV = tryInsertResult.value;
			DirectoryNodeEntry optEntry = tryInsertResult.entry;
			long				 optID = optEntry.getID();
			
	    // prefer a page already used for this object (grouped insert)
			if (!iPagesIDs.contains(optID)) {
				boolean hit = false;
				double k = iPages.size();
				Iterator<KVPQEntry<Double, DirectoryNodeEntry>> iterator = iPages.iterator();
				while (iterator.hasNext()) {
					KVPQEntry<Double, DirectoryNodeEntry> e = iterator.next();
					DirectoryNodeEntry entry = e.getValue();

					double v = tryInsert(entry,component);
					// tryInsert has positive value
					if ( k * v <= (k+1) * optV) {
						optEntry = entry;
						optV = v;
						optID = entry.getID();
						hit = true;
						// remove e. v is minimized
						iPages.remove(e);
						iPages.add(Math.min(e.getKey(), optV), entry);
					}
				}
				if (!hit) {
					// remember the new page
					iPages.add(optV, optEntry);
					iPagesIDs.add(optID);
				}
			}
			insert((GMMDataNode) optEntry.getNode(),component);
		}
		incNumOfPFVs(gmmSize);
		incSize();
	}
}
