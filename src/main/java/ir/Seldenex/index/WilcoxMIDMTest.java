/*
 * Reports k-NN classification accuracy of Wilcoxon-based multi-instance distances over a range of
 * thresholds. main loads the data once, computes instance weights, saves them, and then calls
 * runTest once per threshold on the same database and measure. runTest puts the measure into a
 * fresh state for each run and runs either the multi-instance or the plain accuracy test. It then
 * prints per-class accuracies and their mean.
 */
package ir.Seldenex.index;

import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.PWilcoxMIDM;
import dm.data.MIObjects.WilcoxMIDM;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.statistics.SummaryItem;
import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class WilcoxMIDMTest {

	/**
	 * Chooses getMIAccuracies over getAccuracies in runTest.
	 */
	public static boolean USE_MI_ACC_TEST = false;
	
	public static void runTest(Database<MultiInstanceObject<FeatureVector>> dbs,
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1, int k, double threshold) {
		// The pair counters are zeroed here, so the counts printed after the accuracy test cover
		// only the current threshold.
		if(dm1 instanceof WilcoxMIDM) {
			((WilcoxMIDM) dm1).numValidInstancePairs = 0L;
			((WilcoxMIDM) dm1).numInstancePairs = 0L;
			((WilcoxMIDM) dm1).threshold = threshold;
		}
		// This check is independent of the one above, so a measure matching both types gets both
		// set-ups, with object weights assigned after the new threshold is stored.
		if(dm1 instanceof PWilcoxMIDM) {
			((PWilcoxMIDM) dm1).assignObjectWeights(dbs);
			System.out.println("                      " + SummaryItem.header());
			System.out.println("# accepted instances" + ((PWilcoxMIDM) dm1).numberOfAcceptedInstances.toString());
		}
		Date jetzt = new Date();
		
		AccuracyTestsUnthreaded accTest = new AccuracyTestsUnthreaded();
		Map<Integer,Double> accsPerClass = null;
		if(USE_MI_ACC_TEST)
			accsPerClass = accTest.getMIAccuracies(dbs, k, 0d);
		else
			accsPerClass = accTest.getAccuracies(dbs, k, 0d);
		
		if(dm1 instanceof WilcoxMIDM)
			System.out.println("# valid instance Pairs: " + ((WilcoxMIDM) dm1).numValidInstancePairs + " of " + ((WilcoxMIDM) dm1).numInstancePairs);
		
		// This is the unweighted mean over classes: accuracies 0.8 and 0.6 give 0.7 whatever the
		// class sizes. An empty map gives 0/0, printed as NaN.
		double mean = 0d;
		System.out.println("class:\taccuracy");
		Iterator<Map.Entry<Integer, Double>> iterator = accsPerClass.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Integer, Double> entry = iterator.next();
			System.out.println(entry.getKey() + ":\t" + entry.getValue());
			mean += entry.getValue();
		}
		System.out.println("mean accuracy: " + (mean/(double)accsPerClass.size()));
		System.out.println("took " +  Zeit.wieLange(jetzt));
	}
	
	public static void main(String[] args) throws IOException {		
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/" +
		"caltech_5_of_each_class.arff";
		
		int k = 2;
		
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1 =  new PWilcoxMIDM<FeatureVector>(new EuclidianDistance(), 0.1d);
		Date jetzt = new Date();
		Database<MultiInstanceObject<FeatureVector>> dbs = MMDTests.loadMISeqDB(filename, 51450, 128, dm1);
		System.out.println("loading took " + Zeit.wieLange(jetzt));
		jetzt = new Date();
		
		((WilcoxMIDM) dm1).upperThreshold = true;
		((WilcoxMIDM) dm1).calculateWeights(dbs);
		System.out.println("calculating weights took " + Zeit.wieLange(jetzt));
		WilcoxMIDM.saveInstanceWeights("P:/nfs/infdbs/WissProj/Theseus/Data/Experimente/MIDMs/caltech51450_sift_wilcoxon_weights.txt", dbs);
		
		if(dm1 instanceof PWilcoxMIDM) {
			@SuppressWarnings("unused")
			PWilcoxMIDM midm = (PWilcoxMIDM) dm1;
			
			// A static flag set once here, so it holds for every threshold run below.
			PWilcoxMIDM.NOT_FRACTIONAL = true;
		}
			
		double[] thresholds = new double [] {100, 50, 25, 10, 5, 1};
		
		// Weights from calculateWeights are computed only once, while runTest repeats its own
		// set-up for each threshold value.
		for(int i = 0; i < thresholds.length; i++) {
			System.out.println(dbs.getCount() + " threshold: " + thresholds[i]);
			runTest(dbs, dm1, k, thresholds[i]);
		}
	}
}
