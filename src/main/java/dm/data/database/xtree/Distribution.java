/*
 * Holds one candidate split of a node's entries into two groups, each with a bounding rectangle
 * that grows as entries are added, plus the axis the split was made on. Callers fill the groups
 * with addGroup1 and addGroup2, then compare candidates by overlap, combined area and margin.
 * weightedOverlap measures what share of the data entries beneath both groups falls inside the
 * region the two rectangles share. The group lists and rectangles are handed out directly, so a
 * node that adopts the split takes over these objects.
 */
package dm.data.database.xtree;

import java.util.ArrayList;

public class Distribution {
	private ArrayList group1 = new ArrayList();
	private ArrayList group2 = new ArrayList();
	/**
	 * Built with the temp flag, so no id is assigned and the bounds stay null until the first
	 * entry is added.
	 */
	private MinBoundingRect group1_MBR = new MinBoundingRect(true);
	private MinBoundingRect group2_MBR = new MinBoundingRect(true);
	private int splitAxis;
	
	public Distribution() {
		
	}
	public void addGroup1(X_TreeNodeEntry x_treeNodeEntry) {
		// The first entry seeds the rectangle with copies of its bounds, so later growth never
		// widens the entry's own rectangle; adjustSize then leaves the seed unchanged.
		if (group1.size() == 0) {
			group1_MBR.setLb(x_treeNodeEntry.mbr.getLbClone());
			group1_MBR.setUb(x_treeNodeEntry.mbr.getUbClone());
		}
		group1.add(x_treeNodeEntry);
		group1_MBR.adjustSize(x_treeNodeEntry.mbr);
	}

	/**
	 * Same seeding and growth as addGroup1, for the second group.
	 */
	public void addGroup2(X_TreeNodeEntry x_treeNodeEntry) {
		if (group2.size() == 0) {
			group2_MBR.setLb(x_treeNodeEntry.mbr.getLbClone());
			group2_MBR.setUb(x_treeNodeEntry.mbr.getUbClone());
		}
		group2.add(x_treeNodeEntry);
		group2_MBR.adjustSize(x_treeNodeEntry.mbr);
	}
	
	public double overlap() {
		return group1_MBR.areaOverlap(group2_MBR);
	}
	
	/**
	 * Area of the union of both rectangles by inclusion–exclusion, e.g. areas 6 and 4 sharing 2
	 * give 8.
	 */
	public double area() {
		return group1_MBR.area()+group2_MBR.area()-overlap();
	}
	
	public double margin() {
		return group1_MBR.margin()+group2_MBR.margin();
	}
	
	public ArrayList getGroup1() {
		return group1;
	}

	public ArrayList getGroup2() {
		return group2;
	}
	
	public MinBoundingRect getGroup1_MBR() {
		return group1_MBR;
	}

	public MinBoundingRect getGroup2_MBR() {
		return group2_MBR;
	}
	
	/**
	 * Returns the share of data entries under both groups that lie wholly inside the shared
	 * rectangle of the two group rectangles, or 0 when the rectangles do not meet.
	 */
	public double weightedOverlap() {
		//get MinBoundingRect where Overlap exists
		ArrayList sectionNEs = new ArrayList();
		ArrayList allNEs = new ArrayList();
		MinBoundingRect overlapRect = group1_MBR.minBoundingRectOverlap(group2_MBR);
		if (overlapRect != null) {
			//get All nodeEntries that interesect
			for (int i = 0; i < group1.size(); i++) {
				allNEs.add(group1.get(i));
				if (((X_TreeNodeEntry)group1.get(i)).mbr.intersects(overlapRect)) sectionNEs.add(group1.get(i));
			}
			for (int i = 0; i < group2.size(); i++) {
				allNEs.add(group2.get(i));
				if (((X_TreeNodeEntry)group2.get(i)).mbr.intersects(overlapRect)) sectionNEs.add(group2.get(i));
			}
			
			// Every data entry under either group forms the denominator.
			ArrayList all = new ArrayList();
			for (int i = 0; i < allNEs.size(); i++) {
				all.addAll(getNEs_Leaf((X_TreeNodeEntry)allNEs.get(i)));
			}
			
			ArrayList candidates = new ArrayList();
			//get all XDataNodeEntries under sectionNEs 
			for (int i = 0; i < sectionNEs.size(); i++) {
				candidates.addAll(getNEs_Leaf((X_TreeNodeEntry)sectionNEs.get(i)));
			}
			//check if XDataNodeEntries in candidates are in the overlap rectangle
			int weightedPoints = 0;
			for (int i = 0; i < candidates.size(); i++) {
				// Only candidates from subtrees that touch the overlap are tested, and each must
				// lie fully inside it to count.
				if (overlapRect.contains(((X_TreeNodeEntry)candidates.get(i)).mbr)) weightedPoints++;
			}
			// For example, 3 of 12 data entries inside gives 300 / 12 / 100 = 0.25.
			return (double)(100*weightedPoints)/all.size()/100d;
		}
		 else return 0; 
	}
	
	/**
	 * Descends directory entries recursively through the first getCurrentLoad entries of each
	 * child node and returns the data entries found, in order; a data entry returns itself, and
	 * any other entry type yields an empty list.
	 */
	private ArrayList getNEs_Leaf(X_TreeNodeEntry x_treeNodeEntry) {
		ArrayList ret = new ArrayList();
		if (x_treeNodeEntry instanceof XDirectoryNodeEntry) {
			X_TreeNode child = ((XDirectoryNodeEntry)x_treeNodeEntry).getChild();
			for (int i=0; i<child.getCurrentLoad(); i++) {
				ret.addAll(getNEs_Leaf((X_TreeNodeEntry)child.nodeEntries.get(i)));
			}
			return ret;
		}
		else if (x_treeNodeEntry instanceof XDataNodeEntry) {
			ret.add(x_treeNodeEntry);
		}
		return ret;
	}
	
	public void setSplitAxis(int splitAxis) {
		this.splitAxis = splitAxis;
	}
	
	public int getSplitAxis() {
		return splitAxis;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("====== new Distribution =======\n");
		buffer.append("Group1: " + group1_MBR + 
		 "\n\n" + group1 + "\n\n; Group2: " + group2_MBR + 
		 "\n\n" + group2);

		return buffer.toString() + "\n";
	}
}
