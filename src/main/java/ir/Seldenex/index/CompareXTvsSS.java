/*
 * Benchmarks k-nearest-neighbour search on feature vectors read from ARFF-style files with
 * space-separated data rows, comparing an X-tree index against a sequential scan. Rows after the
 * @data marker become FeatureVector objects and are loaded into a SequDB. Each object's ID is the
 * first column plus a running per-ID counter, and its class is the integer in the last column.
 * xtreeVsSeqScan then inserts them into an XtreeDB, times both searches for every stored object
 * and counts X-tree results missing from the scan's answer. saveLogData rewrites such a file with
 * log-scaled features, and getZValue and discretise turn coordinates into interleaved integer
 * keys.
 */
package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CompareXTvsSS {

	/**
	 * Read by discretise, which maps 0..dimMaxValue onto 0..63.
	 */
	public static double dimMaxValue = 256; // largest coordinate value used by discretise

	/*
	 * column of the first feature value in a data line
	 */
	public static int offset = 1;

	/*
	 * reads in an arff data set builds a sequential database and conducts
	 * sequential searches (as a baseline)
	 */
	public static void seqTest(String arffFile, int numFeatures, int k)
			throws IOException {
		SequDB<FeatureVector> seqDB = new SequDB(new EuclidianDistance());

		BufferedReader in = null;
		int numInstances = 0;
		int instCount = 0;

		in = new BufferedReader(new FileReader(arffFile));

		String str = "";
		String prevObjectID = "";
		
		boolean data = false;

		int instancesStop = Integer.MAX_VALUE;

		Date jetzt = new Date();
		String[] entry = null;
		
		
		// The @data test comes after the parsing branch, so the marker line itself is never parsed
		// as a data row.
		while ((str = in.readLine()) != null) {
			if (data && str.trim().length() > 0) {

				numInstances++;

				if (numInstances % 10000 == 0)
					System.out.println("inst " + numInstances);

				// With Integer.MAX_VALUE this limit is never reached in practice; the row that
				// reaches it would be skipped, not inserted.
				if (numInstances == instancesStop)
					break;

				entry = str.split(" ");
				double[] values = new double[numFeatures];

				/*
				 * the feature values start at column 5
				 */
				for (int i = 5; i < entry.length && i < numFeatures + 5; i++) {
					values[i - 5] = Double.parseDouble(entry[i]);
				}

				// Consecutive rows sharing entry[0] get suffixes -0, -1, -2, and so on; the
				// counter restarts whenever the ID changes, e.g. rows A, A, B give A-0, A-1, B-0.
				if (!prevObjectID.equals(entry[0])) {
					prevObjectID = entry[0];
					instCount = 0;
				}

				FeatureVector fv = new FeatureVector(entry[0] + "-"
						+ (instCount++), values, Integer.parseInt(entry[entry.length - 1]));

				seqDB.insert(fv);
			}
			if (str.startsWith("@data") || str.startsWith("@Data")
					|| str.startsWith("@DATA"))
				data = true;
		}

		in.close();

		System.out.println("loading: " + Zeit.wieLange(jetzt));
		
		jetzt = new Date();
		numInstances =0;
		// Only the first 1000 stored objects are used as queries, so the printed time covers at
		// most 1000 k-NN searches.
		int stopInst =1000;
		for (Iterator<FeatureVector> iterator = seqDB.objectIterator(); iterator
				.hasNext();) {
			FeatureVector obj = iterator.next();
			seqDB.kNNQuery(obj, k);
			if (++numInstances == stopInst)
				break;
		}

		System.out.println(stopInst + " " + k + "-NN queries took: " + Zeit.wieLange(jetzt));
		
	}

	/**
	 * @param arffFile from
	 * @param toFile to
	 * @param numFeatures  number of features
	 * @throws IOException
	 */
	public static void saveLogData(String arffFile, String toFile,
			int numFeatures, int instancesStop) throws IOException {

		BufferedReader in = null;
		int numInstances = 0;
		int featureCount = 0;

		in = new BufferedReader(new FileReader(arffFile));

		String str = "";
		boolean data = false;

		// Zero means no limit; otherwise the row whose count equals instancesStop is not written,
		// so at most instancesStop-1 rows are copied.
		if (instancesStop == 0)
			instancesStop = Integer.MAX_VALUE;

		BufferedWriter out = new BufferedWriter(new FileWriter(toFile));
		
		while ((str = in.readLine()) != null) {

			if (!data) {

				if (str.startsWith("@data") || str.startsWith("@Data")
						|| str.startsWith("@DATA"))
					data = true;
				else if (str.startsWith("@attr") || str.startsWith("@Attr")
						|| str.startsWith("@ATTR")) {

					featureCount++;

					// Counts attribute lines: attributes 2 to 5 are dropped, matching the data
					// columns 1 to 4 skipped below, and attributes past numFeatures+5 are dropped
					// unless they are the class attribute.
					if (featureCount > 1 && featureCount < 6 || featureCount > numFeatures + 5 && !str.startsWith("@attribute class"))
						continue;
				}
				// All kept header lines, including the @data marker itself, are copied unchanged.
				out.write(str);
				out.newLine();
				continue;
			} else {

				numInstances++;

				if (numInstances % 10000 == 0)
					System.out.println("inst " + numInstances);

				if (numInstances == instancesStop)
					break;

				String[] entry = str.split(" ");

				assert (numFeatures <= entry.length-6);
				
				out.write(entry[0]);

				for (int i = 5; i < entry.length && i < numFeatures + 5; i++) {
					// log(x+1) keeps zero at zero: a value of 0 is written as "0" and a value of 1
					// as "0.6931"; Locale.UK forces a dot as the decimal separator.
					double temp = Math.log(Double.parseDouble(entry[i]) + 1);
					out.write("," +(temp == 0 ? "0" : String.format(Locale.UK,"%1.4f",temp)) );
				}
				out.write(","+entry[entry.length - 1]);
				out.newLine();

			}
		}

		in.close();

		out.flush();
		out.close();
	}

	/*
	 * reads in an arff data set, builds an X-tree and performs k-NN searches on
	 * it as well as a sequential scan (for comparison)
	 */
	public static void xtreeVsSeqScan(String arffFile, int numFeatures, int k)
			throws IOException {

		XtreeDB xt = new XtreeDB(64, 128, numFeatures, 0.2, 22,
				new EuclidianDistance());

		SequDB<FeatureVector> seqDB = new SequDB(new EuclidianDistance());

		BufferedReader in = null;
		int numInstances = 0;
		int instCount = 0;

		in = new BufferedReader(new FileReader(arffFile));

		String str = "";
		String prevObjectID = "";
		boolean data = false;

		// The break fires before the 10000th row is parsed, so at most 9999 rows are loaded.
		int instancesStop = 10000;

		/*
		 * read the data set into the sequential database
		 */
		long xtTime = 0;
		while ((str = in.readLine()) != null) {
			if (data && str.trim().length() > 0) {

				if (++numInstances == instancesStop)
					break;

				String[] entry = str.split(" ");
				double[] values = new double[numFeatures];

				/*
				 * the feature values start at column offset
				 */
				for (int i = offset; i < entry.length && i < numFeatures
						+ offset; i++) {
					values[i - offset] = Double.parseDouble(entry[i]);
				}

				if (!prevObjectID.equals(entry[0])) {
					prevObjectID = entry[0];
					instCount = 0;
				}

				FeatureVector fv = new FeatureVector(entry[0] + "-"
						+ (instCount++), values, Integer.parseInt(entry[entry.length - 1]));

				seqDB.insert(fv);
				
			}
			if (str.startsWith("@data") || str.startsWith("@Data")
					|| str.startsWith("@DATA"))
				data = true;
		}

		in.close();
		System.out.println("Read in SequDB");
		
		
		Date jetzt = new Date();

		numInstances = 0;
		// The X-tree is filled from the SequDB contents, so both structures hold the same objects.
		for (Iterator<FeatureVector> it = seqDB.iterator(); it.hasNext();) {
			numInstances++;

			if (numInstances % 100 == 0)
				System.out.println("inst " + numInstances);

			xt.insert(it.next());
		}

		// Element 0 counts directory nodes, element 1 supernodes and element 2 data nodes, as
		// labelled in the output below.
		int[] nns = xt.getXTree().getNumberOfNodes();

		System.out.println("\n#instances: " + numInstances
				+ "; #directory nodes: " + nns[0] + ", #supernodes: " + nns[1]
				+ ", #datanodes: " + nns[2] + "; height: "
				+ xt.getXTree().getHeight() + ", root.s()="
				+ xt.getXTree().getRootEntry().getNode().size() + "; took "
				+ Zeit.wieLange(jetzt));

		xt.getXTree().commit();

		/*
		 * now perform the searches
		 */
		int numAccessed = 0;
		int instances = 0;
		int numMissed = 0;

		long timeX = 0, timeS = 0, timeNow;

		for (Iterator<DataObject> iterator = xt.objectIterator(); iterator.hasNext();) {
			DataObject obj = iterator.next();

			timeNow = System.nanoTime();
			// Only the kNNQuery calls are timed; the reference list sL comes from a separate,
			// untimed savekNNQuery call.
			List xL = xt.kNNQuery(obj, k);
			timeX += (System.nanoTime() - timeNow);

			if (++instances % 100 == 0)
				System.out.println("i " + instances);

			// The node-access figure read after each query is summed, then divided by the object
			// count in the report.
			numAccessed += xt.getXTree().getNodeAccesses();

			timeNow = System.nanoTime();
			seqDB.kNNQuery(obj, k);
			timeS += (System.nanoTime() - timeNow);

			List sL = seqDB.savekNNQuery(obj, k);

			// check if any items are missing in the knn list
			if (xL.size() < k)
				numMissed += k - xL.size();

			for (Iterator obs = xL.iterator(); obs.hasNext();) {
				DataObject xobj = (DataObject) obs.next();

				/*
				 * for each found xtree object, search the corresponding id in
				 * the list of found knn objects
				 */
				boolean found = false;
				for (Iterator obs2 = sL.iterator(); obs2.hasNext();) {
					DataObject sobj = (DataObject) obs2.next();
					if (sobj.equal(xobj)) {
						found = true;
						break;
					}
				}
				if (!found)
					numMissed++;
			}
		}
        System.out.println( k + "-NN queries took " + (timeX/1e9) + " s for the XTree and " + (timeS/1e9) + " s for the sequential scan");
		System.out.println("had " + ((double) numAccessed / xt.getCount())
				+ " page acesses per query object");
		// The miss rate is relative to count*k expected neighbours, e.g. 50 misses over 9999
		// objects with k=10 give about 0.05%.
		System.out.println("missed " + numMissed + " kNNs (= "
				+ (((double) numMissed / (xt.getCount() * k)) * 100) + "%)");
	}

	/*
	 * returns the z-value belonging to point p
	 */
	public static long getZValue(int[] p) {
		int dim = p.length;
		// Each coordinate contributes 64/dim low bits; with 10 dimensions that is 6 bits each,
		// filling 60 of the 64 bits.
		int bits = 64 / dim;

		long zval = 0;
		for (int i = 0; i < bits; i++)
			for (int j = 0; j < dim; j++)
				zval |= (((long) (p[j] >> i & 1)) << (i * dim + j));

		return zval;
	}

	/*
	 * turns the double coordinates into integer values
	 */
	public static int[] discretise(double[] dimensions) {
		int[] ret = new int[dimensions.length];
		// Scales value/dimMaxValue to 0..64 and truncates: 128 gives 32, 0 gives 0.00001*64, which
		// truncates to 0, and exactly dimMaxValue gives 64-1=63, so results stay in 6 bits.
		for (int i = 0; i < dimensions.length; i++)
			ret[i] = dimensions[i] == dimMaxValue ? (int) ((dimensions[i]
					/ dimMaxValue == 0 ? 0.00001 : dimensions[i] / dimMaxValue) * 64) - 1
					: (int) ((dimensions[i] / dimMaxValue == 0 ? 0.00001 : dimensions[i] / dimMaxValue) * 64);

		return ret;
	}

	public static void xtreePersistence(String arffFile, int numFeatures, int k)
			throws IOException {
		// Any existing file at this path is deleted before XtreeDB.load reads from the same path.
		String saveAs = "C:/WORK/Theseus/Experimente/xtrees/old_caltech5oec10dim_5000_only";
		File xtF = new File(saveAs);
		if (xtF.exists()) {
			System.err.println("Warning: deleting existing XTree file '"
					+ saveAs + "'");
			xtF.delete();
			System.err.println("Still exists? " + xtF.exists());
		}

		int instancesStop = 50000;

		System.out.println("have erased this xt");

		System.gc();

		XtreeDB<FeatureVector> xt = XtreeDB.load(saveAs);

		long timeNow, instances = 0;
		long timeX = 0, numAccessed = 0, numPAs = 0;

		for (Iterator<FeatureVector> iterator = xt.objectIterator(); iterator.hasNext();) {
			FeatureVector obj = iterator.next();

			timeNow = System.nanoTime();
			xt.kNNQuery(obj, k);
			timeX += (System.nanoTime() - timeNow);

			if (++instances % 1000 == 0)
				System.out.println("i " + instances);

			// Node accesses are summed and averaged per stored object in the report, while disk
			// accesses are reported as a total.
			numAccessed += xt.getXTree().getNodeAccesses();

			numPAs += xt.getXTree().getNodeDiskAccesses();

		}
		System.out.println(k + "-NN queries took " + (timeX / 1e9) + " s");

		System.out.println("had " + ((double) numAccessed / xt.getCount())
				+ " page acesses per query object; " + numPAs
				+ " disk accesses");
	}

	public static void main(String[] args) throws IOException {

		// Runs the persistence benchmark with 10 features and k=10, then System.exit(0) ends the
		// JVM.
		xtreePersistence(
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff",
				10, 10);
		System.exit(0);

		xtreeVsSeqScan(
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff",
				10, 10);
		System.exit(0);

		xtreeVsSeqScan("P:/nfs/infdbs/WissProj/Theseus/Data/kdd08/kdd.arff",
				117, 10);
		System.exit(0);

		System.out.println(Integer.SIZE);
		System.out.println(Double.SIZE);
		System.out.println(16);
		System.out.println(Long.MAX_VALUE);
		System.out.println(Long.MAX_VALUE);

		BigInteger bi = BigInteger.ZERO;
		// b2 is 2, so the shifts print 2, 4, 8, 16, 32 and 64, and testBit reports bit 0 false and
		// bit 1 true.
		BigInteger b2 = BigInteger.ONE.add(BigInteger.ONE);

		System.out.println(bi + ", " + b2);

		System.out.println(b2.shiftLeft(0));
		System.out.println(b2.shiftLeft(1));
		System.out.println(b2.shiftLeft(2));
		System.out.println(b2.shiftLeft(3));
		System.out.println(b2.shiftLeft(4));
		System.out.println(b2.shiftLeft(5));

		System.out.println(b2 + " 0=" + b2.testBit(0) + ", 1=" + b2.testBit(1));

		System.out.println("b2.l=" + b2.bitLength() + "," + b2.testBit(2));

		System.out.println(b2.testBit(1000) + "," + b2.testBit(3));

		// b4 is 4, with bitLength 3, bits 0 and 1 clear and bit 2 set.
		BigInteger b4 = b2.add(b2);

		System.out.println(b4 + "b4.l=" + b4.bitLength() + " 0="
				+ b4.testBit(0) + ", 1=" + b4.testBit(1) + " 0=" + b4.testBit(2));

		b4.setBit(3);

		System.out.println(b4 + ", " + Integer.toBinaryString(b4.intValue()));

		System.exit(0);

		// Passing 0 as the limit makes saveLogData copy every row, keeping 128 features.
		saveLogData(
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff",
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class_o_log.arff",
				128, 0);

		System.exit(0);
		// Times sequential 10-NN queries for the first 1000 objects of a 128-feature file.
		seqTest(
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff",
				128, 10);

		System.exit(0);

		xtreeVsSeqScan(
				"/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff",
				5, 10);
	}
}
