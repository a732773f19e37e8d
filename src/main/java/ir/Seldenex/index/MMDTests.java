/*
 * Reads an ARFF file into a SequDB of multi-instance objects. Consecutive data lines that share
 * the same first field become the instances of one object. The static fields control parsing and
 * must be set before loadMISeqDB is called. main loads one file, gets per-class
 * k-nearest-neighbour accuracies from AccuracyTestsUnthreaded, and prints each class's accuracy
 * and their mean.
 */
package ir.Seldenex.index;

import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MMDTests {
	public static int startingInstance = 0;
	public static int ARFF_FEATURE_OFFSET =	5;	// number of ignored features
	// because these are not part of the feature vector.
	public static String ARFF_FEATURE_SEP = " ";
	public static boolean FILTER_4 = true;
	public static SequDB<MultiInstanceObject<FeatureVector>> loadMISeqDB (
			String arffFile, int instancesStop, int numFeatures,
			MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1) throws IOException {
		if(startingInstance > instancesStop)
			throw new IllegalArgumentException("the last id of the instances to be " +
				"parsed (" + instancesStop + ") must be at least the starting index (" +
				startingInstance + ")");
		BufferedReader in =new BufferedReader(new FileReader(arffFile));
		String str;
		String prevObjectID = "";
		String entry[];
		boolean data = false;
		int numInstances = 0, instCount = 0;
		FeatureVector fv = null;
		SequDB<MultiInstanceObject<FeatureVector>> seq = new SequDB<MultiInstanceObject<FeatureVector>>(dm1);
		List<FeatureVector> instances = new Vector<FeatureVector>();
		while((str = in.readLine()) != null) {
			// The header line sets data only after this check, so the header itself is never
			// parsed as an instance.
			if(data) {
				if(!str.equals("")) {
					++numInstances;
					entry = str.split(ARFF_FEATURE_SEP);

					// The decrement means filtered lines use up no instance number.
					if(FILTER_4 && entry[entry.length - 1].equals("4")) {
						--numInstances;
						continue;
					}
					if(startingInstance > numInstances) {
						continue;
					}
					if(numInstances % 1000 == 0)
						System.out.println("inst " + numInstances);
					// Fields from ARFF_FEATURE_OFFSET on fill the numFeatures slots. With offset 5
					// and 128 features, fields 5 to 132 are read. Slots left over on a short line
					// stay 0.0.
					double values[] = new double[numFeatures];
					for(int i = ARFF_FEATURE_OFFSET;
								i < entry.length && i < numFeatures + ARFF_FEATURE_OFFSET; ++i) {
						values[i - ARFF_FEATURE_OFFSET] = Double.parseDouble(entry[i]);
					}

					// Lines of one object must be contiguous. A repeated ID after another ID
					// starts a separate object.
					if(!prevObjectID.equals(entry[0])) { // new multi instance object
						if(prevObjectID != "") {
							MultiInstanceObject<FeatureVector> mio = new
								MultiInstanceObject<FeatureVector>(instances, prevObjectID);
							seq.insert(mio);
							instances = new Vector<FeatureVector>();
						}
						prevObjectID = entry[0];
						instCount = 0;
					}
					// Instances are named ID-index within their object, for example "a-0", "a-1",
					// and the last field is parsed as the integer class label.
					fv =  new FeatureVector(entry[0] + "-" + instCount++, values, Integer.parseInt(entry[entry.length - 1]));
					instances.add(fv);
					// A break here leaves the current object unflushed. The insert after the loop
					// adds it.
					if(numInstances == instancesStop)
						break;
				}
			}
			if(str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
				data = true;
			} 
		}
		in.close();
		// the last element
		MultiInstanceObject<FeatureVector> mio = new MultiInstanceObject<FeatureVector>(instances, prevObjectID);
		seq.insert(mio);
		return seq;
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		String filename = 
			"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/easy_caltech.arff";
		int k = 10;
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1 =
			new SMD<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		new SqEuclidianDistance<FeatureVector>();
		Date jetzt = new Date();
    	Database<MultiInstanceObject<FeatureVector>> dbs =
    	 	loadMISeqDB(filename, Integer.MAX_VALUE, 128, dm1);
    	System.out.println("loading took " + Zeit.wieLange(jetzt));
    	
    	jetzt = new Date();
    	
    	jetzt = new Date();
    	System.out.println("normalization  took " + Zeit.wieLange(jetzt));

		jetzt = new Date();

		AccuracyTestsUnthreaded accTest = new AccuracyTestsUnthreaded();
		Map<Integer, Double> accsPerClass = accTest.getAccuracies(dbs, k, 0.0);

		double mean = 0;


		System.out.println("class:\taccuracy");
		for (Iterator<Map.Entry<Integer, Double>> iterator = accsPerClass.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, Double> entry = iterator.next();
			System.out.println(entry.getKey() + ":\t" + entry.getValue());
			mean += entry.getValue();
		}

		// This is an unweighted mean over classes. An empty map gives 0.0/0, which is NaN.
		System.out.println("mean accuracy: " + (mean / accsPerClass.size()));



		System.out.println("took " + Zeit.wieLange(jetzt));

	}
}
