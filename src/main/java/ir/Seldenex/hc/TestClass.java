/*
 * Compares an approximate nearest-neighbour search on a HierarchicalClusterTree with an exact
 * sequential kNN scan over SIFT vectors loaded from ARFF data. The first 100 vectors become
 * queries and the tree is built over the rest. For each query the exact kNN result is timed and
 * then passed to the tree's candidate search. The run prints the mean share of exact neighbours
 * found among the candidates, the mean candidate count, the mean relative distance error and how
 * many leaves hold exact neighbours.
 */
package ir.Seldenex.hc;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.lorronia.SiftFeatureVector;
import ir.beldelix.DataConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TestClass {
	public static void main(String[] args) throws Exception{
		String arffFile = "../data/arff/easy_caltech.arff";
		int querys    = 100;
		int nn        = 5;
		int treeOrder = 10;
		int treeLevels = 4;
		int connectionsPerLeave = 50;
		double maxConnectionDist = 200;
		
		System.out.println("Reading Arff");
		Database[] databases = DataConverter.genericToSift(DBLoader.loadMIDataFromFile(new File(arffFile),"class","id",false));
		// getSubSet bounds are inclusive positions, so 0..querys-1 takes 100 vectors and
		// querys..Integer.MAX_VALUE takes everything after them.
		Database<SiftFeatureVector> queryElements = getSubSet(DBLoader.uniteDBs(DBLoader.resolveDB(databases)),0,querys-1);
		Database<SiftFeatureVector> exactDb = getSubSet(DBLoader.uniteDBs(DBLoader.resolveDB(databases)),querys,Integer.MAX_VALUE);
		System.out.println(exactDb.getCount());
		System.out.println("Creating HC-Tree");
		HierarchicalClusterTree hct = new HierarchicalClusterTree<SiftFeatureVector>(exactDb,treeOrder,treeLevels,connectionsPerLeave);
		hct.save("HCTree.dat");
		hct.analyse();
		
		System.out.println("Querying");
		Iterator<SiftFeatureVector> iter = queryElements.objectIterator();
		double percentOverAll = 0;double percentOverAll2 = 0;
		long overAllTime = 0;long overAllTime2 = 0;long seqScanTime = 0;
		double considered = 0;double considered2 = 0;
		DistanceMeasure dist = new EuclidianDistance<FeatureVector>();
		double error = 0;
		int differentLeaves = 0;
		while(iter.hasNext()){
			SiftFeatureVector query = iter.next();
			long t1 = System.nanoTime();
			List<SiftFeatureVector> exactNN = exactDb.kNNQuery(query, nn);
			long t2 = System.nanoTime();
			ArrayList<FeatureVector> hnn = hct.hnnCompare(query,3,exactNN);
			PriorityQueue result = new PriorityQueue<FeatureVector>(false,nn+1);
			for(FeatureVector fv : hnn){
				// After each insert the queue is trimmed back to nn entries with removeFirst, so
				// it holds at most nn candidates at any time.
				result.add(dist.distance(fv,query),fv);
				if(result.size()>nn)
					result.removeFirst();
			}
			long t3 = System.nanoTime();
			long t4 = System.nanoTime();
			overAllTime += t3 - t2;
			overAllTime2 += t4 - t3;
			seqScanTime +=  t2 - t1;
			considered += hnn.size();
			percentOverAll += compareResults(hnn,exactNN);
			// The relative error is the best candidate's distance over the first exact neighbour's
			// distance, minus one. For example, 12 / 10 - 1 adds 0.2, and it adds 0 when the
			// candidate is the exact neighbour.
			error += new EuclidianDistance().distance(query, getNN(query,hnn)) / new EuclidianDistance().distance(query, exactNN.get(0)) - 1;
			
			// count the leaves that contain at least one of the exact nearest neighbours
			ArrayList<HCObject> leaves = hct.getLeaves();
			for(HCObject leave:leaves){
				for(SiftFeatureVector nearest:exactNN){
					if(leave.getData().contains(nearest)){
						differentLeaves++;
						break;
					}
				}
			}
		}
		System.out.println("Different Leaves: "+((double)differentLeaves/querys));
		System.out.println("Seqential Scan Time: " + (seqScanTime/1E06));
		System.out.println("Over all (angle): " + (percentOverAll/querys) + " Time: " + (overAllTime/1E06) + " milliseconds - Considered: " + (considered/querys));
		System.out.println("Error : " + (error/querys));

	}
	/**
	 * Linear scan. The strict < keeps the first candidate among equal distances, and an empty list
	 * returns null.
	 */
	private static FeatureVector getNN(
			SiftFeatureVector query, List<FeatureVector> list) {
		FeatureVector nearest = null;double minDist = Double.MAX_VALUE;
		for(FeatureVector sfv:list){
			if(new EuclidianDistance().distance(query, sfv) < minDist){
				nearest=sfv;
				minDist = new EuclidianDistance().distance(query, sfv);
			}
		}
		return nearest;
	}
	/**
	 * Returns the fraction of exact results whose primary key, compared ignoring case, appears
	 * among the candidates. The break counts each exact result once, so 3 matches out of 5 gives
	 * 0.6.
	 */
	public static double compareResults(List<FeatureVector> uncertainQuery,List<SiftFeatureVector> exactQuery){
		double percent = 0;
		for(FeatureVector fvExact:exactQuery){
			for(FeatureVector fvUncertain:uncertainQuery){
				if(fvUncertain.getPrimaryKey().equalsIgnoreCase(fvExact.getPrimaryKey())){
					percent++;
					break;
				}
			}
		}
		return percent/exactQuery.size();
	}
	
	/**
	 * Each exact neighbour descends from root through getNearestChild until it reaches a childless
	 * node. The map serves as a set of the leaves reached, so 5 neighbours landing in 2 leaves
	 * returns 2.
	 */
	private static int differentLeaves(List<SiftFeatureVector> exactnnResult,HCObject<FeatureVector> root){
		int dl = 0;
		HashMap<HCObject,Integer> hm = new HashMap<HCObject,Integer>();
		for(FeatureVector fv:exactnnResult){
			HCObject<FeatureVector> node = root;
			while(node.getChildren().size()!=0){
				node = node.getNearestChild(fv);
			}
			if(!hm.containsKey(node)){
				dl++;
				hm.put(node, 0);
			}
		}
		return dl;
	}
	
	private static Database<SiftFeatureVector> getSubSet(Database db,int first, int last){
		try{
			System.out.println("DAtabase size: " + db.getCount());
			Database<SiftFeatureVector> resultDB = new SequDB(db.getDistanceMeasure());
			Iterator<SiftFeatureVector> iter = db.objectIterator();
			int pos = 0;
			
			// An empty source database skips the loop and returns an empty result.
			boolean t = iter.hasNext() && pos<=last;
			while(t){
				
				SiftFeatureVector sfv = iter.next();
				if(pos>=first)
					resultDB.insert(sfv);
				// The check uses pos+1 before pos is incremented, so the loop stops right after
				// inserting position last. With first 0 and last 99 it inserts 100 vectors.
				t = iter.hasNext() && pos+1<=last;
				pos++;
			}
			System.out.println(first + " " + pos + " " + last + " " + resultDB.getCount() + " " + iter.hasNext() + " " + (pos<=last));
			System.out.println("DAtabase size: " + resultDB.getCount());
			return resultDB;
		}catch(Throwable e){e.printStackTrace();return null;}
	}
}
