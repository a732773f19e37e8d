/*
 * Wraps each multi-instance object of a loaded database in a MultiInstanceIndex backed by its own
 * X-tree. It then times distance computations over all pairs of these objects, once with the plain
 * SMD and four times with IndexSMD, for aknnOption values 0 to 3. main loads an ARFF file,
 * overrides the tree settings and calls runtimeTests. runtimeTests builds the index database
 * through transformMIODB and getMII, then hands it to runtimeTest once per measure. The public
 * fields are shared configuration, read when trees and measures are created, so they must be set
 * before runtimeTests runs. smdTest prints the five distances for one pair side by side.
 */
package experiments.mt.aknn;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.IndexSMD;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceIndex;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.beldelix.tools.Zeit;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.LogManager;

/**
 * Test class for the Index-SMD.  
 * 
 *
 */
public class SMDIndexTest {
	
	/**
	 * getMII passes this, together with m, dim, maxO and minFO, to each XTree constructor, and
	 * prints it as maxE.
	 */
	public int M = 10;
	public int m = 4;
	public int minFO = 1;
	/**
	 * getMII hands this to setReInsert on every new tree.
	 */
	public int rI = 3;
	public int dim = 128;
	public double maxO = 0.2;
	
	/**
	 * A squared Euclidean distance shared by every tree, the SMD and each IndexSMD built here.
	 */
	public DistanceMeasure<FeatureVector> dm_2 = new SqEuclidianDistance<FeatureVector>();

	/**
	 * Given to IndexSMD; for any value other than 1, runtimeTests skips the plain SMD run.
	 */
	public int k = 1;
	
	public boolean VERBOSE = true;
	
	/**
	 * Runtime tests with various distance measures.
	 * 
	 * @param miodb
	 */
	public void runtimeTests(Database<MultiInstanceObject<FeatureVector>> miodb) throws IOException{
		// build indexes
		Date jetzt = new Date();
		// Builds all trees before any timer for a measure starts, so the measure timings exclude
		// tree construction.
		Database<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> db = transformMIODB(miodb);
		System.out.println("indexes built after "+ir.beldelix.tools.Zeit.wieLange(jetzt));
		
		// SMD
		if (k == 1) {
			// no need to run the SMD for the kNN variant
			System.out.print("SMD:\t");
			jetzt = new Date();
			runtimeTest(db, new SMD<FeatureVector>(dm_2));
			System.out.println("took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
		}
		
		// ISMD0
		IndexSMD<FeatureVector,MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> iSMD 
		= new IndexSMD<FeatureVector,MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>>(dm_2, k);
		System.out.print("ISMD0:\t");
		jetzt = new Date();
		runtimeTest(db, iSMD);
		System.out.println("took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
			
		// ISMD1
		System.out.print("ISMD1:\t");
		iSMD.aknnOption = 1;
		jetzt = new Date();
		runtimeTest(db, iSMD);
		System.out.println("took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
		
		// ISMD2
		System.out.print("ISMD2:\t");
		iSMD.aknnOption = 2;
		jetzt = new Date();
		runtimeTest(db, iSMD);
		System.out.println("took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
		
		// ISMD3
		System.out.print("ISMD3:\t");
		iSMD.aknnOption = 3;
		jetzt = new Date();
		runtimeTest(db, iSMD);
		System.out.println("took "+ir.beldelix.tools.Zeit.wieLange(jetzt));
	}
	/**
	 * Pairwise create-pairs-test on all instances in the set.
	 * @param db
	 * @param measure
	 */
	public void runtimeTest(Database<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> db, MIDistanceMeasure<? super MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> measure){
		// i is the outer object's position and j the inner one's. Skipping j < i visits each
		// unordered pair once, self pairs included. With 3 objects that gives (0,0), (0,1), (0,2),
		// (1,1), (1,2) and (2,2), which is n(n+1)/2 = 6 calls. This relies on objectIterator
		// returning the same order each time.
		int i = 0, j;
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii1, mii2;
		for (Iterator<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> iter = db.objectIterator(); iter.hasNext(); ){
			mii1 = iter.next();
			j = 0;
			for (Iterator<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> iter2 = db.objectIterator(); iter2.hasNext(); ){
				mii2 = iter2.next(); 
				if (j++ < i) continue;
				// The result is thrown away; only the time these calls take matters to the caller.
				measure.distance(mii1, mii2);
			}
			i++;
		}
	}
	
	/**
	 * debug tests on SMDs of various versions/ options
	 * 
	 * @param mio1
	 * @param mio2
	 */
	public void smdTest(MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mio1, MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mio2){
		double smd = new SMD<FeatureVector>(dm_2).distance(mio1, mio2);
		IndexSMD<FeatureVector,MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> iSMD 
				= new IndexSMD<FeatureVector,MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>>(dm_2, k);
		
		// The same IndexSMD object is reused with its option changed, so the five values compare
		// versions on one pair.
		double smdI0 = iSMD.distance(mio1, mio2);
		
		iSMD.aknnOption = 1;
		double smdI1 = iSMD.distance(mio1, mio2);
		
		iSMD.aknnOption = 2;
		double smdI2 = iSMD.distance(mio1, mio2);
		
		iSMD.aknnOption = 3;
		double smdI3 = iSMD.distance(mio1, mio2);
		
		System.out.println(String.format(Locale.ENGLISH, "SMDs: %.4f, %.4f, %.4f, %.4f, %.4f", smd, smdI0, smdI1, smdI2, smdI3));
	}
	
	
	/**
	 * Transforms the underlying data objects into MI-index-objects, i.e. builds objects with an X-tree.
	 * 
	 * @param miodb
	 * @return
	 * @throws IOException
	 */
	public SequDB<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> transformMIODB(Database<MultiInstanceObject<FeatureVector>> miodb) throws IOException{
		// The database gets an IndexSMD over dm_2 built without k. Objects are inserted in the
		// input iterator's order.
		SequDB<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>> miidb = new SequDB<MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>>(new IndexSMD(dm_2));
		for (Iterator<MultiInstanceObject<FeatureVector>> iter = miodb.objectIterator(); iter.hasNext();)
			miidb.insert(getMII(iter.next()));
		
		return miidb;
	}
	
	
	/**
	 * Creates an multi-instance X-Tree object, containing all instances within mio.
	 * @param mio
	 * @return
	 */
	public MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> getMII(MultiInstanceObject<FeatureVector> mio) throws IOException{
		// The fields are read at call time, so overrides made in main apply to every tree built
		// afterwards.
		XTree<FeatureVector> xt = new XTree<FeatureVector>(m, M, dim, maxO, minFO, dm_2);
		xt.setReInsert(rI);
		
		// The start time is taken after the empty tree exists, so the printed time covers only
		// building the MultiInstanceIndex around it.
		Date jetzt = new Date();
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii = new MultiInstanceIndex<FeatureVector,XTree<FeatureVector>>(mio, xt);
		
		if (VERBOSE) {
			// Entries 0, 1 and 2 are printed as directory nodes, supernodes and data nodes.
			int[] dirDat = xt.getNumberOfNodes();
			System.out.println("#instances: "+xt.getCount()+"; height: "+xt.getHeight()+", dim: "+xt.getDimensionality()+", maxE: "+M+
							"; #directory nodes: "+dirDat[0]+", #supernodes: "+dirDat[1]+", #data nodes: "+dirDat[2]+"; took "+Zeit.wieLange(jetzt));
		}
		return mii;
	}
	
	
	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// The path is relative to the working directory; a missing file throws an IOException out
		// of main.
		java.util.logging.LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		SMDIndexTest sit = new SMDIndexTest();
		// These overrides must come before runtimeTests, because getMII reads them when it builds
		// each tree.
		sit.M = 25;
		sit.m = 10;
		sit.rI = 8;
		sit.minFO = 8;
		sit.dim = 10;
		
		// sit.dim goes to the reader here and, through getMII, to every XTree.
		Database<MultiInstanceObject<FeatureVector>> midb = MIArffReader.loadMISeqDB(
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff",
				10000, sit.dim, new SMD<FeatureVector>(new SqEuclidianDistance<FeatureVector>()));
		System.out.println("DBSize = "+midb.getCount());
		
		sit.runtimeTests(midb);
		
		System.exit(0);
		
		Iterator<MultiInstanceObject<FeatureVector>> it = midb.objectIterator();
		MultiInstanceObject<FeatureVector> mio1 = it.next();
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii1 = sit.getMII(mio1);
		
		MultiInstanceObject<FeatureVector> mio2 = it.next();
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii2 = sit.getMII(mio2);
		sit.smdTest(mii1, mii2);
		
		MultiInstanceObject<FeatureVector> mio3 = it.next();
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii3 = sit.getMII(mio3);
		sit.smdTest(mii1, mii3);
		sit.smdTest(mii2, mii3);

		MultiInstanceObject<FeatureVector> mio4 = it.next();
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii4 = sit.getMII(mio4);
		sit.smdTest(mii1, mii4);
		sit.smdTest(mii2, mii4);
		sit.smdTest(mii3, mii4);
		
		MultiInstanceObject<FeatureVector> mio5 = it.next();
		MultiInstanceIndex<FeatureVector,XTree<FeatureVector>> mii5 = sit.getMII(mio5);
		sit.smdTest(mii1, mii5);
		sit.smdTest(mii2, mii5);
		sit.smdTest(mii3, mii5);
		sit.smdTest(mii4, mii5);
		
		System.out.println("SELF:");
		sit.smdTest(mii1, mii1);
		sit.smdTest(mii2, mii2);
		sit.smdTest(mii3, mii3);
		sit.smdTest(mii4, mii4);
		sit.smdTest(mii5, mii5);
		
		
		
	}

}
