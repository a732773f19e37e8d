/*
 * Abstract base for SS-tree nodes holding the tree links (parent, root flag, the entry describing
 * this node) and the capacity bounds m and M. It supplies the geometry helpers that subclasses use
 * for updates and splits: calcCentroid gives the mean point, calcVariance and calcMaxDist measure
 * spread around it, and calcSplitAxis with splitIndex choose where to cut an overflowing list.
 */
package dm.data.database.sstree;

import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;
import java.util.List;

public abstract class SSNode {
	SSDirectoryNode parent; 
	boolean isRoot;
	boolean isDataNode;
	public int m;
	public int M;
	DistanceMeasure dm;
	/**
	 * Entry in the parent storing this node's centroid, radius and point count; toString reads
	 * radius and count from it.
	 */
	public NodeEntry accomdatingEntry;
	public SSTree sstree;
	
	protected SSNode(SSTree sstree, boolean isRoot, SSDirectoryNode parent, int m , int M, NodeEntry accomodatingEntry) {
		this.isRoot = isRoot;
		this.m = m;
		this.M = M;
		// The distance measure is fetched from the tree once and used by every helper below.
		this.dm = sstree.getDistanceMeasure();
		this.parent = parent;
		this.accomdatingEntry = accomodatingEntry;
		this.sstree = sstree;
	}
	

	public abstract void insert(FeatureVector fv);
	
	public abstract void update(boolean recursive);

	public abstract int size();
	
	public boolean isRoot() {
		return this.isRoot;
	}
	

	
	/**
	 * Sum of squared distances to the centroid, not divided by the count, so larger groups weigh
	 * more in splitIndex.
	 */
	protected double calcVariance(List<FeatureVector> dataNode) {
		double variance = 0;
		FeatureVector c = calcCentroid(dataNode);
		for (FeatureVector fv2 : dataNode) {
			double dist = dm.distance(fv2, c);
			variance += dist * dist;
		}
		return variance;
	}
	protected double calcMaxDist(List<FeatureVector> fvs, FeatureVector centroid) {
		double maxRad = 0;
		for(FeatureVector fv : fvs) {
			maxRad = Math.max(maxRad, dm.distance(fv, centroid));
		}
		return maxRad;
	}
	
	protected FeatureVector calcCentroid(List<FeatureVector> fvs) {
		// The list must be non-empty, since the dimension is read from its first vector; the
		// centroid carries an empty label.
		double [] centroid = new double [fvs.get(0).values.length];
		for(FeatureVector fv : fvs) {
			for(int d=0; d< centroid.length; d++) {
				centroid[d] += fv.values[d];
			}
		}
		for(int d=0; d< centroid.length; d++) {
			centroid[d] /= (double)fvs.size();
		}
		return new FeatureVector("", centroid);
		
	}
	protected int calcSplitAxis(List<FeatureVector> set) {
		double[] sum = new double[set.get(0).values.length];
		double[] quadSum = new double[set.get(0).values.length];
		for (FeatureVector fv : set) {
			for (int d = 0; d < fv.values.length; d++) {
				sum[d] += fv.values[d];
				quadSum[d] += (fv.values[d] * fv.values[d]);
			}
		}
		
		double maxVar= 0;
		int maxVarDim = 0;
		for (int d = 0; d < sum.length; d++) {
			// Population variance as mean of squares minus squared mean; values 1 and 3 give 5 - 4
			// = 1. Ties and all-zero spread keep the lowest dimension.
			double var =  quadSum[d] / set.size() - (sum[d] / set.size() * (sum[d] / set.size()));
			if(var>maxVar) {
				maxVar = var;
				maxVarDim = d;
			}
		}
		return maxVarDim;
		
	}
	protected int splitIndex(int dimension, List<FeatureVector> sortedList ) {
		double minSumVariance = Double.MAX_VALUE;
		int bestSplitIndex = m;
		// Cuts keep at least m points in the first half; with m = 4, M = 10 and 11 sorted points,
		// indices 4 to 7 give halves from 4/7 to 7/4.
		for (int splitIndex = m; splitIndex <= M - m+1; splitIndex++) {
			List<FeatureVector> page1 = sortedList.subList(0, splitIndex);
			List<FeatureVector> page2 = sortedList.subList(splitIndex, sortedList.size());
			double sumVariance = calcVariance(page1) + calcVariance(page2);
			if (sumVariance < minSumVariance) {
				bestSplitIndex = splitIndex;
				minSumVariance = sumVariance;
			}
		}
		return bestSplitIndex;
	}
	
	
	
	/**
	 * Copies the range into a new ArrayList, so the result is not a view of the input as subList
	 * is.
	 */
	protected <T> List<T> getSubList(int start, int end, List<T> input) {
		ArrayList<T> result = new ArrayList<>();
		for (int i = start; i < end; i++) {
			result.add(input.get(i));
		}
		return result;
	}
	
	@Override
	public String toString() {
		// The root reports only "Root" without reading its entry.
		if(isRoot()) return "Root";
		String out = new StringBuilder("(radius:").append(accomdatingEntry.radius).append(" - totalData: ").append(accomdatingEntry.totalDataPoints).append(")").toString();
		return out;
	}
	
}
