package dm.data.database.sstree.rknn;

import dm.data.DistanceMeasure;
import dm.data.database.sstree.NodeEntry;
import dm.data.database.sstree.SSDataNode;
import dm.data.database.sstree.SSDirectoryNode;
import dm.data.database.sstree.SSNode;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.PriorityList;
import ir.beldelix.datagenerator.DataGenerator;

import java.util.List;

public class RKNNTest {

	public static void main(String[] args) throws Exception {
		SSTree sstree = new SSTree<>(4,10);
		int k = 20;
		int q = 50;
		DistanceMeasure dm = new EuclidianDistance<FeatureVector>();
		
		
		// generieren
		String file = "synthetic/2Duniform.arff";
		DataGenerator dg = new DataGenerator(0.0,100.0,10000000,3);
		
		System.out.println("Baue auf");
		List<FeatureVector> data = dg.generate();
		// The last q generated vectors are left out of the tree. The queries take the first q,
		// which are in it.
		for(int i = 0; i < data.size() - q; i++) {
			if(i % 10000 == 0)
				System.out.println(i + " elements in ss-tree");
			FeatureVector fv = data.get(i);
			
			sstree.insert(fv);
		}
		
		
		System.out.println("Frage an");
		int distComp = 0;
		int pageAcc = 0;
		int distComp2 = 0;
		int pageAcc2 = 0;
		long t1 = 0,t2 = 0;
		int minPas = 0;
		RKNN reverse = new RKNN();
		
		for(int i = 0; i < q; i++) {
			System.out.println("query: " + i);
			// reverse knn 
			FeatureVector query = data.get(i);

			long tstart = System.currentTimeMillis();
			// Both runs reuse one RKNN object. Its counters are read right after each call.
			reverse.pagePruning = true;
			List<FeatureVector> result = reverse.rknn(query, sstree, k);
			distComp2 += reverse.distanceComputations;
			pageAcc2 += reverse.pageAccesses;
			t2 += (System.currentTimeMillis() - tstart);
			
			tstart = System.currentTimeMillis();
			reverse.pagePruning = false;
			result = reverse.rknn(query, sstree, k);
			distComp += reverse.distanceComputations;
			pageAcc += reverse.pageAccesses;
			t1 += (System.currentTimeMillis() - tstart);
			
			// This counts pages for the result of the run without page pruning.
			minPas += minimumPas(result, sstree, k);
		}
		System.out.println("point: dc: " + distComp + " pa: " +pageAcc + " time:" + (t1/1000.0)+ " sec");		
		System.out.println("page : dc: " + distComp2 + " pa: " +pageAcc2 + " time:" + (t2/1000.0)+" sec");
		// Relative change of pruning against no pruning. For example, 200 versus 150 distance
		// computations gives -25%. A zero divisor yields Infinity or NaN, not an exception.
		System.out.println("DISTANCE CALCULATIONS: " + ((distComp2 - distComp) * 100.0)/(distComp) + "% PAGE ACCESSES: " + ((pageAcc2 - pageAcc) * 100.0)/(pageAcc) + "%");
		System.out.println("minimum pas: " + minPas);
	}
	
	
	public static void test(RKNN reverse, List<FeatureVector> result, SSTree sstree, FeatureVector query) {
		// An empty result leaves the range radius at 0.
		double maxDist = 0;
		for(FeatureVector fv: result)
			maxDist = Math.max(maxDist, new EuclidianDistance().distance(fv, query));
		
		sstree.epsRange(query, maxDist);
		
		System.out.println("Reverse: " + reverse.pageAccesses + " - " + sstree.pageAccesses);		
	}
	
	public static void compare(List<FeatureVector> real, List<FeatureVector> other) {
		if(real.size() != other.size()) {
			System.out.println("Nicht gleich");
			return;
		}
		for(FeatureVector fv: real)
			if(!other.contains(fv)) {
				System.out.println("Nicht gleich");
				return;
				
			}

		System.out.println("Passt");
	}
	
	
	/**
	 * simulate the minimal number of page accesses (directory) 
	 * required to find the result set 
	 * @param rknns - result set
	 * @param sstree - ss-tree
	 * @param k - number of nearest neighbors
	 * @return number of page accesses
	 */
	public static int minimumPas(List<FeatureVector> rknns, SSTree sstree, int k) {
		int pas = 0;
		// list containing all not already loaded elements
		// in the beginning: all nodes of the sstree
		// sorted by their centroids MINDIST to their query object
		PriorityList apl = new PriorityList<Object>();
		apl.add(sstree.root.accomdatingEntry, 0);
		
		for(FeatureVector rknn: rknns) {
			
			// updates the MINDISTs of the sstree-elements to the actual query-point
			apl = reSort(apl, rknn);
			
			// count the number of already loaded elements 
			int nnCount = 0;
			
			// for each element of the result-set: add up pageacesses and MIN-distances 
			while(nnCount < k) {
				
				// update nnCount
				nnCount = 0;
				for(int i = 0; i < apl.size() && apl.getObject(i) instanceof FeatureVector; ++i) {
					++nnCount;
				}
				
				// if the query-object is already found
				// we do not have to add up pageaccesses
				if(nnCount > k)
					break;
				
				// The loop above counts the run of FeatureVectors at the front of the list, so
				// index nnCount holds the first NodeEntry. Only NodeEntry and FeatureVector
				// objects are ever added.
				SSNode temp = ((NodeEntry) apl.removeObject(nnCount)).ssnode;
				pas += 1;
				// "If the page entry is a directory we add for all entries 
				//  the the minimum distance to the query point to the list APL"
				if (temp instanceof SSDirectoryNode) {
					for (NodeEntry neTemp : ((SSDirectoryNode) temp).getNodeEntrys()) {
						double d = minDist(rknn, neTemp);
						apl.add(neTemp, d);
					}
				} 
				
				// "If the page entry is a data page we add for all entries the actual distance to q to the list APL"
				else {
					for (FeatureVector dataTemp : ((SSDataNode) temp).getData()) {
						double d = (new EuclidianDistance<FeatureVector>()).distance(rknn, dataTemp);
						apl.add(dataTemp, d);
					}
				}
			} 
		}
		return pas;
	}
	
	/**
	 * For all Objects in "pl", the minDist from Object o to "candidate" will be set.
	 * 
	 * @param pl
	 *            PriorityList, with priorities relative to another object
	 * @param candidate
	 *            FeatureVector
	 * @return PriorityList, with the minDist of each object to "candidate" as
	 *         priority
	 */
	private static PriorityList reSort(PriorityList pl, FeatureVector candidate) {
		PriorityList newPl = new PriorityList<Object>();
		for (int i = 0; i < pl.size(); i++) {
			Object o = pl.getObject(i);
			double minDist = minDist(candidate, o);
			newPl.add(o, minDist);
		}
		return newPl;
	}
	

	
	public static double minDist(FeatureVector fv, Object ob) {
		DistanceMeasure dm = new EuclidianDistance<FeatureVector>();
		
		if (ob instanceof NodeEntry) {
			// Distance to the centroid minus the radius. It is negative when fv lies inside the
			// sphere, e.g. distance 5 and radius 7 give -2.
			return dm.distance(fv, ((NodeEntry) ob).centroid)
					- ((NodeEntry) ob).radius;
		} else if (ob instanceof FeatureVector) {
			return dm.distance(fv, (FeatureVector) ob);
		} else
			return 0;
	}
}
