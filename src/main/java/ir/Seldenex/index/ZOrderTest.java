/*
 * Three benchmarks read feature vectors from the @data section of a text file into a z-order
 * database, used plain, adaptive, or wrapped in a FilterDB. Each then runs kNNQuery and
 * savekNNQuery for every stored object, reporting savekNNQuery's time as the sequential scan.
 * kNNQuery results absent from the savekNNQuery result count as misses. Bin accesses and tried
 * z-values are read after each query pair and averaged over the object count. All three share one
 * parsing loop and differ in setup and in the steps between loading and querying.
 */
package ir.Seldenex.index;

import dm.data.database.filterDBs.AdaptiveZOrderDB;
import dm.data.database.filterDBs.DataObjectFilter;
import dm.data.database.filterDBs.FeatureVectorFilter;
import dm.data.database.filterDBs.FilterDB;
import dm.data.database.filterDBs.ZOrderDB;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ZOrderTest {

	public static void zDBTest(String arffFile, int numFeatures, int k) throws IOException {
		// NUM_EXTRA is static on ZOrderDB, so each test sets it before building its database, and
		// the value persists for any later test in the same run.
		ZOrderDB.NUM_EXTRA		= 100;
		ZOrderDB<FeatureVector> zdb = new ZOrderDB<FeatureVector>(256.0, 1);
		BufferedReader in = null;
		int numInstances = 0;
		int instCount = 0;
		
		in = new BufferedReader(new FileReader(arffFile));
		String prevObjectID = "";
		boolean data = false;
		// numInstances is incremented before this check, so the line reaching the stop count is
		// skipped: at most 12299 vectors are inserted, yet the printed count says 12300.
		int instancesStop = 12300;
		
		Date jetzt = new Date();
		FeatureVector fv = null;
		String str;
		// The @data test comes after the parse step, so the marker line itself is never parsed;
		// only non-blank lines after it are.
		while ((str = in.readLine()) != null) {
			if (data && str.trim().length() > 0) {
				numInstances++;
				if (numInstances % 100 == 0)
					System.out.println("inst " + numInstances);
				if (numInstances == instancesStop)
					break;

				// Fields split on single spaces. entry[0] is the object id, fields 5 onward fill
				// the values, and the last field is parsed as an int label; with numFeatures 8,
				// fields 5 to 12 are read and any missing ones stay 0.0.
				String[] entry = str.split(" ");

				double[] values = new double[numFeatures];
				for (int i = 5; i < entry.length && i < numFeatures + 5; i++)
					values[i - 5] = Double.parseDouble(entry[i]);
				// instCount restarts whenever the id differs from the previous line's, so
				// consecutive lines of one object become id-0, id-1, ...; an id that reappears
				// after another id restarts at 0 and repeats earlier names.
				if (!prevObjectID.equals(entry[0])) {
					prevObjectID = entry[0];
					instCount = 0;
				}
				fv = new FeatureVector(entry[0] + "-" + (instCount++), values, Integer.parseInt(entry[entry.length - 1]));

				zdb.insert(fv);
			}
			if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA"))
				data = true;
		}// while
		in.close();

		System.out.println("\n#instances: " + numInstances + "; # z-values: " + zdb.getZMap().size() + " [dim:" + numFeatures + ", zvDim:" + zdb.getZValueDim()+", depth: "+zdb.getDepth()+"]" + "; took " + Zeit.wieLange(jetzt));
		zdb.printBinHistogram();

		jetzt = new Date();
		// Runs once, after the last insert and before the first query, as in the other two tests.
		zdb.initHashValueOrder();
		System.out.println("init took " + Zeit.wieLange(jetzt));

		List xL;
		List sL;

		long timeX = 0;
		long timeS = 0;
		numInstances = 0;
		int numAccessed = 0;
		int numTried = 0;
		int numMissed = 0;

		for (Iterator<FeatureVector> iterator = zdb.objectIterator(); iterator.hasNext();) {
			fv = iterator.next();
			
			long timeNow = System.nanoTime();
			xL = zdb.kNNQuery(fv, k);
			timeX += (System.nanoTime() - timeNow);

			numInstances++;
			if (numInstances % 100 == 0)
				System.out.println("i " + numInstances);

			timeNow = System.nanoTime();
			sL = zdb.savekNNQuery(fv, k);
			timeS += (System.nanoTime() - timeNow);
			// Both counters are read once per query object, after both queries have run.
			numAccessed += zdb.getBinAccesses();
			numTried += zdb.getNumTriedZvalues();

			for (Iterator xObs = xL.iterator(); xObs.hasNext();) {
				FeatureVector xobj = (FeatureVector) xObs.next();
				boolean found = false;
				for (Iterator sObs = sL.iterator(); sObs.hasNext();) {
					FeatureVector sobj = (FeatureVector) sObs.next();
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

		System.out.println(k + "-NN queries took " + (timeX / 1000000000.0) + " s for the ZOrderDB and " + (timeS / 1000000000.0) + " s for the sequential scan");
		System.out.println("had " + ((double) numAccessed / zdb.getCount()) + " page acesses per query object and " + ((double) numTried / zdb.getCount()) + " tries");
		// Misses are taken out of count times k expected neighbours; 12299 objects with k = 10
		// give 122990, so 1229 misses print as about 1%.
		System.out.println("missed " + numMissed + " kNNs (= " + ((double) numMissed / (zdb.getCount() * k) * 100) + "%)");
		System.out.println("bin Histogram:");
		zdb.printBinHistogram();
	}// method
	


	public static void adaptiveZDBTest(String arffFile, int numFeatures, int k) throws IOException {
		ZOrderDB.NUM_EXTRA		= 1000;
		// Besides the two arguments the plain ZOrderDB takes, the adaptive database gets a third
		// one, 1000, and NUM_EXTRA is raised to 1000.
		AdaptiveZOrderDB<FeatureVector> zdb = new AdaptiveZOrderDB<FeatureVector>(256.0, 1, 1000);
		BufferedReader in = null;
		int numInstances = 0;
		int instCount = 0;
		
		in = new BufferedReader(new FileReader(arffFile));
		String prevObjectID = "";
		boolean data = false;
		int instancesStop = 51450;

		Date jetzt = new Date();
		FeatureVector fv = null;
		String str;
		while ((str = in.readLine()) != null) {
			if (data && str.trim().length() > 0) {
				numInstances++;
				if (numInstances % 100 == 0)
					System.out.println("inst " + numInstances);
				if (numInstances == instancesStop)
					break;

				String[] entry = str.split(" ");

				double[] values = new double[numFeatures];
				for (int i = 5; i < entry.length && i < numFeatures + 5; i++)
					values[i - 5] = Double.parseDouble(entry[i]);
				if (!prevObjectID.equals(entry[0])) {
					prevObjectID = entry[0];
					instCount = 0;
				}
				fv = new FeatureVector(entry[0] + "-" + (instCount++), values, Integer.parseInt(entry[entry.length - 1]));

				zdb.insert(fv);
			}
			if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA"))
				data = true;
		}// while
		in.close();

		// The z-value count is printed here and again after finalize, so the two figures show what
		// finalize and initHashValueOrder changed.
		System.out.println("before split: # z-values: " + zdb.getNrZvalues() + "; took " + Zeit.wieLange(jetzt));
		
		jetzt = new Date();
		// finalize is called directly as an ordinary method and then initHashValueOrder, both
		// between loading and querying.
		zdb.finalize();
		System.out.println("finalize took " + Zeit.wieLange(jetzt));
		jetzt = new Date();
		zdb.initHashValueOrder();
		System.out.println("init took " + Zeit.wieLange(jetzt));

		System.out.println("\n#instances: " + numInstances + "; # z-values: " + zdb.getNrZvalues() + " [dim:" + numFeatures + ", zvDim:" + zdb.getZValueDim()+", depth: "+zdb.getDepth()+", maxDepth: "+zdb.getMaxDepth()+", maxBins: "+zdb.getMaxBinSize()+", ext: "+ZOrderDB.NUM_EXTRA+"]");


		List xL;
		List sL;

		long timeX = 0;
		long timeS = 0;
		numInstances = 0;
		int numAccessed = 0;
		int numTried = 0;
		int numMissed = 0;

		for (Iterator<FeatureVector> iterator = zdb.objectIterator(); iterator.hasNext();) {
			fv = iterator.next();
			
			long timeNow = System.nanoTime();
			xL = zdb.kNNQuery(fv, k);
			timeX += (System.nanoTime() - timeNow);

			numInstances++;
			if (numInstances % 100 == 0)
				System.out.println("i " + numInstances);

			timeNow = System.nanoTime();
			sL = zdb.savekNNQuery(fv, k);
			timeS += (System.nanoTime() - timeNow);
			numAccessed += zdb.getBinAccesses();
			numTried += zdb.getNumTriedZvalues();

			for (Iterator xObs = xL.iterator(); xObs.hasNext();) {
				FeatureVector xobj = (FeatureVector) xObs.next();
				boolean found = false;
				for (Iterator sObs = sL.iterator(); sObs.hasNext();) {
					FeatureVector sobj = (FeatureVector) sObs.next();
					if (sobj.equal(xobj)) {
						found = true;
						break;
					}
				}
				if (!found) {
					numMissed++;
				}
			}
			// neighbours the query did not return at all count as missed
			if(xL.size() < k)
				numMissed += (k-xL.size());
		}

		System.out.println(k + "-NN queries took " + (timeX / 1000000000.0) + " s for the ZOrderDB and " + (timeS / 1000000000.0) + " s for the sequential scan");
		System.out.println("had " + ((double) numAccessed / zdb.getCount()) + " page acesses per query object and " + ((double) numTried / zdb.getCount()) + " tries");
		System.out.println("missed " + numMissed + " kNNs (= " + ((double) numMissed / (zdb.getCount() * k) * 100) + "%)");
		System.out.println("bin Histogram:");
		zdb.printBinHistogram();
	}// method
	

	public static void zDBFilter(String arffFile, int numFeatures, int k) throws IOException {
		ZOrderDB.NUM_EXTRA		= 1000;
		ZOrderDB<FeatureVector> zdb = new ZOrderDB<FeatureVector>(256.0, 2);
		// This fills FilterDBTests.groupFilter, which the filter on the next line reads, so it
		// must run first.
		FilterDBTests.build4Groups(1);

		DataObjectFilter<FeatureVector> dof = new FeatureVectorFilter<FeatureVector>(FilterDBTests.groupFilter);

		BufferedReader in = null;
		int numInstances = 0;
		int instCount = 0;

		in = new BufferedReader(new FileReader(arffFile));
		String prevObjectID = "";
		boolean data = false;
		int instancesStop = 51450;

		Date jetzt = new Date();
		FeatureVector fv = null;
		// Inserts and queries go through the FilterDB, while initHashValueOrder, the counters and
		// the histogram are called on the wrapped zdb directly.
		FilterDB<FeatureVector, ZOrderDB<FeatureVector>, FeatureVector> fdb = new FilterDB<FeatureVector, ZOrderDB<FeatureVector>, FeatureVector>(zdb, dof);
		fdb.EXTEND_K_BY = 50;
				
		String str;
		while ((str = in.readLine()) != null) {
			if (data && str.trim().length() > 0) {
				numInstances++;
				if (numInstances % 100 == 0)
					System.out.println("inst " + numInstances);
				if (numInstances == instancesStop)
					break;

				String[] entry = str.split(" ");

				double[] values = new double[numFeatures];
				for (int i = 5; i < entry.length && i < numFeatures + 5; i++)
					values[i - 5] = Double.parseDouble(entry[i]);
				if (!prevObjectID.equals(entry[0])) {
					prevObjectID = entry[0];
					instCount = 0;
				}
				fv = new FeatureVector(entry[0] + "-" + (instCount++), values, Integer.parseInt(entry[entry.length - 1]));

				fdb.insert(fv);
			}
			if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA"))
				data = true;
		}// while
		in.close();

		System.out.println("\n#instances: " + numInstances + "; # z-values: " + zdb.getZMap().size() + " [dim:" + numFeatures + ", zvDim:" + zdb.getZValueDim()+", depth: "+zdb.getDepth()+"]" + "; took " + Zeit.wieLange(jetzt));

		jetzt = new Date();
		zdb.initHashValueOrder();
		System.out.println("init HVO took " + Zeit.wieLange(jetzt));

		List xL;
		List sL;

		long timeX = 0;
		long timeS = 0;
		numInstances = 0;
		int numAccessed = 0;
		int numTried = 0;
		int numMissed = 0;

		for (Iterator<FeatureVector> iterator = fdb.objectIterator(); iterator.hasNext();) {
			fv = iterator.next();
			long timeNow = System.nanoTime();
			xL = fdb.kNNQuery(fv, k);
			timeX += (System.nanoTime() - timeNow);

			numInstances++;
			if (numInstances % 100 == 0)
				System.out.println("i " + numInstances);

			timeNow = System.nanoTime();
			sL = fdb.savekNNQuery(fv, k);
			timeS += (System.nanoTime() - timeNow);
			numAccessed += zdb.getBinAccesses();
			numTried += zdb.getNumTriedZvalues();

			for (Iterator xObs = xL.iterator(); xObs.hasNext();) {
				FeatureVector xobj = (FeatureVector) xObs.next();
				boolean found = false;
				for (Iterator sObs = sL.iterator(); sObs.hasNext();) {
					FeatureVector sobj = (FeatureVector) sObs.next();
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

		System.out.println(k + "-NN queries took " + (timeX / 1000000000.0) + " s for the ZOrderDB and " + (timeS / 1000000000.0) + " s for the sequential scan");
		// The averages divide by the wrapped zdb's count, not the FilterDB's.
		System.out.println("had " + ((double) numAccessed / zdb.getCount()) + " page acesses per query object and " + ((double) numTried / zdb.getCount()) + " tries");
		System.out.println("missed " + numMissed + " kNNs (= " + ((double) numMissed / (zdb.getCount() * k) * 100) + "%)");
		System.out.println("bin Histogram:");
		zdb.printBinHistogram();
	}// method


	public static void main(String[] args) throws IOException {
		String arffFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";

		// Only the adaptive test runs, with 8 features per vector and k = 10.
		adaptiveZDBTest(arffFile, 8, 10);
	}// main method

}// class
