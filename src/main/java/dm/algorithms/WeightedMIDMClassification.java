/*
 * Evaluates multi-instance classifiers by stratified k-fold cross-validation or leave-one-out over
 * a Database, and returns per-class accuracy maps. Each run groups objects by class label and
 * splits every class into test folds. It can retrain a WeightedMIDM on the remaining objects, then
 * predict each test object with the static classifier or, when that is null, by ranking classes
 * with PearsonCorrelation.classwiseCorrelation over distances. The static fields K, defaultDM,
 * classifier, PVALUE_TEST and VERBOSE configure the runs and must be set beforehand, and two
 * static maps collect real and predicted labels across runs. repeatedRun picks a run method from
 * the database's distance measure type and averages per-class accuracies over repetitions.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.ConvolutionDist;
import dm.data.MIObjects.DummyWeightMIDM;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.ParallelizedMIDM;
import dm.data.MIObjects.TripletDistance;
import dm.data.MIObjects.WeightedMIDM;
import dm.data.database.Database;
import dm.data.database.MultiDistanceSequDB;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.math.PearsonCorrelation;
import dm.util.math.Sampler;
import dm.util.math.WilcoxonTest;

import ir.Seldenex.index.MMDTests;
import ir.beldelix.statistics.SummaryItem;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class WeightedMIDMClassification {
	/**
	 * Neighbour limit for the correlation-based paths: values of 1 or more keep at most K nearest
	 * distances inside and outside the candidate class, values in (0,1) keep the ceiling of that
	 * fraction, and values of 0 or below keep every distance. main also casts it to int as the k
	 * of a KNNClassifier.
	 */
	public static double K = -1;
	/**
	 * When non-null, it is handed to the classifier at the start of each run and used instead of
	 * the database's own measure for object distances in the classifier-free branches. A
	 * ConvolutionDist here also triggers re-normalisation after each reweighting in
	 * runCVWithPearson and runLOOWithPearson.
	 */
	public static MIDistanceMeasure defaultDM = null;
	/**
	 * Predictor used for each test object. runCVnoMI, runCV and runCVWeighted call it without a
	 * null check, so it must be set for them, while in the Pearson and leave-one-out methods null
	 * selects classification by the smallest correlation score.
	 */
	public static CVClassifier classifier = null; 
	/**
	 * Read only by runLOOWithPearson, where it takes precedence over both the classifier branch
	 * and the classifier-free branch.
	 */
	public static boolean PVALUE_TEST = false;	// for large number of classes: bring the p-values into reference by means of an overall non-parametric statistical test
	
	/**
	 * Changing it only has an effect through setSamplingSeed, which also builds the new Random for
	 * Sampler.RANDOM.
	 */
	private static long SAMPLING_SEED = 13;		// ...to get comparable results
	/**
	 * Switches the per-object prediction lines and the per-run summaries; fold separators and the
	 * printed correlation vectors appear regardless.
	 */
	public static boolean VERBOSE = true;
	
	/** residual of testing during cross-validation: real vs. predicted class assignment of objects */
	public static Map<Integer, Long> realClassDistribution = new HashMap<Integer, Long>();
	/** residual of testing during cross-validation: real vs. predicted class assignment of objects */
	public static Map<Integer, Long> predictedClassDistribution = new HashMap<Integer, Long>();
	
	/**
	 * Replaces Sampler.RANDOM with a Random built from the new seed, so anything drawing from it
	 * restarts a seed-determined sequence. Returns the previous seed so a caller can restore it
	 * afterwards.
	 */
	public static long setSamplingSeed(long newSeed) {
		long oldSeed = SAMPLING_SEED;
		SAMPLING_SEED = newSeed;
		Sampler.RANDOM = new Random(SAMPLING_SEED);
		return oldSeed;
	}
	
	/**
	 * Stratified cross-validation for databases of any DataObject: each test object is classified
	 * by the static classifier with its fold's keys excluded. The result maps each class label to
	 * correct predictions divided by predictions made. It needs a non-null classifier and leaves
	 * all weights untouched.
	 */
	public static <T extends DataObject>Map<Integer, Double> runCVnoMI(Database<T> db, int fold) {
		// Fold count must be at least 2 and at most the object count; for example, 10 folds over 7
		// objects throws here before any work is done.
		if (fold <= 1) {
			throw new IllegalArgumentException("cross validation must have fold > 1 - is " + fold);
		}
		if (fold > db.getCount()) {
			throw new IllegalArgumentException("no use in running more training rounds (" + 
												fold + ") than there are objects to be classified (" + db.getCount() + ")");
		}

		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		Map<Integer, Integer> testedPerClass = new HashMap<Integer, Integer>();
		db.getDistanceMeasure();
		Iterator<T> it = db.objectIterator();
		// The classifier is only retargeted when both are set; otherwise it keeps whatever
		// distance measure it already had.
		if ((classifier != null) && (defaultDM != null)) {
			classifier.setDistanceMeasure(defaultDM);
		}
		int numClasses = db.getNumClasses();
		int classes[] = new int[numClasses];
		// objects per class, sorted by class label:
		Map<Integer, List<T>> classMap = new TreeMap<Integer, List<T>>();
		// Each class list keeps the database's iteration order until it is shuffled below.
		while (it.hasNext()) {
			T next = it.next();
			List<T> objects = classMap.get(next.getClassNr());
			if (objects == null) {
				objects = new ArrayList<T>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		int i = 0;
		int numberOfRedundantClasses = 0;
		int maxNumPerClass = 0;
		// Keyed by the class index i (0, 1, ...), not by the label; each entry holds the shuffled
		// member list of one class.
		Map<Integer, List<T>> classWisePermutations = new HashMap<Integer, List<T>>();
		Map<Integer, Integer> classLabel2classIndex = new HashMap<Integer, Integer>();
		for (Iterator<Entry<Integer, List<T>>> iterator = classMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<Integer, List<T>> entry = iterator
					.next();
			classes[i] = entry.getKey();
			classLabel2classIndex.put(entry.getKey(), i);
			// The order drawn here decides which objects share a fold; setSamplingSeed reseeds
			// Sampler.RANDOM when runs must split reproducibly.
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(), entry.getValue()));
			i++;
			// A class with fewer members than folds is still used, but its members are tested in
			// several folds (see the wrap-around below). Only a count and the largest such size
			// are kept, for the error message.
			if (entry.getValue().size() < fold) {
				System.err.println("Warning: running " + fold + "-fold cross validation with class " 
						+ entry.getKey() + " of size " + entry.getValue().size());
				numberOfRedundantClasses++;
				if (maxNumPerClass < entry.getValue().size()) {
					maxNumPerClass = entry.getValue().size();
				}
			}
		}
		assert(i == numClasses);
		// Refuses the run only when every class is smaller than fold. For example, classes of
		// sizes 3 and 4 with fold 5 throw, while sizes 3 and 40 proceed.
		if (numberOfRedundantClasses == classWisePermutations.size()) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds (" + fold + ") than there are\n\t\t" +
					"objects per class (at maximum " + maxNumPerClass + ") to be classified\"");
		}
		
		// Holds the primary keys of the current fold's test objects; the same set is passed to
		// classify as the keys to exclude for that fold.
		Set<String> excludeObjects = new HashSet<String>();
		int numClassified = 0;
		Set<String> allTested = new HashSet<String>();
		// Each pass builds one test fold from every class, classifies its members, and updates the
		// per-class tallies.
		for (int currentFold = 0; currentFold < fold; currentFold ++) {
			excludeObjects.clear();
			int previousExcludeSize = 0;
			for (Iterator<Entry<Integer, List<T>>> iterator = classWisePermutations.entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<Integer, List<T>> entry = iterator
						.next();
				List<T> objects = entry.getValue();
				// Splits the shuffled list by stride: fold f takes positions f, f+fold, f+2·fold
				// and so on. For 23 objects and 10 folds, objectsPerFold is 2, so fold 3 takes
				// positions 3 and 13. The remainder step adds 20, 21 and 22 to folds 0, 1 and 2,
				// which covers all 23 positions once.
				int objectsPerFold = objects.size() / fold;
				// include every fold-th item, starting at currentFold
				for (int j = 0; j < objectsPerFold; j++) {
					excludeObjects.add(objects.get(fold * j + currentFold).getPrimaryKey());
				}
				// make sure to include items in "economic rounding"
				if ((objectsPerFold * fold + currentFold) < objects.size()) {
					excludeObjects.add(objects.get(objectsPerFold * fold + currentFold).getPrimaryKey());
				}
				// include at least on item (multiple times) if round > #items
				if (currentFold >= objects.size()) {
					// Reached only for classes smaller than fold. With 3 members, folds 0..2 get
					// positions 0..2 from the remainder step, and folds 3..9 wrap to positions
					// 0,1,2,0,1,2,0, so those objects are tested and counted again.
					excludeObjects.add(objects.get((currentFold % objects.size())).getPrimaryKey());
				}
				// Each class must add at least one new key to the fold; this holds while primary
				// keys are unique across the database.
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize = excludeObjects.size();
			}
			// Union over all folds; the final assertion checks that it equals the object count,
			// meaning every object was tested at least once.
			allTested.addAll(excludeObjects);

			for (Iterator<String> selected = excludeObjects.iterator(); selected
					.hasNext();) {
				String primKey = selected.next();
				T o = db.getInstance(primKey);

				int pred = -1;
				double minPval = 0;
				double lastResortCertainty = 0;
				int lastResortPred = -1;
				// The whole fold's key set is passed, so the other test objects of this fold are
				// excluded along with the object itself. getCertainty reads the result of this
				// call, so it must follow classify directly.
				pred = classifier.classify(o, excludeObjects);
				minPval = classifier.getCertainty();
				if (pred == -1) {
					System.err.println("no hypotheses resulted in a matching prediction for " + o.getPrimaryKey());
					pred  = lastResortPred;
					minPval = lastResortCertainty;
				}

				assert(pred != -1);
				int classNr = o.getClassNr();
				if (VERBOSE) {
					System.out
					.println((pred == classNr ? "  " : "X ") 
							+ "pred: " + pred + " for " 
							+ classNr + ", certainty: " + minPval);
				}
				Double prev = accuracySumsPerClass.get(classNr);
				if (prev == null) {
					prev = new Double(0);
				}
				// Adds 1 for a correct prediction and 0 otherwise. Repeats of small-class objects
				// are added again, so they weigh more in that class's accuracy.
				accuracySumsPerClass.put(classNr, prev + (pred == classNr ? 1 : 0));
				Integer numTested = testedPerClass.get(classNr);
				if (numTested == null) {
					numTested = 0;
				}
				testedPerClass.put(classNr, numTested + 1);
				numClassified++;
				
				// The static maps are incremented for the true label and for the predicted label.
				// No method here clears them, so they keep growing across calls and repetitions.
				Long distr = realClassDistribution.get(classNr);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				realClassDistribution.put(classNr, distr);
				
				distr = predictedClassDistribution.get(pred);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				predictedClassDistribution.put(pred, distr);
			}
			System.out.println("==========" + currentFold + "==========");
		}

		// Greater than the object count exactly when some class is smaller than fold and its
		// members are tested repeatedly.
		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// normalize accuracies
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator
				.hasNext();) {
			int classID = iterator.next();
			// Per-class accuracy is correct divided by tested; for example, 17 correct out of 20
			// tested gives 0.85. Only classes that were tested appear in the result.
			Double acc = accuracySumsPerClass.get(classID) / testedPerClass.get(classID);
			accuracySumsPerClass.put(classID, acc);
		}
		return accuracySumsPerClass;
	}
	
	/**
	 * Same fold construction and tallies as runCVnoMI, applied to a multi-instance database. The
	 * distance measure is neither retrained nor reweighted, so the prediction depends only on the
	 * classifier and its measure.
	 */
	public static <T extends DataObject> Map<Integer, Double> runCV(Database<MultiInstanceObject<T>> db, int fold) {
		if (fold <= 1) {
			throw new IllegalArgumentException("cross validation must have fold > 1 - is " + fold);
		}
		if (fold > db.getCount()) {
			throw new IllegalArgumentException("no use in running more training rounds (" + 
					fold + ") than there are objects to be classified (" + db.getCount() + ")");
		}

		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		Map<Integer, Integer> testedPerClass = new HashMap<Integer, Integer>();
		DistanceMeasure<MultiInstanceObject<T>> dm1 = db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it = db.objectIterator();
		if ((classifier != null) && (defaultDM != null)) {
			classifier.setDistanceMeasure(defaultDM);
		}
		int numClasses = db.getNumClasses();
		int classes[] = new int[numClasses];
		// objects per class, sorted by class label:
		Map<Integer, List<MultiInstanceObject<T>>> classMap = new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		while (it.hasNext()) {
			MultiInstanceObject<T> next = it.next();
			List<MultiInstanceObject<T>> objects = classMap.get(next.getClassNr());
			if (objects == null) {
				objects = new ArrayList<MultiInstanceObject<T>>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		int i = 0;
		int numberOfRedundantClasses = 0;
		int maxNumPerClass = 0;
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations = new HashMap<Integer, List<MultiInstanceObject<T>>>();
		Map<Integer, Integer> classLabel2classIndex = new HashMap<Integer, Integer>();
		for (Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator
					.next();
			classes[i] = entry.getKey();
			classLabel2classIndex.put(entry.getKey(), i);
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(), entry.getValue()));
			i++;
			if (entry.getValue().size() < fold) {
				System.err.println("Warning: running " + fold + "-fold cross validation with class " 
						+ entry.getKey() + " of size " + entry.getValue().size());
				numberOfRedundantClasses++;
				if (maxNumPerClass < entry.getValue().size()) {
					maxNumPerClass = entry.getValue().size();
				}
			}
		}
		assert(i == numClasses);
		if (numberOfRedundantClasses == classWisePermutations.size()) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds (" + fold + ") than there are\n\t\t" +
					"objects per class (at maximum " + maxNumPerClass + ") to be classified\"");
		}
		
		((MIDistanceMeasure) dm1).getInstanceDistance();
		Set<String> excludeObjects = new HashSet<String>();
		int numClassified = 0;
		Set<String> allTested = new HashSet<String>();
		for (int currentFold = 0; currentFold < fold; currentFold ++) {
			excludeObjects.clear();
			int previousExcludeSize = 0;
			for (Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classWisePermutations.entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator
						.next();
				List<MultiInstanceObject<T>> objects = entry.getValue();
				int objectsPerFold = objects.size() / fold;
				// include every fold-th item, starting at currentFold
				for (int j = 0; j < objectsPerFold; j++) {
					excludeObjects.add(objects.get(fold * j + currentFold).getPrimaryKey());
				}
				// make sure to include items in "economic rounding"
				if ((objectsPerFold * fold + currentFold) < objects.size()) {
					excludeObjects.add(objects.get(objectsPerFold * fold + currentFold).getPrimaryKey());
				}
				// include at least on item (multiple times) if round > #items
				if (currentFold >= objects.size()) {
					excludeObjects.add(objects.get((currentFold % objects.size())).getPrimaryKey());
				}
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize = excludeObjects.size();
			}
			allTested.addAll(excludeObjects);
			
			for (Iterator<String> selected = excludeObjects.iterator(); selected
					.hasNext();) {
				String primKey = selected.next();
				MultiInstanceObject<T> mi = db.getInstance(primKey);

				int pred = -1;
				double minPval = 0;
				double lastResortCertainty = 0;
				int lastResortPred = -1;
				// The test object is classified with whatever weights its instances currently
				// carry, since nothing in this method resets them.
				pred = classifier.classify(mi, excludeObjects);
				minPval = classifier.getCertainty();
				if (pred == -1) {
					System.err.println("no hypotheses resulted in a matching prediction for " + mi.getPrimaryKey());
					pred  = lastResortPred;
					minPval = lastResortCertainty;
				}

				assert(pred != -1);
				int classNr = mi.getClassNr();
				if (VERBOSE) {
					System.out
					.println((pred == classNr ? "  " : "X ") 
							+ "pred: " + pred + " for " 
							+ classNr + ", certainty: " + minPval);
				}
				Double prev = accuracySumsPerClass.get(classNr);
				if (prev == null) {
					prev = new Double(0);
				}
				accuracySumsPerClass.put(classNr, prev + (pred == classNr ? 1 : 0));
				Integer numTested = testedPerClass.get(classNr);
				if (numTested == null) {
					numTested = 0;
				}
				testedPerClass.put(classNr, numTested + 1);
				numClassified++;
				if (VERBOSE) {
					System.out.println("for " + mi.getPrimaryKey());
				}

				Long distr = realClassDistribution.get(classNr);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				realClassDistribution.put(classNr, distr);
				
				distr = predictedClassDistribution.get(pred);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				predictedClassDistribution.put(pred, distr);
			}
			
			System.out.println("==========" + currentFold + "==========");
		}
		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// normalize accuracies
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator
				.hasNext();) {
			int classID = iterator.next();
			Double acc = accuracySumsPerClass.get(classID) / testedPerClass.get(classID);
			accuracySumsPerClass.put(classID, acc);
		}
		return accuracySumsPerClass;
	}

	/**
	 * Cross-validation that retrains a WeightedMIDM per fold. The test objects' instance weights
	 * are reset to 1, weights are computed from the training part and assigned across the
	 * database, and each test object is then classified by the static classifier as in runCV. With
	 * any other measure it only logs a warning and continues without training.
	 */
	public static <T extends DataObject> Map<Integer, Double> runCVWeighted(Database<MultiInstanceObject<T>> db, int fold) {
		if (fold <= 1) {
			throw new IllegalArgumentException("cross validation must have fold > 1 - is " + fold);
		}
		if (fold > db.getCount()) {
			throw new IllegalArgumentException("no use in running more training rounds (" + 
					fold + ") than there are objects to be classified (" + db.getCount() + ")");
		}

		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		Map<Integer, Integer> testedPerClass = new HashMap<Integer, Integer>();
		DistanceMeasure<MultiInstanceObject<T>> dm1 = db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it = db.objectIterator();
		if ((classifier != null) && (defaultDM != null)) {
			classifier.setDistanceMeasure(defaultDM);
		}
		int numClasses = db.getNumClasses();
		int classes[] = new int[numClasses];
		// objects per class, sorted by class label:
		Map<Integer, List<MultiInstanceObject<T>>> classMap = new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		while (it.hasNext()) {
			MultiInstanceObject<T> next = it.next();
			List<MultiInstanceObject<T>> objects = classMap.get(next.getClassNr());
			if (objects == null) {
				objects = new ArrayList<MultiInstanceObject<T>>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		int i = 0;
		int numberOfRedundantClasses = 0;
		int maxNumPerClass = 0;
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations = new HashMap<Integer, List<MultiInstanceObject<T>>>();
		Map<Integer, Integer> classLabel2classIndex = new HashMap<Integer, Integer>();
		for (Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator
					.next();
			classes[i] = entry.getKey();
			classLabel2classIndex.put(entry.getKey(), i);
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(), entry.getValue()));
			i++;
			if (entry.getValue().size() < fold) {
				System.err.println("Warning: running " + fold + "-fold cross validation with class " 
						+ entry.getKey() + " of size " + entry.getValue().size());
				numberOfRedundantClasses++;
				if (maxNumPerClass < entry.getValue().size()) {
					maxNumPerClass = entry.getValue().size();
				}
			}
		}
		assert(i == numClasses);
		if (numberOfRedundantClasses == classWisePermutations.size()) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds (" + fold + ") than there are\n\t\t" +
					"objects per class (at maximum " + maxNumPerClass + ") to be classified\"");
		}

		((MIDistanceMeasure) dm1).getInstanceDistance();
		Set<String> excludeObjects = new HashSet<String>();
		int numClassified = 0;
		Set<String> allTested = new HashSet<String>();
		for (int currentFold = 0; currentFold < fold; currentFold ++) {
			excludeObjects.clear();
			int previousExcludeSize = 0;
			for (Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classWisePermutations.entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator
						.next();
				List<MultiInstanceObject<T>> objects = entry.getValue();
				int objectsPerFold = objects.size() / fold;
				// include every fold-th item, starting at currentFold
				for (int j = 0; j < objectsPerFold; j++) {
					excludeObjects.add(objects.get(fold * j + currentFold).getPrimaryKey());
				}
				// make sure to include items in "economic rounding"
				if ((objectsPerFold * fold + currentFold) < objects.size()) {
					excludeObjects.add(objects.get(objectsPerFold * fold + currentFold).getPrimaryKey());
				}
				// include at least on item (multiple times) if round > #items
				if (currentFold >= objects.size()) {
					excludeObjects.add(objects.get((currentFold % objects.size())).getPrimaryKey());
				}
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize = excludeObjects.size();
			}
			allTested.addAll(excludeObjects);
			// Resetting happens before training, so the test objects enter the training step with
			// neutral instance weights.
			for (Iterator<String> selected = excludeObjects.iterator(); selected
					.hasNext();) {
				String primKey = selected.next();
				MultiInstanceObject<T> mi = db.getInstance(primKey);
				// reset the instance weights of all test objects to 1, even the ones previously assigned
				for (Iterator<T> iterator2 = mi.instances().iterator(); iterator2.hasNext();) {
					iterator2.next().setWeight(1);
				}
			}
			
			// presets
			if (dm1 instanceof WeightedMIDM) {
				// ..train new weights on the training part of this fold
				((WeightedMIDM) dm1).calculateWeights(db, excludeObjects);
				((WeightedMIDM) dm1).assignObjectWeights(db);
			} else {
				// A non-weighted measure lets the run continue with untrained weights, whereas
				// runCVWithPearson throws in the same situation.
				System.err.println("Not training weights in \"runCVWeighted\" - use \"runCV() instead\".");
			}
			
			for (Iterator<String> selected = excludeObjects.iterator(); selected
					.hasNext();) {
				String primKey = selected.next();
				MultiInstanceObject<T> mi = db.getInstance(primKey);

				int pred = -1;
				double minPval = 0;
				double lastResortCertainty = 0;
				int lastResortPred = -1;
				// Classification runs after assignObjectWeights(db), so the test object is
				// compared using the weights this fold's training left behind.
				pred = classifier.classify(mi, excludeObjects);
				minPval = classifier.getCertainty();
				if (pred == -1) {
					System.err.println("no hypotheses resulted in a matching prediction for " + mi.getPrimaryKey());
					pred  = lastResortPred;
					minPval = lastResortCertainty;
				}

				assert(pred != -1);
				int classNr = mi.getClassNr();
				if (VERBOSE) {
					System.out
					.println((pred == classNr ? "  " : "X ") 
							+ "pred: " + pred + " for " 
							+ classNr + ", certainty: " + minPval);
				}
				Double prev = accuracySumsPerClass.get(classNr);
				if (prev == null) {
					prev = new Double(0);
				}
				accuracySumsPerClass.put(classNr, prev + (pred == classNr ? 1 : 0));
				Integer numTested = testedPerClass.get(classNr);
				if (numTested == null) {
					numTested = 0;
				}
				testedPerClass.put(classNr, numTested + 1);
				numClassified++;

				Long distr = realClassDistribution.get(classNr);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				realClassDistribution.put(classNr, distr);
				
				distr = predictedClassDistribution.get(pred);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				predictedClassDistribution.put(pred, distr);
				
				if (VERBOSE) {
					System.out.println("for " + mi.getPrimaryKey());
				}
			}
			System.out.println("==========" + currentFold + "==========");
		}

		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// normalize accuracies
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator
				.hasNext();) {
			int classID = iterator.next();
			Double acc = accuracySumsPerClass.get(classID) / testedPerClass.get(classID);
			accuracySumsPerClass.put(classID, acc);
		}
		return accuracySumsPerClass;
	}
	
	/**
	 * Cross-validation that trains the weights of the {@link WeightedMIDM} on the training part of each fold
	 * and weights the instances of each test object by their class-wise Pearson correlation.
	 * 
	 * @param db a {@link MultiInstanceObject} database to be used in cross validation
	 * @param fold the number of folds of the cross-validation
	 * @return a {@link Map} of classLabel : averageAccuracy pairs, with classLabel from 
	 * 		the database.
	 * 
	 * @see WeightedMIDMClassification#runCV(Database, int)
	 */
	public static <T extends DataObject> Map<Integer, Double> runCVWithPearson(Database<MultiInstanceObject<T>> db, int fold) {
		if (fold <= 1) {
			throw new IllegalArgumentException("cross validation must have fold > 1 - is " + fold);
		}
		if (fold > db.getCount()) {
			throw new IllegalArgumentException("no use in running more training rounds (" + 
					fold + ") than there are objects to be classified (" + db.getCount() + ")");
		}

		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		Map<Integer, Integer> testedPerClass = new HashMap<Integer, Integer>();
		// The database measure must be an MIDistanceMeasure for the cast below and, for the run to
		// get past the first fold, a WeightedMIDM.
		DistanceMeasure<MultiInstanceObject<T>> dm1 = db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it = db.objectIterator();
		if ((classifier != null) && (defaultDM != null)) {
			classifier.setDistanceMeasure(defaultDM);
		}
		int numClasses = db.getNumClasses();
		int classes[] = new int[numClasses];
		// objects per class, sorted by class label:
		Map<Integer, List<MultiInstanceObject<T>>> classMap = new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		while (it.hasNext()) {
			MultiInstanceObject<T> next = it.next();
			List<MultiInstanceObject<T>> objects = classMap.get(next.getClassNr());
			if (objects == null) {
				objects = new ArrayList<MultiInstanceObject<T>>();
				classMap.put(next.getClassNr(), objects);
			}
			objects.add(next);
		}
		int i = 0;
		int numberOfRedundantClasses = 0;
		int maxNumPerClass = 0;
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations = new HashMap<Integer, List<MultiInstanceObject<T>>>();
		Map<Integer, Integer> classLabel2classIndex = new HashMap<Integer, Integer>();
		for (Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator
					.next();
			classes[i] = entry.getKey();
			classLabel2classIndex.put(entry.getKey(), i);
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(), entry.getValue()));
			i++;
			if (entry.getValue().size() < fold) {
				System.err.println("Warning: running " + fold + "-fold cross validation with class " 
						+ entry.getKey() + " of size " + entry.getValue().size());
				numberOfRedundantClasses++;
				if (maxNumPerClass < entry.getValue().size()) {
					maxNumPerClass = entry.getValue().size();
				}
			}
		}
		assert(i == numClasses);
		if (numberOfRedundantClasses == classWisePermutations.size()) {
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds (" + fold + ") than there are\n\t\t" +
					"objects per class (at maximum " + maxNumPerClass + ") to be classified\"");
		}

		// Instance-level measure used for the per-instance scores: each test instance is compared
		// with the closest instance of every training object.
		DistanceMeasure<T> dmI = ((MIDistanceMeasure) dm1).getInstanceDistance();
		Set<String> excludeObjects = new HashSet<String>();
		int numClassified = 0;
		Set<String> allTested = new HashSet<String>();
		for (int currentFold = 0; currentFold < fold; currentFold ++) {
			excludeObjects.clear();
			int previousExcludeSize = 0;
			for (Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classWisePermutations.entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator
						.next();
				List<MultiInstanceObject<T>> objects = entry.getValue();
				int objectsPerFold = objects.size() / fold;
				// include every fold-th item, starting at currentFold
				for (int j = 0; j < objectsPerFold; j++) {
					excludeObjects.add(objects.get(fold * j + currentFold).getPrimaryKey());
				}
				// make sure to include items in "economic rounding"
				if ((objectsPerFold * fold + currentFold) < objects.size()) {
					excludeObjects.add(objects.get(objectsPerFold * fold + currentFold).getPrimaryKey());
				}
				// include at least on item (multiple times) if round > #items
				if (currentFold >= objects.size()) {
					excludeObjects.add(objects.get((currentFold % objects.size())).getPrimaryKey());
				}
				assert(excludeObjects.size() > previousExcludeSize);
				previousExcludeSize = excludeObjects.size();
			}
			// allTested is filled before training, so the coverage assertion counts every fold's
			// test keys even though training is per fold.
			allTested.addAll(excludeObjects);
			// presets
			if (dm1 instanceof WeightedMIDM) {
				// ..train new weights on the training part of this fold
				((WeightedMIDM) dm1).calculateWeights(db, excludeObjects);
				((WeightedMIDM) dm1).assignObjectWeights(db);
			} else {
				// Any measure other than WeightedMIDM stops the run here, once the first fold's
				// test set has been built.
				throw new IllegalArgumentException("not doing anything useful!");
			}

			for (Iterator<String> selected = excludeObjects.iterator(); selected
					.hasNext();) {
				String primKey = selected.next();
				MultiInstanceObject<T> mi = db.getInstance(primKey);
				// reset the instance weights of all test objects to 1, even the ones previously assigned
				for (Iterator<T> iterator2 = mi.instances().iterator(); iterator2.hasNext();) {
					iterator2.next().setWeight(1);
				}
			}

			// Per-test-object pass: builds an instances-by-classes matrix of correlation scores,
			// then predicts with it.
			for (Iterator<String> selected = excludeObjects.iterator(); selected
					.hasNext();) {
				String primKey = selected.next();
				MultiInstanceObject<T> mi = db.getInstance(primKey);
				// correlations[i][j] scores instance i of the test object for class j. Row order
				// follows mi.instances(), and the later weighting loops rely on it when they index
				// the same list.
				double[][] correlations = new double[mi.instances().size()][];
				i = 0;
				for (Iterator<T> instances = mi.instances().iterator(); instances.hasNext();) {
					T s1 = instances.next();
					correlations[i] = new double[numClasses];
					// One slot per training object, that is, the database size minus the test
					// keys. This is valid only while every excluded key belongs to the database,
					// as the assertion after the loop checks.
					double distances[] = new double[db.getCount() - excludeObjects.size()];
					int classLabels[] = new int[distances.length];
					Iterator<MultiInstanceObject<T>> oIter = db.objectIterator();
					int l = 0;
					while (oIter.hasNext()) {
						MultiInstanceObject<T> oMI = oIter.next();
						if (excludeObjects.contains(oMI.getPrimaryKey())) {
							continue;
						}
						List<T> v2 = oMI.instances();
						// Minimum over the training object's instances; for example, distances
						// 4.0, 1.5 and 2.2 give 1.5. An object with no instances leaves
						// Double.MAX_VALUE.
						double minDist = Double.MAX_VALUE;
						for (int j = 0; j < v2.size(); j++) {
							T s2 = v2.get(j);
							double newDist = dmI.distance(s1, s2);
							if (newDist < minDist) {
								minDist = newDist;
							}
						}
						classLabels[l] = oMI.getClassNr();
						distances[l++] = minDist;
					}
					assert(l == distances.length);
					// For class j, the in-list holds minimum distances to training objects
					// labelled classes[j] and the out-list those to all others.
					// classwiseCorrelation turns the pair into one score for that instance and
					// class.
					for (int j = 0; j < classes.length; j++) {
						ArrayList<Double> inList = new ArrayList<Double>();
						ArrayList<Double> outList = new ArrayList<Double>();
						for (l = 0; l < distances.length; l++) {
							if (classLabels[l] == classes[j]) {
								inList.add(distances[l]);
							} else {
								outList.add(distances[l]);
							}
						}
						correlations[i][j] = PearsonCorrelation.classwiseCorrelation(inList, outList);
					}
					i++;
				}

				int pred = -1;
				// Starts at the largest double because, in the classifier-free branch, a smaller
				// correlation score wins.
				double minPval = Double.MAX_VALUE;
				if (classifier == null) {	// just use p-values from the class-wise correlation as evidence
					// For each candidate class j, the test object's instances take their column-j
					// scores as weights and the object weight is recomputed. Distances to every
					// training object are then split into class j versus the rest.
					for (int j = 0; j < classes.length; j++) {
						// take correlations into account..
						for (i = 0; i < correlations.length; i++) {
							mi.instances().get(i).setWeight(correlations[i][j]);
						}
						if (dm1 instanceof WeightedMIDM) {
							((WeightedMIDM) dm1).assignObjectWeight(mi);
						}

						ArrayList<Double> inList = new ArrayList<Double>();
						ArrayList<Double> outList = new ArrayList<Double>();
						Iterator<MultiInstanceObject<T>> iterator = db.objectIterator();
						while (iterator.hasNext()) {
							MultiInstanceObject<T> obj = iterator.next();
							if (excludeObjects.contains(obj.getPrimaryKey())) {
								continue;
							}
							// use defaultDM, if set, instead of the database's distance measure
							double distance = -1;
							// defaultDM, when set, measures the reweighted object; otherwise the
							// database measure is used.
							if (defaultDM != null) {
								distance = defaultDM.distance(mi, obj);
							} else {
								distance = dm1.distance(mi, obj);
							}

							if (obj.getClassNr() == classes[j]) {
								inList.add(distance);
							} else {
								outList.add(distance);
							}
						}
						// only keep the nearest K (or the nearest fraction K of) distances
						if (K > 0) {
							// Sorting ascending puts the nearest distances first, so truncation
							// keeps them. With K = 5 and lists of 12 and 3 entries, the sizes
							// become 5 and 3; with K = 0.25 they become ceil(3) = 3 and ceil(0.75)
							// = 1.
							Collections.sort(inList);
							Collections.sort(outList);
							int sizeIn = 0;
							int sizeOut = 0;
							if (K >= 1) {
								sizeIn = (K > inList.size() ? inList.size() : (int) K);
								sizeOut = (K > outList.size() ? outList.size() : (int) K);
							} else {
								sizeIn = (int) Math.ceil((inList.size() * K));
								sizeOut = (int) Math.ceil((outList.size() * K));
							}
							ArrayList<Double> tempList = new ArrayList<Double>(sizeIn);
							for (int k = 0; k < sizeIn; k++) {
								tempList.add(inList.get(k));
							}
							inList = new ArrayList<Double>(tempList);
							tempList = new ArrayList<Double>(sizeOut);
							for (int k = 0; k < sizeOut; k++) {
								tempList.add(outList.get(k));
							}
							outList = new ArrayList<Double>(tempList);
						}
						// The class with the lowest correlation score becomes the prediction; ties
						// keep the earlier class because the comparison is strict.
						double pval = PearsonCorrelation.classwiseCorrelation(inList, outList);
						if (pval < minPval) {
							minPval = pval;
							pred = classes[j];
						}
						// Writes the two distance lists as p <- c(...); n<-c(...) plus the class
						// score, independent of VERBOSE.
						System.out.print("p <- c(");
						for (Iterator<Double> iterator2 = inList.iterator(); iterator2.hasNext();) {
							System.out.print(iterator2.next());
							if (iterator2.hasNext()) {
								System.out.print(",");
							}
						}
						System.out.print("); n<-c(");
						for (Iterator<Double> iterator2 = outList.iterator(); iterator2.hasNext();) {
							System.out.print(iterator2.next());
							if (iterator2.hasNext()) {
								System.out.print(",");
							}
						}
						System.out.print(")\n");
						System.out.println("class " + classes[j] + ", pval: " + pval);
					}
				} else {
					// In the classifier branch certainty grows with confidence, so the best value
					// starts at 0 and only larger certainties replace it.
					minPval = 0;
					double lastResortCertainty = 0;
					int lastResortPred = -1;
					// Classifiers other than PrecRecClassifier run once per class, each time with
					// the test object's instances weighted by that class's correlation column.
					if (!(classifier instanceof PrecRecClassifier)) {
						// evidence: related (and correlated) neighbors
						for (int j = 0; j < classes.length; j++) {
							// take correlations into account..
							for (i = 0; i < correlations.length; i++) {
								mi.instances().get(i).setWeight(correlations[i][j]);
							}
							// The object weight is recomputed from the new instance weights unless
							// defaultDM is a ConvolutionDist. In that case the normalisation over
							// the database is recomputed with its kernel instead.
							if (dm1 instanceof WeightedMIDM &&
									!(defaultDM instanceof ConvolutionDist)) {
								((WeightedMIDM) dm1).assignObjectWeight(mi);
							}
							// convolution distances: re-normalize after assigning new weights
							if (defaultDM instanceof ConvolutionDist) {
								ConvolutionDist.calcNormalizationFaster(db, ((ConvolutionDist) defaultDM).getKernel());
							}
							// classify and getCertainty are read as a pair after each reweighting,
							// so the certainty belongs to this class's weighting.
							int predTemp = classifier.classify(mi, excludeObjects);
							double minPvalTemp = classifier.getCertainty();
							// higher certainty case: the greater the greater
							if (minPvalTemp > minPval) {
								// a prediction of another class than the currently weighted one is only
								// kept as last resort
								if (predTemp != classes[j]) {
									// A prediction that disagrees with the weighted class is only
									// kept as a fallback. Example with classes 0 and 1: weighting
									// for 0 yields class 1 at 0.8, which is stored as the
									// fallback. Weighting for 1 then yields class 1 at 0.6, which
									// beats 0 and matches, so pred becomes 1 with certainty 0.6.
									if (minPvalTemp > lastResortCertainty) {
										lastResortCertainty = minPvalTemp;
										lastResortPred = predTemp;
									}
								} else {
									minPval = minPvalTemp;
									pred = predTemp;
								}
							}
							// Weights go back to 1 after every class, so the next weighting starts
							// from neutral instances and the object leaves this loop unweighted.
							for (i = 0; i < correlations.length; i++) {
								mi.instances().get(i).setWeight(1);
							}
						}
					} else {
						((PrecRecClassifier) classifier).setWeights(correlations);
						// PrecRecClassifier receives the whole correlation matrix once and makes a
						// single prediction instead of one per class.
						pred = classifier.classify(mi, excludeObjects);
						minPval = classifier.getCertainty();
					}
					// If no class weighting produced a matching prediction, the best disagreeing
					// prediction and its certainty are used instead.
					if (pred == -1) {
						System.err.println("no hypotheses resulted in a matching prediction for " + mi.getPrimaryKey());
						pred  = lastResortPred;
						minPval = lastResortCertainty;
					}
				}

				assert(pred != -1);
				int classNr = mi.getClassNr();
				if (VERBOSE) {
					System.out
					.println((pred == classNr ? "  " : "X ") 
							+ "pred: " + pred + " for " 
							+ classNr + ", certainty: " + minPval);
				}
				Double prev = accuracySumsPerClass.get(classNr);
				if (prev == null) {
					prev = new Double(0);
				}
				accuracySumsPerClass.put(classNr, prev + (pred == classNr ? 1 : 0));
				Integer numTested = testedPerClass.get(classNr);
				if (numTested == null) {
					numTested = 0;
				}
				testedPerClass.put(classNr, numTested + 1);
				numClassified++;

				Long distr = realClassDistribution.get(classNr);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				realClassDistribution.put(classNr, distr);

				distr = predictedClassDistribution.get(pred);
				if (distr == null) {
					distr = new Long(1);
				} else {
					distr++;
				}
				predictedClassDistribution.put(pred, distr);
				
				// Prints the key unconditionally here, unlike the VERBOSE-guarded line in the
				// other cross-validation runs.
				System.out.println("for " + mi.getPrimaryKey());
			}
			System.out.println("==========" + currentFold + "==========");
		}

		assert(numClassified >= db.getCount());
		assert(allTested.size() == db.getCount());

		// normalize accuracies
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator
				.hasNext();) {
			int classID = iterator.next();
			Double acc = accuracySumsPerClass.get(classID) / testedPerClass.get(classID);
			// Prints a diagnostic to standard error whenever the ratio is 1 or more; the stored
			// value is not changed by it.
			if (acc >= 1) {
				System.err.println("hups: Accuracy > 100% = " + acc + " for class " + classID
						+ ": #correct: " + accuracySumsPerClass.get(classID)
						+ ", # objects in class " + db.getMemberCount(classID));
			}
			accuracySumsPerClass.put(classID, acc);
		}
		// Reports the mean of numberOfAcceptedInstances from the weighted measure once, after all
		// folds.
		if (dm1 instanceof WeightedMIDM) {
			System.out.println("#####################################\n" + 
					  ((WeightedMIDM) dm1).numberOfAcceptedInstances.getMean() + 
					  " instances accepted per object");
		}
		return accuracySumsPerClass;
	}
	
	/**
	 * Leave-one-out evaluation: each object in turn is excluded, a WeightedMIDM is retrained on
	 * all others, and the object's instance and object weights are reset to 1. It is then
	 * predicted by the classifier or by the lowest correlation score over classes. Accuracy per
	 * class is correct predictions divided by db.getMemberCount. Throws on the first object if the
	 * measure is not a WeightedMIDM.
	 */
	public static <T extends DataObject> Map<Integer, Double> runLOO(Database<MultiInstanceObject<T>> db) {
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		DistanceMeasure<MultiInstanceObject<T>> dm1 = db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it = db.objectIterator();
		if ((classifier != null) && (defaultDM != null)) {
			classifier.setDistanceMeasure(defaultDM);
		}
		int numClasses = db.getNumClasses();
		int classes[] = new int[numClasses];
		// Class labels are collected from the objects and sorted ascending. The assertion expects
		// their count to match db.getNumClasses, and a larger set would overrun classes[].
		Set<Integer> classesSet = new HashSet<Integer>();
		while (it.hasNext()) {
			MultiInstanceObject<T> next = it.next();
			classesSet.add(next.getClassNr());
		}
		int i = 0;
		Integer[] classesArray = new Integer[classesSet.size()];
		classesSet.toArray(classesArray);
		Arrays.sort(classesArray);
		for (i = 0; i < classesArray.length; i++) {
			classes[i] = classesArray[i];
		}
		assert(i == numClasses);

		((MIDistanceMeasure) dm1).getInstanceDistance();
		Set<String> excludeObjects = new HashSet<String>();
		// A fresh iterator is needed because the first one was consumed while gathering labels.
		it = db.objectIterator();
		while (it.hasNext()) {
			MultiInstanceObject<T> mi = it.next();
			// Exactly one key is excluded per round, so the training side is every other object.
			excludeObjects.clear();
			excludeObjects.add(mi.getPrimaryKey());
			
			// presets
			if (dm1 instanceof WeightedMIDM) {
				// ..train new weights on all objects but the left-out one
				((WeightedMIDM) dm1).calculateWeights(db, excludeObjects);
				((WeightedMIDM) dm1).assignObjectWeights(db);
			} else {
				throw new IllegalArgumentException("not doing anything useful!");
			}
			
			// After assignObjectWeights(db), the left-out object is set back to neutral instance
			// and object weights before it is classified.
			for (Iterator<T> iterator = mi.instances().iterator(); iterator.hasNext();) {
				iterator.next().setWeight(1);
			}
			mi.setWeight(1);

			int pred = -1;
			double minPval = Double.MAX_VALUE;
			if (classifier == null) {	// just use p-values from the class-wise correlation as evidence
				for (int j = 0; j < classes.length; j++) {
					// No per-class weighting happens here: the instances keep weight 1 for every
					// j, and classes differ only in how distances are split into in and out lists.
					if (dm1 instanceof WeightedMIDM) {
						((WeightedMIDM) dm1).assignObjectWeight(mi);
					}
					
					ArrayList<Double> inList = new ArrayList<Double>();
					ArrayList<Double> outList = new ArrayList<Double>();
					Iterator<MultiInstanceObject<T>> iterator = db.objectIterator();
					while (iterator.hasNext()) {
						MultiInstanceObject<T> obj = iterator.next();
						// Skips only the left-out object, compared by primary key.
						if (obj.getPrimaryKey().equals(mi.getPrimaryKey())) {
							continue;
						}
						// use defaultDM, if set, instead of the database's distance measure
						double distance = -1;
						if (defaultDM != null) {
							distance = defaultDM.distance(mi, obj);
						} else {
							distance = dm1.distance(mi, obj);
						}
						if (obj.getClassNr() == classes[j]) {
							inList.add(distance);
						} else {
							outList.add(distance);
						}
					}
					// only keep the nearest K (or the nearest fraction K of) distances
					if (K > 0) {
						Collections.sort(inList);
						Collections.sort(outList);
						int sizeIn = 0;
						int sizeOut = 0;
						if (K >= 1) {
							sizeIn = (K > inList.size() ? inList.size() : (int) K);
							sizeOut = (K > outList.size() ? outList.size() : (int) K);
						} else {
							sizeIn = (int) Math.ceil((inList.size() * K));
							sizeOut = (int) Math.ceil((outList.size() * K));
						}
						ArrayList<Double> tempList = new ArrayList<Double>(sizeIn);
						for (int k = 0; k < sizeIn; k++) {
							tempList.add(inList.get(k));
						}
						inList = new ArrayList<Double>(tempList);
						tempList = new ArrayList<Double>(sizeOut);
						for (int k = 0; k < sizeOut; k++) {
							tempList.add(outList.get(k));
						}
						outList = new ArrayList<Double>(tempList);
					}
					double pval = PearsonCorrelation.classwiseCorrelation(inList, outList);
					if (pval < minPval) {
						minPval = pval;
						pred = classes[j];
					}
					System.out.print("p <- c(");
					for (Iterator<Double> iterator2 = inList.iterator(); iterator2.hasNext();) {
						System.out.print(iterator2.next());
						if (iterator2.hasNext()) {
							System.out.print(",");
						}
					}
					System.out.print("); n<-c(");
					for (Iterator<Double> iterator2 = outList.iterator(); iterator2.hasNext();) {
						System.out.print(iterator2.next());
						if (iterator2.hasNext()) {
							System.out.print(",");
						}
					}
					System.out.print(")\n");
					System.out.println("class " + classes[j] + ", pval: " + pval);
				}
				assert(pred != -1);
			} else {
				// With a classifier, a single call decides; its certainty is kept in minPval for
				// printing only.
				pred = classifier.classify(mi, excludeObjects);
				minPval = classifier.getCertainty();
			}

			int classNr = mi.getClassNr();
			if (VERBOSE) {
				System.out
				.println("pred: " + pred + " for " 
						+ classNr + ", certainty: " + minPval);
			}
			Double prev = accuracySumsPerClass.get(classNr);
			if (prev == null) {
				prev = new Double(0);
			}
			accuracySumsPerClass.put(classNr, prev + (pred == classNr ? 1 : 0));
			
			Long distr = realClassDistribution.get(classNr);
			if (distr == null) {
				distr = new Long(1);
			} else {
				distr++;
			}
			realClassDistribution.put(classNr, distr);
			
			distr = predictedClassDistribution.get(pred);
			if (distr == null) {
				distr = new Long(1);
			} else {
				distr++;
			}
			predictedClassDistribution.put(pred, distr);
		}
		
		// normalize accuracies
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator.hasNext();) {
			int classID = iterator.next();
			// Divides by the class's member count, which matches the number tested because each
			// object is tested exactly once here. For example, 9 correct among 12 members gives
			// 0.75.
			Double acc = accuracySumsPerClass.get(classID) / db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);
		}
		
		return accuracySumsPerClass;
	}
	
	/**
	 * Leave-one-out counterpart of runCVWithPearson. After retraining the WeightedMIDM without the
	 * left-out object, it scores each of that object's instances against every class by
	 * correlation. It then predicts by pairwise Wilcoxon comparison of those scores (PVALUE_TEST),
	 * by the lowest correlation score, or by the classifier run once per class weighting. Unlike
	 * runLOO, it does not reset the left-out object's weights before scoring.
	 */
	public static <T extends DataObject> Map<Integer, Double> runLOOWithPearson(Database<MultiInstanceObject<T>> db) {
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		DistanceMeasure<MultiInstanceObject<T>> dm1 = db.getDistanceMeasure();
		Iterator<MultiInstanceObject<T>> it = db.objectIterator();
		if ((classifier != null) && (defaultDM != null)) {
			classifier.setDistanceMeasure(defaultDM);
		}
		int numClasses = db.getNumClasses();
		int classes[] = new int[numClasses];
		Set<Integer> classesSet = new HashSet<Integer>();
		while (it.hasNext()) {
			MultiInstanceObject<T> next = it.next();
			classesSet.add(next.getClassNr());
		}
		int i = 0;
		Integer[] classesArray = new Integer[classesSet.size()];
		classesSet.toArray(classesArray);
		Arrays.sort(classesArray);
		for (i = 0; i < classesArray.length; i++) {
			classes[i] = classesArray[i];
		}
		assert(i == numClasses);

		DistanceMeasure<T> dmI = ((MIDistanceMeasure) dm1).getInstanceDistance();
		Set<String> excludeObjects = new HashSet<String>();
		it = db.objectIterator();
		while (it.hasNext()) {
			MultiInstanceObject<T> mi = it.next();
			excludeObjects.clear();
			excludeObjects.add(mi.getPrimaryKey());
			
			// presets
			if (dm1 instanceof WeightedMIDM) {
				// ..train new weights on all objects but the left-out one
				((WeightedMIDM) dm1).calculateWeights(db, excludeObjects);
				((WeightedMIDM) dm1).assignObjectWeights(db);
			} else {
				throw new IllegalArgumentException("not doing anything useful!");
			}
			
			// Scores are built for each instance of the left-out object against all other objects,
			// as in runCVWithPearson but with a single excluded key.
			double[][] correlations = new double[mi.instances().size()][];
			i = 0;
			for (Iterator<T> instances = mi.instances().iterator(); instances.hasNext();) {
				T s1 = instances.next();
				correlations[i] = new double[numClasses];
				// count − 1 slots: one for every object except the left-out one.
				double distances[] = new double[db.getCount() - 1];
				int classLabels[] = new int[distances.length];
				Iterator<MultiInstanceObject<T>> oIter = db.objectIterator();
				int l = 0;
				while (oIter.hasNext()) {
					MultiInstanceObject<T> oMI = oIter.next();
					if (oMI.getPrimaryKey().equals(mi.getPrimaryKey())) {
						continue;
					}
					List<T> v2 = oMI.instances();
					double minDist = Double.MAX_VALUE;
					for (int j = 0; j < v2.size(); j++) {
						T s2 = v2.get(j);
						double newDist = dmI.distance(s1, s2);
						if (newDist < minDist) {
							minDist = newDist;
						}
					}
					classLabels[l] = oMI.getClassNr();
					distances[l++] = minDist;
				}
				assert(l == distances.length);
				for (int j = 0; j < classes.length; j++) {
					ArrayList<Double> inList = new ArrayList<Double>();
					ArrayList<Double> outList = new ArrayList<Double>();
					for (l = 0; l < distances.length; l++) {
						if (classLabels[l] == classes[j]) {
							inList.add(distances[l]);
						} else {
							outList.add(distances[l]);
						}
					}
					correlations[i][j] = PearsonCorrelation.classwiseCorrelation(inList, outList);
				}
				i++;
			}

			int pred = -1;
			double minPval = Double.MAX_VALUE;
			// PVALUE_TEST branch: the training instances' weights are summarised per class, so the
			// test object's scores can be scaled by each class mean before classes are compared
			// pairwise.
			if (PVALUE_TEST) {
				Iterator<MultiInstanceObject<T>> oIter = db.objectIterator();
				SummaryItem pvalueSummaries[] = new SummaryItem[classes.length];
				for (int j = 0; j < pvalueSummaries.length; j++) {
					pvalueSummaries[j] = new SummaryItem();
				}
				while (oIter.hasNext()) {
					MultiInstanceObject<T> oMI = oIter.next();
					if (oMI.getPrimaryKey().equals(mi.getPrimaryKey())) {
						continue;
					}
					for (Iterator<T> iterator = oMI.instances().iterator(); iterator.hasNext();) {
						T inst = iterator.next();
						// Indexes the summaries by the instance's own class number, so instance
						// class numbers must lie in 0..classes.length-1.
						pvalueSummaries[inst.getClassNr()].add(inst.getWeight());
					}
				}
				double[][] pearsonRating = new double[classes.length][];
				double pvaluesCumulated[] = new double[classes.length];
				for (int j = 0; j < classes.length; j++) {
					pearsonRating[j] = new double[classes.length];
				}
				for (int j = 0; j < classes.length - 1; j++) {
					ArrayList<Double> pvaluesJ = new ArrayList<Double>(correlations.length);
					double meanPvalueJ = pvalueSummaries[j].getMean();
					for (int k = 0; k < correlations.length; k++) {
						// Scales each instance's class-j score by the mean instance weight of
						// class j; for example, 0.2 over a mean of 0.5 becomes 0.4.
						pvaluesJ.add(correlations[k][j] / meanPvalueJ);
					}
					for (int oj = j + 1; oj < classes.length; oj++) {
						ArrayList<Double> pvaluesOJ = new ArrayList<Double>(correlations.length);
						double meanPvalueOJ = pvalueSummaries[oj].getMean();
						for (int k = 0; k < correlations.length; k++) {
							pvaluesOJ.add(correlations[k][oj] / meanPvalueOJ);
						}
						// Each unordered pair is tested in both directions, and each direction's
						// p-value is added to the total of its first argument's class. With three
						// classes, class 0 totals p(0 vs 1) + p(0 vs 2).
						double pval = WilcoxonTest.wilcoxon(pvaluesJ, pvaluesOJ, -1);
						pearsonRating[j][oj] = pval;
						pvaluesCumulated[j] += pval;
						pval = WilcoxonTest.wilcoxon(pvaluesOJ, pvaluesJ, -1);
						pearsonRating[oj][j] = pval;
						pvaluesCumulated[oj] += pval;
					}
				}
				// Prints each matrix row with its class total; the class with the smallest total
				// becomes the prediction.
				for (int j = 0; j < classes.length; j++) {
					System.out.print(j + ":");
					for (int oj = 0; oj < classes.length; oj++) {
						System.out.print(String.format(Locale.ENGLISH, " %.4f", pearsonRating[j][oj]));
					}
					System.out.println(String.format(Locale.ENGLISH, " => %.4f", pvaluesCumulated[j]));
					if (pvaluesCumulated[j] < minPval) {
						minPval = pvaluesCumulated[j];
						pred = classes[j];
					}
				}
			} else if (classifier == null) {	// just use p-values from the class-wise correlation as evidence
				// Same per-class weighting and correlation scoring as the classifier-free branch
				// of runCVWithPearson, with only the left-out object skipped.
				for (int j = 0; j < classes.length; j++) {
					// take correlations into account..
					for (i = 0; i < correlations.length; i++) {
						mi.instances().get(i).setWeight(correlations[i][j]);
					}
					if (dm1 instanceof WeightedMIDM) {
						((WeightedMIDM) dm1).assignObjectWeight(mi);
					}
					
					ArrayList<Double> inList = new ArrayList<Double>();
					ArrayList<Double> outList = new ArrayList<Double>();
					Iterator<MultiInstanceObject<T>> iterator = db.objectIterator();
					while (iterator.hasNext()) {
						MultiInstanceObject<T> obj = iterator.next();
						if (obj.getPrimaryKey().equals(mi.getPrimaryKey())) {
							continue;
						}
						// use defaultDM, if set, instead of the database's distance measure
						double distance = -1;
						if (defaultDM != null) {
							distance = defaultDM.distance(mi, obj);
						} else {
							distance = dm1.distance(mi, obj);
						}
						if (obj.getClassNr() == classes[j]) {
							inList.add(distance);
						} else {
							outList.add(distance);
						}
					}
					// only keep the nearest K (or the nearest fraction K of) distances
					if (K > 0) {
						Collections.sort(inList);
						Collections.sort(outList);
						int sizeIn = 0;
						int sizeOut = 0;
						if (K >= 1) {
							sizeIn = (K > inList.size() ? inList.size() : (int) K);
							sizeOut = (K > outList.size() ? outList.size() : (int) K);
						} else {
							sizeIn = (int) Math.ceil((inList.size() * K));
							sizeOut = (int) Math.ceil((outList.size() * K));
						}
						ArrayList<Double> tempList = new ArrayList<Double>(sizeIn);
						for (int k = 0; k < sizeIn; k++) {
							tempList.add(inList.get(k));
						}
						inList = new ArrayList<Double>(tempList);
						tempList = new ArrayList<Double>(sizeOut);
						for (int k = 0; k < sizeOut; k++) {
							tempList.add(outList.get(k));
						}
						outList = new ArrayList<Double>(tempList);
					}
					double pval = PearsonCorrelation.classwiseCorrelation(inList, outList);
					if (pval < minPval) {
						minPval = pval;
						pred = classes[j];
					}
					System.out.print("p <- c(");
					for (Iterator<Double> iterator2 = inList.iterator(); iterator2.hasNext();) {
						System.out.print(iterator2.next());
						if (iterator2.hasNext()) {
							System.out.print(",");
						}
					}
					System.out.print("); n<-c(");
					for (Iterator<Double> iterator2 = outList.iterator(); iterator2.hasNext();) {
						System.out.print(iterator2.next());
						if (iterator2.hasNext()) {
							System.out.print(",");
						}
					}
					System.out.print(")\n");
					System.out.println("class " + classes[j] + ", pval: " + pval);
				}
			} else {
				// classifier case: the evidence has to be the greater the greater
				minPval = 0;
				// Here any prediction with a higher certainty wins, whether or not it matches the
				// class used for weighting, and weights are not reset between classes.
				if (!(classifier instanceof PrecRecClassifier)) {
					for (int j = 0; j < classes.length; j++) {
						// take correlations into account..
						for (i = 0; i < correlations.length; i++) {
							mi.instances().get(i).setWeight(correlations[i][j]);
						}
						if (dm1 instanceof WeightedMIDM) {
							((WeightedMIDM) dm1).assignObjectWeight(mi);
						}
						// The ConvolutionDist normalisation is recomputed for each class
						// weighting, using the kernel of defaultDM.
						if (defaultDM != null && defaultDM instanceof ConvolutionDist) {
							ConvolutionDist.calcNormalizationFaster(db, ((ConvolutionDist) defaultDM).getKernel());
						}
						
						int predTemp = classifier.classify(mi, excludeObjects);
						double minPvalTemp = classifier.getCertainty();
						if (minPvalTemp > minPval) {
							minPval = minPvalTemp;
							pred = predTemp;
						}
					}
				} else {
					((PrecRecClassifier) classifier).setWeights(correlations);
					pred = classifier.classify(mi, excludeObjects);
					minPval = classifier.getCertainty();
				}
			}
			// This is only checked with assertions enabled. Without them, a -1 prediction is
			// counted as wrong for the true class and tallied under -1 in
			// predictedClassDistribution.
			assert(pred != -1);

			int classNr = mi.getClassNr();
			if (VERBOSE) {
				System.out
				.println("pred: " + pred + " for " 
						+ classNr + ", certainty: " + minPval);
			}
			Double prev = accuracySumsPerClass.get(classNr);
			if (prev == null) {
				prev = new Double(0);
			}
			accuracySumsPerClass.put(classNr, prev + (pred == classNr ? 1 : 0));
			
			Long distr = realClassDistribution.get(classNr);
			if (distr == null) {
				distr = new Long(1);
			} else {
				distr++;
			}
			realClassDistribution.put(classNr, distr);
			
			distr = predictedClassDistribution.get(pred);
			if (distr == null) {
				distr = new Long(1);
			} else {
				distr++;
			}
			predictedClassDistribution.put(pred, distr);
		}
		
		// normalize accuracies
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator.hasNext();) {
			int classID = iterator.next();
			Double acc = accuracySumsPerClass.get(classID) / db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);
		}
		
		return accuracySumsPerClass;
	}

	/**
	 * Repeats one evaluation numRepetitions times and returns, for each class ID from
	 * db.getClassIDs, the mean of its per-run accuracies. cv ≤ 1 selects leave-one-out (runLOO for
	 * a DummyWeightMIDM, otherwise runLOOWithPearson). Otherwise a non-multi-instance measure
	 * selects runCVnoMI, a DummyWeightMIDM selects runCV, and any other multi-instance measure
	 * selects runCVWithPearson.
	 */
	public static Map<Integer, Double> repeatedRun(Database db, int cv, int numRepetitions) {
		Date jetzt = new Date();
		double meanAccuracy = 0;

		Map<Integer, SummaryItem> accSummaries = new HashMap<Integer, SummaryItem>();
		for (int i = 0; i < numRepetitions; i++) {
			Map<Integer, Double> accsPerClass;
			if (cv <= 1) {
				if (db.getDistanceMeasure() instanceof DummyWeightMIDM) {
					accsPerClass = runLOO(db);
				} else {
					accsPerClass = runLOOWithPearson(db);
				}
			} else if (!(db.getDistanceMeasure() instanceof MIDistanceMeasure)) {
				accsPerClass = runCVnoMI(db, cv);
			} else if (db.getDistanceMeasure() instanceof DummyWeightMIDM) {
				accsPerClass = runCV(db, cv);
			} else {
				accsPerClass = runCVWithPearson(db, cv);
			}
			double mean = 0;
			if (VERBOSE) {
				System.out.println("class:\taccuracy\tstdev");
			}
			for (Iterator<Entry<Integer, Double>> iterator = accsPerClass.entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<Integer, Double> entry = iterator
						.next();
				SummaryItem acc = accSummaries.get(entry.getKey());
				if (acc == null) {
					// Every class must appear in the first repetition; a class first reported
					// later throws rather than getting a summary with fewer entries.
					if (i > 0) {
						throw new IllegalArgumentException(
								"empty accuracy bin in iteration " + i + ": class " +
								entry.getKey() + " not yet entered");
					} else {
						acc = new SummaryItem();
						accSummaries.put(entry.getKey(), acc);
					}
				}
				acc.add(entry.getValue());
				if (VERBOSE) {
					System.out.println(entry.getKey() + ":\t" + entry.getValue());
				}
				mean += entry.getValue();
			}
			// Unweighted mean over classes for this repetition; for example, 0.9 and 0.5 give 0.7
			// regardless of class sizes.
			mean /= (double) accsPerClass.size();
			if (VERBOSE) {
				System.out.println("mean accuracy r" + i + ": " + mean);
			}
		}
		System.out.println();
		Map<Integer, Double> accumulatedAccsPerClass = new HashMap<Integer, Double>();
		List<Integer> classesSorted = db.getClassIDs();
		for (Iterator<Integer> iterator = classesSorted.iterator(); iterator.hasNext();) {
			Integer classID = iterator.next();
			SummaryItem si = accSummaries.get(classID);
			// With assertions on, this requires one accuracy per repetition for each class. A
			// class from getClassIDs that no run reported leaves si null.
			assert(si.getCount() == numRepetitions);
			// Mean over repetitions; for example, accuracies 0.8, 0.9 and 1.0 give 0.9, and
			// getStdD supplies their spread for the printout.
			double accNorm = si.getMean();
			accumulatedAccsPerClass.put(classID, accNorm);
			if (VERBOSE) {
				System.out.println(classID + ":\t" + accNorm + "\t" + si.getStdD());
			}
			meanAccuracy += accNorm;
		}
		if (VERBOSE) {
			System.out.println("mean accuracy: " + (meanAccuracy / accumulatedAccsPerClass.size()));
			System.out.println("took " + Zeit.wieLange(jetzt));
		}
		return accumulatedAccsPerClass;
	}


	/**
	 * Builds a TripletDistance on squared Euclidean distance and loads a multi-instance ARFF
	 * database with it. It then configures the static settings and runs ten repetitions of 10-fold
	 * cross-validation on a MultiDistanceSequDB wrapper before exiting.
	 */
	public static void main(String[] args) throws IOException {
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1 = new TripletDistance<FeatureVector>(new SqEuclidianDistance());
		
		int numMinimalLinks = 3;
		String mx = "1", filename = "P:/nfs/infdbs/WissProj/Theseus/Data/musk" + mx + "_mi.arff";
		// The MMDTests static settings apply to the loader call that follows, so they must be set
		// before it.
		MMDTests.ARFF_FEATURE_OFFSET = 1;
		MMDTests.ARFF_FEATURE_SEP = ",";
		Database<MultiInstanceObject<FeatureVector>> db = MMDTests.
				loadMISeqDB(filename, Integer.MAX_VALUE, 166, dm1);
		
		// The casts that follow require the TripletDistance to be a WeightedMIDM; otherwise a
		// ClassCastException ends main here.
		double threshold = 1;
					((WeightedMIDM) dm1).threshold = threshold;
					((WeightedMIDM) dm1).upperThreshold = false;
					WeightedMIDM midm = (WeightedMIDM) dm1;
			
			WeightedMIDM.NOT_FRACTIONAL = true;
			((TripletDistance) dm1).useSMD = true;
			// K is both the neighbour count passed to KNNClassifier and the truncation limit read
			// by the correlation-based runs.
			K = 1.0;
			classifier = new KNNClassifier<MultiInstanceObject<FeatureVector>>(db, (int) K);
			
			ParallelizedMIDM<FeatureVector> pmidm = new ParallelizedMIDM<FeatureVector>();
			// Wraps the loaded database, cast to SequDB, so that its distance becomes the
			// DummyWeightMIDM over the ParallelizedMIDM; repeatedRun then picks the run method
			// from that measure's type.
			MultiDistanceSequDB<FeatureVector> dbMult = new MultiDistanceSequDB<FeatureVector>((SequDB) db);
			dbMult.addDistanceMeasures(pmidm);
			dbMult.setDistanceMeasure(new DummyWeightMIDM<FeatureVector>(pmidm));
			int opt = 3;
			dbMult.setDOption(opt);
			
			// Built on dbMult, so the classifier works on the same database object that
			// repeatedRun evaluates.
			classifier = new KNNClassifier<MultiInstanceObject<FeatureVector>>(dbMult, (int) K);
			
			// Runs 10 folds with 10 repetitions, and the process exits right after.
			repeatedRun(dbMult, 10, 10);
			
			System.exit(0);

			int numRepetitions = 10;
			repeatedRun(db, 10, numRepetitions);
			
			System.exit(0);

			Date jetzt = new Date();
			Map<Integer, Double> accsPerClass = runCV(db, 10);

			double mean = 0;
			System.out.println("class:\taccuracy");
			for (Iterator<Entry<Integer, Double>> iterator = accsPerClass.entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<Integer, Double> entry = iterator
						.next();
				System.out.println(entry.getKey() + ":\t" + entry.getValue());
				mean += entry.getValue();
			}
			System.out.println("mean accuracy: " + (mean / accsPerClass.size()));
			System.out.println("took " + Zeit.wieLange(jetzt));
			System.out.println("printme! " + ((WeightedMIDM) dm1).numberOfAcceptedInstances.toString());

			SummaryItem si = new SummaryItem();
			for (Iterator<MultiInstanceObject<FeatureVector>> iterator = db.objectIterator(); iterator.hasNext();) {
				MultiInstanceObject<FeatureVector> mio = iterator.next();
				si.add(mio.instances().size());
			}
			System.out.println("original: " + si.toString());
	}

}
