/*
 * Answers k-nearest-neighbour queries over a list of clusters, each with a center, a radius and
 * its member vectors, and computes joins that find neighbours for every object of another
 * ClusterSearch. getKNN is the core search: it visits clusters in order of a lower-bound distance
 * and stops once no remaining cluster can improve the current k results. Both join methods first
 * pick, for each query cluster, candidate clusters using the nearest one-point cluster to the
 * query center, then run getKNN inside a temporary ClusterSearch built from those candidates.
 * distCalculations counts every Euclidean distance evaluated and is never reset, so it accumulates
 * across calls.
 */
package ir.Seldenex.cluster;

import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Nearest neighbour search over clustered feature vectors, using
 * triangle-inequality based bounds to prune clusters.
 */
public class ClusterSearch {

	/**
	 * Filled by copying the given list in the list constructor; getClusters hands out this list
	 * itself.
	 */
	private List<Cluster<FeatureVector>> clusters;
	
	/**
	 * Set only by the list constructor; the no-argument constructor leaves it at 0.
	 */
	int totalObjects;
	
	DistanceMeasure<FeatureVector> dm = new EuclidianDistance<FeatureVector>();
	
	public int distCalculations = 0;
	public int savedDistCalculations = 0;
	
	public ClusterSearch() {
		clusters = new ArrayList<Cluster<FeatureVector>>();
	}
	
	public ClusterSearch(List<Cluster<FeatureVector>> cls) {
		clusters = new ArrayList<Cluster<FeatureVector>>();
		for (Cluster<FeatureVector> cluster : cls) {
			clusters.add(cluster);
		}
		totalObjects = totalSize();
	}
	
	public KnnJoinResult getKnnJoin(ClusterSearch queryObject, int k) {
		DistanceMeasure dm1 = new EuclidianDistance<FeatureVector>();
		KnnJoinResult result = new KnnJoinResult();
		for (Cluster<FeatureVector> qcluster : queryObject.getClusters()) {
			// A single-object query cluster is searched against all clusters, with no pruning.
			if (qcluster.objects.size() == 1) {
				result.add(qcluster.objects.get(0),getKNN(qcluster.objects.get(0), k));
				continue; 
			}
			double nnToCenterDist = Double.MAX_VALUE;
			FeatureVector clusterNn = null;
			for (Cluster<FeatureVector> dbcluster : this.clusters) {
				double dist = dm1.distance(dbcluster.objects.get(0), qcluster.center);
				distCalculations++;	
				// the pruning bound of the nearest one-point cluster holds for the first neighbour only
				if (k == 1 && dbcluster.objects.size() == 1 && dist < nnToCenterDist) {
					nnToCenterDist = dist;
					clusterNn = dbcluster.objects.get(0);
				}
			}
			
			ArrayList<Cluster<FeatureVector>> candidates = new ArrayList<Cluster<FeatureVector>>();
			for (Cluster<FeatureVector> dbcluster : this.clusters) {
				double distToCenter = dm1.distance(dbcluster.center, qcluster.center);
				// A zero center distance is kept here, which also keeps it out of the division
				// below.
				if (clusterNn == null || distToCenter == 0) {
					distCalculations++;
					candidates.add(dbcluster);
					continue;
				}
				double distToNN = dm1.distance(dbcluster.center, clusterNn);
				distCalculations+=2;
								
				// Example: nnToCenterDist 1, query radius 1, distToNN 3, distToCenter 3 gives 1 +
				// 1 + 1 * (9 - 9 - 1) / 3 = 1.667, so compDist is about 1.291.
				double underRoot = nnToCenterDist * nnToCenterDist + qcluster.radius * qcluster.radius
				 + qcluster.radius * (distToNN*distToNN - distToCenter * distToCenter - nnToCenterDist*nnToCenterDist) / distToCenter;
				double compDist = Math.sqrt(underRoot);
				
				// Continuing the example with a database radius of 0.5: 1.291 * 1.01 = 1.304 is
				// less than 3 - 1 - 0.5 = 1.5, so that cluster is pruned. The 1.01 factor widens
				// the bound by one percent.
				if ( compDist*1.01 >=  distToCenter - qcluster.radius - dbcluster.radius ) 
					candidates.add(dbcluster);	
			}
			
			ClusterSearch searchCandidates = new ClusterSearch(candidates);
			for (FeatureVector instance : qcluster.objects) {
				result.add(instance, searchCandidates.getKNN(instance, k));
			}		
			// Folds the temporary search's distance count back into this object's counter.
			distCalculations += searchCandidates.distCalculations;
		}
		return result;
	}
	
	/**
	 * Does the same work as getKnnJoin with k fixed to 1, so any one-point cluster may serve as
	 * clusterNn.
	 */
	public KnnJoinResult getNnJoin(ClusterSearch queryObject) {
		DistanceMeasure dm1 = new EuclidianDistance<FeatureVector>();
		KnnJoinResult result = new KnnJoinResult();
		
		for (Cluster<FeatureVector> qcluster : queryObject.getClusters()) {
			if (qcluster.objects.size() == 1) {
				result.add(qcluster.objects.get(0),getKNN(qcluster.objects.get(0), 1));
				continue; 
			}
			
			double nnToCenterDist = Double.MAX_VALUE;
			FeatureVector clusterNn = null;
			for (Cluster<FeatureVector> dbcluster : this.clusters) {
				double dist = dm1.distance(dbcluster.objects.get(0), qcluster.center);
				distCalculations++;	
				if (dbcluster.objects.size() == 1 && dist < nnToCenterDist) {
					nnToCenterDist = dist;
					clusterNn = dbcluster.objects.get(0);
				}
			}
			
			ArrayList<Cluster<FeatureVector>> candidates = new ArrayList<Cluster<FeatureVector>>();
			for (Cluster<FeatureVector> dbcluster : this.clusters) {
				double distToCenter = dm1.distance(dbcluster.center, qcluster.center);
				if (clusterNn == null || distToCenter == 0) {
					distCalculations++;
					candidates.add(dbcluster);
					continue;
				}
				double distToNN = dm1.distance(dbcluster.center, clusterNn);
				distCalculations+=2;
								
				double underRoot = nnToCenterDist * nnToCenterDist + qcluster.radius * qcluster.radius
				 + qcluster.radius * (distToNN*distToNN - distToCenter * distToCenter - nnToCenterDist*nnToCenterDist) / distToCenter;
				double compDist = Math.sqrt(underRoot);
				
				if ( compDist*1.01 >=  distToCenter - qcluster.radius - dbcluster.radius ) 
					candidates.add(dbcluster);	
			}
			
			ClusterSearch searchCandidates = new ClusterSearch(candidates);
			for (FeatureVector instance : qcluster.objects) {
				result.add(instance, searchCandidates.getKNN(instance, 1));
			}		
			distCalculations += searchCandidates.distCalculations;	
		}
		return result;
	}
	
	public List<FeatureVector> getKNN(FeatureVector query, int k) {
		// Holds at most k results; once it is full, knnDist becomes its first priority and serves
		// as the pruning radius.
		PriorityQueue knns = new PriorityQueue(false, k);
		double knnDist = Double.MAX_VALUE;
		
		PriorityQueue pq = new PriorityQueue(clusters.size());
		for (Cluster<FeatureVector> cluster : clusters) {
			double dist = dm.distance(cluster.center, query);
			distCalculations++;
			
			// Center distance minus radius is a lower bound on the distance to any member. A
			// zero-radius cluster is scored directly by its first object and never enters the
			// queue.
			if (cluster.radius != 0) 
				pq.add(dist - cluster.radius, cluster);
			else {
				if (dist < knnDist) {
					knns.addSecure(dist, cluster.objects.get(0), k);
					if (knns.size() == k) 
						knnDist = knns.firstPriority();
				}
			}
		}
		
		while (!pq.isEmpty()) {
			double clusterDist = pq.firstPriority();
			Cluster<FeatureVector> cluster = (Cluster<FeatureVector>)pq.removeFirst();

			// Stops at the first cluster whose lower bound exceeds knnDist; this relies on pq
			// returning the smallest priority first, so no later cluster can do better.
			if (clusterDist > knnDist)
				break;
			
			for (FeatureVector fv : cluster.objects) {
				double dist = dm.distance(fv, query);
				distCalculations++;
				if (dist < knnDist) {
					knns.addSecure(dist, fv, k);
					if (knns.size() == k) 
						knnDist = knns.firstPriority();
				}
			}
		}
		
		ArrayList<FeatureVector> result = new ArrayList<FeatureVector>();
		// Inserting at index 0 reverses the queue's removal order in the returned list.
		while (!knns.isEmpty()) 
			result.add(0, (FeatureVector)knns.removeFirst());
		return result;
	}
	
	
	public int totalSize() {
		int size = 0;
		for (Cluster cluster : clusters) {
			size += cluster.objects.size();
		}
		return size;
	}
	
	public List<Cluster<FeatureVector>> getClusters() {
		return this.clusters;
	}
	
	private class PriorityList<T> extends ArrayList<T> {
		
	}

	/**
	 * Prints out the information as obtained by the clustering process.
	 */
	public void printOut() {
		for (int cl = 0; cl < clusters.size(); cl++) {
			Cluster cluster = clusters.get(cl);
			System.out.println("Cluster 1: "
					+ "size=" + cluster.objects.size() + " "
					+ "radius=" + cluster.radius + " "
					+ "saved=" + cluster.saved
					+ "s*s="+(cluster.saved*cluster.objects.size()));
		}
		
	}
	
}
