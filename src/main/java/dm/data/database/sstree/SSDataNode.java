/*
 * Leaf node of the SS-tree that stores feature vectors and keeps its parent entry's bounding
 * sphere current. Each insert appends a point and calls update, which recomputes centroid, radius
 * and count, then updates upward. Past M points, a non-root node's first overflow sends its
 * farthest points back through the tree's insert; later overflows, or any at the root, split it
 * along its highest-variance axis.
 */
package dm.data.database.sstree;

import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.beldelix.PriorityList;

import java.util.ArrayList;
import java.util.List;

public class SSDataNode extends SSNode {

	// Data Point Vector
	private List<FeatureVector> data;
	// Reinsert Flag
	public boolean alreadyReinserted;

	public SSDataNode(SSTree sstree, boolean isRoot, SSDirectoryNode parent, int m, int M,
			NodeEntry accomdatingEntry) {
		super(sstree, isRoot, parent, m, M, accomdatingEntry);
		data = new ArrayList<>();
		alreadyReinserted = false;
	}

	@Override
	public void insert(FeatureVector fv) {
		data.add(fv);
		update(true);
	}

	public List<FeatureVector> getData() {
		return data;
	}

	public int size() {
		return data.size();
	}

	@Override
	public void update(boolean recursive) {
		if (data.size() <= M) {
			//No Overflow
			int points = 0;
			FeatureVector centroid = calcCentroid(data);

			double radius = 0;
			for (FeatureVector fv : data) {
				radius = Math.max(radius, dm.distance(centroid, (FeatureVector) fv));
				points += 1;
			}

			accomdatingEntry.updateCR(centroid, radius);
			accomdatingEntry.totalDataPoints = points;
			if (!isRoot() && recursive) {
				parent.update(true);
			}
		} else {
			//Overflow
			if (alreadyReinserted || isRoot()) {
				//If already one reinserted -> split
				split();
			} else {
				//At first use the reinsert method
				reinsert();
			}
		}
	}

	//Split datapoint of children and update
	private void split() {
		ArrayList<FeatureVector> toSplit = new ArrayList<>();
		for (FeatureVector dataPoint : data) {
			toSplit.add(dataPoint);
		}

		// Points are ordered by their value on the largest-variance axis, then cut where the two
		// halves' summed squared distances to their centroids is smallest.
		int maxVarDim = calcSplitAxis(toSplit);
		PriorityList<FeatureVector> sortedPoints = new PriorityList<>();

		for (FeatureVector dataPoint : data) {
			double value = ((FeatureVector) dataPoint).values[maxVarDim];
			sortedPoints.add(dataPoint, value);
		}

		ArrayList<FeatureVector> sortedList = sortedPoints.getSortedObjects();
		int bestSplitIndex = splitIndex(maxVarDim, sortedList);
		List<FeatureVector> node1 = getSubList(0, bestSplitIndex, sortedList);
		List<FeatureVector> node2 = getSubList(bestSplitIndex, sortedList.size(), sortedList);

		if (isRoot()) {
			// Splitting the root adds a level: a fresh directory root gets two entries, this node
			// keeps the first half under child1 and a new sibling takes the second under child2.
			SSDirectoryNode newRoot = new SSDirectoryNode(sstree, true, null, m, M, new NodeEntry());
			newRoot.accomdatingEntry.ssnode = newRoot;
			this.isRoot = false;
			NodeEntry child1 = newRoot.addNodeEntry();
			NodeEntry child2 = newRoot.addNodeEntry();

			this.accomdatingEntry = child1;
			this.parent = newRoot;
			SSDataNode newNode = new SSDataNode(sstree, false, newRoot, m, M, child2);
			this.data = node1;
			newNode.data = node2;
			child1.setSSNode(this);
			child2.setSSNode(newNode);
			sstree.root = newRoot;

			// Both children are refreshed without recursion so the new root is computed once,
			// after both entries hold their spheres.
			this.update(false);
			this.alreadyReinserted = false;
			newNode.update(false);
			newNode.alreadyReinserted = false;
			parent.update(true);
		} else {
			this.data = node1;
			// Off the root, the sibling gets a new entry in the existing parent, which is then
			// updated once.
			NodeEntry newPage = parent.addNodeEntry();
			SSDataNode newNode = new SSDataNode(sstree, false, parent, m, M, newPage);
			newPage.setSSNode(newNode);
			newNode.data = node2;
			this.update(false);
			newNode.update(false);
			parent.update(true);
		}
	}

	//Reinsert concept to prevent a split when some datapoints can be moved to another node 
	private void reinsert() {
		// About 30 percent of the points, rounded up: 11 points give ceil(3.3) = 4.
		int childsToReinsert = (int) Math.ceil(0.3 * data.size());
		if (childsToReinsert == 0)
			return;
		PriorityQueue pq = new PriorityQueue(false, childsToReinsert);
		for (FeatureVector dataPoint : data) {
			pq.addSecure(dm.distance(dataPoint, accomdatingEntry.centroid), dataPoint, childsToReinsert);
		}

		// The queue's first priority is the distance threshold; only points strictly farther than
		// it from the centroid are removed.
		double maxDist = pq.firstPriority();
		List<FeatureVector> reinsertList = new ArrayList<>();

		for (int i = 0; i < data.size(); i++) {
			FeatureVector dataPoint = data.get(i);
			if (dm.distance(dataPoint, accomdatingEntry.centroid) > maxDist) {
				reinsertList.add(data.remove(i));
				// Stepping back after removal keeps the element that shifted into slot i from
				// being skipped.
				i--;
			}
		}
		// Set before update so that, if the node still overflows, update splits instead of calling
		// reinsert again.
		this.alreadyReinserted = true;
		this.update(true);
		// Removed points go back through the tree's insert after this node's sphere has been
		// recomputed.
		for (FeatureVector dataPoint : reinsertList) {
			sstree.insert(dataPoint);
		}

	}

}
