/*
 * Holds an X-tree node's entries and bounding rectangle, and picks how to split an overfull node.
 * topologicalSplit first calls chooseSplitAxis, which fills the caller's distributions array per
 * dimension and returns the axis with the smallest margin sum. It then calls chooseSplitIndex,
 * which reads only that axis's distributions and picks one. chooseSplitAxis must therefore run
 * first. Subclasses supply addX_TreeNodeEntry.
 */
package dm.data.database.xtree;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class X_TreeNode implements Serializable {

	/**
	 * Together with M, this bounds the split: each candidate's first group has between m and M-m+1
	 * entries.
	 */
	protected int m;
	protected int M;
	protected boolean isRoot;
	/**
	 * Holds X_TreeNodeEntry objects; its size is the current load.
	 */
	protected ArrayList nodeEntries;
	protected MinBoundingRect mbr;
	protected XTree xTree;
	protected XDirectoryNodeEntry xDirectoryNodeEntry_Ref;

	protected static final String NO_SPLIT = "NO_SPLIT";
	protected static final String SPLIT = "SPLIT";
	protected static final String SUPERNODE = "SUPERNODE";
	
	
	protected X_TreeNode(int m, int M, boolean isRoot, XTree xTree, XDirectoryNodeEntry xDirectoryNodeEntry) {
		this.m = m;
		this.M = M;
		this.isRoot = isRoot;
		nodeEntries = new ArrayList();
		mbr = new MinBoundingRect(false);
		this.xTree = xTree;
		xDirectoryNodeEntry_Ref = xDirectoryNodeEntry;
	}


	protected int getCurrentLoad() {
		return nodeEntries.size();
	}

	protected void insertX_TreeNodeEntry(X_TreeNodeEntry new_X_treeNodeEntry) {
		// An empty node takes its rectangle's bounds from the first entry before adjustSize is
		// applied to it.
		if(getCurrentLoad()==0) {
			initializeX_TreeNode_MBR(new_X_treeNodeEntry);
		}
		nodeEntries.add(new_X_treeNodeEntry);
		mbr.adjustSize(new_X_treeNodeEntry.mbr);
	}

	protected abstract ArrayList addX_TreeNodeEntry(X_TreeNodeEntry new_X_treeNodeEntry);

	protected void initializeX_TreeNode_MBR(X_TreeNodeEntry x_treeNodeEntry) {
		mbr.setLb((double[])x_treeNodeEntry.mbr.getLbClone());
		mbr.setUb((double[])x_treeNodeEntry.mbr.getUbClone());
	}

	protected Distribution topologicalSplit(ArrayList[][] distributions){
		int splitAxis = chooseSplitAxis(distributions);
		Distribution splitDistribution = chooseSplitIndex(distributions, splitAxis);
		splitDistribution.setSplitAxis(splitAxis);
		return splitDistribution ;
	}

	/**
	 * Scans the lower-bound then the upper-bound distributions of the axis. It keeps the lowest
	 * overlap, breaking ties by the smallest area.
	 */
	protected Distribution chooseSplitIndex(ArrayList distributions[][], int splitAxis) {

		double minO_Optimum = Double.MAX_VALUE;
		double minA_Optimum = Double.MAX_VALUE;
		Distribution resultDistribution;
		Distribution distribution = null;
		resultDistribution = distribution;
		PriorityQueue minO_candidates = new PriorityQueue(1);

		int a=0,b=0;
		// Both lists are built in the same loop of chooseSplitAxis, so their sizes match and twice
		// the first size covers both.
		for(int i=0; i<(distributions[splitAxis][0].size()*2); i++){
			if(i<distributions[splitAxis][0].size()){
				distribution = (Distribution)distributions[splitAxis][0].get(a++);
			}else{
				distribution = (Distribution)distributions[splitAxis][1].get(b++);
			}
			double distr_overlap =  distribution.overlap();
			// Uses <=, so a distribution that ties the best overlap so far is also queued, keyed
			// by its overlap.
			if(distr_overlap <= minO_Optimum) {
				minO_Optimum = distr_overlap;
				minO_candidates.add(distr_overlap, distribution);
			}
		}
		if(minO_candidates.size()>1){
			// among the candidates with minimal overlap take the one with minimal area
			PriorityQueueElement minO_candidatesElement = minO_candidates.next();
			// The first element's priority sets the overlap level. The loop stops at the first
			// element whose priority differs from it.
			double prio_0 = minO_candidatesElement.getPriority();
			do{
				double area = ((Distribution)minO_candidatesElement.getObject()).area();
				// Uses a strict <, so among equal areas the first one read is kept.
				if(area< minA_Optimum){
					minA_Optimum = area;
					resultDistribution = (Distribution)minO_candidatesElement.getObject();
				}
			}while (minO_candidates.hasNext() && (minO_candidatesElement = minO_candidates.next()).getPriority()==prio_0);
		}else{
			resultDistribution = (Distribution) minO_candidates.next().getObject();
		}
		return resultDistribution;
	}

	/**
	 * Returns -1 if the rectangle has no dimensions. A tie in margin sum keeps the lower dimension
	 * because the comparison is strict.
	 */
	protected int chooseSplitAxis(ArrayList distributions[][]) {
		//declare result variables
		int splitAxis = -1;
		double marginSum_Optimum = Double.MAX_VALUE;
		//sort of priority -> len(d)=#dim ;  lb,ub=2;  maxSize=numberOfEntries(ascending sorting)
		PriorityQueue[][] sortings = new PriorityQueue[mbr.getNrOfDimensions()][2];
		//helper variables for sorting(middle)=>(distributions)
		int i,j;
		//helper variables
		X_TreeNodeEntry x_treeNodeEntry;
		//iterate over dimensions
		for (i=0; i<mbr.getNrOfDimensions(); i++){
			//init sortings
			sortings[i][0] = new PriorityQueue(1);
			sortings[i][1] = new PriorityQueue(1);
			//put DataObjects to the sorted structure
			for (j=0; j<nodeEntries.size(); j++){
				x_treeNodeEntry = (X_TreeNodeEntry)nodeEntries.get(j);
				sortings[i][0].add(x_treeNodeEntry.mbr.getLb()[i], x_treeNodeEntry);
				sortings[i][1].add(x_treeNodeEntry.mbr.getUb()[i], x_treeNodeEntry);
			}
		}
		//per dimension, build the distributions for the lower and upper bound sortings
		for (i=0; i<mbr.getNrOfDimensions(); i++){
			ArrayList sorting_i_1 = new ArrayList();
			ArrayList sorting_i_2 = new ArrayList();
			// Draws every entry from both queues, so each list holds all of the node's entries in
			// queue order.
			for (j=sortings[i][0].size()-1; j>=0; j--){
				sorting_i_1.add(sortings[i][0].next().getObject());
				sorting_i_2.add(sortings[i][1].next().getObject());
			}
			//init inner loop
			distributions[i][0] = new ArrayList();
			distributions[i][1] = new ArrayList();
			double marginSum=0.0;
			// With m=2 and M=5, k runs 1 to 3, so the first group takes 2, 3 or 4 entries. With
			// six entries, the second group then holds 4, 3 or 2.
			for (int k=1; k<=M-2*m+2;k++){
				Distribution distribution_i_1_k = new Distribution();
				Distribution distribution_i_2_k = new Distribution();
				for (j=0; j<sorting_i_1.size(); j++){
					if (j<m-1+k){
						distribution_i_1_k.addGroup1((X_TreeNodeEntry)sorting_i_1.get(j));
						distribution_i_2_k.addGroup1((X_TreeNodeEntry)sorting_i_2.get(j));
					}else{
						distribution_i_1_k.addGroup2((X_TreeNodeEntry)sorting_i_1.get(j));
						distribution_i_2_k.addGroup2((X_TreeNodeEntry)sorting_i_2.get(j));
					}
				}
				// Sums the margins of both sortings' candidates across all k. The sum scores the
				// axis as a whole, not a single split.
				marginSum = marginSum + distribution_i_1_k.margin() + distribution_i_2_k.margin();
				distributions[i][0].add(distribution_i_1_k);
				distributions[i][1].add(distribution_i_2_k);
			}
			if(marginSum<marginSum_Optimum){
				marginSum_Optimum = marginSum;
				splitAxis = i;
			}
		}
		return splitAxis;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("==================================== "+getClass()+
				" ===================================\n");
		buffer.append("====> "+mbr);
		buffer.append("====> "+"m = "+m+", M = "+M+", currentLoad = "
				+getCurrentLoad()+", isRoot = "+isRoot+"\n\n");
		buffer.append(nodeEntries.toString()+"\n");
		buffer.append("================================ eof "+getClass()+
				" ===================================\n");
		return buffer.toString();
	}
}
