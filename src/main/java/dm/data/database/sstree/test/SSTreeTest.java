/*
 * Builds an SSTree from the first innerSet objects of an ARFF dataset and times it, then runs
 * outerSet kNN queries and prints per-query averages of distance calculations, page accesses and
 * time.
 */
package dm.data.database.sstree.test;

import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.util.Iterator;

public class SSTreeTest {
	
	
	public static void main(String[] args) throws Exception {
		
		int outerSet=100;
		int innerSet=1000000;
		int m=20,M=50;
		int k=2;
		
		
		System.out.println("Einlesen");
		String dataset="synthetic/2Duniform.arff";
		
		Database dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File("../data/arff/"+dataset),"[no Class]","[artificial id]",false));
		
		System.out.println("Aufbau");	
		
		Iterator<FeatureVector> iter= dbAll.objectIterator();
		SSTree sstree = new SSTree(m, M);
		long t3=System.currentTimeMillis();
		// The dataset needs at least innerSet objects, or iter.next() throws
		// NoSuchElementException.
		for(int i=0;i<innerSet;i++)
		 	sstree.insert(iter.next());
		// Restarting the iterator makes the queries the first outerSet objects, which are already
		// stored in the tree.
		iter=dbAll.objectIterator();
		long t1=System.currentTimeMillis();
		System.out.println("Construction Time: "+((double)(t1-t3))+" ms");

	
		int distanceCalcs=0;
		int pageAccesses=0;
		for(int i=0;i<outerSet;i++){	

			sstree.kNNQuery(iter.next(),k);
			// Counters are read after each query and summed, so a total of 5000 over 100 queries
			// prints an average of 50.
			distanceCalcs+=sstree.distanceCalculations;
			pageAccesses+=sstree.pageAccesses;
		}
		long t2=System.currentTimeMillis();
		
		System.out.println("InnerSet: "+innerSet);
		System.out.println("OuterSet: "+outerSet);		
		System.out.println(sstree.toString());
		System.out.println("AVG distance Calculations: "+((double)distanceCalcs/outerSet));		
		System.out.println("AVG page Accesses: "+((double)pageAccesses/outerSet));		
		System.out.println("AVG query Time: "+((double)(t2-t1)/outerSet)+" ms");		
		
	}
	
}
