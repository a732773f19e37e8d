/*
 * Runs repeated, stratified cross-validation of a k-nearest-neighbour classifier on a
 * multi-instance database and, when the database's distance measure is a ParallelizedMIDM, scores
 * every pairing of a configured k with a distance in the same pass. runCV groups objects by class
 * and orders each class. It picks each fold's test objects by stride through that order and
 * classifies each one with the fold's test set left out. It returns per-class accuracy and fills a
 * k-by-distance table of per-class accuracies held in a field. repeatedRun calls runCV again and
 * again, folds per-class results and that table into SummaryItem means and standard deviations,
 * and prints them. The sweep over pairings changes the database's distance option and the
 * classifier's k as shared state, and puts them back to option 0 and ks[0] after each object.
 */
package ir.Seldenex.index;

import dm.algorithms.KNNClassifier;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.ParallelizedMIDM;
import dm.data.database.Database;
import dm.data.database.MultiDistanceSequDB;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.kernels.RBFKernel;
import dm.util.math.Sampler;

import ir.beldelix.statistics.SummaryItem;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Cross-validation experiments on multi-instance databases with a
 * {@link ParallelizedMIDM}, evaluating several distances and k values at once.
 */
public class ParallelizedMIDMTests <T extends DataObject> {


	/**
	 * Seed last passed to setSamplingSeed; it reaches Sampler.RANDOM only through that method.
	 */
	private static long SAMPLING_SEED = 13;
	
	/**
	 * If true the prediction results are printed.
	 */
	public boolean VERBOSE = true;

	/**
	 * The database.
	 */
	private Database<MultiInstanceObject<T>> db;
	/**
	 * The first prediction for each object uses whatever k this classifier already has, and it is
	 * credited to cell [0][0] of the table, so that cell assumes the classifier's k equals ks[0].
	 */
	private KNNClassifier classifier = null;

	/**
	 * the k values tested, kept sorted
	 */
	private int[] ks;

	/**
	 * the table of all k values tested in one run of k-fold
	 * cross-validation, 2-dimensional: #k vs #distances
	 */
	private Map<Integer, Double>[][] accuracySumsPerClassPerDistPerK = null;

	/**
	 * for each distance a {@link SummaryItem} over all accuracy values
	 */
	private Map<Integer, SummaryItem>[][] accumulatedDistanceSummaries = null;

	/**
	 * Runs Cross Validation on a database for a given {@link KNNClassifier},
	 * using multiple distances and the default ks 1, 2, 3 and 5.
	 * 
	 * @param db the database
	 * @param classifier
	 */
	public ParallelizedMIDMTests (Database<MultiInstanceObject<T>> db, KNNClassifier classifier) {
		this.db = db;
		this.classifier = classifier;
		ks = new int[] {1, 2, 3, 5}; 
		
	}
	
	/**
	 * Runs Cross Validation on a database for a given {@link KNNClassifier},
	 * using multiple distances.
	 * 
	 * @param db the database
	 * @param classifier
	 * @param ks the list of ks to be considered (sorted in place)
	 */
	public ParallelizedMIDMTests (Database<MultiInstanceObject<T>> db, KNNClassifier classifier, int[] ks) {
		this.db = db;
		this.classifier = classifier;
		this.ks = ks; 
		// Sorting changes the caller's array, which this object keeps by reference; index 0 then
		// holds the smallest k, the baseline k of the sweep in runCV.
		Arrays.sort(this.ks);
		
	}
	
	/**
	 * Runs a stratified cross validation with {@link ParallelizedMIDM}-sensitive testing,
	 * accumulating the results for the different {@link #ks}, on the {@link #db} with the given fold.
	 * 
	 * @param fold the number of folds, must be greater than 1
	 * @return the classwise accuracies
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, Double> runCV (int fold) {
		if (fold <= 1 ) {
			throw new IllegalArgumentException("cross validation must have fold > 1 - is "+fold);
		}
		// A fold count above the object total would leave some folds with no test object.
		if (fold > db.getCount()){
			throw new IllegalArgumentException("no use in running more training rounds ("+fold
					+") than there are objects to be classified ("+db.getCount()+")");
		}

		// Correct-prediction counts per class label, summed over every k and distance pairing, and
		// later divided into accuracies.
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		
		// The table is rebuilt on each call, so once runCV returns it holds only this call's
		// results; rows are indices into ks and columns are distance options.
		if (db.getDistanceMeasure() instanceof ParallelizedMIDM){
			accuracySumsPerClassPerDistPerK = (Map<Integer, Double>[][]) new HashMap[ks.length][((ParallelizedMIDM)db.getDistanceMeasure()).getNumDistances()];
			for (int i = 0; i < accuracySumsPerClassPerDistPerK.length; i++) {
				for (int j = 0; j < accuracySumsPerClassPerDistPerK[i].length; j++) {
					accuracySumsPerClassPerDistPerK[i][j] = new HashMap<Integer, Double>();
				}
			}
		}
		
		// Counts each test object once, whatever number of pairings it is classified with; it is
		// the denominator of all accuracies.
		Map<Integer, Integer> testedPerClass = new HashMap<Integer, Integer>();
		
		DistanceMeasure<MultiInstanceObject<T>> dm = db.getDistanceMeasure();
		
		// group the objects by class label
		Iterator<MultiInstanceObject<T>> it = db.objectIterator();
		
		int numClasses = db.getNumClasses();
		int [] classes = new int [numClasses];
		
		// TreeMap keeps labels ascending, so class index i follows label order.
		Map<Integer, List<MultiInstanceObject<T>>> classMap = new TreeMap<Integer, List<MultiInstanceObject<T>>>();
		
		while (it.hasNext()){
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
		// classWisePermutations : classIndex -> objects
		Map<Integer, List<MultiInstanceObject<T>>> classWisePermutations = new HashMap<Integer, List<MultiInstanceObject<T>>>();
		// classLabel2classIndex : classLabel -> classIndex
		Map<Integer, Integer> classLabel2classIndex = new HashMap<Integer, Integer>();
		Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator = classMap.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator.next();
			classes[i] = entry.getKey().intValue();
			classLabel2classIndex.put(entry.getKey(), i);
			// Each class list is passed to Sampler.sample with its full size, and the stride
			// selection below walks the returned order, so the sampling seed decides fold
			// membership.
			classWisePermutations.put(i, Sampler.sample(entry.getValue().size(), entry.getValue()));
			i++;
			// A class smaller than the fold count cannot give every fold a new object; such
			// classes are counted here, and only their sizes feed maxNumPerClass.
			if (entry.getValue().size() < fold){
				System.err.println("Warning: running "+fold+"-fold cross validation with class "+entry.getKey()+" of size "+entry.getValue().size());
				numberOfRedundantClasses ++;
				if (maxNumPerClass < entry.getValue().size()){
					maxNumPerClass = entry.getValue().size();
				}
			}
		}
		assert i == numClasses;
		// Fails only when every class is smaller than fold; maxNumPerClass is then the largest
		// class size.
		if (numberOfRedundantClasses == classWisePermutations.size()){ 
			throw new IllegalArgumentException("\n\t\"No use in running more training rounds ("+fold+") than there are\n" +
					"\t\tobjects per class (at maximum "+maxNumPerClass+") to be classified\"");
		}
		
		// do runs and use the achieved accuracies for statistics
		((MIDistanceMeasure) dm).getInstanceDistance();
		int objectsPerFold;
		
		// Primary keys of the current fold's test objects, also passed to the classifier as the
		// objects to leave out.
		Set<String> excludeObjects = new HashSet<String>();
		int numClassified = 0;
		// check if all objects have been treated
		Set<String> allTested = new HashSet<String>();
		
		for (int currentFold = 0; currentFold < fold; currentFold++){
			excludeObjects.clear();
			int previousExcludeSize = 0;
			// create a set of objects for exclusion in training
			Iterator<Entry<Integer, List<MultiInstanceObject<T>>>> iterator1 = classWisePermutations.entrySet().iterator();
			while (iterator1.hasNext()) {
				Entry<Integer, List<MultiInstanceObject<T>>> entry = iterator1.next();
				List<MultiInstanceObject<T>> objects = entry.getValue();
				// Fold f takes positions f, f+fold, f+2*fold and so on of each class order. For a
				// class of 7 and fold 5, objectsPerFold is 1: fold 0 takes 0 and the leftover 5,
				// fold 1 takes 1 and 6, and folds 2 to 4 take 2, 3 and 4, so all 7 are covered
				// once.
				objectsPerFold = objects.size() / (fold);
				for (int j=0; j<objectsPerFold; j++){
					
					excludeObjects.add(objects.get(j * fold + currentFold).getPrimaryKey());
				}
				if (objectsPerFold * fold + currentFold < objects.size()){
					excludeObjects.add(objects.get(objectsPerFold * fold + currentFold).getPrimaryKey());
				}
				// For a class of 3 with fold 5, folds 3 and 4 would get nothing, so they take
				// positions 0 and 1 again; those objects are classified twice.
				if (currentFold >= objects.size()){
					excludeObjects.add(objects.get(currentFold % objects.size()).getPrimaryKey());
				}
				assert excludeObjects.size() > previousExcludeSize;
				previousExcludeSize = excludeObjects.size();
			}
			
			// Union of all folds' test keys, checked at the end to contain every object.
			allTested.addAll(excludeObjects);
			
			// do classification
			int pred = -1;
			Iterator<String> selected = excludeObjects.iterator();
			while (selected.hasNext()){
				String primKey = selected.next();
				MultiInstanceObject<T> mi = db.getInstance(primKey);
				double minPval = 0d;

				// Uses the current k and the database's current distance option; the result counts
				// toward the overall sums and, below, cell [0][0].
				pred = classifier.classify(mi, excludeObjects);
				minPval = classifier.getCertainty();
				assert pred != -1;
				
				int classNr = mi.getClassNr();
				
				if (VERBOSE) {
					System.out.println((pred == classNr ? "  " : "X ")+"pred: "+pred+" for "+classNr+", certainty: "+minPval);
				}
				
				if (pred == classNr ){
					Double prev = accuracySumsPerClass.get(classNr);
					if (prev == null ){
						prev = new Double(0d);
					}
					accuracySumsPerClass.put(classNr, prev + 1d);
				}

				Integer numTested = testedPerClass.get(classNr);
				if (numTested == null){
					numTested = 0;
				}
				testedPerClass.put(classNr, numTested.intValue()+1);
				numClassified++;
				// Only with a ParallelizedMIDM table: the same object is classified again for
				// every further k and distance.
				if (accuracySumsPerClassPerDistPerK != null){
					if (pred == classNr){
						Double prev = accuracySumsPerClassPerDistPerK[0][0].get(classNr);
						if (prev == null ){
							prev = new Double(0d);
						}
						accuracySumsPerClassPerDistPerK[0][0].put(classNr, prev + 1d);
					}
					ParallelizedMIDM pmidm = (ParallelizedMIDM) db.getDistanceMeasure();
					// The database must be a MultiDistanceSequDB here; its distance option is the
					// column index into the table.
					MultiDistanceSequDB mdsdb = (MultiDistanceSequDB) db;
					// classify again for every further distance / k combination
					while (mdsdb.getDOption() < pmidm.getNumDistances()){
						for (int j = 0; j < ks.length; j++) {
							if (j == 0 && mdsdb.getDOption() == 0){
								continue; 
							}
							classifier.setK(ks[j]);
							mdsdb.resetKsForDist();
							pred = classifier.classify(mi, excludeObjects);
							minPval = classifier.getCertainty();
							assert pred != -1;
							if (VERBOSE) {
								System.out.println((pred == classNr ? "  " : "X ")+"pred: "+pred+" for "+classNr+", certainty: "+minPval);
							}	
							// Each correct pairing also adds 1 to the overall per-class sum, so
							// that sum can reach ks.length times the number of distances per
							// tested object.
							if (pred == classNr ){
								Double prev = accuracySumsPerClass.get(classNr);
								if (prev == null ){
									prev = new Double(0d);
								}
								accuracySumsPerClass.put(classNr, prev + 1d);

								// per-k and per-distance count comes from the table
								prev = accuracySumsPerClassPerDistPerK[j][mdsdb.getDOption()].get(classNr);
								if (prev == null ){
									prev = new Double(0d);
								}
								accuracySumsPerClassPerDistPerK[j][mdsdb.getDOption()].put(classNr, prev +1d);
							}
						}
						// The next distance starts again at ks[0], so its j == 0 prediction uses
						// the smallest k.
						mdsdb.setDOption(mdsdb.getDOption()+1);
						classifier.setK(ks[0]);
					}
					// Leaves option 0 and k ks[0] in place for the next object's first prediction,
					// matching cell [0][0].
					mdsdb.setDOption(0);
				}

				if (VERBOSE) {
					System.out.println("for "+mi.getPrimaryKey());
				}

				
			}
			
			System.out.println("=========="+currentFold+"==========");
		}

		// Greater only when objects of small classes were reused across folds.
		assert numClassified >= db.getCount();
		assert allTested.size() == db.getCount();
		
		// now we have the accumulated accuracy sums per class,
		// norm this (accuracies are averages)
		Collection<Integer> classIDs =testedPerClass.keySet();
		Iterator<Integer> iterator1 = classIDs.iterator();
		while (iterator1.hasNext()) {
			int classID =  iterator1.next().intValue();
			// Divides correct predictions by tested objects times the number of pairings. With 2
			// ks, 3 distances and 10 tested objects of a class, 48 correct out of 60 predictions
			// give 0.8; a class never predicted correctly gets 0 through getOrDefault.
			Double acc = accuracySumsPerClass.getOrDefault(classID, 0d) / (testedPerClass.get(classID) * ((accuracySumsPerClassPerDistPerK == null)? 1 : accuracySumsPerClassPerDistPerK.length * accuracySumsPerClassPerDistPerK[0].length));
			accuracySumsPerClass.put(classID, acc);
		}
		// Each cell becomes correct count over tested count; a class with no correct prediction in
		// a cell stays absent from it.
		for (int k = 0; accuracySumsPerClassPerDistPerK != null && k < accuracySumsPerClassPerDistPerK.length; k++) {
			for (int j = 0; j < accuracySumsPerClassPerDistPerK[k].length; j++) {
				Set<Integer> keys = accuracySumsPerClassPerDistPerK[k][j].keySet();
				Iterator<Integer> iterator2 = keys.iterator();
				while (iterator2.hasNext()) {
					Integer key =  iterator2.next();
					Double value = null;
					value = accuracySumsPerClassPerDistPerK[k][j].get(key);
					value = value / testedPerClass.get(key);
					accuracySumsPerClassPerDistPerK[k][j].put(key, value);
				}
			}
		}
		return accuracySumsPerClass;
	}
	
	/**
	 * Runs experiment of (stratified) {@link #runCV(int)} for the given number of times. 
	 * Results are arithmeticly averaged for the each class before the next run is started. 
	 * For each class, mean accuracies are averaged over the runs.
	 * 
	 * @param cv the folds of cross-validation
	 * @param numRepetitions times the experiment is performed
	 * @return the classwise accuracy means over all iterations.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, Double> repeatedRun (int cv, int numRepetitions) {
		// Start time, printed at the end through Zeit.wieLange.
		Date jetzt = new Date();
		double meanAccuracy = 0;
		Map<Integer, SummaryItem> accSummaries = new HashMap<Integer, SummaryItem>(); // classwise accumulated accuracies
		
		// Indexed [k index][distance] like the per-run table, with one SummaryItem per class label
		// that collects that cell's accuracy from each repetition.
		if (db.getDistanceMeasure() instanceof ParallelizedMIDM){
			accumulatedDistanceSummaries = new Map[ks.length][((ParallelizedMIDM)db.getDistanceMeasure()).getNumDistances()];
			for (int i = 0; i < accumulatedDistanceSummaries.length; i++) {
				for (int j = 0; j < accumulatedDistanceSummaries[i].length; j++) {
					accumulatedDistanceSummaries[i][j] = new HashMap<Integer, SummaryItem>();
				}
			}
		}
		
		// Labels come from the classifier and are used to read every cell, so a label absent from
		// a cell still adds a value.
		int[] sortedClassLabels = classifier.getClasses();

		
		for (int i = 0; i < numRepetitions; i++) {
			Map<Integer, Double> accsPerClass;
			// Only cv > 1 with a multi-instance distance is handled; anything else throws before a
			// run.
			if (cv > 1){
				if (db.getDistanceMeasure() instanceof MIDistanceMeasure){
					accsPerClass = runCV(cv);
				}
				else{
					throw new IllegalArgumentException("can only treat multi-instance DBs");
				}
			}else{
				throw new IllegalArgumentException("LOO not yet implemented");
			}
			
			
			// add accuracies to accuracy summary
			double mean = 0;
			if (VERBOSE) {
				System.out.println("class:\taccuracy\tstdev");
			}
			Iterator<Entry<Integer, Double>> iterator = accsPerClass.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Integer, Double> entry = iterator.next();
				
				SummaryItem acc = accSummaries.get(entry.getKey());
				if (acc == null) {
					// Every class must appear in the first repetition; a class first seen later
					// throws, since its summary would hold fewer values than the others.
					if (i > 0){
						throw new IllegalArgumentException("empty accuracy bin in iteration "+i+": class "+entry.getKey()+" not yet entered");
					}
					acc = new SummaryItem();
					accSummaries.put(entry.getKey(), acc);
				}
				acc.add(entry.getValue().doubleValue());
				if (VERBOSE) {
					System.out.println(entry.getKey()+":\t"+entry.getValue());
				}
				mean += entry.getValue().doubleValue();
			}
			// Unweighted mean over classes, so a small class counts as much as a large one.
			mean /= (double) accsPerClass.size();
			if (VERBOSE) {
				System.out.println("mean accuracy r"+i+": "+mean);
			}
			
			// Reads the table runCV has just rebuilt; the loops go distance outer, k inner, while
			// the arrays are indexed [k][j].
			for (int j = 0; accumulatedDistanceSummaries != null && j < accumulatedDistanceSummaries[0].length; j++) {
				for (int k = 0; k < ks.length; k++) {
					for (int c = 0; c < sortedClassLabels.length; c++) {
						Double currentAccuracy = (Double) accuracySumsPerClassPerDistPerK[k][j].get(sortedClassLabels[c]);
						SummaryItem acc = accumulatedDistanceSummaries[k][j].get(sortedClassLabels[c]);
						if (acc == null) {
							if (i > 0){
								throw new IllegalArgumentException("empty accuracy bin in iteration "+i+": class "+sortedClassLabels[c]+" not yet entered");
							}
							acc = new SummaryItem();
							accumulatedDistanceSummaries[k][j].put(sortedClassLabels[c], acc);
						}
						// A null cell means no correct prediction for that class and is stored as
						// accuracy 0.
						acc.add(currentAccuracy == null ? 0 : currentAccuracy.doubleValue());
					}
				}
			}
		}
		System.out.println();



		// norm accuracy vectors according to gone iterations
		Map<Integer, Double> accumulatedAccsPerClass = new HashMap<Integer, Double>();
		
		Iterator<Entry<Integer, SummaryItem>> iterator = accSummaries.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, SummaryItem> entry = iterator.next();
			assert entry.getValue().getCount() == numRepetitions;
			// Mean over repetitions of this class's accuracy; the assert expects one value per
			// repetition.
			double accNorm = entry.getValue().getMean();
			accumulatedAccsPerClass.put(entry.getKey(), accNorm);
			if (VERBOSE) {
				System.out.println(entry.getKey()+":\t"+accNorm+"\t"+entry.getValue().getStdD());
			}
			meanAccuracy += accNorm;
		}
		if (VERBOSE) {
			// Mean of the per-class means, again unweighted by class size.
			System.out.println("mean accuracy: "+(meanAccuracy/(double) accumulatedAccsPerClass.size()));
			System.out.println("took "+(Zeit.wieLange(jetzt)));
		}
		if (VERBOSE && accumulatedDistanceSummaries != null) {
			// sis[k][j] gathers each class's mean for one cell, so the total row shows their mean
			// and standard deviation across classes.
			SummaryItem[][] sis = new SummaryItem[ks.length][accumulatedDistanceSummaries[0].length];
			System.out.println("Format: class\t{accuracy\tstdev}+");
			System.out.print("class");
			// Columns go distance outer, k inner, as do the rows and the total row, for example
			// d0k1, d0k2, d1k1 for ks {1, 2} and two distances.
			for (int j = 0; j < sis[0].length; j++) {
				for (int k = 0; k < sis.length; k++) {
					sis[k][j] = new SummaryItem();
					System.out.print("\td" + j + "k" + ks[k] + "acc\td" + j + "k" + ks[k] + "sd");
				}
			}
			System.out.println();
			for (int i = 0; i < sortedClassLabels.length; i++) {
				System.out.print(sortedClassLabels[i]);
				for (int j = 0; j < accumulatedDistanceSummaries[0].length; j++) {
					for (int k = 0; k < accumulatedDistanceSummaries.length; k++) {
						SummaryItem entry = accumulatedDistanceSummaries[k][j].get(sortedClassLabels[i]);
						
						// A missing summary prints zeros and is left out of the totals.
						if (entry == null) {
							System.out.print("\t0\t0");
						}
						else {
							assert entry.getCount() == numRepetitions;
							double accNorm = entry.getMean();
							System.out.print("\t"+accNorm+"\t"+entry.getStdD());
							sis[k][j].add(accNorm);
						}
					}
				}
				System.out.println();
			}
			System.out.print("total");
			for (int j = 0; j < sis[0].length; j++) {
				for (int k = 0; k < sis.length; k++) {
					System.out.print("\t"+ sis[k][j].getMean()+"\t"+ sis[k][j].getStdD());
				}
			}
			System.out.println();
		}

		return accumulatedAccsPerClass;
	}

	/**
	 * @return the ks
	 */
	public final int[]  getKs() {
		// Returns the internal array itself; changing it affects later runs.
		return ks;
	}

	/**
	 * @param ks the ks, sorted in place
	 */
	public final void setKs(int[]  ks) {
		// The array is kept and sorted in place; its length sizes the tables in the next
		// repeatedRun or runCV call.
		this.ks = ks;
		Arrays.sort(ks);
	}

	/**
	 * @return the accumulatedDistanceSummaries
	 */
	public final Map<Integer, SummaryItem>[][]  getAccumulatedDistanceSummaries() {
		// Null until repeatedRun runs with a ParallelizedMIDM; indexed [k index][distance], each
		// map going from class label to accuracy summary.
		return accumulatedDistanceSummaries;
	}
	
	/**
	 * @param newSeed
	 * @return the previous seed
	 */
	public static long setSamplingSeed(long newSeed) {
		long oldSeed = SAMPLING_SEED;
		SAMPLING_SEED  = newSeed;
		// Replaces Sampler's shared Random, so every later Sampler.sample call, including runCV's
		// class orders, follows the new seed.
		Sampler.RANDOM = new Random(SAMPLING_SEED);
		return oldSeed;
	}
	
	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		
		// A fixed seed makes the fold assignment repeatable across runs of main.
		setSamplingSeed(11111982);

		ParallelizedMIDM<FeatureVector> dm = new ParallelizedMIDM<FeatureVector>();

		String filename = "/nfs/infdbs/WissProj/Theseus/Data/Stock4B/stock4B_0.25_sift.arff";
		
		MMDTests.ARFF_FEATURE_OFFSET = 1;
		MMDTests.FILTER_4 = false;
		Database<MultiInstanceObject<FeatureVector>> db = (Database<MultiInstanceObject<FeatureVector>>) MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE, 128,dm);
		

		// Wrapped so that runCV can switch distance options; the cast requires the loaded database
		// to be a SequDB.
		MultiDistanceSequDB<FeatureVector> dbMult = new MultiDistanceSequDB((SequDB) db);
		dm.kernelRunsOnly();
		double sigma = 16.798;
		// The kernel goes to the measure together with the wrapper, and the measure is then added
		// to the wrapper; the measure's getNumDistances sizes the k-by-distance tables.
		dm.addKernel(new RBFKernel(sigma, new SqEuclidianDistance<FeatureVector>()), dbMult);
		dbMult.addDistanceMeasures(dm);
		
		int k = 1;
		// A k of 1 equals ks[0] of the default ks, which the first prediction in runCV relies on
		// for cell [0][0].
		KNNClassifier classifier = new KNNClassifier(dbMult, k);
		
		ParallelizedMIDMTests<FeatureVector> pMIDMT = new ParallelizedMIDMTests<FeatureVector>(dbMult, classifier);

		// repeated runs of cross-validation
		int numRepetitions = 10;
		int cv = 5;
		// Results go to standard output; the returned map is not used here.
		pMIDMT.repeatedRun(cv,numRepetitions);

	}

}
