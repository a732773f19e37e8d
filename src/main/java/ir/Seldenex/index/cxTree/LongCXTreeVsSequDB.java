/*
 * Compares k-NN classification accuracy from an X-tree-style index with that of a sequential scan
 * over the same vectors, printing build statistics and per-class accuracies. Static fields act as
 * shared settings: they choose the tree type, the wildcard share, the property count, the random
 * seed and the sample size, and every method reads them. main loads a multi-instance ARFF
 * database, restricts it to a selected property set and passes its instance database to
 * kNNClassificationTestOfXTrees. That method builds the chosen tree, prints its shape and then
 * calls kNNClassificationTest, which runs both databases and merges their per-class results.
 */
package ir.Seldenex.index.cxTree;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.filterDBs.DataObjectFilter;
import dm.data.database.filterDBs.FilterDB;
import dm.data.database.index.xtree.CXTree;
import dm.data.database.index.xtree.LongCXTree;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.EuclidianDistanceWithPropertyFilter;
import dm.data.featureVector.properties.FSProperties;
import dm.data.featureVector.properties.LargeProperties;
import dm.data.featureVector.properties.PropertyFeatureVector;
import dm.util.io.AttributeParser;
import dm.util.math.Sampler;

import ir.Seldenex.index.DBQueryTests;
import ir.beldelix.tools.Zeit;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.LogManager;

public class LongCXTreeVsSequDB {

	/**
	 * 0 builds an XtreeDB, 1 a LongCXTree and any other value a CXTree; in kNNClassificationTest,
	 * values 0 to 2 send the db run through getAccuraciesUsingXtrees and other values through
	 * getAccuracies.
	 */
	public static int WHICH_XTREE = 0;
	/**
	 * Passed unchanged to both accuracy runs; a positive value is also appended to the node-count
	 * printout.
	 */
	public static double USE_WILDCARDS = 0d;
	
	public static int numSamples = 0;
	
	/**
	 * Read only by the CXTree constructors; main overwrites it from the attribute labels.
	 */
	public static int NUM_PROPERTIES = LargeProperties.LONG_STEP;
	/**
	 * Unless it is -1, Sampler.RANDOM is recreated from this seed before each accuracy run.
	 */
	public static long SEED = 11111982L;
	/**
	 * Only a positive value draws a stratified sample of this size; otherwise dbSample stays null.
	 */
	public static int dbSampleSize = -1;
	
	/**
	 * Runs the k-NN classification test on db and on seq and prints the
	 * accuracies of both per class and their means.
	 * @param db
	 * @param seq
	 * @param k
	 */
	@SuppressWarnings("unchecked")
	public static <T extends PropertyFeatureVector> void kNNClassificationTest(Database<T> db, Database<T> seq, int k) {
		DBQueryTests accTest = new DBQueryTests();
		List<T> dbSample = null;
		
		Date jetzt = new Date();
		// always: seed queries!
		if (SEED != -1) Sampler.RANDOM = new Random(SEED);
		if (dbSampleSize > 0) dbSample = db.getStratifiedSample(dbSampleSize);
        Map<Integer, Double> accsPerClassDB; 
        if (WHICH_XTREE >= 0 && WHICH_XTREE <= 2) accsPerClassDB = accTest.getAccuraciesUsingXtrees(db, k, USE_WILDCARDS, dbSample);
		else accsPerClassDB = accTest.getAccuracies(db, k, USE_WILDCARDS, dbSample);
		System.out.println(k + "-NN test run took " + Zeit.wieLange(jetzt));
				
				jetzt = new Date();
				// Reseeding here gives the seq run the same starting random state as the db run,
				// not whatever state the db run left. The sample is again drawn from db, so both
				// runs get samples from the same database.
				if (SEED != -1) Sampler.RANDOM = new Random(SEED);
				if (dbSampleSize > 0) dbSample = db.getStratifiedSample(dbSampleSize);
				
				Map<Integer, Double> accsPerClassSeq = accTest.getAccuracies(seq, k, USE_WILDCARDS, dbSample);
				System.out.println(k + "-NN seq. run took " + Zeit.wieLange(jetzt));
				
				// print accuracies ordered by class:
				int[] classesSorted = new int[accsPerClassDB.size() + accsPerClassSeq.size()];
				
				// obtain class keys from testAcc.
			    Integer[] classesDB = new Integer[accsPerClassDB.size()];
				accsPerClassDB.keySet().toArray(classesDB);
				Integer[] classesSeq = new Integer[accsPerClassSeq.size()];
				accsPerClassSeq.keySet().toArray(classesSeq);
				
				// sort and merge both class key arrays
				Arrays.sort(classesDB);
				Arrays.sort(classesSeq);
				// l counts the distinct classes written so far, i walks classesSeq and j walks
				// classesDB.
				int l = 0, i = 0, j = 0;
				// The loop merges the two sorted arrays into their union, writing a shared class
				// once. Example: DB {1,3} and Seq {1,2} give 1, 2, 3 and l=3, so classesSorted may
				// stay partly unused.
				while (i < classesSeq.length || j < classesDB.length) {
					// seq exhausted, the rest comes from db
					if (i == classesSeq.length) classesSorted[l] = classesDB[j++];
					// db exhausted or next class only found in seq
					else if (j == classesDB.length || classesSeq[i] < classesDB[j]) 
						classesSorted[l] = classesSeq[i++]; 
					// next class only found in db
					else if (classesSeq[i] > classesDB[j]) 
						classesSorted[l] = classesDB[j++]; 
					// same class in seq and db
					else if (classesSeq[i].intValue() == classesDB[j].intValue()) {
						classesSorted[l] = classesDB[j++]; i++;
					}
					
					l++;
				}
				
				// Each mean sums over the union of classes, counting a class missing from one map
				// as 0, and divides by l. With both maps empty, l is 0 and both means print as
				// NaN.
				double meanDB = 0;
				double meanSeq = 0;
				System.out.println("class:\taccuracyDB\taccuracySeq");
				for (int i1 = 0; i1 < l; i1++) {
					Double accDB = accsPerClassDB.get(classesSorted[i1]);
					Double accSeq = accsPerClassSeq.get(classesSorted[i1]);
					System.out.println(classesSorted[i1] + ":\t" + accDB + "\t" + accSeq);
					meanDB += accDB == null ? 0 : accDB;
					meanSeq += accSeq == null ? 0 : accSeq;
				}

				System.out.println("mean_accuracy:\t" + meanDB/l + "\t" + meanSeq/l);
	}

	public static <T extends PropertyFeatureVector> void kNNClassificationTestOfXTrees(SequDB<T> seq, int k) throws IOException {
		// The first object fixes the dimension for the whole tree.
		T fv = (T) seq.objectIterator().next();
		if (fv == null) throw new IllegalArgumentException("Input DB 'seq' must not be empty.");
		int numAttr = fv.values.length;
		// With m=2 and M=4, m <= M/2 holds. minF and overlap go unchanged to the tree constructor
		// and appear in the printout.
		int m = 2;
		int M = 4; // ensure fulfillment of  m <= M/2
		int minF = 1;
		double overlap = 0.2;
		
		Database<T> xt;
		if (WHICH_XTREE == 0) xt = new XtreeDB<>(m, M, numAttr, overlap, minF, seq.getDistanceMeasure());
		else if (WHICH_XTREE == 1) xt = (Database<T>)new LongCXTree<>(m, M, numAttr, overlap, minF, 
				(DistanceMeasure<PropertyFeatureVector>)seq.getDistanceMeasure());
		else xt = (Database<T>)new CXTree<>(m, M, numAttr, overlap, minF, 
				(DistanceMeasure<PropertyFeatureVector>)seq.getDistanceMeasure(), NUM_PROPERTIES);
		
		int numInserted = 0;
		Date jetzt = new Date();
		Iterator<T> iterator = seq.objectIterator();
		while(iterator.hasNext()) {
			xt.insert(iterator.next());
			numInserted++;
			// Progress is printed after every 1000 inserts.
			if (numInserted % 1000 == 0) System.out.println(numInserted);
		}
		// CXTree and LongCXTree are cast straight to XTree, while XtreeDB wraps its tree and
		// exposes it through getXTree.
		XTree actualXtree;
		if (xt instanceof CXTree) {
			System.out.println("CXTree");
			actualXtree = ((CXTree<PropertyFeatureVector>)xt);
		} else if (xt instanceof LongCXTree) {
			System.out.println("LongCXTree");
			actualXtree = ((LongCXTree<PropertyFeatureVector>)xt);
		} else {
			System.out.println("XTree");
			actualXtree = ((XtreeDB<PropertyFeatureVector>)xt).getXTree(); 
		}
		System.out.println("#instances: " + numInserted + "; height: " + actualXtree.getHeight() + 
				", root.s()=" + actualXtree.getRootEntry().getNode().size() + "(m=" + m + ", M=" + M + 
				", minF=" + minF + ", ov=" + overlap + ", dim=" + numAttr + ")" + "; took " + Zeit.wieLange(jetzt));
		// Index 0 counts directory nodes, 1 supernodes and 2 data nodes.
		int[] numberOfNodes = actualXtree.getNumberOfNodes();
		System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + 
				numberOfNodes[2] + " data nodes" + (USE_WILDCARDS > 0 ? "; wildcards for " + USE_WILDCARDS : ""));
		
		// The tree holds every object of seq, so both runs query the same objects.
		kNNClassificationTest(xt, seq, k);
	}

	/**
	 * Inserts the filtered objects of seq into the chosen X tree and into a
	 * sequential DB and compares both
	 * @param seq
	 * @param k
	 * @param dof
	 * @throws IOException 
	 */
	public static <T extends PropertyFeatureVector> void kNNClassificationTestOfXTrees(SequDB<T> seq, int k, DataObjectFilter<T> dof) throws IOException {
		// The tree indexes the filter's output vectors, so its dimension comes from dof, not from
		// the raw objects.
		int numAttr = dof.getOutputDimension();
		// With m=128 and M=256, m equals M/2, the limit of the stated rule.
		int m = 128;
		int M = 256; // ensure fulfillment of  m <= M/2
		int minF = 60;
		double overlap = 0.2;
		
		Database<PropertyFeatureVector> xt;
		// The tree orders filtered vectors by squared Euclidean distance, while fdb is given seq's
		// own distance measure.
		if (WHICH_XTREE == 0) xt = new XtreeDB<>(m, M, numAttr, overlap, minF, new SqEuclidianDistance());
		else if (WHICH_XTREE == 1) xt = new LongCXTree<PropertyFeatureVector>(m, M, numAttr, overlap, minF, new SqEuclidianDistance());
		else xt = new CXTree<PropertyFeatureVector>(m, M, numAttr, overlap, minF, new SqEuclidianDistance(), NUM_PROPERTIES);
		
		// The raw cast is needed because xt is typed on PropertyFeatureVector, while FilterDB
		// wants a Database of T.
		FilterDB<T, Database<T>, T> fdb = new FilterDB<>((Database<T>)(Database)xt, dof, seq.getDistanceMeasure());

		// seqF is filled only through fdbSeq, so the sequential baseline holds objects that have
		// passed through the same dof as the tree.
		SequDB<T> seqF = new SequDB<>(seq.getDistanceMeasure());
		FilterDB<T, Database<T>, T> fdbSeq = new FilterDB<>(seqF, dof, seqF.getDistanceMeasure());
		Iterator<T> seqIterator = seq.objectIterator();
		while(seqIterator.hasNext()) fdbSeq.insert(seqIterator.next());
		System.out.println("done with SequDB filter");
		
		int numInserted = 0;
		Date jetzt = new Date();
		// This second pass over seq fills the tree through fdb.
		Iterator<T> iterator = seq.objectIterator();
		while(iterator.hasNext()) {
			fdb.insert(iterator.next());
			numInserted++;
			if (numInserted % 1000 == 0) System.out.println(numInserted);
		}
		XTree actualXtree;
		if (xt instanceof CXTree) {
			System.out.println("CXTree");
			actualXtree = ((CXTree<PropertyFeatureVector>)xt);
		} else if (xt instanceof LongCXTree) {
			System.out.println("LongCXTree");
			actualXtree = ((LongCXTree<PropertyFeatureVector>)xt);
		} else {
			System.out.println("XTree");
			actualXtree = ((XtreeDB<PropertyFeatureVector>)xt).getXTree(); 
		}
		System.out.println("#instances: " + numInserted + "; height: " + actualXtree.getHeight() + 
				", root.s()=" + actualXtree.getRootEntry().getNode().size() + "(m=" + m + ", M=" + M + 
				", minF=" + minF + ", ov=" + overlap + ", dim=" + numAttr + ")" + "; took " + Zeit.wieLange(jetzt));
		int[] numberOfNodes = actualXtree.getNumberOfNodes();
		System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + 
				numberOfNodes[2] + " data nodes" + (USE_WILDCARDS > 0 ? "; wildcards for " + USE_WILDCARDS : ""));

		// Both calls get the same arguments. With SEED set, each call reseeds Sampler.RANDOM
		// before each of its runs.
		kNNClassificationTest((Database)xt, seqF, k);
		kNNClassificationTest((Database)xt, seqF, k);
	}

	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// The logging configuration is read from the working directory. If the file is missing,
		// FileInputStream throws before any data is loaded.
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));

		int k = 10;
		WHICH_XTREE = 0;
		
		// global parameters for mappings and property values
        String propertyMappingFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/Reduced3.Text.arff";
        String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/colormoment_hsv.arff";
        // These reader settings must be set before loadMISeqDB runs.
        MIArffReader.ARFF_FEATURE_OFFSET = 1;
        MIArffReader.FILTER_4 = false;
        
        DistanceMeasure<PropertyFeatureVector> dmF = new EuclidianDistanceWithPropertyFilter<>();
        MIDistanceMeasure<MultiInstanceObject<PropertyFeatureVector>> dm1 = new SMD<>(dmF);
        Database<MultiInstanceObject<PropertyFeatureVector>> dbMI = MIArffReader.loadMISeqDB(filename, 
        		Integer.MAX_VALUE, 12, dm1, propertyMappingFile);
        // Falls back to 64 when there are no attribute labels. It must be set before
        // setNumProperties and before any CXTree is built.
        NUM_PROPERTIES = (AttributeParser.attributeLabels == null) ? 64 : AttributeParser.attributeLabels.size(); 
        ((EuclidianDistanceWithPropertyFilter)dmF).setNumProperties(NUM_PROPERTIES);
		
		FSProperties fsp = new FSProperties(filename, propertyMappingFile);
		List<Integer> selected = fsp.getPropertySetCover(0, 1000, 1);
		// The instance database is cut down to the selected properties before any tree test runs.
		FSProperties.filterForSelectedProperties((Database)MultiInstanceObject.resolveDB(dbMI), selected);

		// These settings take effect only in the test methods, so setting them after loading is
		// enough.
		USE_WILDCARDS = 0.75;
		SEED = 11111982L;
		kNNClassificationTestOfXTrees(MultiInstanceObject.resolveDB(dbMI), k);
	}


}
