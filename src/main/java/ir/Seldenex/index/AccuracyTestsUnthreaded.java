package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.XtreeDB;
import dm.data.database.filterDBs.FilterDB;
import dm.data.database.index.xtree.XTree;
import dm.data.database.xforest.XForest;
import dm.data.featureVector.properties.EuclidianDistanceWithPropertyFilter;
import dm.data.featureVector.properties.PropertyFeatureVector;
import dm.util.math.Sampler;

import ir.beldelix.tools.Zeit;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Computes per-class kNN accuracy by querying one object at a time.
 */
public class AccuracyTestsUnthreaded {
	
	private Logger log = Logger.getLogger(AccuracyTestsUnthreaded.class.getName());

	/**
	 * an array containing the classIDs of classes whose objects are not used
	 * as query points
	 */
	private int[] ignoreClasses = new int[0];
		
	/**
	 * The number of worker threads (not used by this unthreaded variant)
	 */
	public int nThreads = 2;
	
	/**
	 * Static and never reset, so it counts queried objects across all instances and calls. It only
	 * drives the log line every 10th object.
	 */
	public static int numCalled = 0;
	
	/**
	 * Get Accuracies by doing a kNN-query for each element in db (if dbSampe is
	 * null) or for each element in dbSample (if dbSample is not null)
	 * 
	 * @param db
	 *            the database to use for kNN-queries
	 * @param k
	 *            the maximum size of the kNN-query result
	 * @param useWildCards
	 *            the probability that a property is removed
	 * @return an accuracy value for each class (map from classID -> accuracy)
	 */
	public <T extends DataObject> Map<Integer,Double> getAccuracies( 
																Database<T> db,
																int k, 
																double useWildCards
															){
		return getAccuracies(db,k,useWildCards,null);
	}
	
		
	/**
	 * Get Accuracies by doing a kNN-query for each element in db (if dbSampe is
	 * null) or for each element in dbSample (if dbSample is not null)
	 * 
	 * @param db
	 *            the database to use for kNN-queries
	 * @param k
	 *            the maximum size of the kNN-query result
	 * @param useWildCards
	 *            the probability that a property is removed
	 * @param dbSample
	 * 			  the elements to use for doing kNN queries (if null, all elements 
	 * 			  in db are used)
	 * @return an accuracy value for each class (map from classID -> accuracy)
	 */
	public <T extends DataObject> Map<Integer,Double> getAccuracies( 
			Database<T> db, 
			int k, 
			double useWildCards,
			List<T> dbSample
		){
		// a map to hold the accuracy sums
		Map<Integer,Double> accuracySumsPerClass = new HashMap<Integer,Double>();
		
		Iterator<T> it;
		// An empty sample is treated the same as a null one, and the whole database is iterated.
		if(dbSample != null && dbSample.size() != 0){
			it = dbSample.iterator();
		}else{
			it = db.objectIterator();
		}
				
		while(it.hasNext()){
			T next = it.next();
			
			// Ignored classes never get a key in the sum map, so they are absent from the returned
			// map.
			if(ignoreClass(next.getClassNr())) continue;
			
			if(useWildCards > 0){
				// missing values for PFVs
				PropertyFeatureVector pfv = (PropertyFeatureVector)next;
				// Candidates are the bits not set in the long set. round(useWildCards * size) of
				// them are sampled, so 0.3 with 10 candidates marks 3 properties unknown.
				Set<Integer> set = PropertyFeatureVector.toSet(~pfv.getLongSet());
				Set<Integer> remainingSet = Sampler.sample((int)Math.round(useWildCards*set.size()), set);
				pfv.setUnknownProperties(remainingSet);
				// The distance measure is shared by the whole database, so its wildcards must be
				// set for this query before kNNQuery runs.
				if(db.getDistanceMeasure() instanceof EuclidianDistanceWithPropertyFilter){
					// propagate to distance func if used
					((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).setWildcards(pfv.getLargeProperties(((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties()));
				}
			}
			
			List<T> neighbours = db.kNNQuery(next, k);
			
			// Unknown properties are cleared after the query so the object is complete again when
			// it appears as a neighbour of later queries.
			if(useWildCards > 0)
				((PropertyFeatureVector)next).getUnknownProperties().clear();
			
			double numHits = 0;
			boolean selfmatch = false;
			int classNr = next.getClassNr();
			// for all close neighbours
			for(T obj: neighbours){
				// The query itself is recognised by primary key and never counted as a hit.
				if(obj.getPrimaryKey().equals(next.getPrimaryKey())){
					selfmatch = true;
				}else{
					if(obj.getClassNr() == classNr){ 
						numHits++;
					}
				}
			}
			// When the query is missing from its own result, the result holds k foreign objects
			// instead of k-1, so one hit is dropped. For example, with k=10 and 10 same-class
			// neighbours the count becomes 9.
			if(!selfmatch && numHits != 0) numHits--; // missed our own object...
			
			// update acc sum for object
			Double prev = accuracySumsPerClass.get(classNr);
			if(prev == null) prev = new Double(0);
			
			accuracySumsPerClass.put(classNr, prev + numHits);
			
			if(++numCalled % 10 == 0)
				log.fine("obj "+ numCalled);
			
		}
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		
		Map<Integer,Integer> classCounts = new HashMap<Integer,Integer>();
		// A non-null but empty sample leaves this map empty. The loop below then uses db member
		// counts instead.
		if(dbSample != null){
			for(T obj : dbSample){
				Integer classID = obj.getClassNr();
				Integer count = classCounts.get(classID);
				if(count == null){
					classCounts.put(classID, 1);
				}else{
					classCounts.put(classID, count+1);
				}
			}
		}
		
		for(int classID : classIDs){
			int classCount = 0;
			if(dbSample == null || dbSample.size() == 0){
				classCount = db.getMemberCount(classID);
			}else{
				classCount = classCounts.get(classID);
			}
			
			// divide is the most hits one query can score: min(classCount-1, k-1). For example, a
			// class of 4 with k=10 gives 3, and a class of 50 gives 9. A class with one member
			// gives 0, and the double division yields Infinity or NaN.
			int divide = classCount - 1;
			if(divide >= k) divide = k-1;
			
			// transform accuracy sum to average accuracy
			Double acc = accuracySumsPerClass.get(classID) / (classCount * divide);
			
			// replace accuracy sum by accuracy
			accuracySumsPerClass.put(classID, acc);
		}
		
		return accuracySumsPerClass;
	}
	
	
	/**
	 * Get Accuracies by doing a kNN-query for each element in db (if dbSampe is
	 * null) or for each element in dbSample (if dbSample is not null)
	 * 
	 * The underlying Xtree of db is used to count node accesses.
	 * 
	 * @param db
	 *            the database to use for kNN-queries
	 * @param k
	 *            the maximum size of the kNN-query result
	 * @param useWildCards
	 *            the probability that a property is removed
	 * @return an accuracy value for each class (map from classID -> accuracy)
	 */
	public <T extends DataObject> Map<Integer,Double> getAccuraciesUsingXtrees( 
			Database<T> db, 
			int k, 
			double useWildCards
	){
		return getAccuraciesUsingXtrees(db,k,useWildCards, null);
	}
		
		
	/**
	 * Get Accuracies by doing a kNN-query for each element in db (if dbSampe is
	 * null) or for each element in dbSample (if dbSample is not null)
	 * 
	 * The underlying Xtree of db is used to count node accesses.
	 * 
	 * @param db
	 *            the database to use for kNN-queries
	 * @param k
	 *            the maximum size of the kNN-query result
	 * @param useWildCards
	 *            the probability that a property is removed
	 * @param dbSample
	 * 			  the elements to use for doing kNN queries (if null, all elements 
	 * 			  in db are used)
	 * @return an accuracy value for each class (map from classID -> accuracy)
	 */
	public <T extends DataObject> Map<Integer,Double> getAccuraciesUsingXtrees( 
			Database<T> db, 
			int k, 
			double useWildCards,
			List<T> dbSample
	){
		// try to retrieve xtree
		XTree xt = null;
		// XTree lookup order: db itself, then a FilterDB's filter DB as an XtreeDB or as an XTree.
		// Without one, the plain variant runs and no node accesses are reported.
		if(db instanceof XTree){
			xt = (XTree)db;
		}
		if(db instanceof FilterDB){
			FilterDB fdb = (FilterDB)db;
			if(fdb.getFilterDB() instanceof XtreeDB){
				xt = ((XtreeDB)fdb.getFilterDB()).getXTree();
			}
			if(fdb.getFilterDB() instanceof XTree){
				xt = (XTree)fdb.getFilterDB();
			}
		}
		
		if(xt == null){
			// do kNN query the usual way...
			return getAccuracies(db, k, useWildCards, dbSample);
		}
		
		// debug
		long numAccessed = 0;
		
		// a map to hold the accuracy sums
		Map<Integer,Double> accuracySumsPerClass = new HashMap<Integer,Double>();
		
		Iterator<T> it;
		if(dbSample != null && dbSample.size() != 0){
			it = dbSample.iterator();
		}else{
			it = db.objectIterator();
		}
				
		while(it.hasNext()){
			T next = it.next();
			
			if(ignoreClass(next.getClassNr())) continue;
			
			if(useWildCards > 0){
				// missing values for PFVs
				PropertyFeatureVector pfv = (PropertyFeatureVector)next;
				Set<Integer> set = PropertyFeatureVector.toSet(~pfv.getLongSet());
				Set<Integer> remainingSet = Sampler.sample((int)Math.round(useWildCards*set.size()), set);
				pfv.setUnknownProperties(remainingSet);
				if(xt.getDistanceMeasure() instanceof EuclidianDistanceWithPropertyFilter){
					// propagate to distance func if used
					((EuclidianDistanceWithPropertyFilter)xt.getDistanceMeasure()).setWildcards(pfv.getLargeProperties(((EuclidianDistanceWithPropertyFilter)xt.getDistanceMeasure()).numProperties()));
				}
			}
			
			List<T> neighbours = db.kNNQuery(next, k);
			
			if(useWildCards > 0)
				((PropertyFeatureVector)next).getUnknownProperties().clear();
			
			// collect statistics about used nodes for later output
			numAccessed += xt.getNodeAccesses();
			
			double numHits = 0;
			boolean selfmatch = false;
			int classNr = next.getClassNr();
			// for all close neighbours
			for(T obj: neighbours){
				if(obj.getPrimaryKey().equals(next.getPrimaryKey())){
					selfmatch = true;
				}else{
					if(obj.getClassNr() == classNr){ 
						numHits++;
					}
				}
			}
			if(!selfmatch && numHits != 0) numHits--; // missed our own object...
			
			// update acc sum for object
			Double prev = accuracySumsPerClass.get(classNr);
			if(prev == null) prev = new Double(0);
			
			accuracySumsPerClass.put(classNr, prev + numHits);
			
			if(++numCalled % 10 == 0)
				log.fine("obj "+ numCalled);
			
		}
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		
		Map<Integer,Integer> classCounts = new HashMap<Integer,Integer>();
		if(dbSample != null){
			for(T obj : dbSample){
				Integer classID = obj.getClassNr();
				Integer count = classCounts.get(classID);
				if(count == null){
					classCounts.put(classID, 1);
				}else{
					classCounts.put(classID, count+1);
				}
			}
		}
		
		for(int classID : classIDs){
			int classCount = 0;
			if(dbSample == null || dbSample.size() == 0){
				classCount = db.getMemberCount(classID);
			}else{
				classCount = classCounts.get(classID);
			}
			
			int divide = classCount - 1;
			if(divide >= k) divide = k-1;
			
			// transform accuracy sum to average accuracy
			Double acc = accuracySumsPerClass.get(classID) / (classCount * divide);
			
			// replace accuracy sum by accuracy
			accuracySumsPerClass.put(classID, acc);
		}
		
		// print debug output
		System.out.println((numAccessed / (dbSample != null && dbSample.size() != 0 ? dbSample.size() : db.getCount())) + " nodes accessed");
		
		return accuracySumsPerClass;
	}
	
	
	/**
	 * Get Accuracies by doing a kNN-query for each element in db (if dbSampe is
	 * null) or for each element in dbSample (if dbSample is not null)
	 * 
	 * @param db
	 *            the database to use for kNN-queries
	 * @param k
	 *            the maximum size of the kNN-query result
	 * @param useWildCards
	 *            the probability that a property is removed
	 * @return an accuracy value for each class (map from classID -> accuracy)
	 */
	public <T extends DataObject> Map<Integer,Double> getMIAccuracies( 
			Database<MultiInstanceObject<T>> db, 
			int k, 
			double useWildCards
		){
		return getMIAccuracies(db,k,useWildCards,null);
	}
	
		
	/**
	 * Get Accuracies by doing a kNN-query for each element in db (if dbSampe is
	 * null) or for each element in dbSample (if dbSample is not null)
	 * 
	 * @param db
	 *            the database to use for kNN-queries
	 * @param k
	 *            the maximum size of the kNN-query result
	 * @param useWildCards
	 *            the probability that a property is removed
	 * @param dbSample
	 * 			  the elements to use for doing kNN queries (if null, all elements 
	 * 			  in db are used)
	 * @return an accuracy value for each class (map from classID -> accuracy)
	 */
	public <T extends DataObject> Map<Integer,Double> getMIAccuracies( 
			Database<MultiInstanceObject<T>> db, 
			int k, 
			double useWildCards,
			List<MultiInstanceObject<T>> dbSample
		){
		// a map to hold the accuracy sums
		Map<Integer,Double> accuracySumsPerClass = new HashMap<Integer,Double>();
		
		Iterator<MultiInstanceObject<T>> it;
		if(dbSample != null && dbSample.size() != 0){
			it = dbSample.iterator();
		}else{
			it = db.objectIterator();
		}
		
		// Instances of every bag are queried against the flat instance database, not against bags.
		Database<T> dbInsts = (Database) MultiInstanceObject.resolveDB(db);
				
		while(it.hasNext()){
			MultiInstanceObject<T> next = it.next();
			
			if(ignoreClass(next.getClassNr())) continue;
			
			int classNr = next.getClassNr();
			
			double numHits = 0;
			
			for(T nextInst : next.instances()){
			
				double tempHits = 0;
				
				if(useWildCards > 0){
					// missing values for PFVs
					PropertyFeatureVector pfv = (PropertyFeatureVector)nextInst;
					Set<Integer> set = PropertyFeatureVector.toSet(~pfv.getLongSet());
					Set<Integer> remainingSet = Sampler.sample((int)Math.round(useWildCards*set.size()), set);
					pfv.setUnknownProperties(remainingSet);
					if(dbInsts.getDistanceMeasure() instanceof EuclidianDistanceWithPropertyFilter){
						// propagate to distance func if used
						((EuclidianDistanceWithPropertyFilter)dbInsts.getDistanceMeasure()).setWildcards(pfv.getLargeProperties(((EuclidianDistanceWithPropertyFilter)dbInsts.getDistanceMeasure()).numProperties()));
					}
				}
				
				List<T> neighbours = dbInsts.kNNQuery(nextInst, k);
				
				if(useWildCards > 0)
					((PropertyFeatureVector)nextInst).getUnknownProperties().clear();
				
				boolean selfmatch = false;
				// for all close neighbours
				for(T obj: neighbours){
					if(obj.getPrimaryKey().equals(next.getPrimaryKey())){
						selfmatch = true;
					}else{
						if(obj.getClassNr() == classNr){ 
							tempHits++;
						}
					}
				}
				
				numHits+= tempHits;
				
				// Applies the same self-match correction as the single-instance version, once per
				// instance.
				if(!selfmatch && tempHits != 0) numHits--; // missed our own object...
				
			}
			
			// update acc sum for object
			Double prev = accuracySumsPerClass.get(classNr);
			if(prev == null) prev = new Double(0);
			
			// Each bag adds its hits averaged over its instances. A bag with no instances adds
			// NaN.
			accuracySumsPerClass.put(classNr, prev + numHits/next.instances().size());
			
			if(++numCalled % 10 == 0)
				log.fine("obj "+ numCalled);
			
		}
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		
		Map<Integer,Integer> classCounts = new HashMap<Integer,Integer>();
		if(dbSample != null){
			for(MultiInstanceObject<T> obj : dbSample){
				Integer classID = obj.getClassNr();
				Integer count = classCounts.get(classID);
				if(count == null){
					classCounts.put(classID, 1);
				}else{
					classCounts.put(classID, count+1);
				}
			}
		}
		
		for(int classID : classIDs){
			int classCount = 0;
			if(dbSample == null || dbSample.size() == 0){
				classCount = db.getMemberCount(classID);
			}else{
				classCount = classCounts.get(classID);
			}
			
			int divide = classCount - 1;
			if(divide >= k) divide = k-1;
			
			// transform accuracy sum to average accuracy
			Double acc = accuracySumsPerClass.get(classID) / (classCount * divide);
			
			// replace accuracy sum by accuracy
			accuracySumsPerClass.put(classID, acc);
		}
		
		return accuracySumsPerClass;
	}
	
	
	
	/**
	 * returns true if this class should be ignored, i.e., classID is in
	 * ignoreClasses
	 */
	private boolean ignoreClass(int classNr){
		// An empty ignoreClasses array ignores nothing.
		for(int c : ignoreClasses){
			if(c == classNr) return true;
		}
		return false;
	}

	/**
	 * Positional args: input file, xforest prefix, k, EXTEND_K_BY, STOP_NUM_INSTANCES, nThreads.
	 * Each one is read only when all earlier ones are given.
	 */
	public static void main(String[] args) throws IOException {
		
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
		String saveXForestTo = "C:/WORK/Theseus/Experimente/Caltech5oeC/xf";
		
		XForest.EXTEND_K_BY = 25;
		int k = 10;
		
		AccuracyTestsUnthreaded accTest = new AccuracyTestsUnthreaded();
		
		if(args.length != 0){
			filename = args[0];
		}
		if(args.length >= 2){
			saveXForestTo = args[1];
		}
		if(args.length >= 3){
			k = Integer.parseInt(args[2]);
		}
		if(args.length >= 4){
			XForest.EXTEND_K_BY = Integer.parseInt(args[3]);
		}
		if(args.length >= 5){
			XForest.STOP_NUM_INSTANCES = Integer.parseInt(args[4]);
		}
		if(args.length >= 6){
			accTest.nThreads = Integer.parseInt(args[5]);
		}
		
		
		
		Date jetzt = new Date();
		// The load path has STOP_NUM_INSTANCES appended, so argument parsing must come before this
		// call.
		XForest dbs = XForestTests.loadXForest(saveXForestTo + XForest.STOP_NUM_INSTANCES, 0, filename);
		System.out.println("loading took " + Zeit.wieLange(jetzt));
		
		jetzt = new Date();
		// useWildCards is 0, so no property is removed and objects need not be
		// PropertyFeatureVectors.
		Map<Integer, Double> accsPerClass = accTest.getAccuracies(dbs, k, 0);
		
		// compute mean of accs (in case accsPerClass has more than one key...):
		double mean = 0;
		
		System.out.println("class:\taccuracy");
		for(Iterator<Map.Entry<Integer, Double>> iterator = accsPerClass.entrySet().iterator(); iterator.hasNext();){
			Map.Entry<Integer, Double> entry = iterator.next();
			System.out.println(entry.getKey() + ":\t" + entry.getValue());
			mean += entry.getValue();
		}
		// Unweighted mean over classes. Class sizes do not affect it.
		System.out.println("mean accuracy: " + (mean / accsPerClass.size()));
		System.out.println("took " + Zeit.wieLange(jetzt));
	}
	
}
