/*
 * Loads a feature-vector file, copies its first outerSet objects into a SequDB with an
 * SqEuclidianDistance measure, then prints the cluster count and run time for several clustering
 * settings. The Hilbert screenings reuse one clusterer per call and change only setMaxNum between
 * runs, while birchScreening calls Converter.makeDataMBRs once per mr value.
 */
package experiments.mt.aknn;

import dm.data.DBLoader;
import dm.data.MIObjects.MIArffReader;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.sstree.knnJoin.Converter;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.Seldenex.cluster.HilbertClusterer;
import ir.Seldenex.cluster.HilbertDiagonalClusterer;
import ir.Seldenex.index.AvgLeafArea;
import ir.Seldenex.index.NewXTreeAKNNTest;
import ir.beldelix.tools.Zeit;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClusterScreening {

	public static void hilbertScreening(Database<FeatureVector> db, double maxArea){
		int[] mps = new int[]{25,50,100,250,500,1000,2000};
		// One clusterer serves all seven runs; only setMaxNum changes, so each getClusters call
		// reflects the current value.
		HilbertClusterer<FeatureVector> cl = new HilbertClusterer<FeatureVector>(db, maxArea, 0, 3);
		List<MBRList<FeatureVector>> cl1;
		for (int i = 0; i < mps.length; i++) {
			cl.setMaxNum(mps[i]);
			Date d = new Date();
			System.out.print("cluster for mps="+mps[i]);
			cl1 = cl.getClusters();
			System.out.println(": "+cl1.size()+", took "+Zeit.wieLange(d));
		}
	}
	
	public static void hilbertDiagonalScreening(Database<FeatureVector> db, double maxDiagonal){
		int[] mps = new int[]{25,50,100,250,500,1000,2000};
		// Same loop as hilbertScreening, but with a HilbertDiagonalClusterer whose limit argument
		// is a diagonal rather than an area.
		HilbertClusterer<FeatureVector> cl = new HilbertDiagonalClusterer<FeatureVector>(db, maxDiagonal, 0, 3);
		List<MBRList<FeatureVector>> cl1;
		for (int i = 0; i < mps.length; i++) {
			cl.setMaxNum(mps[i]);
			Date d = new Date();
			System.out.print("cluster for mps="+mps[i]);
			cl1 = cl.getClusters();
			System.out.println(": "+cl1.size()+", took "+Zeit.wieLange(d));
		}
	}
	
	public static void birchScreening(Database<FeatureVector> db){
		double[] mrs = new double[]{100d,201.0995277d,500d,750d,1000d,2000d};
		List<MBRList<FeatureVector>> cl1;
		for (int i = 0; i < mrs.length; i++) {
			Date d = new Date();
			System.out.print("cluster for mr="+mrs[i]);
			// A new cluster list is built from scratch for each mr value; only its size and the
			// elapsed time are printed.
			cl1 = Converter.makeDataMBRs(db,mrs[i]);
			System.out.println(": "+cl1.size()+", took "+Zeit.wieLange(d));
		}
	}
	
	/**
	 * Counts how many clusters have each size and prints "size: count" lines in ascending size
	 * order; for example, sizes 3, 5, 3 print "3: 2" then "5: 1". An empty collection prints
	 * nothing.
	 */
	public static void printClusterHistograms(Collection<? extends Collection<?>> clusters){
		Map<Integer, Integer> histogram = new HashMap<Integer, Integer>();
		int size;
		Integer entry;
		for (Iterator<? extends Collection<?>> iterator = clusters.iterator(); iterator.hasNext();) {
			size = iterator.next().size();
			entry = histogram.get(size);
			if(entry == null){
				histogram.put(size, 1);
			}else{
				histogram.put(size, entry+1);
			}
		}
		// Keys are copied to an array and sorted because HashMap iteration order is unspecified.
		Integer[] mySizes = new Integer[histogram.size()];
		histogram.keySet().toArray(mySizes);
		Arrays.sort(mySizes);
		for (int i = 0; i < mySizes.length; i++) {
			System.out.println(mySizes[i]+": "+histogram.get(mySizes[i]));
		}
		
	}
	
	public static void main(String []args) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 0;
		MIArffReader.NO_CLASS_LABEL = true;
		MIArffReader.ARFF_FEATURE_SEP = ",";
		AvgLeafArea.offset = 0;
		AvgLeafArea.skip = 0;
		AvgLeafArea.instancesStop = 250000;
		double maxArea;
		int outerSet;
		String arffFile = NewXTreeAKNNTest.WIN_PREFIX+"/nfs/infdbs/Publication/SIGMOD09_ANN_RevPrun/datasets/forest10.arff";
		outerSet = 193670;
		maxArea = 2.9270749289426525E20d;
		Database<FeatureVector> dbAll;
		try {
			dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "[artificial id]", false));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("some exception thrown by DBLoader", e);
		}
		Database<FeatureVector> db = new SequDB<FeatureVector>(new SqEuclidianDistance());
		int outerCount = 0;
		Iterator<FeatureVector> it = dbAll.objectIterator();
		// Takes the first outerSet objects in iterator order; dbAll must hold at least that many,
		// or it.next() throws NoSuchElementException.
		while(outerCount < outerSet) {
			db.insert(it.next());
			outerCount++;
		}
		// Drops the reference to the full database so only the copied prefix stays reachable
		// during the screenings.
		dbAll = null; System.gc();
		
		hilbertDiagonalScreening(db, 839.9581933736986d);
		hilbertDiagonalScreening(db, 766.2181100123004d);
		hilbertScreening(db, maxArea);
		birchScreening(db);
		
		// Prints the size histogram for the clusters made with mr 200.
		printClusterHistograms(Converter.makeDataMBRs(db,200d));
	}
}
