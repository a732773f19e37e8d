package ir.Seldenex.index;

import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.bintree.BinTree;
import dm.data.database.bintree.ExecuteBinTreeAKNNTests;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.sstree.test.TestRun;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import ir.beldelix.tools.Zeit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

/**
 * Tests the BinTree.
 */
public class BinTreeTest {
	
	/** only measure run times instead of checking the results */
	public static boolean RUN_TIME_TEST = false;
	
	/** check the join results against a sequential scan */
	public static boolean VALIDATE = false;
	
	/** indicate whether the MBRs should be updated */
	public static boolean UPDATE_MBRS = true;
	/** indicate whether the BT should be initialized with an MBR */
	public static boolean FIXED_INIT = true;
	/** indicate whether the standard-BT should use MBNR*/
	public static boolean USE_NXNDIST = true;
	
	/** number of recursive local re-splits */
	public static int RECURSIVE_SPLITS = 0;
	
	/** maximum depth. -1 ==> no limitation */
	public static int MAX_DEPTH = -1;
	
	/** print output to stdout */
	public static boolean VERBOSE = true;
	
	
	
	
	/**
	 * Initialize the BinTree.
	 * @param numFeatures	dimension
	 * @param maxPageSize	size of nodes
	 * @param db			DB which gets indexed
	 * @return				the BT
	 */
	public static BinTree<FeatureVector> initBT(int numFeatures,
			int maxPageSize, Database<FeatureVector> db) {
		// in our case, the upper bound for every feature is 255
		double[] lb = new double[numFeatures], ub = new double[numFeatures];
		Arrays.fill(ub, 255);
		BinTree<FeatureVector> bt;
		if (FIXED_INIT ) {
			bt = new BinTree<FeatureVector>(numFeatures, maxPageSize, db.getDistanceMeasure(), new MBR(lb, ub));
		} else {
			bt = new BinTree<FeatureVector>(numFeatures, maxPageSize, db.getDistanceMeasure());
		}
		bt.setRecursiveSplits(RECURSIVE_SPLITS);
		bt.setMaxDepth(MAX_DEPTH);
		
		Date jetzt = new Date();
		Iterator<FeatureVector> inst = db.objectIterator();
		FeatureVector fv;
		while (inst.hasNext()) {
			fv = inst.next();
			bt.insert(fv);
		}
		if (UPDATE_MBRS) {
			bt.calculateMBRs();
		}
		if (VERBOSE) {
			System.out.println("#instances: " + db.getCount() 
					+ "; height: " + bt.getDepth() + ", dim: " + bt.getDim() + ", maxE: " + bt.getMaxEntries() + "; took " + Zeit.wieLange(jetzt));
			int[] dirDat = bt.numNodes();
			System.out.println("#directory nodes: " + dirDat[0] + ", #data nodes: " + dirDat[1]);
		}
		
		bt.setNxnDist(USE_NXNDIST);
		return bt;
	}
	
	/**
	 * Test method for BT-based a-k-NNScan
	 * 
	 * @param arffFile		file containing the data
	 * @param numFeatures	dimension of the vector data
	 * @param maxPageSize	size of a disk page
	 * @param repetitions	number of repititions (each with new MIObjects)
	 * @param k				k used in k-nn-search
	 * @throws IOException	if the fileName leads to a FileNotFound
	 */
	public static void binTreeAKNNExecuteTest(String arffFile, int numFeatures,
			int maxPageSize, int repetitions, int k) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		SequDB<MultiInstanceObject<FeatureVector>> dbMI = 
			MIArffReader.loadMISeqDB(arffFile, Integer.MAX_VALUE, numFeatures, new SMD(new SqEuclidianDistance()));
		Iterator<MultiInstanceObject<FeatureVector> > miIt = dbMI.objectIterator();
		
		for (int i = 0; i < repetitions; i++) {
			MultiInstanceObject<FeatureVector> mio1 = miIt.next();
			MultiInstanceObject<FeatureVector> mio2 = miIt.next();
			
			// build seq-DB from MIObjects
			SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			for (Iterator<FeatureVector> iterator = mio1.instances().iterator(); iterator.hasNext();) {
				db1.insert(iterator.next());
			}
			for (Iterator<FeatureVector> iterator = mio2.instances().iterator(); iterator.hasNext();) {
				db2.insert(iterator.next());
			}
			
			TestRun<List<FeatureVector>, List<FeatureVector>, Map<String, PriorityQueue>> tr = new TestRun<List<FeatureVector>, List<FeatureVector>, Map<String, PriorityQueue>>(
					mio1.instances(), mio2.instances(), k,
					arffFile, "a-k-NN join on two multi-instance objects",
					mio1.getPrimaryKey() + ", " + mio2.getPrimaryKey());
			tr.setResult(new HashMap<String, PriorityQueue>());
			ExecuteBinTreeAKNNTests.executeRun(tr);
			System.out.println(tr.toString());
			if (VALIDATE) {
				aKNNTest(tr.getResult(), initBT(numFeatures, maxPageSize, db1), initBT(numFeatures, maxPageSize, db2), db2, k);
			}
			
		}
	}
	
	/**
	 * Test method for BT-based a-k-NNScan
	 * 
	 * @param arffFile		file containing the data
	 * @param numFeatures	dimension of the vector data
	 * @param maxPageSize	size of a disk page
	 * @param repetitions	number of repititions (each with new elements)
	 * @param k				k used in k-nn-search
	 * @param subsetSize	number of Features for the subsets 
	 * @throws IOException	if the fileName leads to a FileNotFound
	 */
	public static void binTreeAKNNExecuteTest(String arffFile, int numFeatures,
			int maxPageSize, int repetitions, int k, int subsetSize) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, (int)(3.5*subsetSize), numFeatures, new SMD(new SqEuclidianDistance())));
		
		if (VERBOSE) {
			System.out.println("read in a DB of size " + db.getCount() );
		}
		if (subsetSize > db.getCount()/2) {
			throw new IllegalArgumentException("do not want to test a set against itself");
		}
		Iterator<FeatureVector> it = db.objectIterator();
		for (int i = 0; i < repetitions; i++) {
			
			// build seq-DB from MIObjects
			SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			for (int j = 0; j < subsetSize; j++) {
				if (!it.hasNext()) {
					it = db.objectIterator();
				}
				db1.insert(it.next());
			}
			
			for (int j = 0; j < subsetSize; j++) {
				if (!it.hasNext()) {
					it = db.objectIterator();
				}
				db2.insert(it.next());
			}
			
			TestRun<Database<FeatureVector>, Database<FeatureVector>, Map<String, PriorityQueue>> tr = new TestRun<Database<FeatureVector>, Database<FeatureVector>, Map<String, PriorityQueue>>(
					db1, db2, k,
					arffFile, "a-k-NN join on two multi-instance objects",
					"sample size " + subsetSize);
			tr.setResult(new HashMap<String, PriorityQueue>());
			ExecuteBinTreeAKNNTests.executeRun(tr);
			System.out.println(tr.toString());
			if (VALIDATE) {
				aKNNTest(tr.getResult(), initBT(numFeatures, maxPageSize, db1), initBT(numFeatures, maxPageSize, db2), db2, k);
			}
			
		}
	}
	
	/**
	 * Test method for BT-based a-k-NNScan
	 * 
	 * @param arffFile		file containing the data
	 * @param numFeatures	dimension of the vector data
	 * @param maxPageSize	size of a disk page
	 * @param repetitions	number of repititions (each with new elements)
	 * @param k				k used in k-nn-search
	 * @param outerSet		number of Features for the outer set A 
	 * @param innerSet		number of Features for the inner set B
	 * @throws IOException	if the fileName leads to a FileNotFound
	 */
	public static void binTreeAKNNExecuteTest(String arffFile, int numFeatures,
			int maxPageSize, int repetitions, int k, int outerSet, int innerSet) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, 2*outerSet + innerSet, numFeatures, new SMD(new SqEuclidianDistance())));
		
		if (VERBOSE) {
			System.out.println("read in a DB of size " + db.getCount() );
		}
		if (outerSet + innerSet > db.getCount()) {
			throw new IllegalArgumentException("do not want to test a set against itself");
		}
		Iterator<FeatureVector> it = db.objectIterator();
		for (int i = 0; i < repetitions; i++) {
			
			// build seq-DB from MIObjects
			SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			for (int j = 0; j < outerSet; j++) {
				if (!it.hasNext()) {
					it = db.objectIterator();
				}
				db1.insert(it.next());
			}
			
			for (int j = 0; j < innerSet; j++) {
				if (!it.hasNext()) {
					it = db.objectIterator();
				}
				db2.insert(it.next());
			}
			
			TestRun<Database<FeatureVector>, Database<FeatureVector>, Map<String, PriorityQueue>> tr = new TestRun<Database<FeatureVector>, Database<FeatureVector>, Map<String, PriorityQueue>>(
					db1, db2, k,
					arffFile, "a-k-NN join on two multi-instance objects",
					"sample size " + 2*outerSet + innerSet);
			tr.setResult(new HashMap<String, PriorityQueue>());
			ExecuteBinTreeAKNNTests.executeRun(tr);
			System.out.println(tr.toString());
			if (VALIDATE) {
				aKNNTest(tr.getResult(), initBT(numFeatures, maxPageSize, db1), initBT(numFeatures, maxPageSize, db2), db2, k);
			}
			
		}
	}
	
	/**
	 * test method for a-k-NN join on two MIObjects based on BTs
	 * 
	 * @param arffFile		file containing the data
	 * @param numFeatures	dimension of the vector data
	 * @param maxPageSize	size of a disk page
	 * @param repetitions	number of repititions (each with new MIObjects)
	 * @param k				k used in k-nn-search
	 * @throws IOException	if the fileName leads to a FileNotFound
	 */
	public static void binTreeAKNN(String arffFile, int numFeatures,
			int maxPageSize, int repetitions, int k) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 37;
		SequDB<MultiInstanceObject<FeatureVector>> dbMI = 
			MIArffReader.loadMISeqDB(arffFile, 500000, numFeatures, new SMD(new SqEuclidianDistance()));
		Iterator<MultiInstanceObject<FeatureVector> > miIt = dbMI.objectIterator();
		
		for (int i = 0; i < repetitions; i++) {
			MultiInstanceObject<FeatureVector> mio1 = miIt.next();
			MultiInstanceObject<FeatureVector> mio2 = miIt.next();
			
			// build seq-DB from MIObjects
			SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			for (Iterator<FeatureVector> iterator = mio1.instances().iterator(); iterator.hasNext();) {
				db1.insert(iterator.next());
			}
			for (Iterator<FeatureVector> iterator = mio2.instances().iterator(); iterator.hasNext();) {
				db2.insert(iterator.next());
			}
			BinTree<FeatureVector> bt1 = initBT(numFeatures, maxPageSize, db1);
			BinTree<FeatureVector> bt2 = initBT(numFeatures, maxPageSize, db2);
			
			System.out.println("bt1 => bt2: ");
			System.out.println(aKNNTest(bt1, bt2, db2, k));
		}
	}
	
	/**
	 * Runs the a-k-NN join of bt1 on bt2, prints its statistics and validates the result.
	 */
	public static boolean aKNNTest(BinTree<FeatureVector> bt1, BinTree<FeatureVector> bt2, SequDB<FeatureVector> db2, int k) {
		Date jetzt = new Date();
		Map<String, PriorityQueue> aKNNs = bt1.kNNJoin(bt2, k);
		long[] accessAndDistanceCounts = bt1.getAccessCountsAndDistances();
		System.out.println("size of aNNs: " + aKNNs.size() + " took " + Zeit.wieLange(jetzt));
		System.out.println("#pages 1: (" + accessAndDistanceCounts[0] + "," + accessAndDistanceCounts[1] +
				"), #pages 2: (" + accessAndDistanceCounts[2] + "," + accessAndDistanceCounts[3] + "), #distances: " + accessAndDistanceCounts[4]);
		return aKNNTest(aKNNs, bt1, bt2, db2, k);
	}
	
	/**
	 * Compares the a-k-NN join result with k-NN queries on the sequential DB db2
	 * (or only measures run times if RUN_TIME_TEST is set).
	 */
	public static boolean aKNNTest(Map<String, PriorityQueue> aKNNs, BinTree<FeatureVector> bt1, BinTree<FeatureVector> bt2, SequDB<FeatureVector> db2, int k) {
		int numMissed = 0;
		Date jetzt = new Date();
		for (Iterator<Map.Entry<String, PriorityQueue>> iterator = aKNNs.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, PriorityQueue> entry = iterator.next();
			List<FeatureVector> knns = entry.getValue().asList();
			if (RUN_TIME_TEST) {
				db2.kNNQuery(bt1.getInstance(entry.getKey()), k);
			} else {
				List<FeatureVector> kNNs = db2.savekNNQuery(bt1.getInstance(entry.getKey()), k);
				int i = 0;
				for (Iterator knnIterator = knns.iterator(); knnIterator
						.hasNext();) {
					FeatureVector fv = (FeatureVector) knnIterator.next();
					assert db2.isIN(fv): "not in db2, in db1? : " + bt1.isIN (fv)
					+ "\nak-nn: " + BinTreeTest.toDOString(knns)
					+ "\n\tbetter: " + BinTreeTest.toDOString(kNNs);
					boolean found = false;
					for (Iterator sIterator = kNNs.iterator(); sIterator
							.hasNext();) {
						FeatureVector sobj = (FeatureVector) sIterator.next();
						assert db2.isIN(sobj);
						if (sobj.equal(fv)) {
							found = true;
							break;
						}
					}
					if (!found) {
						numMissed++;
						System.out.println("NF" + i + ": " + fv.toString() 
								+ "\nfor" + bt1.getInstance(entry.getKey()).toString()
								+ "\n\tbetter: " + BinTreeTest.toDOString(kNNs)
								+ "\n\ttracebacks:\n" + bt2.traceBack(fv)
								+ "\nak-nn: " + BinTreeTest.toDOString(knns));
					}
					i++;
				}
			}	
		}
		if (RUN_TIME_TEST) {
			System.out.println("n-knn-SequScan took " + Zeit.wieLange(jetzt));
			jetzt = new Date();
			long[] accessAndDist = new long[3], tempAccessAndDist = new long[3];
			for (Iterator<FeatureVector> bt1Iterator = bt1.iterator(); bt1Iterator.hasNext();) {
				FeatureVector fv = bt1Iterator.next();
				bt2.kNNQuery(fv, k, tempAccessAndDist);
				for (int i = 0; i < tempAccessAndDist.length; i++) {
					accessAndDist[i] += tempAccessAndDist[i];
				}
			}
			System.out.println("n-knn-BTScan took " + Zeit.wieLange(jetzt) + " #pages 2: (" + accessAndDist[0] + "," + accessAndDist[1] +
			"), #distances: " + accessAndDist[2]);
		} else {
			System.out.println("missed " + numMissed + " objects");
		}
		assert aKNNs.size() ==  bt1.getCount();
		return true;
	}
	
	/**
	 * test method for NN join on two MIObjects based on BTs
	 * 
	 * @param arffFile		file containing the data
	 * @param numFeatures	dimension of the vector data
	 * @param maxPageSize	size of a disk page
	 * @param repetitions	number of repititions (each with new MIObjects)
	 * @throws IOException	if the fileName leads to a FileNotFound
	 */
	public static void binTreeANN(String arffFile, int numFeatures,
			int maxPageSize, int repetitions) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 37;
		SequDB<MultiInstanceObject<FeatureVector>> dbMI = 
			MIArffReader.loadMISeqDB(arffFile, 50000, numFeatures, new SMD(new SqEuclidianDistance()));
		Iterator<MultiInstanceObject<FeatureVector> > miIt = dbMI.objectIterator();
		
		for (int i = 0; i < repetitions; i++) {
			MultiInstanceObject<FeatureVector> mio1 = miIt.next();
			MultiInstanceObject<FeatureVector> mio2 = miIt.next();
			
			// build seq-DB from MIObjects
			SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
			for (Iterator<FeatureVector> iterator = mio1.instances().iterator(); iterator.hasNext();) {
				db1.insert(iterator.next());
			}
			for (Iterator<FeatureVector> iterator = mio2.instances().iterator(); iterator.hasNext();) {
				db2.insert(iterator.next());
			}
			BinTree<FeatureVector> bt1 = initBT(numFeatures, maxPageSize, db1);
			BinTree<FeatureVector> bt2 = initBT(numFeatures, maxPageSize, db2);
			
			System.out.println("bt1 => bt2: ");
			aNNTest(bt1, bt2, db2);
			System.out.println("bt2 => bt1: ");
			aNNTest(bt2, bt1, db1);
		}
	}
	
	/**
	 * Runs the NN join of bt1 on bt2 and compares it with 1-NN queries on the sequential DB db2
	 * (or only measures run times if RUN_TIME_TEST is set).
	 */
	public static boolean aNNTest(BinTree<FeatureVector> bt1, BinTree<FeatureVector> bt2, SequDB<FeatureVector> db2) {
		Date jetzt = new Date();
		List<BinTree<FeatureVector>.Pair> aNNs = bt1.nNJoin(bt2);
		long[] accessAndDistanceCounts = bt1.getAccessCountsAndDistances();
		System.out.println("size of aNNs: " + aNNs.size() + " took " + Zeit.wieLange(jetzt));
		System.out.println("#pages 1: (" + accessAndDistanceCounts[0] + "," + accessAndDistanceCounts[1] +
				"), #pages 2: (" + accessAndDistanceCounts[2] + "," + accessAndDistanceCounts[3] + "), #distances: " + accessAndDistanceCounts[4]);
		jetzt = new Date();
		int numMissed = 0;
		for (Iterator<BinTree<FeatureVector>.Pair> iterator = aNNs.iterator(); iterator.hasNext();) {
			BinTree<FeatureVector>.Pair pair = iterator.next();
			
			if (RUN_TIME_TEST) {
				db2.kNNQuery(pair.query, 1);
			} else {
				List<FeatureVector> oneNNs = db2.savekNNQuery(pair.query, 1);
				
				boolean found = false;
				for (Iterator sIterator = oneNNs.iterator(); sIterator
						.hasNext();) {
					FeatureVector sobj = (FeatureVector) sIterator.next();
					if (sobj.equal((FeatureVector)pair.nn)) {
						found = true;
						break;
					}
				}
				if (!found) {
					numMissed++;
					System.out.println("NF: " + ((FeatureVector)pair.nn).toString() 
							+ "\nfor" + ((FeatureVector)pair.query).toString()
							+ "\n\tbetter: "+ oneNNs.get(0).toString());
				}
			}
		}
		if (RUN_TIME_TEST) {
			System.out.println("n-SequScan took " + Zeit.wieLange(jetzt));
			jetzt = new Date();
			long[] accessAndDist = new long[3], tempAccessAndDist = new long[3];
			for (Iterator<FeatureVector> bt1Iterator = bt1.iterator(); bt1Iterator.hasNext();) {
				FeatureVector fv = bt1Iterator.next();
				bt2.kNNQuery(fv, 1, tempAccessAndDist);
				for (int i = 0; i < tempAccessAndDist.length; i++) {
					accessAndDist[i] += tempAccessAndDist[i];
				}
			}
			System.out.println("n-BTScan took " + Zeit.wieLange(jetzt) + " #pages 2: (" + accessAndDist[0] + "," + accessAndDist[1] +
			"), #distances: " + accessAndDist[2]);
		} else {
			System.out.println("missed " + numMissed + " objects");
		}
		assert aNNs.size() ==  bt1.getCount();
		return true;
	}
	
	/**
	 * test method for k-nn-queries on obejcts from a DB
	 * 
	 * @param arffFile		file containing the data
	 * @param numFeatures	dimension of the vector data
	 * @param maxPageSize	size of a disk page
	 * @param k				k used in k-nn-search
	 * @throws IOException	if the fileName leads to a FileNotFound
	 */
	public static void binTreeCorrect(String arffFile, int numFeatures,
			int maxPageSize, int k) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 37;
		
		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, 10000, numFeatures, new SMD(new SqEuclidianDistance())));
		
		double[] lb = new double[numFeatures], ub = new double[numFeatures];
		Arrays.fill(ub, 255);
		BinTree<FeatureVector> bt = new BinTree<FeatureVector>(numFeatures, maxPageSize, db.getDistanceMeasure());
		
		Date jetzt = new Date();
		Iterator<FeatureVector> inst = db.objectIterator();
		FeatureVector fv;
		while (inst.hasNext()) {
			fv = inst.next();
			bt.insert(fv);
		}
		System.out.println("\n#instances: " + db.getCount() 
				+ "; height: " + bt.getDepth() + ", dim: " + bt.getDim() + ", maxE: " + bt.getMaxEntries() + "; took " + Zeit.wieLange(jetzt));
		int[] dirDat = bt.numNodes();
		System.out.println("#directory nodes: " + dirDat[0] + ", #data nodes: " + dirDat[1]);
		
		int numAccessed = 0, numDataAccessed = 0, instances = 0;
		int numMissed = 0;
		long timeX = 0, timeS = 0;
		
		List xList, sList;
		long timeNow;
		for (Iterator<FeatureVector> iterator = bt.objectIterator(); iterator.hasNext();) {
			fv = (FeatureVector) iterator.next();
			

			long[] accessed = new long[3];
			timeNow = System.nanoTime();
			xList = bt.kNNQuery(fv, k, accessed);
			timeX += (System.nanoTime() - timeNow);
			
			instances++;
			if (instances % 100 == 0) {
				System.out.println("i " + instances);
			}
			numAccessed += accessed[0];
			numDataAccessed += accessed[1];
			
			timeNow = System.nanoTime();
			if (RUN_TIME_TEST) {
				sList = db.kNNQuery(fv, k);
			} else {
				sList = db.savekNNQuery(fv, k);
			}
			timeS += (System.nanoTime() - timeNow);
			
			
			
			if (!RUN_TIME_TEST && xList.size() < k) {
				numMissed += k - xList.size();
			}
			
			FeatureVector xobj, sobj;
			boolean found;
			boolean missedSth = false;
			for (Iterator xIterator = xList.iterator(); !RUN_TIME_TEST & xIterator.hasNext();) {
				xobj = (FeatureVector) xIterator.next();
				found = false;
				
				for (Iterator sIterator = sList.iterator(); sIterator
						.hasNext();) {
					sobj = (FeatureVector) sIterator.next();
					if (sobj.equal(xobj)) {
						found = true;
						break;
					}
				}
				if (!found) {
					numMissed++;
					System.out.println("NF: " + xobj.toString() 
							+ "\nfor" + fv.toString()
							+ "\n\ttracebacks:\n" + bt.traceBack(xobj) );
					missedSth = true;
				}
			}
			if (missedSth) {
				System.out.println("\norig:\n" + bt.traceBack(fv) + "xL:\n" +
						toPKString(xList, fv, db.getDistanceMeasure()) + "\nsL:\n" + toPKString(sList, fv, db.getDistanceMeasure()));
			}
		}
		System.out.println(k + "-NN queries took " + (timeX / 1E09) 
				+ " s for the BinTree and " + (timeS / 1E09) 
				+ " s for the sequential scan"); 
		
		System.out.println("had " + ((double)numAccessed/bt.getCount()) + " directory and " + ((double)numDataAccessed/bt.getCount()) + " data accesses per query object");
		System.out.println("missed " + numMissed + " kNNs (= " + ((double)numMissed/(bt.getCount()*k)*100.0) + "%)");
	}
	
	/** one line per object with its string representation */
	public static <T extends DataObject> String toDOString(Collection<T> obj) {
		String result = "";
		for (Iterator<T> iterator = obj.iterator(); iterator.hasNext();) {
			T t = iterator.next();
			result += t.toString() + "\n";
		}
		return result;
	}
	
	/** one line per object with its primary key */
	public static <T extends DataObject> String toPKString(Collection<T> obj) {
		String result = "";
		for (Iterator<T> iterator = obj.iterator(); iterator.hasNext();) {
			T t = iterator.next();
			result += t.getPrimaryKey() + "\n";
		}
		return result;
	}
	
	/** one line per object with its primary key and its distance to the query */
	public static <T extends DataObject> String toPKString(Collection<T> obj, T query, DistanceMeasure<T> distanceMeasure) {
		String result = "";
		for (Iterator<T> iterator = obj.iterator(); iterator.hasNext();) {
			T t = iterator.next();
			result += t.getPrimaryKey() + ": " + distanceMeasure.distance(t, query) + "\n";
		}
		return result;
	}
	
	/**
	 * a-k-NN join on a DB loaded via the DBLoader; the first outerSet objects form the outer set,
	 * the rest the inner set.
	 */
	public static void binTreeAKNN_viaDBLOADER(String arffFile, int maxPageSize, int[] ks, int outerSet) {
		Database<FeatureVector>  dbAll;
        try {
            dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "[artificial id]", false));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("some exception thrown by DBLoader", e);
        }
        int dim = dbAll.objectIterator().next().values.length;
        System.out.println("Dim=" + dim);
        
        // split the loaded DB into two seq-DBs
		SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
		SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
		Iterator<FeatureVector> it = dbAll.objectIterator();
		int count = 0;
		while (count++ < outerSet) {
			db1.insert(it.next());
		}
		while (it.hasNext()) {
			db2.insert(it.next());
		}
			
		BinTree<FeatureVector> bt1 = initBT(dim, maxPageSize, db1);
		BinTree<FeatureVector> bt2 = initBT(dim, maxPageSize, db2);
		 
		TestRun<BinTree<FeatureVector>, BinTree<FeatureVector>, Map<String, PriorityQueue>> tr = new TestRun<BinTree<FeatureVector>, BinTree<FeatureVector>, Map<String, PriorityQueue>>(
				bt1, bt2, 0,
				arffFile, "BinTreeNXN-AKNN", 
				"");
        for (int i = 0; i < ks.length; i++) {
			tr.setK(ks[i]);
			bt1.kNNJoin(bt2, ks[i], tr);
			System.out.println(tr.toString());
		}
	}
    
    
    
    public static void main(String[] args) throws IOException {
    	LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
    	
    	String arffFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
		
    	VALIDATE = true;
    	
    	binTreeAKNNExecuteTest(arffFile, 2, 8, 5, 5, 5000, 451012);
        
        System.out.println("DONE");
    }
}
