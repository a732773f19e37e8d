/*
 * Builds an X-tree from the SIFT instances of multi-instance image objects read from an ARFF file,
 * then reloads the tree and times range queries against a sequential scan of the same images. main
 * runs createXTree before xtreeTest, and both use the same tree path, so the test queries the tree
 * just built. getRankingList runs a 5-nearest-neighbour query for each instance of one image and
 * counts one vote per hit, keyed by key prefix and class. The printResult helpers print a ranked
 * list of keys.
 */
package ir.Seldenex.xtree;

import dm.data.DBLoader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.FeatureVector;

import ir.Seldenex.ixbelix.Tuple;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Experimente zum Anlegen eines X-Trees aus SIFT-Featurevektoren und zum Vergleich
 * der Anfragezeiten des X-Trees mit einem sequentiellen Scan.
 */

public class XTreeExperiment {

	/**
	 * Legt den X-Tree aus der Arff-Datei an und fuehrt anschliessend den Anfragetest durch.
	 * 
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		String arffFile = "data/caltech_5_of_each_class";
		
		String treePath = new File("data/xtree_small_caltech").getAbsolutePath();
		
		//Anlegen
		XTreeExperiment.createXTree(treePath, arffFile);
		
		//Testen
		XTreeExperiment.xtreeTest();
	}
	
	
	/**
	 * For each instance of mio, queries the 5 nearest neighbours, prints the elapsed nanoseconds
	 * and adds a tuple (key, 1) per hit. The key is the hit's key up to and including the first
	 * '-', followed by its class number: key "img3-17" with class 4 gives "img3-4". If the key has
	 * no '-', indexOf returns -1, the prefix is empty and the key is just "4".
	 */
	public static CummulativeRankingVector getRankingList(XTree xtree, MultiInstanceObject mio) throws IOException{
		CummulativeRankingVector ranking = new CummulativeRankingVector();
		Iterator instancesIterator =  (mio.instances()).iterator();
		int count = 0;
		while(instancesIterator.hasNext()){
			// Every instance must be a SiftFeatureVector, or the cast throws ClassCastException.
			SiftFeatureVector mioSiftFV = (SiftFeatureVector) instancesIterator.next();
			long now = System.nanoTime();
			Collection<MbrObject > result = xtree.kNNQuery(mioSiftFV, 5);

			System.out.println("Anfrage " + (count++) +": "+(System.nanoTime()-now));
			Iterator resultIter = result.iterator();	
			while(resultIter.hasNext()){
				SiftFeatureVector sfv = (SiftFeatureVector) resultIter.next();
				String key = sfv.key.substring(0, sfv.key.indexOf("-")+1)+sfv.classNr;
				ranking.add(new Tuple(key, 1));
			}
		}

		return ranking;
	}
	
	
	
	public static void xtreeTest() throws Exception {
		String treePath = new File("data/xtree_small_caltech").getAbsolutePath();
		System.out.println("Loading Arff-File");
		// The sequential-scan database comes from the "_o" file and keeps generic vectors, while
		// the queries come from the other file after conversion to SiftFeatureVector.
		Database[] classDB = DBLoader.loadMIDataFromFile(new File("data/caltech_5_of_each_class_o.arff"),"class","id", true);
		Database uniteDB = DBLoader.uniteDBs(DBLoader.resolveDB(classDB));
		
		XTree xtree = XTree.load_2(treePath);
		System.out.println("Unserializing");
		// The tree is loaded from the path createXTree writes to, and unserialize runs before any
		// query is issued.
		xtree.unserialize();
		
		Database[] queryDB = DBLoader.loadMIDataFromFile(new File("data/caltech_5_of_each_class.arff"),"class","id", true);
		// Only the first object of the first class database supplies queries.
		Iterator<MultiInstanceObject> miObjectsIter = DataConverter.genericToSift(queryDB)[0].objectIterator();
		Iterator instancesIterator =  (miObjectsIter.next().instances()).iterator();
		// Takes 100 instances from that single image, so it needs at least 100 instances or next()
		// throws NoSuchElementException.
		for(int i =0;i<100;i++){
			SiftFeatureVector query = (SiftFeatureVector) instancesIterator.next();
			// Wraps the same key and values as a plain FeatureVector so the scan searches for the
			// same point as the tree.
			FeatureVector fv = new FeatureVector(query.key ,query.vals);
			long now = System.nanoTime();
			Collection<MbrObject > result = xtree.rangeQuery(query, 300);
			long diff = System.nanoTime() - now;
			System.out.println("X-Tree Anfrage "+i+": "+diff+"/"+result.size());
			
			now = System.nanoTime();
			// Radius 300 matches the tree query above, so both timings cover the same search.
			uniteDB.epsRange(fv, 300);
			diff = System.nanoTime() - now;
			System.out.println("SeqScan Anfrage" + i+ ": "+diff+"/"+result.size());
		}
		
	}
	
	/**
	 * Ranks are numbered from 1 in the collection's iteration order, and every element must be a
	 * SiftFeatureVector.
	 */
	public static void printResult(Collection<MbrObject > result){
		Iterator iter = result.iterator();
		int count = 1;
		while(iter.hasNext()){
			SiftFeatureVector sfv = (SiftFeatureVector) iter.next();
			System.out.println("Rank " +count++ +": " + sfv.key);
		}
	}
	
	/**
	 * Same output as the overload above, but for a list of FeatureVector read through
	 * getPrimaryKey.
	 */
	public static void printResult(List result){
		Iterator<FeatureVector> iter = result.iterator();
		int count = 1;
		while(iter.hasNext()){
			FeatureVector sfv = iter.next();
			System.out.println("Rank " +count++ +": " + sfv.getPrimaryKey());
		}
	}
	
	public static void createXTree(String treePath, String arffFile) throws Exception{
		XTree xtree = new XTree(treePath, 128, 256, 128, 0.3, 100);
		
		
		System.out.println("Loading Arff-File");
		// Vectors are converted to SiftFeatureVector per class database before insertion, because
		// the tree takes MbrObject instances.
		Database[] classDB = DataConverter.genericToSift(DBLoader.loadMIDataFromFile(new File(arffFile+".arff"),"class","id", true));
		int count = 0;
		for(int classNr =0; classNr < classDB.length;classNr++){
	
			// The cast assumes each class database is a SequDB.
			Iterator<MultiInstanceObject> miObjectsIter = ((SequDB)classDB[classNr]).objectIterator();
			while(miObjectsIter.hasNext()){
				System.out.println("Inserting Image "+ (count++));
				MultiInstanceObject<SiftFeatureVector> mio = miObjectsIter.next();
				Iterator instancesIterator =  (mio.instances()).iterator();
				while(instancesIterator.hasNext()){
					SiftFeatureVector sfv = (SiftFeatureVector) instancesIterator.next();
					xtree.insert(sfv);
				}
			}
		}
		
		// Commit runs once, after every instance of every class has been inserted.
		xtree.commit();
	}
}
