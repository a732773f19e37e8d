package dm.data.database;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Iterator;
import java.util.List;

public interface Database<T extends DataObject> {
	public abstract void getInstanceSample(T[] samples);
	
	public abstract List<T> getStratifiedSample(int amount);
		
	/** Retrieves an Instance with the specified key
	 * @param key
	 * @return
	 */
	public abstract T getInstance(String key);
	
	/** Retrieves the Size of the Database
	 * @return
	 */
	public abstract int getCount();
	
	/** Get Key Iterator
	 * @return
	 */
	public abstract Iterator<String> keyIterator();
	
	/** Get Instance Iterator
	 * @return
	 */
	public abstract Iterator<T> objectIterator();
	
	/** Check if Instance is in Database
	 * @param d Object to check
	 * @return true if in Sequ DB
	 */
	public abstract boolean isIN(DataObject d);
	
	/** Inserts the given Instance into the Database
	 * @param obj
	 * @return Key of inserted Instance
	 */
	public abstract String insert(T obj);

	/** Executes an epsilon range query and returns a List of keys
	 * @param key
	 * @param eps
	 * @return
	 */
	public abstract List epsRange(String key, double eps);
	
	/**
	 * 
	 * @param key 
	 * @param eps 
	 * @param minPts
	 * @param neighbourLists
	 * @return 
	 */
    public abstract double CoreDistance(String key, double eps, int minPts, List[] neighbourLists);

	/** Executes an epsilon range query and returns a list of neighbors
	 * @param obj
	 * @param eps
	 * @return
	 */
	public abstract List<T> epsRange(DataObject obj, double eps);
	
	/** Executes a k-Nearest Neighbour Query and returns a list of keys.<br/><br/>
	 * This is a knn-query to get the first k-nearest Neighbours to the Element with key.
	 *  The first element in the returned list is the one having the least distance to
	 *  the query Object.
	 * @param key
	 * @param k
	 * @return
	 */
	public abstract List<String> kNNQuery(String key, int k);
	
	/** Executes a k-Nearest Neighbour Query and returns a list of neighbors.<br/><br/>
	 * This is a knn-query to get the first k-nearest Neighbours to obj.
	 *  The first element in the returned list is the one having the least distance to obj.
	 * @param obj
	 * @param k
	 * @return
	 */
	public abstract List<T> kNNQuery(DataObject obj, int k);
	
	/**
	 * Executes a k-Nearest Neighbour Query and returns a list of keys.<br/><br/>
	 * This is a knn-query to get the first k-nearest Neighbours to the Element with key.
	 *  The first element in the returned list is the one having the least distance to
	 *  the query Object. It is similar to {@link #kNNQuery(String, int)}. It assumes that k
	 *  is the maximal parameter being used for the kNN queries.
	 * @param key 
	 * @param k 
	 * @return 
	 */
	public abstract List<String> savekNNQuery(String key, int k);
	
	/**
	 * Executes a k-Nearest Neighbour Query and returns a list of neighbors.<br/><br/>
	 * This is a knn-query to get the first k-nearest Neighbours to obj.
	 * The first element in the returned list is the one having the least distance to obj.
	 * It is similar to {@link #kNNQuery(String, int)}. It assumes that k is the maximal parameter
	 *  being used for the kNN queries.
	 * @param obj 
	 * @param k 
	 * @return 
	 */
	public abstract List<T> savekNNQuery(DataObject obj, int k);
	
	public DistanceMeasure getDistanceMeasure();

	public void setDistanceMeasure(DistanceMeasure measure);
	
	public int getMemberCount(int classNr);
	
	public int getNumClasses();
	
	public List<Integer> getClassIDs();

	public T getNext(T query, double maxDist, double[] distance);

	public void reset();
}
