/*
 * Collects join results as a list of Entry objects; each one pairs a query feature vector with a
 * list of feature vectors held as knns, and add wraps such a pair in an Entry.
 */
package ir.Seldenex.cluster;

import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;
import java.util.List;

public class KnnJoinResult extends ArrayList<KnnJoinResult.Entry> {

	public boolean add(FeatureVector query, List<FeatureVector> knns) {
		return this.add(new Entry(query, knns));
	}
	
	/**
	 * Entry is a non-static inner class, so each instance is tied to the KnnJoinResult that
	 * creates it.
	 */
	public class Entry {
		public FeatureVector queryInstance;
		public List<FeatureVector> knns;

		public Entry(FeatureVector queryInstance, List<FeatureVector> knns) {
			this.queryInstance = queryInstance;
			this.knns = knns;
		}
	}
	
}
