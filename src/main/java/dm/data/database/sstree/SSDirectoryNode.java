package dm.data.database.sstree;

import dm.data.featureVector.FeatureVector;

import ir.beldelix.PriorityList;

import java.util.ArrayList;
import java.util.List;

public class SSDirectoryNode extends SSNode {

	// Childrens of the directory node
	private List<NodeEntry> children;

	public SSDirectoryNode(SSTree sstree, boolean isRoot, SSDirectoryNode parent, int m, int M,
			NodeEntry accomdatingEntry) {
		super(sstree, isRoot, parent, m, M, accomdatingEntry);
		children = new ArrayList<>();
	}

	@Override
	public void insert(FeatureVector fv) {
		//Find the nearest entry to the given datapoint
		double minDistToCentroid = Double.MAX_VALUE;
		int indexOfChild = -1;
		for (int c = 0; c < children.size(); c++) {
			double dist = dm.distance(((NodeEntry) children.get(c)).centroid, fv);
			if (dist < minDistToCentroid) {
				minDistToCentroid = dist;
				indexOfChild = c;
			}
		}

		children.get(indexOfChild).ssnode.insert(fv);
	}

	//Update values in the children entries and trigger a split when the maximum children count is overcome
	@Override
	public void update(boolean recursive) {
		//none Overflow
		if (children.size() <= M) {
			//Update children entries
			int tData = 0;
			ArrayList<FeatureVector> childCentroids = new ArrayList<>();
			for (NodeEntry ne : children) {
				childCentroids.add(ne.centroid);
				tData += ne.totalDataPoints;
			}
			FeatureVector centroid = this.calcCentroid(childCentroids);
			double radius = 0;
			for (NodeEntry ne : children) {
				radius = Math.max(radius, dm.distance(centroid, ne.centroid) + ne.radius);
			}
			accomdatingEntry.totalDataPoints = tData;
			accomdatingEntry.updateCR(centroid, radius);

			if (!isRoot() && recursive) {
				parent.update(true);
			}
		} else {
			//Overflow -> Split
			split();
		}

	}

	//Split the children of one directory node and update parent when its not root
	private void split() {
		//Get all centroids of the children ndoes
		ArrayList<FeatureVector> toSplit = new ArrayList<>();
		for (NodeEntry childNodeCentroid : children) {
			toSplit.add(childNodeCentroid.centroid);
		}

		//Get split axis from centroids
		int maxVarDim = calcSplitAxis(toSplit);

		//Sort children entries along split axis
		PriorityList<NodeEntry> sortedNodeEntrys = new PriorityList<NodeEntry>();

		for (NodeEntry child : children) {
			double value = child.centroid.values[maxVarDim];
			sortedNodeEntrys.add(child, value);
		}
		ArrayList<NodeEntry> sortedEntryList = sortedNodeEntrys.getSortedObjects();
		ArrayList<FeatureVector> sortedCentroids = new ArrayList<>();

		for (NodeEntry ne : sortedEntryList) {
			sortedCentroids.add(ne.centroid);
		}

		//Split and generate two lists -> node1 and node2
		int bestSplitIndex = splitIndex(maxVarDim, sortedCentroids);
		List<NodeEntry> node1 = getSubList(0, bestSplitIndex, sortedEntryList);
		List<NodeEntry> node2 = getSubList(bestSplitIndex, sortedEntryList.size(), sortedEntryList);

		//If the split was on the root node we have to create 2 new directory nodes below the root node
		if (this.isRoot()) {
			this.children.clear();
			NodeEntry child1 = this.addNodeEntry();
			NodeEntry child2 = this.addNodeEntry();
			SSDirectoryNode ssdnode1 = new SSDirectoryNode(sstree, false, this, m, M, child1);
			SSDirectoryNode ssdnode2 = new SSDirectoryNode(sstree, false, this, m, M, child2);
			
			ssdnode1.children = node1;
			ssdnode2.children = node2;
			
			for(NodeEntry ne : node1)
				ne.ssnode.parent = ssdnode1;
			
			for(NodeEntry ne : node2)
				ne.ssnode.parent = ssdnode2;
			
			child1.setSSNode(ssdnode1);
			child2.setSSNode(ssdnode2);
			
			ssdnode1.update(false);
			ssdnode2.update(false);
			update(true);

		}
		//Split was on a none root node -> Create only one new directory node to connect are sibling to the parent
		else {
			this.children = node1;
			NodeEntry newEntry = this.parent.addNodeEntry();
			SSDirectoryNode ssdnode = new SSDirectoryNode(sstree, false, parent, m, M, newEntry);
			ssdnode.children = node2;
			for(NodeEntry ne : node2)
				ne.ssnode.parent = ssdnode;
			
			newEntry.setSSNode(ssdnode);
			update(false);
			ssdnode.update(false);
			this.parent.update(true);

		}

	}

	public List<NodeEntry> getNodeEntrys() {
		return children;
	}

	public int size() {
		return children.size();
	}

	public NodeEntry addNodeEntry() {
		NodeEntry newNodeEntry = new NodeEntry();
		children.add(newNodeEntry);
		return newNodeEntry;
	}

	
}
