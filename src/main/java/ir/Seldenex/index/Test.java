/*
 * Measures how an X-tree compares with a sequential scan for k-nearest-neighbour search. It reads
 * an ARFF file and turns each data row into an L2-normalised vector of numFeatures values. Each
 * vector goes into three stores: an XtreeDB, an XTree and a SequDB, with the build time of the two
 * trees measured. It then queries every stored vector against all three stores and records times
 * and node accesses. It also counts the X-tree neighbours that the scan's result lacks. The static
 * offset must be set before fDBTest runs, since the parser reads it for every row.
 */
package ir.Seldenex.index;

import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.xtree.XTree;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.beldelix.statistics.SummaryItem;
import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Test {
	/**
	 * Number of leading tokens skipped on each data row; main sets it to 1 so that an identifier
	 * in the first column is not parsed as a feature.
	 */
	public static int offset = 0;
	
	public static void fDBTest(String arffFile, int numFeatures, int k) throws IOException {
		XtreeDB<FeatureVector> xt = new XtreeDB<FeatureVector>(64, 128, numFeatures, 0.2, 45, new SqEuclidianDistance());
		// Both trees use the same distance measure as the SequDB below, so their neighbour lists
		// can be compared with the scan's.
		XTree<FeatureVector>  xtAlt = new XTree<FeatureVector>(64, 128, 0.2, 0.35, xt.getDistanceMeasure(), "dm.util.ConsoleDebugger", false, "");
		
		BufferedReader in = null;
		
		int numInstances = 0;
		in = new BufferedReader(new FileReader(arffFile));
		boolean data = false;
		String str;
		long xtBuild = 0;
		long xtABuild = 0;
		int instancesStop = Integer.MAX_VALUE;

		Date jetzt = new Date();
		SequDB<FeatureVector> seq = new SequDB<FeatureVector>(xt.getDistanceMeasure()); 
		while ((str = in.readLine()) != null) {
			if(data) {
				if(numInstances % 100 == 0) System.out.println("inst " + numInstances);
				// The check runs before the increment, so the first row is tested as 0 and then
				// labelled with suffix _1; because instancesStop is Integer.MAX_VALUE, only the
				// end of the file stops the loop.
				if(numInstances++ == instancesStop) break;
				
				String[] entry = str.split(" ");
				double values[] = new double[numFeatures];
				
				//Data Cleansing
				double norm = 0.0d;
				// With offset 1 and a row of 66 tokens (id, 64 values, label), i runs from 0 to 63
				// and reads entry[1] to entry[64]; the last token is kept as the class label.
				for(int i = 0; i < entry.length - 1 + offset && i < numFeatures; i++) {
					values[i] = Double.parseDouble(entry[i + offset]);
					norm += values[i] * values[i];
				}
				// An all-zero vector cannot be normalised, so it is dropped and its number is
				// given back to the next row.
				if(norm == 0.0) {
					numInstances--;
					System.err.println("== 0: " + numInstances);
					continue;
				}
				norm = Math.sqrt(norm);
				//L2-Normalise
				for(int i = 0; i < entry.length - 1 && i < numFeatures; i++) {
					values[i] /= norm;
				}

				FeatureVector fv = new FeatureVector(entry[entry.length-1] + "_" + numInstances, values, 0);
				//time building xtree
				long timeNow = System.nanoTime();
				xt.insert(fv);
				xtBuild += System.nanoTime() - timeNow;
				
				seq.insert(fv);
				
				timeNow = System.nanoTime();
				xtAlt.insert(fv);
				xtABuild += System.nanoTime() - timeNow;
			}
			
			// This test comes after the data branch, so the marker line itself is never parsed as
			// a vector, and only these three spellings switch parsing on.
			if(str.startsWith("@data")||str.startsWith("@Data")||str.startsWith("@DATA")) {
				data = true;
			}
		}
		in.close();

		System.out.println("\n#instances: " + xt.getCount() + "; height: " + xt.getXTree().getHeight() + ", root.s()=" + xt.getXTree().getRootEntry().getNode().size() +"; took " + xtBuild*1e-9 + " & " + xtABuild*1e-9 + " s (total: " + Zeit.wieLange(jetzt) + ")");
		int[] numberOfNodes  = xt.getXTree().getNumberOfNodes();
		System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + numberOfNodes[2] + " data nodes");
		
		System.out.println(xtAlt.getNrOfSuperNodes() + " supernodes, " + xtAlt.getNrOfX_TreeNodes() + " xtree nodes; " +
						   "height: " + xtAlt.getHeight() +
						   "; size: " + xtAlt.getCount());
				
		int numAccessed  = 0;
		int numAccessedA = 0;
		
		int instances = 0;
		Iterator<FeatureVector> iterator;
		
		int numMissed = 0;
		
		long timeX = 0;
		long timeS = 0;
		long timeXA = 0;
		
		SummaryItem timeSSummary = new SummaryItem();
		SummaryItem timeXSummary = new SummaryItem();
		SummaryItem pagesXSummary = new SummaryItem();
		
		SummaryItem timeXASummary = new SummaryItem();
		SummaryItem pagesXASummary = new SummaryItem();
		
		iterator = seq.objectIterator();
		while(iterator.hasNext()) {
			FeatureVector fv = iterator.next();
			long timeNow = System.nanoTime();
			List<FeatureVector> xL = xt.kNNQuery(fv, k);
			timeNow = System.nanoTime() - timeNow;
			timeX += timeNow;
			timeXSummary.add(timeNow);
			// Only checked when assertions are enabled.
			assert(timeNow < Double.MAX_VALUE);
			
			instances++;
			if(instances % 100 == 0) System.out.println("i " + instances);
			timeNow = System.nanoTime();
			// The result is thrown away; this call is made only to time the scan.
			seq.kNNQuery(fv, k).size();
			timeNow = System.nanoTime() - timeNow;
			timeS += timeNow;
			timeSSummary.add(timeNow);
			assert(timeNow < Double.MAX_VALUE);
			
			// Read after the XtreeDB query and before the next one, so it belongs to the query
			// just timed.
			numAccessed += xt.getXTree().getNodeAccesses();
			pagesXSummary.add(xt.getXTree().getNodeAccesses());
			
			timeNow = System.nanoTime();
			xtAlt.kNNQuery(fv, k);
			timeNow = System.nanoTime() - timeNow;
			timeXASummary.add(timeNow);
			timeXA += timeNow;
			assert(timeNow < Double.MAX_VALUE);
			
			timeNow = System.nanoTime();
			numAccessedA += xtAlt.getNrOfAccessedX_TreeNodes();
			pagesXASummary.add(xtAlt.getNrOfAccessedX_TreeNodes());
			
			// Each X-tree neighbour with no equal entry in the scan's list counts as one miss, and
			// each missing result below k counts as one more. For k=10, 8 results with 1 not in
			// the scan list gives 2+1=3 misses.
			List<FeatureVector> sL = seq.savekNNQuery(fv, k);
			if(xL.size() < k) {
				numMissed += k - xL.size();
			}
			Iterator xObs = xL.iterator();
			while(xObs.hasNext()) {
				FeatureVector xobj = (FeatureVector) xObs.next();
				boolean found = false;
				Iterator sObs = sL.iterator();
				while(sObs.hasNext()) {
					FeatureVector sobj = (FeatureVector) sObs.next();
					if(sobj.equal(xobj)) {
						found = true;
						break;
					}
				}
				if(!found)
					numMissed++;
			}
		}
		
		System.out.println(k + "-NN queries took " + timeX*1e-9 + " & " + timeXA*1e-9 + " s for the XTree and " + timeS*1e-9 + " s for the sequential scan");
		// Each stored vector is queried once, so dividing by the count gives the average per
		// query.
		System.out.println("had " + ((double) numAccessed / xt.getCount()) + " & " + ((double) numAccessedA / xtAlt.getCount()) + " page acesses per query object");
		System.out.println("             " + SummaryItem.header());
		System.out.println("SequDB Time: " + timeSSummary.toString() + " ns");
		System.out.println("XTree  Time: " + timeXSummary.toString() + " ns");
		System.out.println("#acc. pages: " + pagesXSummary.toString() + " pages");
		System.out.println("XTreeA Time: " + timeXASummary.toString() + " ns");
		System.out.println("#acc. pages: " + pagesXASummary.toString() + " pages");
		// With 1000 objects, k=10 and 50 misses, this gives 50/10000*100 = 0.5%.
		System.out.println("missed " + numMissed + " kNNs (= " + ((double) numMissed/(xtAlt.getCount()*k))*100d + "%)");
	}
	
	public static void main(String[] args) throws IOException {
		String arffFile = "/nfs/infdbs/WissProj/Theseus/Data/kdd08/kdd.arff";
		offset = 1;
		fDBTest(arffFile, 64, 10);
	}	
}
