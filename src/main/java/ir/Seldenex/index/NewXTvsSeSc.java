/*
 * Benchmarks k-nearest-neighbour queries on an XTree index against a sequential scan over the same
 * feature vectors. xtreeVsSeqScan parses ARFF data lines into a SequDB, inserts every vector into
 * a new XTree, commits it, then queries each object on both structures, timing each side and
 * counting tree results missing from the scan's answer. xtreePersistence loads a stored tree and
 * times kNN queries over its own objects. The static fields are shared settings read by these
 * methods, so reInsert must be set before each xtreeVsSeqScan call.
 */
package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.LogManager;

public class NewXTvsSeSc {

	/**
	 * Index of the first feature column in a data line; column 0 is the object ID and the last
	 * column the class label. With offset 1, numFeatures 2 and the line "a 0.5 0.7 3", values
	 * becomes [0.5, 0.7].
	 */
	public static int offset = 1;
	/**
	 * Read once at the start of xtreeVsSeqScan and passed to setReInsert, so it affects only trees
	 * built afterwards.
	 */
	public static int reInsert = 0;
	public static boolean show_progress = true;

	/**
	 * Queries each stored object and reads the tree's access counters after every query, then
	 * divides the sums by getCount for per-query averages.
	 */
	public static <T extends DataObject & MbrObject> void xtreeKNNRun(XTree<T> xt, int k) {
		long accessed = 0, accessedDisk = 0;
		Date jetzt = new Date();
		int processed = 0;
		for (Iterator<T> iterator = xt.objectIterator(); iterator.hasNext();) {
			processed++;
			if ((processed % 10000) == 0 && show_progress) {
				System.out.println(processed + "");
			}
			T obj = (T) iterator.next();
			xt.kNNQuery(obj, k);
			accessed += xt.getNodeAccesses();
			accessedDisk += xt.getNodeDiskAccesses();
		}
		System.out.println("took " + Zeit.wieLange(jetzt) + " nodes per query: " + (accessed / (double) xt.getCount()) + ", disc: " + (accessedDisk / (double) xt.getCount()));

	}


	public static void xtreeVsSeqScan(String arffFile, int numFeatures, int k) throws IOException {
		XTree xt = new XTree(20, 50, numFeatures, 0.2, 8, new EuclidianDistance());
		SequDB<FeatureVector> seqDB = new SequDB<>(new EuclidianDistance());

		BufferedReader in = null;
		int numInstances=0,instCount=0;
		in = new BufferedReader(new FileReader(arffFile));
		String str;
		String prevObjectID = "";
		boolean data = false;
		xt.setReInsert(reInsert);

		// The line that reaches this count is counted but not inserted, so at most 199,999 vectors
		// are loaded.
		int instancesStop=200000;
		double[] values;
		// read in data
		long xtTime = 0;
		while ((str = in.readLine()) != null) {	
			// The @data check runs after parsing, so the header line itself is never parsed and
			// parsing starts with the line after it.
			if (data == true && str.trim().length() > 0) {
				numInstances++;
				if (numInstances == instancesStop) {
					break;
				}

				String[] entry = str.split(" ");
				values = new double[numFeatures];
				// If a line has fewer feature columns than numFeatures, the remaining values stay
				// 0.0.
				for (int i=offset; i < entry.length && i < (numFeatures+offset); i++) {
					values[i-offset] = Double.parseDouble(entry[i]); 
				}
				// The suffix counter restarts whenever the ID changes, so consecutive lines with
				// ID "x" become "x-0", "x-1", and so on.
				if (!prevObjectID.equals(entry[0])){
					prevObjectID = entry[0];
					instCount=0;
				}

				// The last column must parse as an int, or a NumberFormatException ends the run.
				FeatureVector fv = new FeatureVector(entry[0]+"-"+(instCount++), values, Integer.parseInt(entry[entry.length-1]));
				seqDB.insert(fv);
			}
			if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {			
				data = true;
			}
		}
		in.close();
		System.out.println("Read in SequDB");

		// now insert into XTree
		numInstances = 0;
		Date jetzt = new Date();
		for (Iterator<FeatureVector> it = seqDB.iterator(); it.hasNext();) {
			numInstances++;
			if ((numInstances % 1000) == 0 && show_progress) {
				System.out.println("inst " + numInstances);
			}
			xt.insert(it.next());
		}


		// The three counts are printed as directory nodes, supernodes and data nodes, in that
		// order.
		int nns[] = xt.getNumberOfNodes();
		System.out.println("\n#instances: " + numInstances+ 
				"; #directory nodes: " + nns[0] + ", #supernodes: " + nns[1] + ", #datanodes: " + nns[2] +
				"; height: " + xt.getHeight() + 
				", root.s()=" + xt.getRootEntry().getNode().size()+
				"; took " + Zeit.wieLange(jetzt));

		

		// Queries start only after all inserts are committed.
		xt.commit();
		
		int numAccessed = 0;
		int instances = 0, numMissed=0;

		long timeX=0, timeS=0;

		for (Iterator<FeatureVector> iterator = seqDB.objectIterator(); iterator.hasNext();) {
			FeatureVector obj = iterator.next();
			long timeNow = System.nanoTime();
			List<FeatureVector> xL = xt.kNNQuery(obj, k);
			timeX += System.nanoTime() - timeNow;
			instances++;
			if ((instances % 1000) == 0 && show_progress) {
				System.out.println("i " + instances);
			}
			numAccessed += xt.getNodeAccesses();

			timeNow = System.nanoTime();
			// The result is discarded; this call only supplies the scan timing.
			seqDB.kNNQuery(obj, k);
			timeS += System.nanoTime() - timeNow;

			// every kNN of the XTree must be among those of the (save) sequential scan
			List<FeatureVector> sL = seqDB.savekNNQuery(obj, k);
			// A short tree answer counts its shortfall as misses; for example, k=10 with 9
			// results, one absent from sL, gives 1 + 1 = 2 misses.
			if (xL.size() < k) {
				numMissed += k - xL.size();
			}
			for (FeatureVector xobj : xL) {
				boolean found = false;
				for (FeatureVector sobj : sL) {
					if (sobj.equal(xobj)) {
						found = true;
						break;
					}
				}
				if (!found) {
					numMissed++;
				}
			}
		}

		System.out.println(k+ "-NN queries took " + timeX/1000000000.0 + " s for the XTree and " + timeS/1000000000.0 + " s for the sequential scan");
		System.out.println("had " + (numAccessed / (double)xt.getCount()) + " page acesses per query object");
		// The miss rate is taken over getCount()*k expected neighbours.
		System.out.println("missed " + numMissed + " kNNs (= " + ((numMissed / (double) (xt.getCount()*k))*100)+"%)");
	}

	/**
	 * The arffFile argument is not read; the tree is loaded from a path whose suffix encodes
	 * numFeatures and instancesStop, e.g. "10dim_50000_only".
	 */
	public static void xtreePersistence(String arffFile, int numFeatures, int k) throws IOException {
		int instancesStop=50000;
		String saveAs="C:/WORK/Theseus/Experimente/xtrees/caltech5oec" + numFeatures + "dim_" + instancesStop + "_only";
		System.out.println("have erased this xt");
		System.gc();

		// load a previously saved XTree
		XTree<FeatureVector> xt = XTree.load(saveAs);
		System.out.println("avgLeafSize=" + xt.getAverageLeafSize());
		
		long instances = 0;
		
		long numAccessed = 0, numPAs = 0;
		long timeX=0, timeS=0;
		
		for (Iterator<FeatureVector> iterator = xt.objectIterator(); iterator.hasNext();) {
			FeatureVector obj = iterator.next();
			long timeNow = System.nanoTime();
			xt.kNNQuery(obj, k);
			timeX += System.nanoTime() - timeNow;
			
			instances++;
			if ((instances % 1000) == 0 && show_progress) {
				System.out.println("i " + instances);
			}
			
			numAccessed += xt.getNodeAccesses();
			numPAs += xt.getNodeDiskAccesses();
		}

		System.out.println(k+ "-NN queries took " + timeX/1000000000.0 + " s");
		System.out.println("had " + (numAccessed / (double)xt.getCount()) + " page acesses per query object; " + numPAs + " disk accesses");
		System.out.println("of " + xt.getCount() + " instances!");
	}

	
	
	
	
	/**
	 * Reads logging settings from logging.properties in the working directory, then runs the
	 * persistence benchmark with 10 features and k=10 before exiting.
	 */
	public static void main(String[] args) throws IOException {

		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));

		String arffFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
		xtreePersistence(arffFile, 10, 10);

		System.exit(0);
		
		xtreeVsSeqScan(arffFile,64,10);

		// Each run sets reInsert before calling xtreeVsSeqScan, because the method reads it on
		// entry.
		reInsert=5;
		xtreeVsSeqScan(arffFile, 64, 10);
		reInsert=15;
		xtreeVsSeqScan(arffFile, 64, 10);
		reInsert=25;
		xtreeVsSeqScan(arffFile, 64, 10);
		System.exit(0);

		reInsert=10;
		xtreeVsSeqScan(arffFile, 64, 10);
		reInsert=38;
		xtreeVsSeqScan(arffFile, 64, 10);
		reInsert=60;
		xtreeVsSeqScan(arffFile, 64, 10);
	}

}
