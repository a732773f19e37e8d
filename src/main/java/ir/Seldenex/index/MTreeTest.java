/*
 * Benchmarks kNN queries on tree indexes built from ARFF feature data. loadSeqDB turns the rows
 * after the @data marker into FeatureVectors in a SequDB. Each test method builds an MTree from
 * that database (spillTreeTest also builds a SpillTree), then uses every object the MTree iterator
 * yields as a query. It sums the query times and the per-query counters the trees expose in their
 * last... fields. The public static fields are shared settings the test methods read, and main
 * sets maxNodeSize and MTree.EXACT_SPLIT before running mTreeTest.
 */
package ir.Seldenex.index;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.mtree.MTree;
import dm.data.database.mtree.SpillTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MTreeTest {
	/**
	 * Passed as the third constructor argument of every MTree the file-based tests build;
	 * smallTest uses the two-argument constructor instead.
	 */
	public static  int clusterCentering = MTree.MBR;
	/**
	 * Node capacity handed to both the MTree and the SpillTree constructors in the file-based
	 * tests; main overwrites it before mTreeTest runs.
	 */
	public static  int maxNodeSize = 100;
	/**
	 * When true, mTreeTest checks each MTree answer against savekNNQuery on the SequDB and reports
	 * a miss rate; otherwise it only times kNNQuery on the SequDB. The other tests do not read it.
	 */
	public static boolean TEST_VALIDITY = false;
	/***
	 * Reads the @data section of an ARFF file into a sequential database.
	 * Features start at column 5, the class label is the last column.
	 * @param arffFile
	 * @param instancesStop
	 * @param numFeatures
	 * @return
	 * @throws IOException
	 */
	public static SequDB<FeatureVector> loadSeqDB(String arffFile, int instancesStop, 
			int numFeatures) 
	throws IOException{
		BufferedReader in = new BufferedReader(new FileReader(arffFile));
		String str, prevObjectID="";
		String [] entry;
		double [] values;
		// Stays false until the @data marker is seen, so header lines are never parsed as rows.
		boolean data = false;
		int numInstances = 0;
		int instCount= 0;
		FeatureVector fv = null;
		SequDB<FeatureVector> seq = null;
		seq = new SequDB<FeatureVector>( new EuclidianDistance());
		while ((str = in.readLine()) != null) {
			// Blank lines in the data section are skipped. The marker line itself is not parsed,
			// because data is set only after this check.
			if(data && str.trim().length() > 0){
				entry = str.split(" ");
				values = new double [numFeatures];
				// Columns 5 to 5+numFeatures-1 fill the vector, and if a row has fewer columns the
				// rest keep Java's default 0.0. Example with numFeatures=2 and row "a b c d e 1.5
				// 2.5 3": values = [1.5, 2.5] and the label is 3. If numFeatures reaches the last
				// column, the label is read as a feature as well.
				for (int i =5; i < entry.length && i<numFeatures+5; i++) {
					values[i-5] = Double.parseDouble(entry[i]);				
				}
				// The running number restarts at 0 whenever the first column differs from the
				// previous row's, so consecutive rows a, a, b get ids a-0, a-1, b-0.
				if(!prevObjectID.equals(entry[0])){
					prevObjectID = entry[0];
					instCount = 0;
				}
				// id: <object id>-<running number within that object>
				fv = new FeatureVector(entry[0]+"-"+(instCount++), values, 
						Integer.parseInt(entry[entry.length-1]));
				seq.insert(fv);
				numInstances++;
				// numInstances is incremented before this test, so an instancesStop of 0 or less
				// never matches and the whole file is read.
				if(numInstances==instancesStop)
					break;
			}
			if(str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA"))
				data = true;
		}

		in.close();
		return seq;
	}

	/**
	 * Loads every row, builds the MTree, then uses each stored object as a query point, so the
	 * query set equals the database and every printed average is per object.
	 */
	public static void mTreeTest(String arffFile, int numFeatures,  int k) 
	throws IOException{
		BufferedReader in = null;
		int instancesStop = Integer.MAX_VALUE;
		Date jetzt = new Date();
		FeatureVector fv = null;
		SequDB<FeatureVector> seq = loadSeqDB(arffFile, instancesStop, numFeatures);
		System.out.println("done with seqDB");
		//building MTree
		MTree<FeatureVector> mtree = new MTree<FeatureVector>(seq, maxNodeSize, clusterCentering);
		System.out.println("\n#instances: "+mtree.getCount()+ 
				" height: "+mtree.getHeight()+
				" #internal_nodes: "+mtree.numInternalNodes+
				" [dim: "+numFeatures+", "+ mtree.maxNodeSize+" maxNodes] took "+
				Zeit.wieLange(jetzt));
		System.out.println(mtree.lastTestedDOs);
		//kNN queries
		long timeX = 0;
		long timeS = 0;
		int numInstances = 0;
		long numAccessed= 0;
		long numTried = 0;
		long numDistanceCalculations = 0;
		long numMissed = 0;
		Iterator<FeatureVector> iterator = mtree.objectIterator();
		
		List<FeatureVector> xL;
		while(iterator.hasNext()){
			fv = iterator.next();
			long timeNow = System.nanoTime();
			// lastVisited, lastTestedDOs and lastInternalDistanceCalculations are read right after
			// this call and before any other query on mtree, so each sum gets one value per query.
			xL = mtree.kNNQuery(fv, k);
			timeX += System.nanoTime()-timeNow;
			numInstances++;
			if(numInstances%100 == 0)
				System.out.println("i "+numInstances);
			numAccessed += mtree.lastVisited;
			numTried +=mtree.lastTestedDOs;
			numDistanceCalculations =  numDistanceCalculations+mtree.lastInternalDistanceCalculations;
			timeNow = System.nanoTime();
			List<FeatureVector> sL;
			if(TEST_VALIDITY){
				//compare with sequ. scan
				sL = seq.savekNNQuery(fv, k);
				timeS += System.nanoTime()-timeNow;
				if(xL.size()<k)
					numMissed+=k-xL.size();
				for (Iterator<FeatureVector> xObs= xL.iterator(); xObs.hasNext();) {
					FeatureVector xobj = xObs.next();
					boolean found = false;
					for (Iterator<FeatureVector> sObs= sL.iterator(); sObs.hasNext();) {
						FeatureVector sobj = sObs.next();
						if(sobj.equal(xobj)){
							found = true;
							break;
						}
					}
					if(!found){
						numMissed++;
					}
				}
			}else{
				sL = seq.kNNQuery(fv, k);
				timeS += System.nanoTime()-timeNow;
			}
		}
		// Nanosecond sums divided by 1e9 give seconds, and Locale.ENGLISH keeps the decimal
		// separator a dot.
		System.out.println(String.format(Locale.ENGLISH, 
				"times %d-NN queries # MTree: % 4.3f  SeqDB: % 4.3f", 
				k, timeX/1000000000d, timeS/1000000000d));
		System.out.println(String.format(Locale.ENGLISH, 
				"% 5.2f page accesses, % 5.2f internal distances, % 5.2f object distances", 
				((double)numAccessed)/mtree.getCount(), 
				((double)numDistanceCalculations)/mtree.getCount(), 
				((double)numTried)/mtree.getCount()));
		// The miss rate is misses over count*k expected neighbours. For example, 50 misses with
		// 1000 objects and k=10 gives 0.5%.
		if(TEST_VALIDITY)
				System.out.println("missed "+numMissed+" kNNs (= "+((double)numMissed)/(mtree.getCount()*k)*100+"%)");

	}// END mTreeTest;

	/**
	 * Same setup on at most 25000 rows, but each object is queried with both kNNQuery and
	 * kNNQueryMean. In each printed pair, the kNNQuery figure comes first and the kNNQueryMean
	 * figure second.
	 */
	public static void mTreeTestMeanKNN(String arffFile, int numFeatures,  int k) 
	throws IOException{
		BufferedReader in = null;
		int instancesStop = 25000;
		Date jetzt = new Date();

		FeatureVector fv = null;
		SequDB<FeatureVector> seq = loadSeqDB(arffFile, instancesStop, numFeatures);
		System.out.println("done with seqDB");
		//building MTree
		MTree<FeatureVector> mtree = new MTree<FeatureVector>(seq, maxNodeSize, clusterCentering);
		System.out.println("\n#instances: "+mtree.getCount()+ 
				"; # height: "+mtree.getHeight()+
				" internal nodes: "+mtree.numInternalNodes+
				"; [dim: "+numFeatures+", "+ mtree.maxNodeSize+" maxNodes] took "+
				Zeit.wieLange(jetzt));
		///kNN queries
		long timeM = 0;
		long timeS = 0;
		long timeMM = 0;
		int numInstances = 0;
		int numAccessed= 0;
		int numTried = 0;
		int numMissed = 0;
		int numAccessedM= 0;
		int numTriedM = 0;
		Iterator<FeatureVector> iterator = mtree.objectIterator();
		
		List<FeatureVector> xL;
		while(iterator.hasNext()){
			fv = iterator.next();
			long timeNow = System.nanoTime();
			xL = mtree.kNNQuery(fv, k);
			timeM += System.nanoTime()-timeNow;
			numInstances++;
			if(numInstances%100 == 0)
				System.out.println("i "+numInstances);
			numAccessed += mtree.lastVisited;
			numTried +=mtree.lastTestedDOs;

			timeNow = System.nanoTime();
			timeNow = System.nanoTime();
			List<FeatureVector>sLM = mtree.kNNQueryMean(fv, k);
			timeMM += System.nanoTime()-timeNow;
			// Read after kNNQueryMean, so these describe the mean query, while the counters above
			// were taken before it ran.
			numAccessedM += mtree.lastVisited;
			numTriedM +=mtree.lastTestedDOs;
		}
		System.out.println(k+"-NN queries took "+
				timeM/1000000000d+" & "+timeMM/1000000000d+" s for the MTree and "+
				timeS/1000000000d+" s for the sequential scan");
		System.out.println("had "+
				((double)numAccessed)/mtree.getCount()+" & "+
				((double)numAccessedM)/mtree.getCount()+
				" page acesses per query object and "+
				((double)numTried)/mtree.getCount()+" & "+((double)numTriedM)/mtree.getCount()+
				" tries");
		System.out.println("missed "+numMissed+" kNNs (= "+((double)numMissed)/(mtree.getCount()*k)*100+"%)");
	}//END mTreeTestMeanKNN; 

	/**
	 * Builds an MTree and a SpillTree with tau and rho from the same rows, at most 50000. It runs
	 * fileNumberOfNodes2BeVisited on each tree, then per object compares MTree kNN, SpillTree kNN
	 * and SpillTree approximate kNN by time and counters.
	 */
	public static void spillTreeTest(String arffFile, int numFeatures,  int k,
			double tau, double rho) 
	throws IOException{
		int numInstances = 0;
		int instancesStop = 50000;
		Date jetzt = new Date();
		FeatureVector fv = null;
		SequDB<FeatureVector> seq = loadSeqDB(arffFile, instancesStop, numFeatures);
		System.out.println("done with seqDB");
		//building MTree
		MTree<FeatureVector> mtree = new MTree<FeatureVector>(seq, maxNodeSize, clusterCentering);
		System.out.println("\n#instances: "+mtree.getCount()+ 
				"; # height: "+mtree.getHeight()+
				" internal nodes: "+mtree.numInternalNodes+
				"; #overflowing nodes: "+mtree.numOverflowingNodes+
				"; [dim: "+numFeatures+", "+ mtree.maxNodeSize+" maxNodes] took "+
				Zeit.wieLange(jetzt));
		///building a Spill Tree
		jetzt = new Date();
		SpillTree<FeatureVector> stree = new SpillTree<FeatureVector>(seq, maxNodeSize, tau, rho);
		System.out.println("#instances: "+stree.getCount()+ 
				"; # height: "+stree.getHeight()+
				" internal nodes: "+stree.numInternalNodes+
				"; #overflowing nodes: "+stree.numOverflowingNodes+
				"; #ov. splits: "+stree.numOverlappingSplits+
				"; [dim: "+numFeatures+", "+ stree.maxNodeSize+" maxNodes] took "+
				Zeit.wieLange(jetzt));
		System.out.println("MTree:");
		jetzt = new Date();
		// Each call is timed on its own, and the SpillTree is run once with false and once with
		// true as the second argument.
		mtree.fileNumberOfNodes2BeVisited(k, false);
		System.out.println("took: "+Zeit.wieLange(jetzt));
		System.out.println("STree:");
		jetzt = new Date();
		stree.fileNumberOfNodes2BeVisited(k, false);
		System.out.println("took: "+Zeit.wieLange(jetzt));
		System.out.println("STree - approximate query:");
		jetzt = new Date();
		stree.fileNumberOfNodes2BeVisited(k, true);
		System.out.println("took: "+Zeit.wieLange(jetzt));
		///kNN queries
		long timeM = 0;
		long timeSpill= 0;
		long timeSpillApprox = 0;
		long timeS = 0;
		numInstances = 0;
		int numAccessed= 0;
		int numAccessedInSpill= 0;
		int numAccessedInSpillApprox= 0;
		int numTried = 0;
		int numTriedInSpill= 0;
		int numTriedInSpillApprox= 0;
		int numMissed = 0;
		int numMissedInSpill= 0;
		int numMissedInSpillApprox = 0;
		Iterator<FeatureVector> iterator = mtree.objectIterator();
		while(iterator.hasNext()){
			fv = iterator.next();
			long timeNow = System.nanoTime();
			List<FeatureVector> xL = mtree.kNNQuery(fv, k);
			timeM += System.nanoTime()-timeNow;
			numTried +=mtree.lastTestedDOs;
			numAccessed += mtree.lastVisited;

			timeNow = System.nanoTime();
			List<FeatureVector> spL = stree.kNNQuery(fv, k);
			timeSpill += System.nanoTime()-timeNow;
			// Taken before approximate_kNNQuery runs on the same stree, so the counters of the two
			// SpillTree queries stay apart.
			numTriedInSpill +=stree.lastTestedDOs;
			numAccessedInSpill += stree.lastVisited;

			timeNow = System.nanoTime();
			List<FeatureVector> spLA = stree.approximate_kNNQuery(fv, k);
			timeSpillApprox += System.nanoTime()-timeNow;
			numTriedInSpillApprox +=stree.lastTestedDOs;
			numAccessedInSpillApprox += stree.lastVisited;

			numInstances++;
			if(numInstances%100 == 0)
				System.out.println("i "+numInstances);
			timeNow = System.nanoTime();
			//compare approximate result with the exact MTree result
			if(spLA.size()<k)
				numMissedInSpillApprox+=k-spLA.size();

			//MTree: xL
			FeatureVector kNN = xL.get(xL.size()-1);
			//spillTree.approximate_kNN
			for (Iterator<FeatureVector> xObs= spLA.iterator(); xObs.hasNext();) {
				FeatureVector xobj = xObs.next();
				boolean found = false; 
				for (Iterator<FeatureVector> sObs= xL.iterator(); sObs.hasNext();) {
					FeatureVector sobj = sObs.next();
					if(sobj.equal(xobj)){
						found = true;
						break;
					}
				}			
				if(!found){
					//there may be several kNN! take only one
					if(mtree.getDistanceMeasure().distance(xobj, kNN)!=0d) //but there is 1 appropriate kNN
						numMissedInSpillApprox++;//false retrieved
				}
			}
		}
		System.out.println(k+"-NN queries took "+
				timeM/1000000000d+" s for the MTree, "+
				timeSpill/1000000000d+" for the Spill Tree, "+
				timeSpillApprox/1000000000d+" for the approximate queries and "+
				timeS/1000000000d+" s for the sequential scan");
		System.out.println("had "+
				((double)numAccessed)/mtree.getCount()+
				" page acesses per query object and "+				
				((double)numTried)/mtree.getCount()+
				" tries");
		System.out.println("AND "+
				((double)numAccessedInSpill)/stree.getCount()+
				" p. a.s p. q. o. in spill tree and "+				
				((double)numTriedInSpill)/stree.getCount()+
				" tries");
		System.out.println("AND "+
				((double)numAccessedInSpillApprox)/stree.getCount()+
				" in the approximate SpT. query and "+				
				((double)numTriedInSpillApprox)/stree.getCount()+
				" tries");
		// The rate uses stree.getCount()*k as the number of expected neighbours.
		System.out.println("missed in approximate: "+numMissedInSpillApprox+
				" kNNs (= "+((double)numMissedInSpillApprox)/(stree.getCount()*k)*100+"%)");
	}//END spillTree; 


	/****
	 * builds an MTree and a SpillTree on a small 2-d data set and prints both
	 */
	public static void smallTest(){
		// With fourteen points and node size 2, both trees stay small enough to read their printed
		// structure by hand.
		Database<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance());
		db.insert(new FeatureVector ("1", new double[]{1, 0}));
		db.insert(new FeatureVector ("2", new double[]{1, 10}));
		db.insert(new FeatureVector ("3", new double[]{9, 10}));
		db.insert(new FeatureVector ("4", new double[]{9, 0}));
		db.insert(new FeatureVector ("5", new double[]{2, 1}));
		db.insert(new FeatureVector ("6", new double[]{0, 5}));
		db.insert(new FeatureVector ("7", new double[]{10, 7}));
		db.insert(new FeatureVector ("8", new double[]{2, 8}));
		db.insert(new FeatureVector ("9", new double[]{7, 1}));
		db.insert(new FeatureVector ("10", new double[]{10, 2}));
		db.insert(new FeatureVector ("11", new double[]{7, 9}));
		db.insert(new FeatureVector ("12", new double[]{0, 3}));
		db.insert(new FeatureVector ("13", new double[]{3, 1}));
		db.insert(new FeatureVector ("14", new double[]{4, 9}));
		MTree<FeatureVector> mt = new MTree<FeatureVector>(db, 2);
		System.out.println("MTree:\n"+mt.toString());
		SpillTree<FeatureVector> st = new SpillTree<FeatureVector>(db,2);
		System.out.println("SpillTree ("+st.numOverlappingSplits+" overlapping):\n"+st.toString());
		
		
	}// END smallTest; 
	
	
	/**
	 * loads the data set; k and approximate are not used
	 * @param arffFile
	 * @param numFeatures
	 * @param k
	 * @param approximate
	 * @throws IOException
	 */
	public void fileNumberOfNodes2BeVisited(String arffFile, int numFeatures,  int k, 
			boolean approximate) 
	throws IOException{
		int instancesStop = Integer.MAX_VALUE;
		// Loads all rows, since instancesStop is Integer.MAX_VALUE; the result is held only in the
		// local seq.
		SequDB<FeatureVector> seq = loadSeqDB(arffFile, instancesStop, numFeatures);
	}

	public static void main(String[] args) 
	throws IOException{
		String arffFile= "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/easy_caltech.arff";
		maxNodeSize = 100;
		// Static flag set before mTreeTest, so it already holds true when the tree there is built.
		MTree.EXACT_SPLIT=true;
		// 64 features per vector and 10 neighbours per query.
		mTreeTest( arffFile, 64, 10);
	}
}
