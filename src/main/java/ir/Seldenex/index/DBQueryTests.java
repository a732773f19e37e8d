package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.XtreeDB;
import dm.data.database.filterDBs.FilterDB;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.properties.DMPlusPropertyDM;
import dm.data.featureVector.properties.EuclidianDistanceWithPropertyFilter;
import dm.data.featureVector.properties.PropertyFeatureVector;
import dm.util.math.Sampler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A class holding test routines for checking query result quality
 * 
 *
 */
public class DBQueryTests {

	private Logger log = Logger.getLogger(DBQueryTests.class.getName());
	/**
	 * Classes listed here are skipped as query objects. With the empty initial array, every class
	 * is evaluated.
	 */
	private int[] ignoreClasses = new int[0];
	public int nThreads = 2;
	/**
	 * Shared by all instances and all accuracy methods. It counts evaluated query objects so the
	 * log line appears every tenth one.
	 */
	public static int numCalled = 0;
	
	/**
	 * When issuing wildcard queries, this ratio of the object's own properties is additionally
	 * turned into wildcard properties. Must be in [0,1].
	 */
	public static double wildcardsRatioForPositives = 0.9;

	/**
	 * Returns the accuracies for the different classes available in the database.
	 * @param db the database to compute accuracies for.
	 * @param k 
	 * @param useWildCards 
	 * @return hashmap class integer and accuracy
	 */
	public <T extends DataObject> Map<Integer, Double> getAccuracies(Database<T> db, int k,
			double useWildCards) {
		// A null sample means the whole database is queried.
		return getAccuracies(db, k, useWildCards, null);
	}
	

	/**
	 * Returns the accuracies for the different classes available in the database.
	 * @param db the database to compute accuracies for.
	 * @param k the number of nearest neighbors to consider for the accuracy
	 * @param dbSample if not null, only consider objects from this sample for calculations
	 * @param useWildCards wildcard ratio for negative elements
	 * @return hashmap class integer and accuracy
	 */
	public <T extends DataObject> Map<Integer, Double> getAccuracies(Database<T> db, int k,
			double useWildCards, List<T> dbSample) {
		// Per class, this first sums the same-class hits in each query object's kNN result, with
		// the query itself excluded. Then it turns each sum into a ratio of the hits that could be
		// achieved.
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		
		// Only the upper bound of the negative ratio is checked. Any value <= 0 simply disables
		// the wildcard branch below.
		if(useWildCards > 1)
			throw new IllegalArgumentException("Wildcard ratio for negative elements must be in [0,1], is "+useWildCards);
		if(wildcardsRatioForPositives > 1 || wildcardsRatioForPositives < 0)
			throw new IllegalArgumentException("Wildcard ratio for positive elements must be in [0,1], is "+wildcardsRatioForPositives);
		
		Iterator<T> it;
		// An empty sample is treated like no sample, so the whole database is queried.
		if(dbSample == null || dbSample.size() == 0)
			it = db.objectIterator();
		else
			it = dbSample.iterator();
		
		while (it.hasNext()) {
			T obj = it.next();
			if(ignoreClass(obj.getClassNr()))
				continue;
			
			System.out.println("query object: "+obj.getPrimaryKey()+" of class "+obj.getClassNr());
			
			// The query object itself is modified: sampled properties are marked unknown for this
			// one query. For example, a complement of 20 at ratio 0.5 marks 10 of them, and 30 own
			// properties at 0.9 add round(27) = 27 more.
			if(useWildCards > 0) {
				// wildcard queries
				PropertyFeatureVector pfv = (PropertyFeatureVector) obj;
				// This needs obj to be a PropertyFeatureVector and the measure an
				// EuclidianDistanceWithPropertyFilter, otherwise the casts throw
				// ClassCastException.
				Set<Integer> set = pfv.getLargeProperties(
						((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties()).getComplementSet();
				
				System.out.println("long set: " + pfv.getPropertySet().size() + ", complement: " + set.size()
						+ " LP.s()=" + ((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties());
				Set<Integer> remainingSet = Sampler.sample((int) Math.round(useWildCards * set.size()), set);
				if(wildcardsRatioForPositives != 0)
					remainingSet.addAll(Sampler.sample((int) Math.round(pfv.getPropertySet().size() * wildcardsRatioForPositives), pfv.getPropertySet()));
				
				pfv.setUnknownProperties(remainingSet);				
				
				// Here the wildcards are passed to the measure only when it is a DMPlusPropertyDM.
				if (db.getDistanceMeasure() instanceof DMPlusPropertyDM) {
					((DMPlusPropertyDM)db.getDistanceMeasure()).setWildcards(pfv.getLargeProperties(
							((DMPlusPropertyDM)db.getDistanceMeasure()).numProperties()));
				}
			}
			List<T> neighbours = db.kNNQuery(obj, k);
			double numHits = 0;
			boolean selfmatch = false;
			int classNr = obj.getClassNr();
			
			System.out.print(k + "-NN size: " + neighbours.size() + "\t");
			Iterator<T> iterator = neighbours.iterator();
			while (iterator.hasNext()) {
				T current = iterator.next();
				// The query object is recognised by primary key. It is neither counted as a hit
				// nor printed.
				if(current.getPrimaryKey().equals(obj.getPrimaryKey())) {
					selfmatch = true;
				}
				else {
					System.out.print(" " + current.getClassNr());
					if (current.getClassNr() == classNr)
						numHits++;
				}
			}
			// The distances printed here still use the unknown properties set above, because they
			// are cleared only afterwards.
			Iterator<T> it2 = neighbours.iterator();
			while (it2.hasNext()) {
				T current = it2.next();
				System.out.print(" "+current.getPrimaryKey() +":"+db.getDistanceMeasure().distance(obj, current));
			}
			
			// Clearing the marks lets the object be compared with all its properties when it later
			// appears as a neighbour or query.
			if(useWildCards > 0)
				((PropertyFeatureVector) obj).getUnknownProperties().clear();
			
			// the index may return the query object itself; if it was not recognized
			// by its key, one of the hits is assumed to be the query object and is subtracted
			if (selfmatch || numHits == 0) {
				// nothing to do! NumHits already correct
			} else {
				numHits--;
			}
			
			// The first query object of a class starts its sum at zero.
			Double prev = accuracySumsPerClass.get(classNr);
			if (prev == null) {
				prev = new Double(0);
			}
			System.out.println("\nnumHits: " + numHits + " (" + prev + ")");
			accuracySumsPerClass.put(classNr, prev + numHits);

			numCalled ++;
			if (numCalled % 10 == 0)
				log.fine("obj"+" "+numCalled);
		}
		
		//
		// divide each accuracy sum by the number of objects in that class
		// times the number of hits possible per query
		//
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		// Counts are only built from the sample; without one, the database member counts are used
		// below.
		Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
		if (dbSample != null) {
			// need to count class membership, since dbSample is used for division
			for (T dataObject : dbSample) {
				Integer classID = dataObject.getClassNr();
				Integer count = classCounts.get(classID);
				if (count == null)
					classCounts.put(classID, 1);
				else 
					classCounts.put(classID, count + 1);
			}
		}
		for (int classID : classIDs) {
			int classCount = 0;
			if (dbSample != null && dbSample.size() != 0) {
				classCount = classCounts.get(classID);
			} else {
				classCount = db.getMemberCount(classID);
			}
			
			// Example with k=10: a class of 50 gives divide 9, so a sum of 360 becomes 360/(50*9)
			// = 0.8. A class of 5 gives divide 4, its four other members.
			int divide = classCount - 1; 			// other members of the class, without the query object
			if (divide >= k) { 						// at most k-1 of them can be found
				divide = k - 1;
			}
			
			// The product is int arithmetic, and the division is done in double because the sum is
			// a Double.
			Double acc = accuracySumsPerClass.get(classID)/(classCount*divide);
			accuracySumsPerClass.put(classID, acc);
		}
		return accuracySumsPerClass;
	}
	
	

	/**
	 * Returns the accuracies for the different classes available in the database,
	 * using an Xtree for kNN computations.
	 * 
	 * @param db the database to compute accuracies for.
	 * @param k
	 * @param useWildCards wildcard ratio for negative elements
	 * @return hashmap class integer and accuracy
	 */
	public <T extends DataObject> Map<Integer, Double> getAccuraciesUsingXtrees(Database<T> db, int k,
			double useWildCards) {
		return getAccuraciesUsingXtrees(db, k, useWildCards, null);
	}
	
	/**
	 * Returns the accuracies for the different classes available in the database,
	 * using an Xtree for kNN computations.
	 * 
	 * @param db the database to compute accuracies for.
	 * @param k
	 * @param dbSample if not null, only consider objects from this sample for calculations
	 * @param useWildCards wildcard ratio for negative elements
	 * @return hashmap class integer and accuracy
	 */
	@SuppressWarnings("unchecked")
	public <T extends DataObject> Map<Integer, Double> getAccuraciesUsingXtrees(Database<T> db, int k,
			double useWildCards, List<T> dbSample) {
		if(useWildCards > 1)
			throw new IllegalArgumentException("Wildcard ratio for negative elements must be in [0,1], is "+useWildCards);
		if(wildcardsRatioForPositives > 1 || wildcardsRatioForPositives < 0)
			throw new IllegalArgumentException("Wildcard ratio for positive elements must be in [0,1], is "+wildcardsRatioForPositives);
		
		// The XTree is looked up only to read node-access counts; the kNN queries still go through
		// db.
		XTree xt = null;
		if (db instanceof XTree)
			xt = (XTree)db;
		if (db instanceof FilterDB) {
			FilterDB fdb = (FilterDB) db;
			if (fdb.getFilterDB() instanceof XtreeDB)
				xt = ((XtreeDB)fdb.getFilterDB()).getXTree();
			if (fdb.getFilterDB() instanceof XTree)
				xt = (XTree)fdb.getFilterDB();
		}
		
		// Without an XTree there are no access counts, so the plain evaluation is used.
		if (xt == null) // db not supported => no indexing possible
			return getAccuracies(db, k, useWildCards, dbSample);
		
		long numAccessed = 0;
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		
		Iterator<T> it;
		if(dbSample == null || dbSample.size() == 0)
			it = db.objectIterator();
		else
			it = dbSample.iterator();
		
		while (it.hasNext()) {
			T obj = it.next();
			if(ignoreClass(obj.getClassNr()))
				continue;
			
			System.out.println("query object: "+obj.getPrimaryKey()+" of class "+obj.getClassNr());
			
			if(useWildCards > 0) {
				// wildcard queries
				PropertyFeatureVector pfv = (PropertyFeatureVector) obj;
				Set<Integer> set = pfv.getLargeProperties(
						((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties()).getComplementSet();
				
				System.out.println("long set: " + pfv.getPropertySet().size() + ", complement: " + set.size()
						+ " LP.s()=" + ((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties());
				Set<Integer> remainingSet = Sampler.sample((int) Math.round(useWildCards * set.size()), set);
				if(wildcardsRatioForPositives != 0)
					remainingSet.addAll(Sampler.sample((int) Math.round(pfv.getPropertySet().size() * wildcardsRatioForPositives), pfv.getPropertySet()));
				
				pfv.setUnknownProperties(remainingSet);
				
				// Unlike getAccuracies, the wildcards here go to an
				// EuclidianDistanceWithPropertyFilter measure.
				if (db.getDistanceMeasure() instanceof EuclidianDistanceWithPropertyFilter) {
					((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).setWildcards(pfv.getLargeProperties(
							((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties()));
				}
			}
			List<T> neighbours = db.kNNQuery(obj, k);
			
			// Unlike getAccuracies, the marks are cleared right after the query, so hits are
			// counted on the restored object.
			if(useWildCards > 0)
				((PropertyFeatureVector) obj).getUnknownProperties().clear();
			
			// Accesses are summed over all queries and averaged at the end.
			numAccessed += xt.getNodeAccesses();
			double numHits = 0;
			boolean selfmatch = false;
			int classNr = obj.getClassNr();
			
			System.out.print(k + "-NN size: " + neighbours.size() + "\t");
			Iterator<T> iterator = neighbours.iterator();
			while (iterator.hasNext()) {
				T current = iterator.next();
				if(current.getPrimaryKey().equals(obj.getPrimaryKey())) {
					selfmatch = true;
				}
				else {
					System.out.print(" " + current.getClassNr());
					if (current.getClassNr() == classNr)
						numHits++;
				}
			}
			
			// the index may return the query object itself; if it was not recognized
			// by its key, one of the hits is assumed to be the query object and is subtracted
			if (selfmatch || numHits == 0) {
				// nothing to do! NumHits already correct
			} else {
				numHits--;
			}
			
			Double prev = accuracySumsPerClass.get(classNr);
			if (prev == null) {
				prev = new Double(0);
			}
			System.out.println("\nnumHits: " + numHits + " (" + prev + ")");
			accuracySumsPerClass.put(classNr, prev + numHits);

			numCalled ++;
			if (numCalled % 10 == 0)
				log.fine("obj"+" "+numCalled);
		}
		
		//
		// divide each accuracy sum by the number of objects in that class
		// times the number of hits possible per query
		//
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
		if (dbSample != null) {
			for (T dataObject : dbSample) {
				Integer classID = dataObject.getClassNr();
				Integer count = classCounts.get(classID);
				if (count == null)
					classCounts.put(classID, 1);
				else 
					classCounts.put(classID, count + 1);
			}
		}
		for (int classID : classIDs) {
			int classCount = 0;
			if (dbSample == null || dbSample.size() == 0)
				classCount = db.getMemberCount(classID);
			else {
				classCount = classCounts.get(classID);
			}
			int divide = classCount - 1; 			// other members of the class, without the query object
			if (divide >= k) { 						// at most k-1 of them can be found
				divide = k - 1;
			}
			
			Double acc = accuracySumsPerClass.get(classID)/(classCount*divide);
			accuracySumsPerClass.put(classID, acc);
		}
		
		// This is long division, so the average is truncated, e.g. 12345 accesses over 1000
		// objects prints 12. The divisor includes objects of ignored classes.
		System.out.println((numAccessed/((dbSample == null || dbSample.size() == 0)?db.getCount():dbSample.size()))+" nodes accessed");
		
		return accuracySumsPerClass;
	}
	
	
	public <T extends DataObject> Map<Integer, Double> getMIAccuracies(Database<MultiInstanceObject<T>> db, int k,
			double useWildCards) {
		return getMIAccuracies(db, k, useWildCards, null);
	}
	
	/**
	 * Multi-instance variant: every instance is queried in the resolved instance database. The
	 * object contributes its average number of same-class hits per instance.
	 */
	public <T extends DataObject> Map<Integer, Double> getMIAccuracies(Database<MultiInstanceObject<T>> db, int k,
			double useWildCards, List<MultiInstanceObject<T>> dbSample) {
		Map<Integer, Double> accuracySumsPerClass = new HashMap<Integer, Double>();
		
		Iterator<MultiInstanceObject<T>> it;
		if(dbSample == null || dbSample.size() == 0)
			it = db.objectIterator();
		else
			it = dbSample.iterator();
		
		// Queries go to the instance-level database, not to db itself.
		Database<T> dbInsts = MultiInstanceObject.resolveDB(db);
		
		while (it.hasNext()) {
			MultiInstanceObject<T> mio = it.next();
			if(ignoreClass(mio.getClassNr()))
				continue;
			
			int classNr = mio.getClassNr();
			double numHits = 0d;
			for (T inst : mio.instances()) {
				double tempHits = 0;
				
				if(useWildCards > 0) {
					// wildcard queries
					PropertyFeatureVector pfv = (PropertyFeatureVector) inst;
					Set<Integer> set = pfv.getLargeProperties(
							((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties()).getComplementSet();
					
					System.out.println("long set: " + pfv.getPropertySet().size() + ", complement: " + set.size()
							+ " LP.s()=" + ((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties());
					Set<Integer> remainingSet = Sampler.sample((int) Math.round(useWildCards * set.size()), set);
					if(wildcardsRatioForPositives != 0)
						remainingSet.addAll(Sampler.sample((int) Math.round(pfv.getPropertySet().size() * wildcardsRatioForPositives), pfv.getPropertySet()));
					
					pfv.setUnknownProperties(remainingSet);			
					
					if (db.getDistanceMeasure() instanceof EuclidianDistanceWithPropertyFilter) {
						((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).setWildcards(pfv.getLargeProperties(
								((EuclidianDistanceWithPropertyFilter)db.getDistanceMeasure()).numProperties()));
					}
				}
				List<T> neighbours = dbInsts.kNNQuery(inst, k);
				
				if(useWildCards > 0)
					((PropertyFeatureVector) inst).getUnknownProperties().clear();
				
				boolean selfmatch = false;
				for (T current : neighbours) {
					// A self-match compares the neighbour's key with the key of the whole
					// multi-instance object.
					if(current.getPrimaryKey().equals(mio.getPrimaryKey())) {
						selfmatch = true;
					}
					else {
						if (current.getClassNr() == classNr)
							tempHits++;
					}
				}
				numHits += tempHits;
				
				// As in the single-object case, one hit is subtracted per instance when no
				// neighbour matched the key.
				if (selfmatch || tempHits == 0) {
					// nothing to do! NumHits already correct
				} else {
					numHits--;
				}
				
			}
					
			// For example, three instances with 4, 2 and 3 hits add 9/3 = 3 to the class sum.
			Double prev = accuracySumsPerClass.get(classNr);
			if (prev == null) {
				prev = new Double(0);
			}
			
			// final "voting" / quality for the MIO is evaluated as the average number of hits per instance!
			prev += numHits/mio.instances().size();
			accuracySumsPerClass.put(classNr, prev);

			numCalled ++;
			if (numCalled % 10 == 0)
				log.fine("obj"+" "+numCalled);
		}
		
		//
		// divide each accuracy sum by the number of objects in that class
		// times the number of hits possible per query
		//
		Collection<Integer> classIDs = accuracySumsPerClass.keySet();
		Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
		if (dbSample != null) {
			for (MultiInstanceObject<T> dataObject : dbSample) {
				Integer classID = dataObject.getClassNr();
				Integer count = classCounts.get(classID);
				if (count == null)
					classCounts.put(classID, 1);
				else 
					classCounts.put(classID, count + 1);
			}
		}
		for (int classID : classIDs) {
			int classCount = 0;
			if (dbSample == null || dbSample.size() == 0)
				classCount = db.getMemberCount(classID);
			else {
				classCount = classCounts.get(classID);
			}
			int divide = classCount - 1; 			// other members of the class, without the query object
			if (divide >= k) { 						// at most k-1 of them can be found
				divide = k - 1;
			}
			
			Double acc = accuracySumsPerClass.get(classID)/(classCount*divide);
			accuracySumsPerClass.put(classID, acc);
		}
		return accuracySumsPerClass;
	}
	
	/**
	 * @param classNr
	 * @return true, if the given class is to be ignored, false otherwise.
	 */
	private boolean ignoreClass(int classNr) {
		// This is a linear scan, so a class listed twice has no extra effect.
		for(int c: ignoreClasses)
			if(c == classNr)
				return true;
		return false;
	}
	
}
