package dm.data.database.xtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A directory node of an X-Tree. Its entries are
 * {@link XDirectoryNodeEntry}s that point to child nodes.
 */
public class XDirectoryNode extends X_TreeNode implements Serializable {

	/**
	 * Indicates whether the current node is a supernode.
	 */
	private boolean isSuperNode = false;

	public XDirectoryNode(int m, int M, boolean isRoot, XTree xTree,
			XDirectoryNodeEntry xDirectoryNodeEntry_Ref) {
		super(m, M, isRoot, xTree, xDirectoryNodeEntry_Ref);
	}

	public boolean isSuperNode() {
		return isSuperNode;
	}

	/**
	 * Add a {@link X_TreeNodeEntry} to this node. The {@link MinBoundingRect}
	 * of this node changes accordingly.
	 * 
	 * @param new_X_treeNodeEntry
	 *            entry to add
	 * @return indicator for insertion result
	 */
	@Override
	public ArrayList addX_TreeNodeEntry(X_TreeNodeEntry new_X_treeNodeEntry) {

		ArrayList returnAL = new ArrayList();
		ArrayList ret = new ArrayList();

		// Adjust the MinBoundingRect
		mbr.adjustSize(new_X_treeNodeEntry.mbr);

		X_TreeNode next = chooseSubtree(new_X_treeNodeEntry);
		ret = next.addX_TreeNodeEntry(new_X_treeNodeEntry);
		if (ret.get(0).equals("SPLIT")) {

			// Insert the result of the child's split (the entry of the new
			// child node).
			nodeEntries.add(ret.get(1));

			// N's parent entry F_N must be adjusted, because N's
			// mbr includes the inserted mbr.
			mbr.adjustSize(((X_TreeNodeEntry) ret.get(1)).mbr);

			// If the X-Tree directory node is overfull (the maximum fan out
			// has been exceeded),
			if (getCurrentLoad() == M + 1) {

				// The node has not yet been converted into a supernode...
				if (!isSuperNode()) {

					// Is the split topologically possible?
					if (split(returnAL)) {
						// The split succeeded; the parent has to insert the
						// new entry, therefore the indication is 'SPLIT'.
						returnAL.add(0, "SPLIT");
						return returnAL;
					}
					// The necessary broadening occurs (i.e. that of the
					// X-Tree M = 2M) and the supernode is introduced.
					xTree.superNodeCounter++;
					M = M + M;
					isSuperNode = true;
					returnAL.add(0, "SUPERNODE");
					return returnAL;

				} else {
					// The node is a supernode and therefore simply
					// adjust the maximum fan out of the node.
					M = M + M;
					returnAL.add(0, "SUPERNODE");
					return returnAL;
				}
			}
		}
		returnAL.add(0, "NO_SPLIT");
		return returnAL;
	}

	/**
	 * Splits the current node.
	 * 
	 * @param returnAL
	 *            the {@link XDirectoryNodeEntry} of the new node is added to
	 *            this ArrayList.
	 * @return indicator for success of split
	 */
	private boolean split(ArrayList returnAL) {

		Distribution splitDistribution = topologicalSplit(new ArrayList[mbr
				.getNrOfDimensions()][2]);
		double weightedOverlap = splitDistribution.weightedOverlap();

		// If the topological split has too much overlap, try an overlap-free
		// split; if that fails the node becomes a supernode (after exiting
		// this scope).
		if (weightedOverlap > xTree.getMax_overlap()) {

			// Create a vector containing all SplitHistories of the entries of
			// the node.
			Vector splitHistoriesVector = new Vector();
			for (int i = 0; i < nodeEntries.size(); i++) {
				XDirectoryNodeEntry x_treeNodeEntry = (XDirectoryNodeEntry) nodeEntries
						.get(i);
				splitHistoriesVector.add(x_treeNodeEntry.getSplitHistory());
			}

			ArrayList dimensions = SplitHistory
					.getCommonSplitDimension(splitHistoriesVector);
			splitDistribution = overlapFreeSplit(
					new ArrayList[dimensions.size()][2], dimensions);
			// Are the groups created 'balanced' enough?
			// If the split is null, then the new supernode must
			// be accepted.
			if (splitDistribution == null) {
				return false;
			}
			if (splitDistribution.getGroup1().size() < M / 2
					* xTree.getMin_fanout()
					|| splitDistribution.getGroup2().size() < M / 2
							* xTree.getMin_fanout()) {
				return false;
			}
			if (splitDistribution.getGroup1().size() < m
					|| splitDistribution.getGroup2().size() < m) {
				return false;
			}
		}

		if (isRoot) {
			/***********************************************************************
			 * Perform the split at the root. The current node and a new node
			 * become the two children of a new root.
			 **********************************************************************/
			isRoot = false;

			// Create new nodes:
			X_TreeNode newChild_man = new XDirectoryNode(m, M, false, xTree,
					null);
			X_TreeNode newRoot_man = new XDirectoryNode(m, M, true, xTree, null);

			// Update the historyDimensions contained within the entries of the
			// split.
			for (int i = 0; i < splitDistribution.getGroup2().size(); i++) {
				((XDirectoryNodeEntry) splitDistribution.getGroup2().get(i))
						.getSplitHistory().clear(
								splitDistribution.getSplitAxis());
			}
			for (int i = 0; i < splitDistribution.getGroup1().size(); i++) {
				((XDirectoryNodeEntry) splitDistribution.getGroup1().get(i))
						.getSplitHistory().clear(
								splitDistribution.getSplitAxis());
			}

			// Reallocate the entries to the two new nodes:
			newChild_man.nodeEntries = splitDistribution.getGroup2();
			newChild_man.mbr = splitDistribution.getGroup2_MBR();
			newChild_man.mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);

			nodeEntries = splitDistribution.getGroup1();
			mbr = splitDistribution.getGroup1_MBR();
			mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);

			XDirectoryNodeEntry dirNE_this = new XDirectoryNodeEntry(this);
			xDirectoryNodeEntry_Ref = dirNE_this;
			dirNE_this.getSplitHistory().setSplitDimension(
					splitDistribution.getSplitAxis());
			newRoot_man.insertX_TreeNodeEntry(dirNE_this);

			XDirectoryNodeEntry dirNE_newChild_man = new XDirectoryNodeEntry(
					newChild_man);
			newChild_man.xDirectoryNodeEntry_Ref = dirNE_newChild_man;
			dirNE_newChild_man.getSplitHistory().setSplitDimension(
					splitDistribution.getSplitAxis());
			newRoot_man.insertX_TreeNodeEntry(dirNE_newChild_man);

			// Set the new root:
			xTree.setRoot(newRoot_man);
			// Adjust the height of the tree:
			xTree.setHeight(xTree.getHeight() + 1);

			// Adjust the counter of the X-Tree nodes
			xTree.nrOfX_TreeNodes += 2;

			return true;

		} else { /*
				 * A non-root split. A newChild is created and its entry is
				 * handed back so that the parent can insert it.
				 */

			// Create new node:
			X_TreeNode newChild = new XDirectoryNode(m, M, false, xTree, null);

			newChild.nodeEntries = splitDistribution.getGroup2();
			newChild.mbr = splitDistribution.getGroup2_MBR();
			newChild.mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);

			XDirectoryNodeEntry dirNE_newChild = new XDirectoryNodeEntry(
					newChild);
			newChild.xDirectoryNodeEntry_Ref = dirNE_newChild;

			// Entries and MBR set:
			nodeEntries = splitDistribution.getGroup1();
			mbr = splitDistribution.getGroup1_MBR();
			mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);

			// Pointer within existing node and newChild are set:
			xDirectoryNodeEntry_Ref.mbr = mbr;
			xDirectoryNodeEntry_Ref.getSplitHistory().setSplitDimension(
					splitDistribution.getSplitAxis());
			newChild.xDirectoryNodeEntry_Ref
					.setSplitHistory((SplitHistory) xDirectoryNodeEntry_Ref
							.getSplitHistory().clone());

			// Adjust the counter of the X-Tree nodes
			xTree.nrOfX_TreeNodes++;

			returnAL.add(dirNE_newChild);
			return true;
		}

	}

	/**
	 * Choose a {@link X_TreeNode} as a subtree from the current
	 * {@link XDirectoryNode}.
	 * 
	 * @param new_X_treeNodeEntry
	 *            possible new entry to be added
	 * @return chosen node
	 */
	private X_TreeNode chooseSubtree(X_TreeNodeEntry new_X_treeNodeEntry) {

		X_TreeNode resultNode = null;
		X_TreeNodeEntry resultXDirectoryNodeEntry = null;

		X_TreeNode next = ((XDirectoryNodeEntry) nodeEntries.get(0)).getChild();

		/** Look for a containing MBR with smallest volume. */
		X_TreeNode containingEntry = null;
		double cEVol = Double.MAX_VALUE;

		for (int i = 0; i < nodeEntries.size(); i++) {

			X_TreeNode nodeEntry = ((XDirectoryNodeEntry) nodeEntries.get(i)).getChild();
			if (nodeEntry.mbr.contains(new_X_treeNodeEntry.mbr)) {
				double tempVol = nodeEntry.mbr.area();
				if (tempVol < cEVol) {
					cEVol = tempVol;
					containingEntry = nodeEntry;
				}
			}
		}

		if (containingEntry != null) {
			return containingEntry;
		}

		/**
		 * At this point we know that none of the MBRs contained in
		 * 'nodeEntries' contains 'new_X_treeNodeEntry'.
		 */
		if (next instanceof XDataNode) {
			/**
			 * The [underlying] children are leaves (&lt;-&gt; {@link XDataNode}
			 * ), therefore select a node for which the overlap will be the
			 * least increased.
			 */

			double minOInc_Optimum = Double.MAX_VALUE;
			double minAInc_Optimum = Double.MAX_VALUE;
			double minA_Optimum = Double.MAX_VALUE;
			PriorityQueue minOInc_candidates = new PriorityQueue(1);

			/**
			 * Loop: Determine the overlap increase for each entry e in the
			 * current {@link XDirectoryNode}.
			 */
			for (int i = 0; i < nodeEntries.size(); i++) {

				X_TreeNodeEntry nodeEntry = (XDirectoryNodeEntry) nodeEntries
						.get(i);

				/**
				 * For each e: Calculate the overlap between e (with
				 * new_X_treeNodeEntry's MBR included) and the rest, and the
				 * overlap between e as it is and the rest.
				 */
				MinBoundingRect mbr_enhanced = new MinBoundingRect(true);
				mbr_enhanced.setLb(nodeEntry.mbr.getLbClone());
				mbr_enhanced.setUb(nodeEntry.mbr.getUbClone());
				mbr_enhanced.adjustSize(new_X_treeNodeEntry.mbr);

				double currentOverlap = 0, overlap_mbr_enhanced = 0;
				// block: calculate both overlaps
				{
					for (int j = 0; j < nodeEntries.size(); j++) {

						X_TreeNodeEntry rest_i = (XDirectoryNodeEntry) nodeEntries
								.get(j);
						if (!nodeEntry.equals(rest_i)) {
							/**
							 * Update
							 * 'currentOverlap'/'overlap_mbr_enhanced' using
							 * {@link MinBoundingRect#areaOverlap}.
							 */
							currentOverlap += nodeEntry.mbr
									.areaOverlap(rest_i.mbr);
							overlap_mbr_enhanced += mbr_enhanced
									.areaOverlap(rest_i.mbr);
						}
					}
				}

				if (overlap_mbr_enhanced - currentOverlap <= minOInc_Optimum) {
					/**
					 * The increase in overlap tends to be as small as
					 * possible...
					 */
					minOInc_Optimum = overlap_mbr_enhanced - currentOverlap;
					minOInc_candidates.add(minOInc_Optimum, nodeEntry);
				}
			}

			// Among the candidates with least overlap increase choose the
			// subtree whose area needs least enlargement to include
			// new_X_treeNodeEntry.mbr.
			PriorityQueue minAInc_candidates = new PriorityQueue(1);

			if (minOInc_candidates.size() > 1) {
				PriorityQueueElement minOInc_candidatesElement = minOInc_candidates
						.next();
				double prio_0 = minOInc_candidatesElement.getPriority();
				do {

					double areaInc = ((XDirectoryNodeEntry) minOInc_candidatesElement
							.getObject()).mbr
							.areaIncrease(new_X_treeNodeEntry.mbr);
					if (areaInc <= minAInc_Optimum) {
						// The increase in volume tends to be as small as
						// possible ...
						minAInc_Optimum = areaInc;
						minAInc_candidates.add(minAInc_Optimum,
								minOInc_candidatesElement.getObject());
					}

				} while (minOInc_candidates.hasNext()
						&& (minOInc_candidatesElement = minOInc_candidates
								.next()).getPriority() == prio_0);

				// Remaining ties are resolved by the smallest area.
				if (minAInc_candidates.size() > 1) {
					PriorityQueueElement minAInc_candidatesElement = minAInc_candidates
							.next();
					double prio_01 = minAInc_candidatesElement.getPriority();

					do {

						double area = ((XDirectoryNodeEntry) minAInc_candidatesElement
								.getObject()).mbr.area();
						if (area < minA_Optimum) {
							minA_Optimum = area;
							resultXDirectoryNodeEntry = (XDirectoryNodeEntry) minAInc_candidatesElement
									.getObject();
							resultNode = ((XDirectoryNodeEntry) minAInc_candidatesElement
									.getObject()).getChild();
						}
					} while (minAInc_candidates.hasNext()
							&& (minAInc_candidatesElement = minAInc_candidates
									.next()).getPriority() == prio_01);

					resultXDirectoryNodeEntry.mbr
							.adjustSize(new_X_treeNodeEntry.mbr);
					return resultNode;
				} else {
					X_TreeNodeEntry ret = (XDirectoryNodeEntry) minAInc_candidates
							.next().getObject();
					ret.mbr.adjustSize(new_X_treeNodeEntry.mbr);

					return ((XDirectoryNodeEntry) ret).getChild();
				}

			} else {
				X_TreeNodeEntry ret = (XDirectoryNodeEntry) minOInc_candidates
						.next().getObject();
				ret.mbr.adjustSize(new_X_treeNodeEntry.mbr);

				return ((XDirectoryNodeEntry) ret).getChild();
			}

		} else if (next instanceof XDirectoryNode) {
			// The [underlying] children are internal nodes (&lt;-&gt;
			// {@link XDirectoryNode}), therefore select the subtree that
			// needs least enlargement.

			double minAInc_Optimum = Double.MAX_VALUE;
			double minA_Optimum = Double.MAX_VALUE;
			PriorityQueue minAInc_candidates = new PriorityQueue(1);
			// Loop: For each node N choose the subtree (of the current
			// {@link XDirectoryNode})
			// whose area needs least enlargement to include new_X_treeNodeEntry
			// is chosen.
			for (int i = 0; i < nodeEntries.size(); i++) {

				X_TreeNodeEntry nodeEntry = (XDirectoryNodeEntry) nodeEntries
						.get(i);
				double areaInc = nodeEntry.mbr
						.areaIncrease(new_X_treeNodeEntry.mbr);
				if (areaInc <= minAInc_Optimum) {
					// The increase in volume tends to be as small as
					// possible ...
					minAInc_Optimum = areaInc;
					minAInc_candidates.add(areaInc, nodeEntry);
				}
			}

			if (minAInc_candidates.size() > 1) {
				PriorityQueueElement minAInc_candidatesElement = minAInc_candidates
						.next();
				double prio_0 = minAInc_candidatesElement.getPriority();
				do {
					double area = ((XDirectoryNodeEntry) minAInc_candidatesElement
							.getObject()).mbr.area();
					if (area < minA_Optimum) {
						minA_Optimum = area;
						resultXDirectoryNodeEntry = (XDirectoryNodeEntry) minAInc_candidatesElement
								.getObject();
						resultNode = ((XDirectoryNodeEntry) minAInc_candidatesElement
								.getObject()).getChild();
					}

				} while (minAInc_candidates.hasNext()
						&& (minAInc_candidatesElement = minAInc_candidates
								.next()).getPriority() == prio_0);

				resultXDirectoryNodeEntry.mbr
						.adjustSize(new_X_treeNodeEntry.mbr);
				return resultNode;
			} else {
				X_TreeNodeEntry ret = (XDirectoryNodeEntry) minAInc_candidates
						.next().getObject();
				ret.mbr.adjustSize(new_X_treeNodeEntry.mbr);
				return ((XDirectoryNodeEntry) ret).getChild();
			}
		}
		return resultNode;
	}

	/**
	 * Splits a node along one of the dimensions common to the split histories
	 * of all entries (overlap-free split).
	 * 
	 * @param distributions
	 *            all possible distributions
	 * @param dimensions
	 *            filtered (i.e. relevant) dimensions.
	 * @return the chosen distribution, or null if no split axis was found
	 */
	private Distribution overlapFreeSplit(ArrayList[][] distributions,
			ArrayList dimensions) {
		int splitAxis = chooseSplitAxis(distributions, dimensions);
		if (splitAxis == -1) {
			// no overlap-free split exists
			return null;
		}
		Distribution splitDistribution = chooseSplitIndex(distributions,
				splitAxis);
		splitDistribution.setSplitAxis(((Integer) dimensions.get(splitAxis))
				.intValue());
		return splitDistribution;
	}

	/**
	 * Chooses a split axis used for sorting all XTreeNodeEntries
	 * 
	 * @param distributions
	 *            all possible distributions.
	 * @param dimensions
	 *            filtered (i.e. relevant) dimensions.
	 * @return index into 'dimensions' of the chosen axis, or -1
	 */
	private int chooseSplitAxis(ArrayList[][] distributions, ArrayList dimensions) {
		int splitAxis = -1;
		double marginSum_Optimum = Double.MAX_VALUE;

		// Create the following arrays of 'Sort's for all determined relevant
		// dimensions (stored in 'dimensions'-ArrayList)

		// Prioritizing is performed according to
		// - lower values (sortings[h][0])
		// - upper values (sortings[h][1])
		PriorityQueue[][] sortings = new PriorityQueue[dimensions.size()][2];

		for (int i = 0; i < dimensions.size(); i++) {

			// (sortings[h], 0 = Lb | 1 = Ub):
			sortings[i][0] = new PriorityQueue(1);
			sortings[i][1] = new PriorityQueue(1);

			// Sort the nodeEntries according to the lower (0) and
			// upper (1) values for all relevant dimensions:
			for (int j = 0; j < nodeEntries.size(); j++) {
				X_TreeNodeEntry x_treeNodeEntry = (X_TreeNodeEntry) nodeEntries
						.get(j);

				// Lower and upper values are associated with the respective
				// nodeEntry:
				sortings[i][0].add(x_treeNodeEntry.mbr
						.getLb()[((Integer) dimensions.get(i)).intValue()],
						x_treeNodeEntry);
				sortings[i][1].add(x_treeNodeEntry.mbr
						.getUb()[((Integer) dimensions.get(i)).intValue()],
						x_treeNodeEntry);
			}

		}

		// Loop: Find relevant sorting with the smallest sum of margin-values.
		// Thereby the relevant ('split-')dimension (stored in
		// 'dimensions'-ArrayList) is determined.
		for (int i = 0; i < dimensions.size(); i++) {

			ArrayList sorting_i_1 = new ArrayList();
			ArrayList sorting_i_2 = new ArrayList();

			/**
			 * Loop: Take the entries out of both queues in sorted order.
			 */
			for (int j = sortings[i][0].size() - 1; j >= 0; j--) {
				sorting_i_1.add(sortings[i][0].next().getObject());
				sorting_i_2.add(sortings[i][1].next().getObject());
			}

			final int m = 1;
			distributions[i][0] = new ArrayList();
			distributions[i][1] = new ArrayList();

			double marginSum = 0;

			for (int k = 1; k <= M - 2 * m + 2; k++) {
				Distribution distribution_i_1_k = new Distribution();

				Distribution distribution_i_2_k = new Distribution();

				for (int s = 0; s < sorting_i_1.size(); s++) {
					if (s < (m - 1) + k) {
						distribution_i_1_k
								.addGroup1((X_TreeNodeEntry) sorting_i_1.get(s));
						// Same for the second sorting:
						distribution_i_2_k
								.addGroup1((X_TreeNodeEntry) sorting_i_2.get(s));
					} else {
						distribution_i_1_k
								.addGroup2((X_TreeNodeEntry) sorting_i_1.get(s));
						// Same for the second sorting:
						distribution_i_2_k
								.addGroup2((X_TreeNodeEntry) sorting_i_2.get(s));
					}
				}

				marginSum += distribution_i_1_k.margin()
						+ distribution_i_2_k.margin();

				distributions[i][0].add(distribution_i_1_k);
				// Same for the second sorting:
				distributions[i][1].add(distribution_i_2_k);

			}

			if (marginSum < marginSum_Optimum) {
				marginSum_Optimum = marginSum;
				// Remember the axis with the smallest margin sum:
				splitAxis = i;
			}
		}
		return splitAxis;
	}
}
