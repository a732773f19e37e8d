/*
 * Builds BinTree indexes over the outer and inner sets of a TestRun and answers
 * k-nearest-neighbour questions with them, writing timing and cost figures back into the TestRun.
 * prepareBinTree picks one set, derives its distance measure and dimension, optionally computes a
 * bounding box with initMBR, and hands everything to initBT, which loads the tree. executeRun
 * joins an outer tree against an inner tree in one call, while executeSequentialRun sends one kNN
 * query per outer object to the inner tree. The static flags are read on every call and steer all
 * of these paths.
 */
package dm.data.database.bintree;

import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.sstree.test.TestRun;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.tools.Zeit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExecuteBinTreeAKNNTests {

	/**
	 * When true, initBT recalculates the tree's MBRs once, after every vector has been inserted.
	 */
	public static boolean UPDATE_MBRS = true;
	/**
	 * When true, the tree starts from a bounding box covering the data, so initBT must receive a
	 * non-null MBR.
	 */
	public static boolean FIXED_INIT = true;
	public static boolean USE_NXNDIST = true;
	public static boolean VERBOSE = false;

	public static BinTree<FeatureVector> initBT(int numFeatures, int maxPageSize, Iterator<FeatureVector> it, DistanceMeasure<FeatureVector> dm){
		return initBT(numFeatures, maxPageSize, it, dm, null);
		
	}
	
	/**
	 * Consumes the iterator fully, so the caller must supply a fresh one.
	 */
	public static BinTree<FeatureVector> initBT(int numFeatures, int maxPageSize, Iterator<FeatureVector> it, DistanceMeasure<FeatureVector> dm, MBR initialMBR){
		BinTree<FeatureVector> bt;
		if(FIXED_INIT) {
			if(initialMBR == null) {
				throw new IllegalArgumentException("cannot initialize BinTree with null MBR");
			}
			bt = new BinTree<FeatureVector>(numFeatures, maxPageSize, dm, initialMBR);
		} else {
			bt = new BinTree<FeatureVector>(numFeatures, maxPageSize, dm);
		}
        Date jetzt = new Date();
        int numInsts = 0;
        while(it.hasNext()) {
        	numInsts++;
			FeatureVector fv = it.next();
			bt.insert(fv);
		}
        if(UPDATE_MBRS)
        	bt.calculateMBRs();
		
		if(VERBOSE) {
			System.out.println("#instances: "+numInsts+"; height: "+bt.getDepth()+", dim: "+bt.getDim()+", maxE: "+bt.getMaxEntries()+"; took "+Zeit.wieLange(jetzt));

			int[] dirDat = bt.numNodes();
			System.out.println("#directory nodes: "+dirDat[0]+", #data nodes: "+dirDat[1]);
		}
		
		// The tree's nxn-distance setting is applied only after loading and MBR updates are
		// finished.
		bt.setNxnDist(USE_NXNDIST);
		return bt;
	}
	
	/**
	 * Both bound arrays start at zero, so the box always contains the origin. For example, if
	 * every value lies in [2,5], the result is [0,5] in that dimension. Each vector must have at
	 * least dim values.
	 */
	public static MBR initMBR(Iterator<FeatureVector> it, int dim) {
		double lbs[] = new double[dim];
    	double ubs[] = new double[dim];
    	while(it.hasNext()) {
			FeatureVector fv = it.next();
			for(int i=0; i<ubs.length; i++) {
				if(fv.values[i] > ubs[i]) 
					ubs[i] = fv.values[i];
				if(fv.values[i] < lbs[i]) 
					lbs[i] = fv.values[i];
			}
		}
    	return new MBR(lbs, ubs);
	}

	@SuppressWarnings("unchecked")
	public static BinTree<FeatureVector> prepareBinTree(TestRun stats, int maxPageSize, boolean innerSet){
		Iterator<FeatureVector> it = null;
        DistanceMeasure<FeatureVector> dm;
        int dim;
        MBR mbr = null;

        Object set = stats.getOuterSet();
        if(innerSet) {
        	set = stats.getInnerSet();
        }
        
        if(set instanceof Database<?>) {
        	Database<FeatureVector> db = (Database<FeatureVector>) set;
        	dm = (DistanceMeasure<FeatureVector>) db.getDistanceMeasure();
        	// Reads the first object only to get the dimension; the iterator used here is then
        	// discarded.
        	dim = ((FeatureVector) db.objectIterator().next()).values.length;
        	// initMBR exhausts this iterator, so a new one is taken afterwards for loading the
        	// tree.
        	it = db.objectIterator();
        	if(FIXED_INIT) {
        		mbr = initMBR(it, dim);
        	}
        	it = db.objectIterator();
        } else if(set instanceof Collection<?>) {
        	Collection<FeatureVector> objects = (Collection<FeatureVector>) set;
        	dm = new EuclidianDistance<FeatureVector>();
        	// On an empty collection, next() throws NoSuchElementException before any tree is
        	// built.
        	dim = objects.iterator().next().values.length;
        	it = objects.iterator();
        	if(FIXED_INIT) {
        		mbr = initMBR(it, dim);
        	}
        	it = objects.iterator();
        } else {
        	throw new IllegalArgumentException("Cannot deal with type "+set.getClass().getName()+" of "+((innerSet) ? "inner set" : "outer set"));
        }

        return initBT(dim, maxPageSize, it, dm, mbr);
	}
	
	public static void executeRun(TestRun stats) {
		// Uses a default page size of 8.
		executeRun(stats, 8);
	}
	
	public static void executeRun(TestRun stats, int maxPageSize) {
        BinTree<FeatureVector> btOuter = prepareBinTree(stats, maxPageSize, false);
        BinTree<FeatureVector> btInner = prepareBinTree(stats, maxPageSize, true);
        // The join takes the inner tree as its argument and records its statistics in stats.
        btOuter.kNNJoin(btInner, stats.getK(), stats);

		if(VERBOSE){
			System.out.println("DONE: "+stats.toString());
		}
	}
	

	
	@SuppressWarnings("unchecked")
	public static void executeSequentialRun(TestRun stats, int maxPageSize) {
		BinTree<FeatureVector> btInner = prepareBinTree(stats, maxPageSize, true);
        Iterator<FeatureVector> iterator;
        if(stats.getOuterSet() instanceof Database) {
        	iterator = ((Database<FeatureVector>)stats.getOuterSet()).objectIterator();
        } else {
        	// Any outer set that is not a Database is assumed to be Iterable, unlike
        	// prepareBinTree, which requires a Collection.
        	iterator = ((Iterable<FeatureVector>)stats.getOuterSet()).iterator();
        }
        
        stats.startMeasurement();
    	long[] accumulativeCounts = new long[2];
    	long[] counters = new long[3];
        Map<String, Collection<FeatureVector>> res = new HashMap<String, Collection<FeatureVector>>();
        while(iterator.hasNext()) {

        	// The counters are reset before each query, so they hold only that query's costs
        	// before being added to the totals.
        	Arrays.fill(counters, 0);
        	FeatureVector dObj = iterator.next();
        	List<FeatureVector> kNN = btInner.kNNQuery(dObj, stats.getK(), counters);
        	accumulativeCounts[0] += counters[0] + counters[1]; //page accesses
        	accumulativeCounts[1] += counters[2]; //distanceCalculations
        	// Neighbour lists are keyed by primary key, so outer objects that share a key
        	// overwrite each other's results.
        	res.put(dObj.getPrimaryKey(), kNN);
        }
        stats.endMeasurement();
        stats.setPageAccessesInnerSet(accumulativeCounts[0]);
        stats.setDistanceCalculations(accumulativeCounts[1]);
        // The map is stored only if the caller preset a result whose class HashMap can be assigned
        // to; otherwise the collected neighbours are discarded.
        if(stats.getResult() != null && stats.getResult().getClass().isAssignableFrom(res.getClass())) {
        	stats.setResult(res);
        }

		if(VERBOSE){
			System.out.println("DONE: "+stats.toString());
		}
	}
}
