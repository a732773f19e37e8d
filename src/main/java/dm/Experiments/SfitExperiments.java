/*
 * Runs classification experiments on ARFF data. main lists every .arff name in a directory and
 * loads each file into a per-class array of databases, indexed [representation][class]. For each
 * representation it runs 3-fold cross-validation with an MBKNN(1) classifier and prints a
 * confusion matrix with per-class precision, recall and F-measure. Before each fold,
 * learnDistKernel checks whether the data is multi-instance; if so, it learns kernel parameters on
 * the united training folds, installs one ConvolutionDist on every database, and stores each bag's
 * kernel self-norm as the bag weight. The other helpers derive instance weights from
 * nearest-neighbour rankings, prune bags, or trace recall-precision curves over a united database.
 */
package dm.Experiments;

import dm.algorithms.MBKNN;
import dm.algorithms.MiInstanceDistLearner;
import dm.algorithms.noModelMaker;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;
import dm.data.MIObjects.ConvolutionDist;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.database.DistanceCache;
import dm.data.database.ObjectDistributor;
import dm.data.database.SequDB;
import dm.data.database.SequDbDistributor;
import dm.data.featureVector.EstimateKernel;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.MathUtil;
import dm.util.PriorityQueue;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class SfitExperiments {
	
	/**
	 * Merges every per-class database into one SequDB that uses the first database's distance
	 * measure, so class membership is dropped. Callers recover classes by looking keys up in the
	 * original per-class databases. dbs must hold at least one database.
	 */
	public static Database uniteDBsWithoutClasses(Database[] dbs){
		SequDB db = new SequDB(dbs[0].getDistanceMeasure());
		for (int y = 0; y < dbs.length; y++) {
			Iterator iter = dbs[y].objectIterator();
			while (iter.hasNext()) {
				DataObject obj = (DataObject) iter.next();
				obj.setPrimaryKey(obj.getPrimaryKey());
				db.insert(obj);
			}
		}
		return db;
	}

	/**
	 * @param args
	 *            - not used
	 * @throws Exception
	 *             - comming e.g. from files not found
	 */
	public static void main(String[] args) throws Exception {

		System.setProperty("yale.home", "C:\\Programme\\yale-3.4");

		// Both directories are the same path. File names are listed from trainDir but loaded from
		// testDir, so any .arff name in trainDir must also exist in testDir.
		String trainDir = "../data/arff/test/";
		String testDir = "../data/arff/test/";
		String[] arffNames = SfitExperiments.readFilesFromDir(trainDir);
		Database[][] testDB = SfitExperiments.readDataFromFiles(testDir,
				arffNames);

		// Both the ratio and the complete count passed to each representation's SequDbDistributor
		// are 3.
		Database[][] trainDB = SfitExperiments.extractTrainSet(arffNames,
				testDB, 3, 3);

		for (int r = 0; r < trainDB.length; r++) {
			long start = System.nanoTime();

			SfitExperiments.testDistanceMeasure(trainDB[r], testDB[r]);

			long end = System.nanoTime();
			// Elapsed nanoseconds are printed as seconds, e.g. 2500000000 ns prints 2.5.
			System.out.println(new StringBuilder().append(r).append(" time ")
					.append((end - start) / 1000000000.0).toString());
		}

	}

	/**
	 * Walks the queue in removeFirst order, treating each entry as a similarity. It adds up the
	 * share of the total similarity reached so far, each step weighted by a power of step. It
	 * stops once the running total equals sum. Example with step 0.5, sum 1.0 and entries 0.6 then
	 * 0.4: result = 0.5*0.6 + 0.25*1.0 = 0.55 and countAll = 0.75, so w ≈ 0.733.
	 */
	private static double deriveSimWeightfromRanking(PriorityQueue q,
			double sum, double step) {
		double result = 0;
		double countAll = 0.0;
		double countT = 0.0;
		double weight = step;
		while (!q.isEmpty()) {
			double sim = (double) q.removeFirst();
			countT += sim;
			result += weight * countT / sum;
			countAll += weight;
			weight *= step;
			if (countT == sum) {
				break;
			}

		}
		double w = result / countAll;
		System.out.println(new StringBuilder().append("Weight: ").append(w)
				.toString());
		return w;
	}

	/**
	 * Scores how early class cl appears in a ranking of class labels. At each rank it takes the
	 * recall reached so far (hits / clNum), weighted by step to the power of the position. The
	 * weighted mean is then divided by step. With step 1.0, clNum 2 and ranking 0,1,0 for cl 0:
	 * recalls 0.5, 0.5, 1.0 give 2.0/3 ≈ 0.667. An empty queue leaves countAll at 0 and yields
	 * NaN, so callers must pass at least one entry.
	 */
	private static double deriveWeightfromRanking(PriorityQueue q, int cl,
			int clNum, double step) {
		double result = 0;
		double countAll = 0.0;
		double countT = 0.0;
		double weight = step;
		while (!q.isEmpty()) {
			int c = (int) q.removeFirst();
			if (c == cl) {
				countT++;
			}
			result += weight * countT / clNum;
			countAll += weight;
			// The break comes before the weight update, so the loop ends as soon as every member
			// of cl has been found.
			if (countT == clNum) {
				break;
			}
			weight *= step;
		}
		double w = result / countAll;
		return w * (1.0 / step);
	}

	/**
	 * Builds one Euclidean SequDB per class that holds every instance of every bag. Each instance
	 * is copied into a new FeatureVector whose extra last component is the instance weight, e.g.
	 * values [1, 2] with weight 0.7 become [1, 2, 0.7].
	 */
	private static SequDB[] generateRegTrainDB(Database[] trainDB) {
		SequDB[] result = new SequDB[trainDB.length];
		for (int c1 = 0; c1 < trainDB.length; c1++) {
			result[c1] = new SequDB(new EuclidianDistance());
			Iterator miIter = trainDB[c1].objectIterator();
			while (miIter.hasNext()) {
				MultiInstanceObject mi = (MultiInstanceObject) miIter.next();
				Iterator instIter = mi.instances().iterator();
				while (instIter.hasNext()) {
					FeatureVector vect = (FeatureVector) instIter.next();
					double[] vals = new double[vect.values.length + 1];
					System.arraycopy(vect.values, 0, vals, 0,
							vect.values.length);
					vals[vals.length - 1] = vect.getWeight();
					FeatureVector nVect = new FeatureVector(
							vect.getPrimaryKey(), vals);
					result[c1].insert(nVect);
				}
			}
		}
		return result;
	}

	/**
	 * Puts instances from all classes into interNum Euclidean databases by weight, using
	 * floor(weight * interNum) as the index. Weights are expected in [0, 1): with interNum 4, a
	 * weight of 0.6 lands in bucket 2.
	 */
	private static SequDB[] generateRegTrainDB(Database[] trainDB, int interNum) {
		SequDB[] data = new SequDB[interNum];
		for (int i = 0; i < interNum; i++) {
			data[i] = new SequDB(new EuclidianDistance());
		}
		for (int c1 = 0; c1 < trainDB.length; c1++) {
			Iterator miIter = trainDB[c1].objectIterator();
			while (miIter.hasNext()) {
				MultiInstanceObject mi = (MultiInstanceObject) miIter.next();
				Iterator instIter = mi.instances().iterator();
				while (instIter.hasNext()) {
					FeatureVector vect = (FeatureVector) instIter.next();
					int bucket = (int) (vect.getWeight() * interNum);
					data[bucket].insert(vect);
				}
			}
		}
		return data;
	}

	/**
	 * 
	 * does evaluation of the given DBs against each other by calling
	 * savekNNQuery
	 * 
	 * @param trdb
	 *            - database used for learning the kernel
	 * @param testdb
	 *            - database used for querying and to be searched
	 * @param repName
	 *            - the name of the multi-rep model
	 */

	public static void precisionRecallGraph(Database[] trdb, Database[] testdb,
			String repName) {
		// testdb serves as both the database to rewrite and the test set, while the kernel is
		// learned from trdb. As a result, the distance installed on testdb comes from the training
		// data.
		SfitExperiments.learnDistKernel(testdb, trdb, testdb);
		Database unionDB = uniteDBsWithoutClasses(testdb);
		
		// Each rank position is filed under the first recall step that is at least its recall.
		double[] recallSteps = new double[] { 0.25, 0.5, 0.75, 1.0 };
		int[] num = new int[recallSteps.length];
		double[] precision = new double[recallSteps.length];
		int counter = 0;
		for (int x = 0; x < testdb.length; x++) {
			Iterator qIter = testdb[x].keyIterator();
			// k is the size of the whole union, so the query returns a full ranking.
			int k = unionDB.getCount();
			while (qIter.hasNext()) {
				String query = (String) qIter.next();
				counter++;
				System.out.println(new StringBuilder().append(counter)
						.append(": Querying ").append(query).toString());
				double hitCount = 0.0;
				double allCount = 0.0;
				int[] numLoc = new int[recallSteps.length];
				double[] precisionLoc = new double[recallSteps.length];
				LinkedList result = (LinkedList) unionDB.savekNNQuery(query, k);
				while (!result.isEmpty()) {
					String resultKey = (String) result.removeFirst();
					// A result counts as a hit only if its key is stored in the query's own class
					// database.
					if (testdb[x].getInstance(resultKey) != null) {
						hitCount++;
					}
					allCount++;
					// Example with a class size of 4 and a ranking of hit, miss, hit: at rank 3
					// recall is 0.5 and precision 0.667, which is filed under step 0.5 because
					// 0.25 < 0.5 but 0.5 is not.
					double rec = hitCount / (testdb[x].getCount());
					double prec = hitCount / allCount;
					int intervalCount = 0;
					// This scan ends at index 3 at the latest, as long as recall never exceeds
					// 1.0.
					while (recallSteps[intervalCount] < rec) {
						intervalCount++;
					}
					numLoc[intervalCount]++;
					precisionLoc[intervalCount] += prec;
					// Scanning stops once every member of the class has been retrieved.
					if (rec == 1) {
						break;
					}
				}
				// Precision is averaged within each band for this query, then added to the totals.
				// num counts only the queries that reached that band.
				for (int i = 0; i < recallSteps.length; i++) {
					if (numLoc[i] > 0) {
						precisionLoc[i] /= numLoc[i];
						precision[i] += precisionLoc[i];
						num[i]++;
					}
				}
			}
			// Running averages are printed after each class. A band that no query has reached yet
			// prints NaN because num is 0.
			for (int r = 0; r < recallSteps.length; r++) {
				System.out.println(new StringBuilder().append(recallSteps[r])
						.append(" ; ").append(precision[r] / num[r])
						.toString());
			}
		}

		// Result
		for (int i = 0; i < recallSteps.length; i++) {
			if (num[i] > 0) {
				precision[i] /= num[i];
			}
		}

		System.out.println(new StringBuilder().append(
				"Recall - Precision for ").append(repName).toString());

		for (int r = 0; r < recallSteps.length; r++) {
			System.out.println(new StringBuilder().append(recallSteps[r])
					.append(" ; ").append(precision[r]).toString());
		}
		// The summary line prints the precision at recall 0.5 (index 1) and at recall 1.0.
		System.out.println(new StringBuilder().append("Sim;").append(repName)
				.append(";").append(precision[1]).append("; ")
				.append(precision[recallSteps.length - 1]).toString());
	}

	/**
	 * Applies Crossvalidation framework to given data set and outputs results
	 * to Console
	 * 
	 * @param folds
	 *            number of folds
	 * @param db
	 *            Database to be crossvalidated
	 */

	public static void crossValidation(int folds, Database[] db) {
		// Fold x serves as the test set and getComplement(x) as the training set, with folds - 2
		// as the distributor's second argument.
		ObjectDistributor OD = new SequDbDistributor(folds, folds - 2, db);
		System.out.println(new StringBuilder().append(
				"Examining problem with ").append(db.length).append(" classes.")
				.toString());

		// The loop body runs only for k = 1. k appears only in printed text, since the classifier
		// is fixed at MBKNN(1).
		for (int k = 1; k < 2; k++) {

			// The matrix is created outside the fold loop, so each per-fold printout is cumulative
			// over all folds so far.
			int[][] confusion = new int[db.length][db.length];
			int instances = 0;
			for (int x = 0; x < folds; x++) {
				Database[] trainset = OD.getComplement(x);

				MBKNN cl = new MBKNN(1);

				Database[] testset = OD.getFold(x);

				// The kernel must be installed before training so that classifier and test objects
				// use the same learned distance. The whole db is passed so that every database
				// gets that distance and normalization.
				SfitExperiments.learnDistKernel(db, trainset, testset);
				cl.train(trainset, new noModelMaker(), 1.0);

				for (int c = 0; c < testset.length; c++) {
					Iterator iter = testset[c].objectIterator();
					while (iter.hasNext()) {
						DataObject obj = (DataObject) iter.next();
						int prediction = cl.classify(obj);

						if (c != prediction) {
							System.out.println(new StringBuilder().append(
									instances).append(" id#").append(
									obj.getPrimaryKey()).append(" is ")
									.append(c).append(" predicted ").append(
											prediction).toString());
						}
						// Rows are true classes and columns are predicted class indices, as
						// outputResult expects.
						confusion[c][prediction]++;
						instances++;
					}
				}
				System.out.println(new StringBuilder().append(
						"Result after fold ").append(x).append(
						"  for k =  ").append(k).append(" and m = ")
						.toString());
				// modelSize is 0 here, so the prototype count and compression print as 0.
				SfitExperiments.outputResult(confusion, instances, 0, folds);
				System.out
						.println("________________________________________________________________________________________");
			}
			int m = 0;
			System.out.println(new StringBuilder().append(
					" Final Result for k =  ").append(k)
					.append(" and m = ").append(m).toString());
			SfitExperiments.outputResult(confusion, instances, 0, folds);

			System.out
					.println("________________________________________________________________________________________");
		}
	}

	/**
	 * Left-pads the number with spaces to the given width, e.g. (7, 4) gives "   7". Longer
	 * numbers are returned unchanged.
	 */
	private static String makeNDigits(int i, int digits) {
		String result = new StringBuilder().append(i).toString();
		while (result.length() < digits) {
			result = new StringBuilder().append(" ").append(result).toString();
		}
		return result;
	}

	/**
	 * Prints out a confusion matrix, accuracy, precision, recall and f-measure
	 * for given confusion data. Data has to be passed in as an 2-dim array with
	 * [testclass][resultclass]
	 * 
	 * @param conf
	 *            the confusion data
	 * @param nodes
	 *            number of nodes/instances used for classification
	 * @param modelSize
	 *            number of prototypes used for classification as stored in the
	 *            model
	 * @param folds
	 *            number of folds
	 */

	public static void outputResult(int[][] conf, int nodes, int modelSize,
			double folds) {
		System.out.println(new StringBuilder().append(nodes).append(
				" Objekte wurden gelesen").toString());
		// The average number of prototypes per fold is modelSize / folds. Compression divides
		// modelSize by nodes times (folds - 1).
		System.out.println(new StringBuilder().append(
				" Model benutz ").append(modelSize / folds).append(
				" Prototypen ! Compression ").append(
				modelSize / (nodes * (folds - 1.0))).toString());

		int total = 0;
		int correct = 0;
		// Both loops use conf.length, so the matrix must be square. A total of 0 gives NaN
		// accuracy.
		for (int x = 0; x < conf.length; x++) {
			for (int y = 0; y < conf.length; y++) {
				total += conf[x][y];
				if (y == x) {
					correct += conf[x][y];
				}
			}
		}
		double accuracy = ((double) correct) / total;
		System.out
				.println(new StringBuilder().append(correct).append(
						" Objekte von ").append(total).append(
						" wurden erkannt. Accuracy :").append(
						((double) correct) / total * 100).append(" %").toString());
		for (int x = 0; x < conf.length; x++) {
			String line = "|\t";
			for (int y = 0; y < conf.length; y++) {
				line = new StringBuilder().append(line).append(
						makeNDigits(conf[x][y], 4)).append(" |\t").toString();
			}
			System.out.println(line);
		}
		double precision = 0.0;
		double recall = 0.0;
		// The row sum counts true members of class cl and is the recall denominator. The column
		// sum counts objects predicted as cl and is the precision denominator. For [[8,2],[1,9]],
		// class 0 has precision 8/9, recall 0.8 and F ≈ 0.842. An empty column gives NaN.
		for (int cl = 0; cl < conf.length; cl++) {
			int instances = 0;
			for (int x = 0; x < conf.length; x++) {
				instances += conf[cl][x];
			}
			int classifieds = 0;
			for (int y = 0; y < conf.length; y++) {
				classifieds += conf[y][cl];
			}
			precision = ((double) conf[cl][cl]) / classifieds;
			recall = ((double) conf[cl][cl]) / instances;
			System.out.println(new StringBuilder().append(" Precession : ")
					.append(precision).append(" Recall :").append(recall)
					.append(" F-Measure : ").append(
							(2.0 * recall * precision) / (recall + precision))
					.toString());
		}
	}

	/**
	 * Only testdb is used: it runs 3-fold cross-validation on it.
	 */
	private static void testDistanceMeasure(Database[] trdb, Database[] testdb) {
		crossValidation(3, testdb);
	}

	/**
	 * For each object of representation 0, collects the same-key object from each other
	 * representation, searching all of that representation's classes. These become one
	 * MRDataObject filed under the class from representation 0. A representation with no such key
	 * leaves its slot null. Requires arffNames.length to equal testDB.length.
	 */
	private static SequDB[] generateMRDatabase(String[] arffNames,
			Database[][] testDB, DistanceCache[] testCaches,
			DistanceMeasure normDist) {
		SequDB[] mrdb = new SequDB[testDB[0].length];
		for (int c = 0; c < testDB[0].length; c++) {
			mrdb[c] = new SequDB(normDist);
			Iterator iter = testDB[0][c].objectIterator();
			while (iter.hasNext()) {
				DataObject obj = (DataObject) iter.next();
				String key = obj.getPrimaryKey();
				DataObject[] reps = new DataObject[arffNames.length];
				reps[0] = obj;
				for (int i = 1; i < reps.length; i++) {
					for (int cl = 0; cl < testDB[i].length; cl++) {
						DataObject akt = testDB[i][cl].getInstance(key);
						if (akt != null) {
							reps[i] = akt;
							break;
						}
					}
				}
				MRDataObject mr = new MRDataObject(reps, testCaches);
				mrdb[c].insert(mr);
			}
		}
		return mrdb;
	}

	private static DistanceMeasure[] collectDistanceMeasures(
			Database[][] testDB) {
		DistanceMeasure[] distMs = new DistanceMeasure[testDB.length];
		for (int r = 0; r < distMs.length; r++) {
			// Each representation's measure is taken from its first class database.
			distMs[r] = testDB[r][0].getDistanceMeasure();
		}
		return distMs;
	}

	private static Database[][] extractTrainSet(String[] arffNames,
			Database[][] testDB, int ratio, int complete) {
		Database[][] trainDB = new Database[arffNames.length][];
		for (int r = 0; r < arffNames.length; r++) {
			SequDbDistributor distributor = new SequDbDistributor(complete,
					ratio, testDB[r]);
			trainDB[r] = (distributor).getTrainingSet();
		}
		return trainDB;
	}

	/**
	 * Chooses a loader from case-insensitive substrings of the file name: "mi" selects the
	 * multi-instance loaders and "text" the cosine ones. For example, "colorMI" uses
	 * loadMIDataFromFile and "textMI" uses loadMICosDataFromFile. The "class" and "id" attribute
	 * names are passed to every loader except the multi-instance cosine one.
	 */
	private static Database[][] readDataFromFiles(String testDir,
			String[] arffNames) throws Exception {
		Database[][] testDB = new Database[arffNames.length][];
		for (int r = 0; r < arffNames.length; r++) {
			if (arffNames[r].toLowerCase().indexOf("mi") == -1) {
				if (arffNames[r].toLowerCase().indexOf("text") == -1) {
					testDB[r] = DBLoader.loadDataFromFile(new File(
							new StringBuilder().append(testDir).append(
									arffNames[r]).append(".arff").toString()),
							"class", "id", false);
				} else {
					testDB[r] = DBLoader.loadCosDataFromFile(new File(
							new StringBuilder().append(testDir).append(
									arffNames[r]).append(".arff").toString()),
							"class", "id", false);
				}
			} else {
				if (arffNames[r].toLowerCase().indexOf("text") == -1) {
					testDB[r] = DBLoader.loadMIDataFromFile(new File(
							new StringBuilder().append(testDir).append(
									arffNames[r]).append(".arff").toString()),
							"class", "id", false);
				} else {
					testDB[r] = DBLoader.loadMICosDataFromFile(new File(
							new StringBuilder().append(testDir).append(
									arffNames[r]).append(".arff").toString())
							);
				}
			}
		}
		return testDB;
	}

	private static void learnDistKernel(Database[] db, Database[] trainset,
			Database[] testset) {
		double step = 1.0;

		// Only the first object is inspected, so the training set must be non-empty and hold one
		// kind of object.
		Database unionTrainDB = DBLoader.uniteDBs(trainset);
		// plain feature vectors keep the distance they were loaded with
		if (!(unionTrainDB.objectIterator().next() instanceof MultiInstanceObject))
			return;

		// Learn and set EstimateKernel
		MiInstanceDistLearner kn = new MiInstanceDistLearner(unionTrainDB, 4);
		// The learner's parameters configure an EstimateKernel over Euclidean instance distance.
		// ConvolutionDist wraps that kernel to compare whole bags.
		double[] param = kn.param;
		Kernel kF = new EstimateKernel(param, new EuclidianDistance());
		System.out.println("Kernel tuned!");
		DistanceMeasure distance = new ConvolutionDist(kF);
		// The loop runs to db.length, so trainset and testset need at least as many class entries.
		// All of them share one distance object.
		for (int c = 0; c < db.length; c++) {
			testset[c].setDistanceMeasure(distance);
			trainset[c].setDistanceMeasure(distance);
			db[c].setDistanceMeasure(distance);

			// Normalization runs over db[c]'s bags, replacing each bag weight with its kernel
			// self-norm.
			calcNormalization(db[c], kF);
		}
		System.out.println("Distances set and Data is normalized!");
	}

	/**
	 * Assigns each test instance a weight without class labels. The weight is a
	 * similarity-weighted mean, over train bags with a different key, of the kernel between the
	 * instance and its Euclidean-nearest instance in that bag. The similarity of the two bags,
	 * taken from calcDisttable, serves as the weight.
	 */
	private static void calcWeightsNoLabels(Database trainDB, Database testDB,
			Kernel kern, double step) {
		DistanceMeasure miDist = new ConvolutionDist(kern);
		trainDB.setDistanceMeasure(miDist);
		// The distance and normalization are set before calcDisttable, which reads trainDB's
		// distance measure.
		calcNormalization(trainDB, kern);
		testDB.setDistanceMeasure(miDist);
		calcNormalization(testDB, kern);

		HashMap distTable = calcDisttable(trainDB, testDB);
		DistanceMeasure d = new EuclidianDistance();
		Iterator iter1 = testDB.objectIterator();
		while (iter1.hasNext()) {
			MultiInstanceObject testObj = (MultiInstanceObject) iter1.next();
			Iterator instIter1 = testObj.instances().iterator();
			int t = 0;
			while (instIter1.hasNext()) {
				DataObject testInstance = (DataObject) instIter1.next();
				double sum = 0.0;
				double count = 0.0;
				Iterator iter2 = trainDB.objectIterator();
				while (iter2.hasNext()) {
					MultiInstanceObject trainObj = (MultiInstanceObject) iter2
							.next();
					if (testObj.getPrimaryKey().equals(trainObj.getPrimaryKey())) {
						continue;
					}
					String key = generateKey(
							testObj.getPrimaryKey(),
							trainObj.getPrimaryKey());
					// The key is order-independent, and every train/test pair was filled by
					// calcDisttable, so this lookup finds an entry.
					double sim = (Double) distTable.get(key);
					double best = Double.MAX_VALUE;
					DataObject bestObj = null;
					Iterator instIter2 = trainObj.instances().iterator();
					while (instIter2.hasNext()) {
						DataObject trainInstance = (DataObject) instIter2
								.next();
						double s = d.distance(trainInstance, testInstance);
						if (s < best) {
							best = s;
							bestObj = trainInstance;
						}
					}
					double instSim = kern.kernel(testInstance, bestObj);
					sum += instSim * sim;
					count += sim;
				}
				// If every train bag shares the test bag's key, count stays 0 and w is NaN.
				double w = sum / count;
				testInstance.setWeight(w);
			}
		}
	}

	/**
	 * Builds an order-independent pair key with the smaller string first, so ("b","a") and
	 * ("a","b") both give "a|b".
	 */
	public static String generateKey(String a, String b) {
		if (a.compareTo(b) < 0) {
			return new StringBuilder().append(a).append("|").append(b)
					.toString();
		} else {
			return new StringBuilder().append(b).append("|").append(a)
					.toString();
		}
	}

	/**
	 * Stores 1 - distance for every unordered train/test pair under generateKey. A pair already
	 * present is skipped, so symmetric duplicates are computed once.
	 */
	private static HashMap calcDisttable(Database trainDB, Database testDB) {
		HashMap result = new HashMap();
		DistanceMeasure d = trainDB.getDistanceMeasure();
		Iterator iter = trainDB.objectIterator();
		while (iter.hasNext()) {
			MultiInstanceObject obj1 = (MultiInstanceObject) iter.next();
			Iterator iter2 = testDB.objectIterator();
			while (iter2.hasNext()) {
				MultiInstanceObject obj2 = (MultiInstanceObject) iter2.next();
				String key = generateKey(obj1.getPrimaryKey(), obj2
						.getPrimaryKey());
				if (result.containsKey(key)) {
					continue;
				}
				double sim = 1.0 - d.distance(obj1, obj2);
				result.put(key, new Double(sim));
			}
		}
		System.out
				.println(new StringBuilder().append("DistTable with ").append(
						result.size()).append(" entries was generated!")
						.toString());
		return result;
	}

	/**
	 * For each test instance, ranks every train bag with a different key by its nearest-instance
	 * Euclidean distance, with the bag's class index as payload. allNum counts bags of the test
	 * object's own class. The weight comes from deriveWeightfromRanking and stays 1.0 when no such
	 * bag exists.
	 */
	private static void calcWeights(Database[] testset, Database[] trainset,
			double step) {
		int all = 0;
		for (int c = 0; c < trainset.length; c++) {
			Iterator iter2 = trainset[c].objectIterator();
			while (iter2.hasNext()) {
				MultiInstanceObject trainObj = (MultiInstanceObject) iter2
						.next();
				// The queue capacity is the total instance count, which exceeds the one entry
				// added per bag.
				all += trainObj.instances().size();
			}
		}
		DistanceMeasure dist = new EuclidianDistance();
		int alltest = 0;
		for (int c1 = 0; c1 < testset.length; c1++) {
			alltest += testset[c1].getCount();
			Iterator iter1 = testset[c1].objectIterator();
			while (iter1.hasNext()) {
				MultiInstanceObject testObj = (MultiInstanceObject) iter1.next();
				Iterator instIter1 = testObj.instances().iterator();
				int t = 0;
				while (instIter1.hasNext()) {
					DataObject testInstance = (DataObject) instIter1.next();
					PriorityQueue q = new PriorityQueue(all);
					int allNum = 0;
					for (int c2 = 0; c2 < trainset.length; c2++) {
						Iterator iter2 = trainset[c2].objectIterator();
						while (iter2.hasNext()) {
							MultiInstanceObject trainObj = (MultiInstanceObject) iter2
									.next();
							if (testObj.getPrimaryKey().equals(
									trainObj.getPrimaryKey())) {
								continue;
							}
							double best = Double.MAX_VALUE;
							Iterator instIter2 = trainObj.instances()
									.iterator();
							while (instIter2.hasNext()) {
								DataObject trainInstance = (DataObject) instIter2
										.next();
								double d = dist.distance(trainInstance,
										testInstance);
								if (d < best) {
									best = d;
								}
							}
							q.add(best, new Integer(c2));
							if (c1 == c2)
								allNum++;
						}
					}
					double w = 1.0;
					if (allNum != 0)
						w = deriveWeightfromRanking(q, c1, allNum, step);
					testInstance.setWeight(w);
				}
			}
		}
	}

	/**
	 * Works like calcWeights, but each queue entry encodes "class|weight of the nearest instance".
	 * The per-class totals instNum count bags via getCount.
	 */
	private static void calcWeightsTestData(Database[] testset,
			Database[] trainset, double step) {
		int[] instNum = new int[trainset.length];
		int all = 0;
		for (int c = 0; c < trainset.length; c++) {
			instNum[c] = trainset[c].getCount();
			all += trainset[c].getCount();
		}
		DistanceMeasure dist = new EuclidianDistance();
		int alltest = 0;
		for (int c1 = 0; c1 < testset.length; c1++) {
			alltest += testset[c1].getCount();
			Iterator iter1 = testset[c1].objectIterator();
			while (iter1.hasNext()) {
				MultiInstanceObject testObj = (MultiInstanceObject) iter1.next();
				Iterator instIter1 = testObj.instances().iterator();
				int t = 0;
				while (instIter1.hasNext()) {
					DataObject testInstance = (DataObject) instIter1.next();
					PriorityQueue q = new PriorityQueue(all);
					int allNum = 0;
					for (int c2 = 0; c2 < trainset.length; c2++) {
						Iterator iter2 = trainset[c2].objectIterator();
						while (iter2.hasNext()) {
							MultiInstanceObject trainObj = (MultiInstanceObject) iter2
									.next();
							if (testObj.getPrimaryKey().equals(
									trainObj.getPrimaryKey())) {
								continue;
							}
							double best = Double.MAX_VALUE;
							double bestWeight = 0.0;
							Iterator instIter2 = trainObj.instances()
									.iterator();
							while (instIter2.hasNext()) {
								DataObject trainInstance = (DataObject) instIter2
										.next();
								double d = dist.distance(trainInstance,
										testInstance);
								if (d < best) {
									best = d;
									bestWeight = trainInstance.getWeight();
								}
							}
							q.add(best, new StringBuilder().append(c2).append(
									"|").append(bestWeight).toString());
							if (c1 == c2)
								allNum++;
						}
					}
					double w = 1.0;
					if (allNum != 0)
						w = deriveWeightforTestData(q, instNum, step);
					testInstance.setWeight(w);
				}
			}
		}
	}

	/**
	 * Parses each entry, e.g. "2|0.75" as class 2 with instance weight 0.75. For every class not
	 * yet finished, it accumulates the weighted recall as deriveWeightfromRanking does, and it
	 * freezes a class once all instNum members have appeared. It returns the highest normalized
	 * score over all classes.
	 */
	private static double deriveWeightforTestData(PriorityQueue q,
			int[] instNum, double step) {
		double[] result = new double[instNum.length];
		double[] countT = new double[instNum.length];
		double[] iWeights = new double[instNum.length];
		boolean[] finished = new boolean[instNum.length];
		for (int cl = 0; cl < result.length; cl++) {
			finished[cl] = false;
		}
		double weight = step;
		double[] countAll = new double[instNum.length];
		while (!q.isEmpty()) {
			String entry = (String) q.removeFirst();
			int c = Integer.parseInt(entry.substring(0, entry.indexOf("|")));
			double iw = Double.parseDouble(entry
					.substring(entry.indexOf("|") + 1));
			int count = 0;
			for (int cl = 0; cl < result.length; cl++) {
				if (finished[cl]) {
					count++;
					if (count == result.length) {
						break;
					}
					continue;
				} else {
					if (c == cl) {
						countT[cl]++;
						iWeights[c] += weight * iw;
					}
					result[cl] += weight * countT[cl] / instNum[cl];
					countAll[cl] += weight;
					if (countT[cl] == instNum[cl]) {
						finished[cl] = true;
					}
				}
			}
			weight *= step;
		}
		for (int c = 0; c < result.length; c++) {
			result[c] = (result[c] / countAll[c]) * (1.0 / step);
		}
		double w = MathUtil.max(result);
		return w;
	}

	/**
	 * Resets every instance weight in every bag to 1.0.
	 */
	private static void normalizeWeights(Database database) {
		Iterator iter = database.objectIterator();
		int counter = 0;
		while (iter.hasNext()) {
			MultiInstanceObject mi = (MultiInstanceObject) iter.next();
			double norm = 0;
			Iterator othiter = mi.instances().iterator();
			double sum = 0;
			double sqrsum = 0;
			while (othiter.hasNext()) {
				DataObject aktObj1 = (DataObject) othiter.next();
				double we = 1.0;
				aktObj1.setWeight(we);
			}
		}
	}

	/**
	 * Keeps the relevant highest-weighted instances of each bag, where relevant = max(1,
	 * floor(size * factor)). With factor 0.3, a bag of 10 keeps 3 and a bag of 2 keeps 1. An
	 * instance replaces the queue's first entry when its weight is larger, so this relies on the
	 * queue built with true keeping the smallest kept weight first.
	 */
	private static void calcWeightsAndPrune(Database database, double factor) {
		System.out.println(new StringBuilder().append("Pruning ").append(
				database.getCount()).append(" data objects!").toString());
		Iterator iter = database.objectIterator();
		int counter = 0;
		while (iter.hasNext()) {
			MultiInstanceObject mi = (MultiInstanceObject) iter.next();
			double norm = 0;
			Iterator othiter = mi.instances().iterator();
			int relevant = Math.max(1, (int) (mi.instances().size() * factor));
			PriorityQueue q = new PriorityQueue(true, relevant);
			while (othiter.hasNext()) {
				DataObject aktObj1 = (DataObject) othiter.next();
				double we = aktObj1.getWeight();
				if (q.size() < relevant) {
					q.add(we, aktObj1);
				} else if (q.firstPriority() < we) {
					q.removeFirst();
					q.add(we, aktObj1);
				}
				counter++;
				if (counter % 100 == 0) {
					System.out.println(new StringBuilder().append(counter)
							.append(" instances pruned.").toString());
				}
			}
			Vector instList = new Vector();
			while (!q.isEmpty()) {
				instList.add(q.removeFirst());
			}
			// The bag's instance list is replaced by the survivors in the queue's removal order.
			mi.setInstances(instList);
		}
	}

	/**
	 * Sets each bag weight to the sum over all ordered instance pairs, self-pairs included, of
	 * kernel value times both instance weights. For two unit-weight instances with a self kernel
	 * of 1 and a cross kernel of 0.5, this gives 1 + 0.5 + 0.5 + 1 = 3.
	 */
	private static void calcNormalization(Database database, Kernel kernel) {
		Iterator iter = database.objectIterator();
		int counter = 0;
		while (iter.hasNext()) {
			MultiInstanceObject mi = (MultiInstanceObject) iter.next();
			double norm = 0;
			Iterator othiter = mi.instances().iterator();
			while (othiter.hasNext()) {
				DataObject aktObj1 = (DataObject) othiter.next();
				Iterator oiter = mi.instances().iterator();
				while (oiter.hasNext()) {
					DataObject aktObj2 = (DataObject) oiter.next();
					norm += kernel.kernel(aktObj2, aktObj1)
							* aktObj2.getWeight() * aktObj1.getWeight();
				}
			}
			mi.setWeight(norm);
		}
	}

	/**
	 * Returns the .arff file names with the extension stripped, e.g. "a.arff" becomes "a", in
	 * File.list order. The first pass counts matches so the array is sized exactly. The result is
	 * null when the path is not a directory.
	 */
	private static String[] readFilesFromDir(String trainDir) {
		String[] arffNames = null;
		int arffNum = 0;
		File trDir = new File(trainDir);
		if (trDir.isDirectory()) {
			String[] content = trDir.list();
			for (int i = 0; i < content.length; i++) {
				if (content[i].endsWith(".arff")) {
					arffNum++;
				}
			}
			arffNames = new String[arffNum];
			int count = 0;
			for (int i = 0; i < content.length; i++) {
				if (content[i].endsWith(".arff")) {
					arffNames[count++] = content[i].substring(0, content[i]
							.lastIndexOf(".arff"));
				}
			}
		}
		return arffNames;
	}
}
