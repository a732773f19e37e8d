/*
 * Runs a repeated 1-nearest-neighbour classification on multi-instance data using the triplet
 * distance. The MMDTests feature offset and separator are static settings and are set before
 * loadMISeqDB, so the loader reads comma-separated values after one leading column. The threshold
 * is then set on the same measure object the database was built with, and the classifier is
 * wrapped around that database.
 */
package ir.Seldenex.index;

import dm.algorithms.KNNClassifier;
import dm.algorithms.WeightedMIDMClassification;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.TripletDistance;
import dm.data.MIObjects.WeightedMIDM;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.io.IOException;

public class TripletTest {
	public static void main(String[] args) throws IOException {
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1 =  new TripletDistance<FeatureVector>();
		((TripletDistance) dm1).setNumSamplingRepetitions(10);
		
		String mx = "1";
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/musk" + mx + "_mi.arff";
		
		MMDTests.ARFF_FEATURE_OFFSET = 1;
		MMDTests.ARFF_FEATURE_SEP = ",";
		Database<MultiInstanceObject<FeatureVector>> db = MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE, 166, dm1);
		
		double threshold = 0.05;
		
		((WeightedMIDM)dm1).threshold = threshold;
		((WeightedMIDM)dm1).upperThreshold = false;
		
		WeightedMIDMClassification.K = 1d;
		// K is a double, so it is cast to int for the neighbour count.
		WeightedMIDMClassification.classifier = new KNNClassifier<MultiInstanceObject<FeatureVector>>(db, (int)  WeightedMIDMClassification.K);
		
		int numRepetitions = 10;
		WeightedMIDMClassification.repeatedRun(db, 10, numRepetitions);
	}
}
