/*
 * Builds a synthetic grid of feature vectors, inserts them through a FilterDB over an XtreeDB, and
 * then uses every stored vector as a k-nearest-neighbour query. Each query runs three ways and
 * each is timed: the FilterDB's kNNQuery, its savekNNQuery, and a SequDB scan over the same data.
 * kNNQuery results missing from the savekNNQuery result are counted as misses. main must set
 * FilterDBTests' static filter first, because fDBTest sizes the tree from it.
 */
package ir.Seldenex.index;

import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.filterDBs.DataObjectFilter;
import dm.data.database.filterDBs.FeatureVectorFilter;
import dm.data.database.filterDBs.FilterDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class XTreeGridTest {

	public static void fDBTest(int dim, int min, int max, int k, DataObjectFilter<FeatureVector> dof) throws IOException {
		
		System.out.println("dim: "+dim+", min: "+min+", max: "+max);

		// The third argument is the length of FilterDBTests.filter when it is non-null and of
		// groupFilter otherwise, so one of them must be set before this call; main's 100-entry
		// filter gives 100.
		XtreeDB<FeatureVector> xt = new XtreeDB<FeatureVector>(8, 16, (FilterDBTests.filter==null ? FilterDBTests.groupFilter.length : FilterDBTests.filter.length), 0.2, 4,	new EuclidianDistance());
		BufferedReader in = null;
		int numInstances = 0;
		int instCount = 0;
		String prevObjectID = "";
		boolean data = false;
		int instancesStop = Integer.MAX_VALUE;

		Date jetzt = new Date();
		FilterDB<FeatureVector, XtreeDB<FeatureVector>, FeatureVector> fdb = new FilterDB<FeatureVector, XtreeDB<FeatureVector>, FeatureVector>(xt, dof);
		fdb.EXTEND_K_BY = 50;
		
		List<FeatureVector> features = getFeatures(dim, min, max);
		System.out.println("#f-vectors: "+features.size());
		for(Iterator<FeatureVector> iterator = features.iterator(); iterator.hasNext(); ) {
			FeatureVector fv = iterator.next();
			fdb.insert(fv);
		}

		System.out.println("\n#instances: " + fdb.getCount() + "; height: " + xt.getXTree().getHeight() + ", root.s()=" + xt.getXTree().getRootEntry().getNode().size() + "; took " + Zeit.wieLange(jetzt));

		int[] numberOfNodes = xt.getXTree().getNumberOfNodes();
		System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + numberOfNodes[2] + " data nodes");

		// The scan reuses the tree's distance measure, so both rank by the same distance; its
		// results are dropped and only its time is kept.
		SequDB<FeatureVector> seqDB = new SequDB<FeatureVector>(fdb.getData());
		seqDB.setDistanceMeasure(xt.getDistanceMeasure());

		int numAccessed = 0;
		int instances = 0;
		int numMissed = 0;
		long timeX = 0;
		long timeS = 0;
		long timeSaS = 0;
		List xL, sL;
		FeatureVector fv;
		
		for(Iterator<FeatureVector> iterator = fdb.objectIterator(); iterator.hasNext(); ) {
			fv = iterator.next();
			
			long timeNow = System.nanoTime();
			xL = fdb.kNNQuery(fv, k);
			timeX += System.nanoTime() - timeNow;
			
			instances++;
			if(instances % 100 == 0) {
				System.out.println("i " + instances);
			}

			timeNow = System.nanoTime();
			sL = fdb.savekNNQuery(fv, k);
			timeSaS += System.nanoTime() - timeNow;
			
			numAccessed += xt.getXTree().getNodeAccesses();

			timeNow = System.nanoTime();
			seqDB.kNNQuery(fv, k);
			timeS += System.nanoTime() - timeNow;
			
			// A miss is a kNNQuery result with no equal() match in the savekNNQuery list; each
			// result is checked against that whole list.
			for(Iterator xObs = xL.iterator(); xObs.hasNext(); ) {
				FeatureVector xobj = (FeatureVector)xObs.next();
				boolean found = false;
				for(Iterator sObs = sL.iterator(); sObs.hasNext(); ) {
					FeatureVector sobj = (FeatureVector)sObs.next();
					if(sobj.equal(xobj)) {
						found = true;
						break;
					}
				}
				if(!found) {
					numMissed++;
				}
			}
		}

		System.out.println(k + "-NN queries took " + (timeX / 1000000000.0) + " s for the XTree and " + (timeS / 1000000000.0) + " s for the sequential scan (" + (timeSaS / 1000000000.0) + " for SaveSeq)");
		System.out.println("had " + ((double)numAccessed / xt.getCount()) + " page acesses per query object");
		// The denominator is an int product; 10100 objects with k = 10 give 101000, so 505 misses
		// print as 0.5%.
		System.out.println("missed " + numMissed + " kNNs (= " + ((double)numMissed / (fdb.getCount() * k) * 100) + "%)");
	}// method
	
	
	/**
	 * Sweeps one dimension at a time from min to max while earlier dimensions stay at max, copying
	 * the array per vector, giving dim*(max-min+1) vectors with ids "0", "1", ...; dim 2, min 0,
	 * max 2 yields (0,0),(1,0),(2,0),(2,0),(2,1),(2,2), so each sweep's start repeats the previous
	 * sweep's end.
	 */
	private static List<FeatureVector> getFeatures(int dim, int min, int max) {
		double[] d = new double[dim];
		Arrays.fill(d,  min);
		List<FeatureVector> list = new ArrayList<FeatureVector>();
		for(int iDim = 0, i = 0; iDim < dim; iDim++) {
			for(int v = min; v <= max; v++) {
				d[iDim] = v;
				double[] dd = new double[d.length];
				System.arraycopy(d, 0, dd, 0, d.length);
				FeatureVector fv = new FeatureVector(Integer.toString(i++), dd);
				list.add(fv);
			}
		}
		return list;
	}
	
	
	public static void main(String[] args) throws IOException {
		
		FilterDBTests.build4Groups(null);
		// This is an identity filter over indices 0..99, matching the 100 dimensions passed below;
		// being non-null, it decides the tree's size in fDBTest.
		FilterDBTests.filter = new int[100];
		for(int i = 0; i < FilterDBTests.filter.length; i++)
			FilterDBTests.filter[i] = i;
		
		DataObjectFilter<FeatureVector> dof = new FeatureVectorFilter<FeatureVector>(FilterDBTests.filter);
		fDBTest(100, 0, 100, 10, dof);
	}


}
