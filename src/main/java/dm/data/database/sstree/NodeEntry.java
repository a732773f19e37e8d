package dm.data.database.sstree;

import dm.data.featureVector.FeatureVector;

public class NodeEntry {

	// Bounding Centroid (centroid)
	public FeatureVector centroid;
	// Bounding radius (radius)
	public double radius;
	// child Node Pointer (ssnode)
	public SSNode ssnode;
	// total amount of data points listed in this entry and its children
	public int totalDataPoints;

	public void setSSNode(SSNode ssnode) {
		this.ssnode = ssnode;
	}

	public void updateCR(FeatureVector centroid, double radius) {
		this.centroid = centroid;
		this.radius = radius;
	}

}
