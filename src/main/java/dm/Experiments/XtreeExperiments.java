/*
 * Runs nearest-neighbour timing and evaluation experiments on feature-vector databases loaded from
 * ARFF files. main lists the ARFF names in a directory and loads one array of per-class databases
 * for each representation. For each representation it then times k-nearest-neighbour queries on an
 * X-tree and on a sequential-scan database that hold the same objects. Other static helpers print
 * an averaged precision-recall table for a union of class databases, and a confusion matrix from
 * cross-validating an MBKNN classifier. Arrays are indexed first by representation and then by
 * class, so the helpers assume the classes line up across representations.
 */
package dm.Experiments;

import dm.algorithms.MBKNN;
import dm.algorithms.noModelMaker;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.database.DistanceCache;
import dm.data.database.ObjectDistributor;
import dm.data.database.SequDB;
import dm.data.database.SequDbDistributor;
import dm.data.database.XtreeDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.DebugOut;
import dm.util.MathUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class XtreeExperiments  {
 
	/**
	 * Merges every class database into one sequential database that uses the first database's
	 * distance measure, so the class grouping is lost. The same object references are passed to
	 * insert.
	 */
	public static Database uniteDBsWithoutClasses(Database[] dbs) {
		SequDB db = new SequDB(dbs[0].getDistanceMeasure());
		for (int y = 0; y<dbs.length; y++) {
			Iterator iter = dbs[y].objectIterator();
			while (iter.hasNext()) {
				DataObject obj = (DataObject) iter.next();
				obj.setPrimaryKey( obj.getPrimaryKey());
				db.insert(obj);
			}
		}
		return db;
	}
 
	public static void main(String[] args) throws Exception {
		String trainDir= "C:\\Forschung\\Data\\MR-Testbase\\newTestbase\\";
		String testDir= "C:\\Forschung\\Data\\MR-Testbase\\newTestbase\\";

		// Returns null if trainDir is not a directory.
		String[] arffNames = readFilesFromDir(trainDir);
		Database[][] testDB;
		testDB = readDataFromFiles(testDir,arffNames);
		extractTrainSet(arffNames, testDB, 1,10);
		DistanceCache[] trainCaches = new DistanceCache[arffNames.length];
		testXtreeTest(testDB);
	}

	/**
	 * For each representation r, runs the same timing with num=100 queries and k=10 on two
	 * structures that hold all classes: an X-tree and a sequential union database, both using
	 * Euclidean distance, so their printed times can be compared.
	 */
	private static void testXtreeTest(Database[][] testDB) {
		int num = 100;
		int k = 10;
		for (int r = 0; r < testDB.length; r++) {
			System.out.println("Test XTree with Euclidian Distance");
			XtreeDB xtreeEucl = generateXtree(testDB[r],new EuclidianDistance());
			testDatabaseKNN(num, k, r, xtreeEucl);
			System.out.println("Test SequScan with Estimate Distance");
			Database dbe = uniteDBsWithoutClasses(testDB[r]);
			dbe.setDistanceMeasure(new EuclidianDistance());
			testDatabaseKNN(num, k, r, dbe);
		}
	}

	/**
	 * Queries are drawn from the database itself. Only the kNNQuery call sits inside the nanoTime
	 * bracket, so the cost of picking queries is left out of the summed time.
	 */
	private static void testDatabaseKNN(int num, int k, int r, Database xtree) {
		FeatureVector[] testQueries = extractQueryObjects(xtree, num);
		long completeTime = 0;
		
		for (int x=0; x<testQueries.length; x++) {
			long time = System.nanoTime();			
			xtree.kNNQuery(testQueries[x], k);
			time = System.nanoTime()- time;
			completeTime += time;
		}
		System.out.println("Reprï¿½sentation "+r+": Time for "+num+" "+k+"NN-Qeuries: "+completeTime*1e-8);
	}
	

	/**
	 * Each query is found by walking the object iterator from the start up to a random position
	 * target in [0, num). For example, with num=100 and target 37 the 38th object is returned. If
	 * the iterator ends before target, the last object reached is used. Objects are cast to
	 * FeatureVector, so the database must hold only feature vectors.
	 */
	private static FeatureVector[] extractQueryObjects(Database xtree, int num) {
		FeatureVector[] result = new FeatureVector[num];
		int size = xtree.getCount();
		for (int x=0; x<num; x++) {
			int counter = 0;
			int target = (int)(Math.random()* num);
			Iterator iter = xtree.objectIterator();
			FeatureVector current=null;
			while (iter.hasNext()){
				current = (FeatureVector) iter.next();
				if (counter == target) break;
				else counter++;
			}
			result[x] = current;
		}
		return result;
	}

	/**
	 * Dimensionality is read from the first vector of the first class database, so databases[0]
	 * must not be empty and all vectors must share that length. Every class database is inserted
	 * into one tree, and an IOException from the tree makes the method return null.
	 */
	private static XtreeDB generateXtree(Database[] databases, DistanceMeasure distance) {
		int dimensionality = ((FeatureVector)databases[0].objectIterator().next()).values.length;
		System.out.println("Creating X-Tree for  "+ dimensionality+" Dimensions. ");
		int counter = 0;
		try {
			XtreeDB<FeatureVector> xtree = new XtreeDB<FeatureVector>(distance,dimensionality);
			for (int c = 00; c < databases.length; c++) {
				Iterator iter = databases[c].objectIterator();
				while (iter.hasNext()) {
					xtree.insert((FeatureVector) iter.next());
					counter++;
					System.out.println("Inserted "+counter+" Vectors.");
				}
			}
			return xtree;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	
	}


	/**
	 * For every object of every class, ranks the whole union by distance (k is the union size) and
	 * walks the ranking, skipping the query itself. A hit is a result from the query's own class.
	 * Recall divides hits by the class size minus one, and precision divides hits by the results
	 * seen so far. Each precision value is added to the first recall step that is not below the
	 * current recall, so recall 0.3 goes to step 0.5. Step values are averaged per query, then
	 * over queries.
	 */
	public static void precisionRecallGraph(Database[] db, DistanceMeasure distM, String repName) {
		Database unionDB = uniteDBsWithoutClasses(db);
		unionDB.setDistanceMeasure(distM);
		double[] recallSteps = {0, 0.1,0.25,0.5,0.75,1};
		int[] num = new int[recallSteps.length];
		double[] precision = new double[recallSteps.length];
		Iterator qIter;

		for (int x=0; x<db.length; x++) {
			qIter = db[x].keyIterator();
			int k = unionDB.getCount();
			while (qIter.hasNext()) {
				String query = (String) qIter.next();
				double hitCount = 0;
				double allCount = 0;
				int[] numLoc = new int[recallSteps.length];
				double[] precisionLoc = new double[recallSteps.length];
				LinkedList result = (LinkedList) unionDB.savekNNQuery(query,k);
				while (!result.isEmpty()) {
					String resultKey = (String) result.removeFirst();
					if (resultKey.equals(query)) continue;
					if (db[x].getInstance(resultKey) != null) hitCount++;
					allCount++;
					double rec = hitCount / (db[x].getCount()-1);
					double prec = hitCount / allCount;
					int intervalCount = 0;
					while (recallSteps[intervalCount] < rec) intervalCount++;
					numLoc[intervalCount]++;
					precisionLoc[intervalCount] += prec;
					// Once every other class member has been found, the remaining results are not
					// examined.
					if (rec == 1) break;
				}

				for (int i=0; i<recallSteps.length; i++)
					if (numLoc[i]>0) {
						precisionLoc[i] = precisionLoc[i] / numLoc[i];
						precision[i] += precisionLoc[i];
						num[i]++;
					}

			} // ende for alle Instanzen
		} // ende for alle Datenbanken

		for (int i=0; i<recallSteps.length; i++)
			if (num[i]>0) precision[i] = precision[i] / num[i];

		System.out.println("Recall - Precision for "+repName);
		for (int r=0; r<recallSteps.length; r++) System.out.println(recallSteps[r]+" ; "+precision[r]);
		// precision[1] is the 0.1 recall step, and the last index is the 1.0 step.
		System.out.println("Sim;"+repName+";"+precision[1]+"; "+precision[recallSteps.length-1]);

	}



	/**
	 * Sets distM on each class database and splits them into folds with SequDbDistributor. For
	 * each fold, MBKNN is trained on the complement and the held-out objects are classified. The
	 * row of confusion is the true class c, and the column is the argmax of the classifier's
	 * confidences. The k loop runs once, with k=1.
	 */
	public static void crossValidation(int folds, Database[] db, DistanceMeasure distM ) {
		for (int c=0; c<db.length; c++) db[c].setDistanceMeasure(distM);

		ObjectDistributor OD = new SequDbDistributor(folds,folds-2,db);
		DebugOut.trace("Object Distributor ready!");
		System.out.println("Examining problem with "+db.length+" classes.");

		for (int k=1; k<2; k++) {
			int[][] confusion = new int [db.length][db.length];
			int instances =0;
			for (int x=0; x<folds; x++) {
				Database[] trainset = OD.getComplement(x);
				MBKNN cl = new MBKNN(k);
				cl.train(trainset,new noModelMaker(), 1.0);
				Database[] testset = OD.getFold(x);
				for (int c=0; c<testset.length; c++) {
					Iterator iter = testset[c].objectIterator();
					while (iter.hasNext()){
						DataObject obj = (DataObject) iter.next();
						int prediction = MathUtil.argmax(cl.confidence(obj));
						confusion[c][prediction]++;
						instances++;
					}                
				}
			}
			int m= 0;
			System.out.println(" Final Result for k =  "+k+" and m = "+m);
			// modelSize is passed as 0, so the prototype and compression figures print as zero.
			outputResult(confusion, instances, 0, folds);
			System.out.println("________________________________________________________________________________________");
		} // ende k loop
	}

	/**
	 * Left-pads i with spaces to at least digits characters, so 7 with 3 digits gives "  7".
	 */
	private static String makeNDigits(int i, int digits) {
		String result = new StringBuilder().append(i).toString();
		while (result.length()<digits) result = new StringBuilder(" ").append(result).toString();
		return result; 
	}

	/**
	 * Accuracy is the diagonal sum divided by the sum of all cells. An all-zero matrix gives NaN,
	 * because total is 0.
	 */
	public static void outputResult(int[][] conf, int nodes, int modelSize, double folds) {
		System.out.println(nodes+ " Objekte wurden gelesen");
		System.out.println(" Model benutz "+ modelSize/ folds + " Prototypen ! Compression "+modelSize/(nodes*(folds-1.)));
		int total = 0;
		int correct = 0;
		for (int x=0; x<conf.length; x++)
			for (int y=0; y<conf.length; y++) {
				total+= conf[x][y];
				if (y==x) correct += conf[x][y];
			}
		double accuracy = ((double)correct )/total;
		System.out.println(correct+ " Objekte von " +total+" wurden erkannt. Accuracy :"+ ((double)correct )/total*100+" %");
	}

	private static void testDistanceMeasure(DistanceMeasure normDist, SequDB[] mrdb) {
		System.out.println("**********************");
		System.out.println("DistanceType: "+normDist.getName());
		System.out.println("**********************");
		precisionRecallGraph(mrdb, normDist, "Combination");
		crossValidation(10,mrdb, normDist);
	}

	/**
	 * Builds one multi-representation object for each object of representation 0 by looking up the
	 * same primary key in every other representation of the same class. A key that is missing
	 * there leaves a null entry in reps.
	 */
	private static SequDB[] generateMRDatabase(String[] arffNames, Database[][] testDB, DistanceCache[] testCaches, DistanceMeasure normDist) {
		SequDB[] mrdb = new SequDB[testDB[0].length];
		for (int c=0; c<testDB[0].length; c++) {
			mrdb[c] = new SequDB(normDist);
			Iterator iter = testDB[0][c].objectIterator();
			while (iter.hasNext()) {
				DataObject obj = (DataObject) iter.next();
				String key = obj.getPrimaryKey();
				DataObject[] reps = new DataObject[arffNames.length];
				reps[0] = obj;
				for (int i=1; i<reps.length; i++) 
					reps[i] = testDB[i][c].getInstance(key);
				MRDataObject mr = new MRDataObject(reps, testCaches);
				mrdb[c].insert(mr);
			}
		}
		return mrdb;
	}

	/**
	 * Takes the distance measure of the first class database in each representation.
	 */
	private static DistanceMeasure[] collectDistanceMeasures(Database[][] testDB) {
		DistanceMeasure[] distMs = new DistanceMeasure[testDB.length];
		for (int r=0; r<distMs.length; r++) {
			distMs[r] = testDB[r][0].getDistanceMeasure();
		}
		return distMs;
	}

	/**
	 * ratio and complete are passed to SequDbDistributor as its two integer parameters, and one
	 * training set is kept per representation.
	 */
	private static Database[][] extractTrainSet(String[] arffNames, Database[][] testDB, int ratio, int complete) {
		Database[][] trainDB = new Database[arffNames.length][];
		for (int r=0; r<arffNames.length; r++) {
			SequDbDistributor  distributor = new SequDbDistributor(complete, ratio, testDB[r]);
			trainDB[r] = distributor.getTrainingSet();
		}
		return trainDB;  
	}

	/**
	 * Rows for skipped names stay null, so code that indexes testDB by representation must allow
	 * for them.
	 */
	private static Database[][] readDataFromFiles(String testDir, String[] arffNames) throws Exception {
		Database[][] testDB = new Database[arffNames.length][];
		for (int r=0; r<arffNames.length; r++) {
			// representations whose name contains "text" are not loaded
			if ((arffNames[r].toLowerCase()).indexOf("text")==-1)
				testDB[r] = DBLoader.loadDataFromFile(new File(testDir+arffNames[r]+".arff"), "class", "[artificial id]", true);
		}
		return testDB;
	}

	/**
	 * Makes two passes over the listing: the first counts matching names to size the array, and
	 * the second fills it with the names stripped of ".arff". Both filters must stay identical, or
	 * the array is filled past its end or left with null slots.
	 */
	private static String[] readFilesFromDir(String trainDir) {
		String[] arffNames=null;
		int arffNum = 0;
		File trDir = new File(trainDir);
		if (trDir.isDirectory()) {
			String[] content = trDir.list();
			for (int i=0; i<content.length; i++)
				if (content[i].endsWith(".arff") && content[i].toLowerCase().indexOf("text")==-1) arffNum++;
			arffNames = new String[arffNum];
			int count =0;
			for (int i=0; i<content.length; i++)
				if (content[i].endsWith(".arff") && content[i].toLowerCase().indexOf("text")==-1) arffNames[count++] = content[i].substring(0,content[i].lastIndexOf(".arff"));
		}
		return arffNames;
	}

}
