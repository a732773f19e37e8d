package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNode;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An X-Tree directory node.
 * 
 */
public class XTreeDirectoryNode extends DirectoryNode {
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $"
			.replaceAll("\\D+", ""));

	/**
	 * The maximum number of entries allowed inside this node.
	 * If this is > M the node is a super node.
	 */
	private int maxEntries;

	/**
	 * Creates a new X-Tree directory node.
	 * @param tree
	 * 			the tree in which this node is created
	 * @throws IOException
	 */
	public XTreeDirectoryNode(XTree tree) throws IOException {
		super(tree);
		maxEntries = tree.getMaxEntries();
	}

	/**
	 * Usually called when overflow occurs. The following cases are possible:
	 * <ul>
	 * <li>The topological split succeeds.</li>
	 * <li>The topological split fails, overlap-minimal split succeeds.</li>
	 * <li>Both splits fail, new supernode is created or
	 * if this node is already a supernode, its capacity is extended.</li>
	 * </ul> 
	 * 
	 * @return 		the parentEntry of a new node
	 * @throws IOException
	 */
	protected DirectoryNodeEntry handleOverflow() throws IOException {
		XTree tree = getTree();
		Logger logger = tree.getLogger();
		
		if (!isSuperNode()) {
			logger.info("Directory node overflowed, attempting topological split.");
			Distribution<DirectoryNodeEntry> dist = (Distribution<DirectoryNodeEntry>) XTreeSplitter.topologicalSplit(getChildEntries());
			double overlap = dist.getRatioOfDataInXVolume();
			
			if (overlap > tree.getMaxOverlap()) {
				if (logger.isLoggable(Level.INFO)) {
					logger.info(String.format("Topological split failed, best overlap was %.0f%%", (overlap * 100)));
				}
				
				dist = XTreeSplitter.overlapMinimalSplit(getChildEntries());
				if (dist == null) {
					logger.info("Overlap minimal split failed, no distribution found. Creating supernode.");
					
					makeSuperNode();
					return null;
				}
				
				overlap = dist.getRatioOfDataInXVolume();
				if (overlap >= tree.getMaxOverlap()) {
					if (logger.isLoggable(Level.INFO)) {
						logger.info(String.format("Overlap minimal split failed, best overlap was %.0f%%. Creating supernode",
								(overlap * 100)));
					}
					
					makeSuperNode();
					return null;
				} else {
					logger.info("Overlap minimal split successful.");
				}
			} else {
				logger.info("Topological split successful.");
			}
			
			int splitAxis = dist.getSplitAxis();
			
			if (logger.isLoggable(Level.INFO)) {
				logger.info(
						String.format("Splitting directory node, overlap=%.0f%%, split axis=%d",
								(overlap * 100), splitAxis));
			}
			
			replaceEntries(dist.getGroup2());
			// this MBR was calculated in the distribution, so recalculating it
			// is not necessary
			setMBR(dist.getMBR2());
			
			getParentEntry().addSplitDimension(splitAxis);
			
			XTreeDirectoryNode newNode = tree.getNodeFactory().createDirectoryNode();
			newNode.replaceEntries(dist.getGroup1());
			newNode.setMBR(dist.getMBR1());
			
			newNode.getParentEntry().setSplitHistory(
					(SplitHistory) getParentEntry().getSplitHistory().clone());
			
			newNode.update();

			return newNode.getParentEntry();
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.info(String.format("Extending supernode from M=%d to M=%d", maxEntries, maxEntries * 2));
			}
			
			extendSuperNode();
			
			return null;
		}
	}

	/**
	 * Adds an additional entry to this node. If the entry overflows, a
	 * new node and a new entry are created and transferred to the parent node.
	 * @param entry
	 * 			the entry to add to this node.
	 * @return
	 * 			a new parentEntry of a new node
	 * @throws IOException
	 */
	@Override
	public DirectoryNodeEntry addDirectoryEntry(DirectoryNodeEntry entry) throws IOException {
		assert (entry != null && entry.getParentNode() == null);
		addChild(entry);
		DirectoryNodeEntry result = null;
		if (size() > maxEntries) {
			// overflow treatment
			result = handleOverflow();
		}
		update();
		assert (result == null) || (result.getParentNode() == null);
		assert(parentReferencesOfChildrenOk());
		assert(childTypesOk());
		return result;
	}

	/**
	 * Calculates the increase of overlap when a child node's MBR is enlarged
	 * to fit a new Node.
	 * 
	 * @param entries
	 * 			the entries whose overlap increase is calculated
	 * @param ei
	 * 			the entry which is virtually enlarged
	 * @param testMBR
	 * 			the testMBR to use instead of ei's real MBR
	 * @return
	 * 			the overlap increase
	 */
	private double calculateOverlapIncrease(Collection<DirectoryNodeEntry> entries,
			NodeEntry ei, MBR testMBR) {
		MBR eiMBR = ei.getMBR();
		
		double[] lb = eiMBR.getLowerBound();
		double[] ub = eiMBR.getUpperBound();
		
		double[] lbT = testMBR.getLowerBound();
		double[] ubT = testMBR.getUpperBound();
		
		double[] lbNext = null;
		double[] ubNext = null;
		
		boolean[] dimensionChanged = new boolean[lb.length];
		
		for (int i = 0; i < dimensionChanged.length; i++) {
			if ((lb[i] > lbT[i]) || (ub[i] < ubT[i])) {
				dimensionChanged[i] = true;
			}
		}
		
		double multiOverlapInc = 0.0;
		
		double multiOverlapMult = 1.0;
		double mOOld = 1.0;
		double mONew = 1.0;
		
		for (DirectoryNodeEntry ej : entries) {
			if (!ej.equals(ei)) {
				multiOverlapMult = 1.0;
				mOOld = 1.0;
				mONew = 1.0;
				
				// optimization: Overlap of ei and ej can change only, when one of
				// them is changed
				
				MBR ejMBR = ej.getMBR();
				lbNext = ejMBR.getLowerBound();
				ubNext = ejMBR.getUpperBound();
				
				for (int i = 0; i < dimensionChanged.length; i++) {
					if (dimensionChanged[i]) {
						// ei has changed, so its dimension contributes
						
						if ((lbT[i] > ubNext[i]) || (ubT[i] < lbNext[i])) {
							// no overlap at all
							multiOverlapMult = 0.0;
							break;
						}
						
						double olT = (ubT[i] > ubNext[i] ? ubNext[i] : ubT[i])
								- (lbT[i] < lbNext[i] ? lbNext[i] : lbT[i]);
						
						mONew *= olT;
						if (mOOld != 0.0) {
							// short circuit: if the overlap of the old MBR is not zero
							// then it might increase, but if it's zero it will certainly
							// be zero and we don't need to calculate mOOld.
							// At any rate, a negative value either the old or the new MBR
							// would cause a negative increase value, which is not possible.
							double ol = (ub[i] > ubNext[i] ? ubNext[i] : ub[i])
									- (lb[i] < lbNext[i] ? lbNext[i] : lb[i]);
							if (ol < 0.0) {
								ol = 0.0;
							}
							mOOld *= ol;
						}
					} else {
						// ei is unchanged in this dimension, so testing if ei
						// overlaps ej at all is sufficient
						
						if ((lb[i] > ubNext[i]) || (ub[i] < lbNext[i])) {
							// no overlap at all
							multiOverlapMult = 0.0;
							break;
						}
						
						double ol = (ub[i] > ubNext[i] ? ubNext[i] : ub[i])
								- (lb[i] < lbNext[i] ? lbNext[i] : lb[i]);
						
						multiOverlapMult *= ol;
					}
				}
				
				if (multiOverlapMult != 0.0) {
					multiOverlapInc += multiOverlapMult * (mONew - mOOld);
				}
			}
		}

		return multiOverlapInc;
	}
	
	/**
	 * Straightforward implementation of overlap increase calculation.
	 * {@link #calculateOverlapIncrease(Collection, NodeEntry, MBR)}
	 * should be used instead.
	 * 
	 * @param entries
	 * 			the entries whose overlap increase is calculated
	 * @param ei
	 * 			the entry which is virtually enlarged
	 * @param eiMBR
	 * 			ei's MBR
	 * @param testMBR
	 * 			the testMBR to use instead of ei's real MBR
	 * @return
	 * 			the overlap increase
	 */
	@Deprecated
	private double calculateOverlapIncreaseOLD(Collection<DirectoryNodeEntry> entries,
			NodeEntry ei, MBR eiMBR, MBR testMBR) {
		double origOverlap = 0.0;
		double newOverlap = 0.0;

		for (DirectoryNodeEntry ej : entries) {
			if (!ej.equals(ei)) {
				MBR ejMBR = ej.getMBR();
				
				origOverlap += eiMBR.getIntersectionVolume(ejMBR);
				newOverlap += testMBR.getIntersectionVolume(ejMBR);
			}
		}

		double multiOverlapInc = newOverlap - origOverlap;
		return multiOverlapInc;
	}

	/**
	 * Selects a child node to insert an entry to.
	 * @throws IOException
	 */
	private XTreeDirectoryNodeEntry chooseSubtree(NodeEntry newEntry) throws IOException {
		assert (size() > 0);
		
		NodeEntry optEntry = null;
		
		double optMultiOverlapInc = Double.POSITIVE_INFINITY;
		double optVolume = Double.POSITIVE_INFINITY;
		double optVolumeInc = Double.POSITIVE_INFINITY;
		
		// first test if it's contained in an existing MBR
		NodeEntry containingEntry = containedTest(newEntry);
		if (containingEntry != null) return (XTreeDirectoryNodeEntry) containingEntry;
		
		for (NodeEntry ei : entries) {

			MBR eiMBR = ei.getMBR();
			
			MBR testMBR = eiMBR.clone();
			testMBR.mergeInto(newEntry.getMBR());
			
			double multiOverlapInc = calculateOverlapIncrease(entries, ei, testMBR);

			if (multiOverlapInc <= optMultiOverlapInc) {
				if (optMultiOverlapInc == 0.0) {
					// continuing a series of zeros
					
					double volume = eiMBR.getVolume();
					double volumeInc = testMBR.getVolume() - volume;
					
					if ((volumeInc < optVolumeInc)) {
						// better candidate in terms of lower volume increase
						
						optVolumeInc = volumeInc;
						optVolume = volume;
	
						optEntry = ei;
					} else if (volumeInc == 0.0) {
						// special case: both volume increases are zero
						
						if (volume < optVolume) {
							// better candidate in terms of lower volume
							
							optVolume = volume;
							optEntry = ei;
						}
					}
				} else {
					optMultiOverlapInc = multiOverlapInc;
					if (multiOverlapInc == 0.0) {
						// beginning of a series of zeros
						optVolume = eiMBR.getVolume();
						optVolumeInc = testMBR.getVolume() - optVolume;
					}
					
					optEntry = ei;
				}
			}
		}

		return (XTreeDirectoryNodeEntry) optEntry;
	}
	
	/**
	 * Selects the NodeEntry whose MBR contains the newEntry's MBR.
	 * If there are several such NodeEntrys then we select the one with the smallest
	 * MBR Volume.
	 * 
	 * @param newEntry
	 * 				The entry we are trying to insert
	 * @return		This level's NodeEntry whose MBR best contains the newEntry
	 */
	private NodeEntry containedTest(NodeEntry newEntry) {
		NodeEntry containingEntry = null;
		double cEVol = Double.MAX_VALUE;
		
		for(NodeEntry ei : entries){
			if(ei.getMBR().contains(newEntry.getMBR())){
				double tempVol = ei.getMBR().getVolume();
				if(tempVol < cEVol){
					cEVol = tempVol;
					containingEntry = ei;
				}
			}
		}
		
		return containingEntry;
	}

	/**
	 * Asserts that the parent references of the child nodes are all OK (only
	 * when assertions at runtime are enabled).
	 * @return
	 * 			true if references OK
	 */
	private boolean parentReferencesOfChildrenOk() {
		boolean ok = true;

		for (DirectoryNodeEntry entry : entries) {
			if (entry.getParentNode() != this) {
				ok = false;
				break;
			}
		}

		return ok;
	}
	
	/**
	 * Asserts that the types of the child nodes are all consistent
	 * (only when assertions at runtime are enabled).
	 * @return
	 * 			true if assertion is OK
	 * @throws IOException
	 */
	private boolean childTypesOk() throws IOException {
		boolean ok = true;

		Node firstChild = null;
		for (DirectoryNodeEntry entry : entries) {
			if (firstChild == null) {
				firstChild = entry.getNode();
				continue;
			}
			
			if (!entry.getNode().getClass().equals(firstChild.getClass())) {
				ok = false;
				break;
			}
		}

		return ok;
	}
	
	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DirectoryNode#addDataEntry(dm.data.database.index.mbrtree.DataNodeEntry)
	 */
	@Override
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry) throws IOException {
		assert (entry != null && entry.getParentNode() == null);
		
		extendMBR(entry.getMBR());
		
		DirectoryNodeEntry result = null;
		
		DirectoryNodeEntry newEntry = chooseSubtree(entry).getNode().addDataEntry(entry);
		if (newEntry != null) {
			result = addDirectoryEntry(newEntry);
		}
			
		update();
		assert (result == null) || (result.getParentNode() == null);
		assert(parentReferencesOfChildrenOk());
		assert(childTypesOk());
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.Node#getTree()
	 */
	@Override
	public XTree getTree() {
		return (XTree) super.getTree();
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.Node#getParentEntry()
	 */
	@Override
	public XTreeDirectoryNodeEntry getParentEntry() {
		return (XTreeDirectoryNodeEntry) super.getParentEntry();
	}

	/**
	 * @return the maxEntries
	 */
	public int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * Checks if this node is a super-node.
	 * @return
	 * 			true if this node is a super-node
	 */
	public boolean isSuperNode() {
		if (maxEntries != getTree().getMaxEntries()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Makes this node a super-node, effectively doubling its capacity.
	 */
	public void makeSuperNode() {
		assert(!isSuperNode());
		
		maxEntries += maxEntries;
	}
	
	/**
	 * Extends the capacity of this node, usually after another
	 * overflow treatment fails.
	 */
	public void extendSuperNode() {
		assert(isSuperNode());
		
		maxEntries += maxEntries;
	}
}
