/*
 * Leaf node holding data entries; each insert grows the node rectangle, and reaching M+1 entries
 * triggers a split. topologicalSplit yields two groups: this node keeps group1 and a new data node
 * takes group2. At the root a new directory root is built over both and the tree height rises;
 * otherwise this node's parent entry is updated and the new sibling's entry is returned for the
 * caller to insert.
 */
package dm.data.database.xtree;

import java.io.Serializable;
import java.util.ArrayList;

public class XDataNode extends X_TreeNode implements Serializable{
	
	public XDataNode(int m, int M, boolean isRoot, 
		XTree xTree, 
		XDirectoryNodeEntry xDirectoryNodeEntry_Ref){
		
		super(m,M,isRoot,xTree, xDirectoryNodeEntry_Ref);
	}
	
	/**
	 * The returned list starts with "SPLIT" or "NO_SPLIT"; after a non-root split it also holds
	 * the new sibling's directory entry.
	 */
	public ArrayList addX_TreeNodeEntry(X_TreeNodeEntry new_X_treeNodeEntry){
		ArrayList ret = new ArrayList();
		
		// The first entry seeds the node rectangle before adjustSize widens it.
		if (getCurrentLoad()==0){
			initializeX_TreeNode_MBR(new_X_treeNodeEntry);
		}
		nodeEntries.add(new_X_treeNodeEntry);
		mbr.adjustSize(new_X_treeNodeEntry.mbr);
		
		// Overflow is tested only at exactly M+1 entries.
		if (getCurrentLoad()==M+1){
			overflowTreatment(ret);
			ret.add(0,"SPLIT");
			return ret;
		}else{
			ret.add(0,"NO_SPLIT");
			return ret;
		}
	}
	
	private void overflowTreatment(ArrayList ret){
		Distribution splitDistribution;
		ArrayList[][] distributions = new ArrayList[mbr.getNrOfDimensions()][2];
		splitDistribution = topologicalSplit(distributions);
		if (isRoot){
			isRoot = false;
			X_TreeNode newChild_man = new XDataNode(m,M,false,xTree, null);
			X_TreeNode newRoot_man = new XDirectoryNode(m,M,true,xTree, null);
			
//			group2 -> new data child
			newChild_man.nodeEntries = splitDistribution.getGroup2();
			newChild_man.mbr = splitDistribution.getGroup2_MBR();
			// Group rectangles were built as temporary with no id, so adopting nodes give them
			// fresh ids.
			newChild_man.mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);
//			group1 -> new dir child (==this)
			nodeEntries = splitDistribution.getGroup1();
			mbr = splitDistribution.getGroup1_MBR();
			mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);
			XDirectoryNodeEntry dirNE_this = new XDirectoryNodeEntry(this);
			xDirectoryNodeEntry_Ref = dirNE_this;
			// Both entries under the new root record the split axis in their history.
			dirNE_this.getSplitHistory().setSplitDimension(splitDistribution.getSplitAxis());
			newRoot_man.insertX_TreeNodeEntry(dirNE_this);
//			newChild -> new dir child
			XDirectoryNodeEntry dirNE_newChild_man = new XDirectoryNodeEntry(newChild_man);
			newChild_man.xDirectoryNodeEntry_Ref = dirNE_newChild_man; 
			dirNE_newChild_man.getSplitHistory().setSplitDimension(splitDistribution.getSplitAxis());
			newRoot_man.insertX_TreeNodeEntry(dirNE_newChild_man);
			xTree.setRoot(newRoot_man);
			xTree.setHeight(xTree.getHeight()+1);
			// Two nodes are added: the new root and the new data child.
			xTree.nrOfX_TreeNodes+=2;
		}else{
	 		X_TreeNode newChild = new XDataNode(m,M,false,xTree, null);
			newChild.nodeEntries = splitDistribution.getGroup2();
			newChild.mbr = splitDistribution.getGroup2_MBR();
			newChild.mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);

			XDirectoryNodeEntry dirNE_newChild = new XDirectoryNodeEntry(newChild);
			newChild.xDirectoryNodeEntry_Ref = dirNE_newChild;
			nodeEntries = splitDistribution.getGroup1();
			mbr = splitDistribution.getGroup1_MBR();
			mbr.setId("MBR_" + MinBoundingRect.mbrCounter++);
 			// The parent entry's rectangle is replaced by group1's, which covers only the entries
 			// this node keeps.
 			xDirectoryNodeEntry_Ref.mbr = mbr;
			xDirectoryNodeEntry_Ref.getSplitHistory().setSplitDimension(splitDistribution.getSplitAxis());
			// The sibling gets a copy of the updated history, so later splits of either node do
			// not change the other's bits.
			newChild.xDirectoryNodeEntry_Ref.setSplitHistory((SplitHistory)xDirectoryNodeEntry_Ref.getSplitHistory().clone());
			xTree.nrOfX_TreeNodes++;
			ret.add(dirNE_newChild);
		}
	}
}
