package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.database.xforest.XForest;

import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;
import ir.beldelix.tools.Zeit;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The SPLIT constants select how far getDataObjects breaks objects into parts. They are plain
 * static ints, not final.
 */
public class DBStatistics {
	
	public static int SPLIT_ALL = 0;
	
	public static int SPLIT_MI = 1;
	
	public static int SPLIT_MR = 2;
	
	public static int SPLIT_NONE = 3;
	
	/**
	 * For each object in queryDb, run the kNN query if 'k' is positive,
	 * otherwise the eps range query.
	 *
	 * @param <T>
	 * @param db
	 * @param queryDb
	 * @param k
	 * @param eps
	 * @param dm
	 * @param splitOption
	 * @return for each distance, the number of result objects of the same class and of another class
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DataObject> Map<Double, int[]> validateDatabase(Database db, Database queryDb, int k, double eps, 
			DistanceMeasure<T> dm, int splitOption) {
		// Keyed by the exact distance value: results at equal distance share one {same class,
		// other class} counter pair.
		Map<Double, int[]> num_pos_neg = new HashMap<Double, int[]>();
		int count = 0;
		int numRes = 0;
		if (dm == null)
			dm = db.getDistanceMeasure();

		Iterator it = queryDb.objectIterator();
		while (it.hasNext()) {
			DataObject obj = (DataObject) it.next();
			Date now = new Date();

			Collection<T> objects = getDataObjects(obj, splitOption);
			numRes = 0;
			for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
				T tobj = (T) iterator.next();
				numRes += validateDataObject(db, tobj, num_pos_neg, dm, k, eps, splitOption);
			}
			
			
			// Because of the post-increment, this prints at the 1st, 101st, 201st and so on query
			// object. numRes is summed over all its parts.
			if (count++ % 100 == 0)
				System.out.println("Instance " + count+": "+numRes+" responses in "+Zeit.wieLange(now)+"; "+num_pos_neg.size() + " distances");
		}
		
		return num_pos_neg;
	}

	/**
	 * Queries db with one (part) object, splits each result the same way, and counts every part
	 * under its distance except the query's own id. It returns the number of unsplit results.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DataObject> int validateDataObject(Database db,
			T obj, Map<Double, int[]> num_pos_neg, DistanceMeasure<T> dm, int k, double eps, int splitOption) {
		List<DataObject> results;
		
		// k takes precedence, eps is only used when k <= 0, and when both are <= 0 this throws.
		if (k > 0)
			results = db.kNNQuery(obj, k);
		else if (eps > 0) 
			results = db.epsRange(obj, eps);
		else 
			throw new IllegalArgumentException("must provide either parameter 'k' or 'eps' >= 0 for a database query");

		Iterator<DataObject> resultsIter = results.iterator();
		UpdatablePriorityQueue<RankingObject> ranking = new UpdatablePriorityQueue<RankingObject>(true);
		while (resultsIter.hasNext()) {
			DataObject dobj = resultsIter.next();
			Collection<T> resultObjects = getDataObjects(dobj, splitOption) ;
			for (Iterator<T> iterator = resultObjects.iterator(); iterator.hasNext();) {
				T tobj = (T) iterator.next();
				ranking.insertAdditive(new RankingObject(XForest.objectID(tobj.getPrimaryKey()), dm.distance(obj, tobj), tobj.getClassNr()));
			}
		}
	
		// The query is recognised by XForest.objectID of its key, so every result part with that
		// same id is skipped.
		String objId = XForest.objectID(obj.getPrimaryKey());	
		while (! ranking.isEmpty()) {
			RankingObject ro = ranking.removeFirst(); 
			if(ro.getKey().equals(objId)) // ignore the current query object
				continue;
			if (ro.getClassNr() == obj.getClassNr()) {
				if (num_pos_neg.containsKey(ro.getPriority()))
					num_pos_neg.get(ro.getPriority())[0]++; // positive case
				else // new distance
					num_pos_neg.put(ro.getPriority(), new int[]{1,0}); // new positive case
			}
			else {
				if (num_pos_neg.containsKey(ro.getPriority()))
					num_pos_neg.get(ro.getPriority())[1]++; // negative case
				else  // new distance
					num_pos_neg.put(ro.getPriority(), new int[]{0,1}); // new negative case
			}
		}
		return results.size();
	}
	
	/**
	 * Return the parts of the object.
	 * If splitOption is set to SPLIT_ALL, return the "leafs" of the object tree,
	 *   so that the kNN query is not a filter step, but the refinement step.
	 * @param <T>
	 * @param obj
	 * @param splitOption
	 * @return the parts of the object, or the object itself if it is not split
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DataObject> Collection<T> getDataObjects(DataObject obj, int splitOption) {
		Collection<T> dataObjects = new LinkedList<T>();
		
		// Representations are split before instances. With SPLIT_ALL the recursion continues into
		// each part until neither case applies.
		if ((splitOption == SPLIT_ALL || splitOption == SPLIT_MR) && obj instanceof MRDataObject) {
			MRDataObject mrdo =  (MRDataObject) obj;
			for (int i = 0; i < mrdo.representations.length; i++) {
				dataObjects.addAll(getDataObjects(mrdo.representations[i], splitOption));
			}
			return dataObjects;
		}
		else if ((splitOption == SPLIT_ALL || splitOption == SPLIT_MI) && obj instanceof MultiInstanceObject) {
			MultiInstanceObject<?> mio = (MultiInstanceObject<?>) obj;
			
			for (Iterator<? extends DataObject> iterator = mio.instances().iterator(); iterator.hasNext();) {
				dataObjects.addAll(getDataObjects(iterator.next(), splitOption));
			}
			return dataObjects;
		}
		else {
			// For SPLIT_NONE, any unknown option, or a plain object, the result is the object
			// itself in a new one-element list.
			dataObjects.add((T)obj);
			return dataObjects;
		}
	}
}
