/*
 * Measures per-class classification accuracy on multi-instance data. runLOO reads three static
 * settings: K, defaultDM and classifier. It holds out each object in turn. Either the plugged-in
 * classifier predicts its class, or a Wilcoxon test compares its distances to each class against
 * its distances to all other objects. instanceRun loads a file, flattens it to instance level and
 * sets a classifier before calling runLOO. main configures WilcoxonClassification's own static
 * fields and runs its cross-validation instead. Both print per-class accuracy and its unweighted
 * mean.
 */
package ir.Seldenex.index;

import dm.algorithms.CVClassifier;
import dm.algorithms.PrecRecClassifier;
import dm.algorithms.WilcoxonClassification;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.PWilcoxMIDM;
import dm.data.MIObjects.WeightedSumMIDM;
import dm.data.MIObjects.WilcoxMIDM2;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.math.WilcoxonTest;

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
import java.util.Map;
import java.util.Set;

public class ClassificationTests {

	/**
	 * When positive, both distance lists are cut to their smallest values: a value of 1 or more is
	 * a count, a value below 1 is a fraction; -1 keeps the full lists.
	 */
	public static double K = -1;
	/**
	 * When set, replaces the database's own distance measure in the Wilcoxon path.
	 */
	public static DistanceMeasure defaultDM = null;
	/**
	 * Null selects the Wilcoxon path in runLOO; otherwise its classify result and certainty are
	 * used.
	 */
	public static CVClassifier classifier = null;
	
	/**
	 * 
	 * @param db        The database storing the objects (leaving one out for each iteration)
	 * @return			The different classes and their corresponding accuracy
	 */
	public static <T extends DataObject> Map<Integer, Double> runLOO(Database<T> db) {
		// First holds the number of correct predictions per true class; these are replaced by
		// accuracies at the end.
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();

		DistanceMeasure<T> dm1 = db.getDistanceMeasure();
		Iterator<T> it = db.objectIterator();
		
		int numClasses = db.getNumClasses();
		int[] classes = new int[numClasses];
		
		Set<Integer> classesSet = new HashSet<Integer>();
		while (it.hasNext()) {
			T next = it.next();
			classesSet.add(next.getClassNr());
		}
		int i = 0;
		Integer[] classesArray = new Integer[classesSet.size()];
		classesSet.toArray(classesArray);
		// Sorting fixes the class order, so the strict comparison below breaks p-value ties in
		// favour of the smaller class label.
		Arrays.sort(classesArray);
		for(i=0; i<classesArray.length;i++) {
			classes[i] = classesArray[i];
		}
		assert i==numClasses;
		
		Set<String> excludeObjects = new HashSet<String>();
		it = db.objectIterator();
		while (it.hasNext()) {
			T dataObject = it.next();
			// The set is rebuilt for each held-out object, so WilcoxMIDM2 weights are computed
			// without it.
			excludeObjects.clear();
			excludeObjects.add(dataObject.getPrimaryKey());
			if (dm1 instanceof WilcoxMIDM2) {
				((WilcoxMIDM2) dm1).calculateWeights(db,excludeObjects);
				((WilcoxMIDM2) dm1).assignObjectWeights(db);
			}
			// The held-out object and its instances get weight 1 after the weight assignment
			// above.
			if (dataObject instanceof MultiInstanceObject) {
				for (Iterator<T> iterator = ((MultiInstanceObject) dataObject).instances().iterator(); iterator.hasNext();) {
					T inst = iterator.next();
					inst.setWeight(1d);
				}
			}
			dataObject.setWeight(1d);
			
			int pred = -1;
			double minPval = Double.MAX_VALUE;
			if (classifier==null) {				
				for (int j = 0; j < classes.length; j++) {
					if (dm1 instanceof PWilcoxMIDM) {
						((PWilcoxMIDM) dm1).assignObjectWeight((MultiInstanceObject) dataObject);
					}
					
					ArrayList<Double> inList = new ArrayList<Double>();
					ArrayList<Double> outList = new ArrayList<Double>();
					Iterator<T> iterator = db.objectIterator();
					while (iterator.hasNext()) {
						T obj = iterator.next();
						// Excludes by primary key, so any other object sharing the held-out key is
						// skipped as well.
						if (!obj.getPrimaryKey().equals(dataObject.getPrimaryKey())) {
							double distance = -1;
							if (defaultDM!=null) {
								distance = defaultDM.distance(dataObject, obj);
							}
							else distance = dm1.distance(dataObject, obj);
							
							if (obj.getClassNr() == classes[j])	inList.add(distance);
							else outList.add(distance);
						}
					}					
					
					// Example: with K=3 and 10 in-class distances, the 3 smallest remain; with
					// K=0.25 it keeps ceil(2.5)=3; a list shorter than K is kept whole.
					if (K>0) {
						Collections.sort(inList);
						Collections.sort(outList);
						
						int sizeIn = 0, sizeOut = 0;
						if (K>=1) {
							sizeIn = (K>inList.size())?inList.size():(int)K;
							sizeOut = (K>outList.size())?outList.size():(int)K;						
						}
						else {
							sizeIn = (int) Math.ceil(inList.size()*K);
							sizeOut = (int) Math.ceil(outList.size()*K);	
						}
	
						ArrayList<Double> tempList = new ArrayList<Double>(sizeIn);
						for (int k=0; k<sizeIn; k++) {
							tempList.add(inList.get(k));
						}
						inList = new ArrayList<Double>(tempList);
						tempList = new ArrayList<Double>(sizeOut);
						for (int k=0; k<sizeOut; k++) {
							tempList.add(outList.get(k));
						}
						outList = new ArrayList<Double>(tempList);
					}
					
					double pval = WilcoxonTest.wilcoxon(inList, outList, -1);
					// pred stays -1 only when no p-value is below Double.MAX_VALUE.
					if (pval<minPval) {
						minPval = pval;
						pred = classes[j];
					}
					
					// mann whitney - R
					System.out.print("p <- c(");
					for (Iterator<Double> iterator1 = inList.iterator(); iterator1.hasNext();) {
						System.out.print(iterator1.next());
						if (iterator1.hasNext()) System.out.print(",");
					}
					System.out.print("); n<-c(");
					for (Iterator<Double> iterator2 = outList.iterator(); iterator2.hasNext();) {
						System.out.print(iterator2.next());
						if (iterator2.hasNext()) System.out.print(",");
					}
					System.out.print(")\n");
					System.out.println("class "+classes[j]+", pval: "+pval);
				}
				assert pred!=-1;
			}
			else {
				// The classifier's certainty is stored in minPval and printed as "certainty".
				pred = classifier.classify(dataObject);
				minPval = classifier.getCertainty();
			}
			int classNr = dataObject.getClassNr();
			System.out.println("pred: "+pred+" for "+classNr+", certainty: "+minPval);
			Double prev = accuracySumsPerClass.get(classNr);
			if (prev==null) {
				prev = new Double(0);
			}
			// A correct prediction adds 1; a wrong one still creates the class entry with 0.
			accuracySumsPerClass.put(classNr, prev+((pred==classNr)?1:0));
		}
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		for (Iterator<Integer> iterator = classIDs.iterator(); iterator.hasNext();) {
			int classID = iterator.next();
			// Example: 7 correct out of 10 members gives 0.7; only classes of evaluated objects
			// get an entry.
			double acc = accuracySumsPerClass.get(classID)/db.getMemberCount(classID);
			accuracySumsPerClass.put(classID, acc);
		}
		return accuracySumsPerClass;
	}
	
	/**
	 * The instance based classification test with Wilcox MIx.
	 * @uses CVClassifier classifier
	 * @uses DistanceMeasure defaultDM
	 * @uses double K
	 * @throws IOException 
	 */
	public static void instanceRun() throws IOException {
		// load the instance-MIs
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dmMI = new WilcoxMIDM2<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
		Database<MultiInstanceObject<FeatureVector>> dbMI = MMDTests.loadMISeqDB(filename, 12300, 166, dmMI);
		// runLOO reads K only when classifier is null, and classifier is set below, so this value
		// does not affect the run.
		ClassificationTests.K = 3;

		// now resolve the MI-DB to instance level
		Database<FeatureVector> db = (Database) MultiInstanceObject.resolveDB(dbMI);
		ClassificationTests.classifier = new PrecRecClassifier<FeatureVector>(db);
		
		Date jetzt = new Date();
		Map<Integer, Double> accsPerClass = runLOO(db);

		double mean = 0d;
		System.out.println("class:\taccuracy");
		for (Iterator<Map.Entry<Integer, Double>> iterator = accsPerClass.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, Double> entry = iterator.next();
			System.out.println(entry.getKey()+":\t"+entry.getValue());
			mean += entry.getValue();
		}
		// The mean is unweighted across classes, so small classes count as much as large ones.
		System.out.println("mean accuracy: "+(mean/accsPerClass.size()));
		System.out.println("took "+Zeit.wieLange(jetzt));
	}
	
	public static void main(String[] args)
	throws IOException {
		// load the instance-MIs
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm = new WilcoxMIDM2<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		String mx = "1";
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/musk"+mx+"_mi.arff";
		MMDTests.ARFF_FEATURE_OFFSET = 1;
		MMDTests.ARFF_FEATURE_SEP = ",";
		Database<MultiInstanceObject<FeatureVector>> db = MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE, 166, dm);
	
		// The same threshold is applied to the WilcoxMIDM2 measure and to the weighted-sum measure
		// below.
		double threshold = 0.1;
		
		((WilcoxMIDM2<FeatureVector>)dm).threshold = threshold;
		((WilcoxMIDM2<FeatureVector>)dm).upperThreshold = true;
		((WilcoxMIDM2<FeatureVector>)dm).useSMD = false;
	
		ClassificationTests.defaultDM = new WeightedSumMIDM<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		((WeightedSumMIDM)defaultDM).setMAXIMIZE_WEIGHTS(false);
		((WeightedSumMIDM)defaultDM).setOBJECT_SPECIFIC_THRESHOLD(true);
		((WeightedSumMIDM)defaultDM).setThreshold(threshold);
		
		// These settings are made on WilcoxonClassification's fields; runCVWithWilcoxon is called
		// instead of runLOO.
		WilcoxonClassification.defaultDM = (MIDistanceMeasure) defaultDM;
		WilcoxonClassification.K = 3;
		WilcoxonClassification.classifier = new PrecRecClassifier<>(db);
		((PrecRecClassifier)WilcoxonClassification.classifier).VERBOSE=true;
		((PrecRecClassifier)WilcoxonClassification.classifier).setDecisionMethod(1);
		((PrecRecClassifier)WilcoxonClassification.classifier).setRecallBins(new double[]{.1,.2,.3,.4,.5,1.0d});
		((PrecRecClassifier)WilcoxonClassification.classifier).setRecallSelection(0.1);

		Date jetzt = new Date();
		Map<Integer, Double> accsPerClass = WilcoxonClassification.runCVWithWilcoxon(db,5);

		double mean = 0d;
		System.out.println("class:\taccuracy");
		for (Iterator<Map.Entry<Integer, Double>> iterator = accsPerClass.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, Double> entry = iterator.next();
			System.out.println(entry.getKey()+":\t"+entry.getValue());
			mean += entry.getValue();
		}
		// As in instanceRun, the mean gives each class equal weight.
		System.out.println("mean accuracy: "+(mean/accsPerClass.size()));
		System.out.println("took "+Zeit.wieLange(jetzt));
	}
}
