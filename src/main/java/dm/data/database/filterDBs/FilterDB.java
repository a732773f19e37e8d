package dm.data.database.filterDBs;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FilterDB <T extends DataObject, S extends Database<U>, U extends DataObject> implements Database<T> {
	
	/**
	 * the embedded database used for filtered queries
	 */
	private S filterDB = null;
	
	
	private Map<String, T> data = new HashMap<String,T>();
	
	/**
	 * the distance measure used for verification
	 */
	private DistanceMeasure<T> distanceM = null;
	
	private Map<Integer,Integer> classCounts = new HashMap<Integer,Integer>();
	
	private List<Integer> classIDs = null;
	
	
	/** a vector of feature indices to project the original data to features usable for generating IDs
	 *  a value of null indicates that the filter object is used
	 */
	private int[] filterObjects =  null;
	
	/** the filter used by this FilterDB to extract an ID from a generic DataObject*/
	private DataObjectFilter<U> filter = null;
	
	
	/** the number of expected splits in case of elements of type MRDataObject are inserted in the database*/
	private int numSplits = 0;
	
	/** count the number of elements in the db that need to be considered - extended for MR, normal vector = 1 */
	private int numTested = 0;
	
	Map<Integer,List<T>> classMap = null;
	
	
	public int EXTEND_K_BY = 1;
	
	public double EPSILON = 1e-07;
	
	/**
	 * 
	 * @param emptyFilterDB an empty filterDB instance used internally
	 * @param filterObjects a vector of feature indices used to transform the original data
	 */
	public FilterDB(S emptyFilterDB, int[] filterObjects) {
		super();
		this.filterDB = emptyFilterDB;
		this.filterObjects = filterObjects;
		distanceM = new EuclidianDistance<T>();
	}

	/**
	 * Constructor for arbitrary DataObjectFilters
	 * @param emptyFilterDB an empty filterDB instance used internally
	 * @param filter user defined filter
	 */
	public FilterDB(S emptyFilterDB, DataObjectFilter<U> filter) {
		super();
		this.filterDB = emptyFilterDB;
		this.filter = filter;
		distanceM = new EuclidianDistance<T>();
	}
	
	/**
	 * Constructor for arbitrary / user defined DistanceMeasures
	 * @param emptyFilterDB
	 * @param filterObjects a vector of feature indices used to transform the original data
	 * @param distanceM user defined DistanceMeasure
	 */
	public FilterDB(S emptyFilterDB, int[] filterObjects, DistanceMeasure<T> distanceM) {
		super();
		this.filterDB = emptyFilterDB;
		this.filterObjects = filterObjects;
		this.distanceM = distanceM;
	}

	/**
	 * Constructor with user defined filter and distance
	 * @param emptyFilterDB
	 * @param filter user defined filter
	 * @param distanceM the distance measure to use in conjunction with the user defined filter
	 */
	public FilterDB(S emptyFilterDB, DataObjectFilter<U> filter, DistanceMeasure<T> distanceM) {
		super();
		if (emptyFilterDB.getCount() != 0) throw new IllegalArgumentException("Filter for FilterDB must be empty; has size " + emptyFilterDB.getCount());
		this.filterDB = emptyFilterDB;
		this.filter = filter;
		this.distanceM = distanceM;
	}



	@Override
	public double CoreDistance(String query, double range, int minpoints,
			List[] erg) {
		throw new UnsupportedOperationException();
	}


	@Override
	public List epsRange(String query, double range) {
		throw new UnsupportedOperationException();
	}


	@Override
	public List epsRange(DataObject query, double range) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCount() {
		return data.size();
	}


	@Override
	public DistanceMeasure<T> getDistanceMeasure() {
		return distanceM;
	}

	@Override
	public T getInstance(String key) {
		return data.get(key);
	}
	
	@Override
	public int getMemberCount(int classID) {
		Integer count = classCounts.get(classID);
		return (count==null)?0:count;
	}
	
	@Override
	public int getNumClasses() {		
		return classCounts.size();
	}

	@Override
	public String insert(T newInstance) {
		// FILTER
		U filterObject = getFilteredDataObject(newInstance);
		filterDB.insert(filterObject);
			
		data.put(newInstance.getPrimaryKey(), newInstance);
		
		Integer count = classCounts.get(newInstance.getClassNr());
		if ( count == null) {
			classCounts.put(newInstance.getClassNr(), 1);
		}else{
			classCounts.put(newInstance.getClassNr(), count+1);
		}
		classIDs = null;
		classMap = null;
		return null;
	}

	@Override
	public boolean isIN(DataObject query) {
		throw new UnsupportedOperationException();
	}


	/**
	 * assumes a filter applied that can be any data type that needs to be casted to T afterwards; therefore, the method is prefered that uses the embedded
	 *  DB
	 * @param key the key given by a query object
	 * @param k the number of nearest neighbors to return
	 */
	public List<String> kNNQuery(String key, int k) {
		LinkedList<String> result = new LinkedList<String>();

		U qf =  filterDB.getInstance(key);
		T q = getInstance(key);
	
		// get k*EXTEND_K_BY elements from filter DB !!
		List<U> filterRes = filterDB.kNNQuery(qf, k*EXTEND_K_BY);

		PriorityQueue pq = new PriorityQueue(false, k);

		Iterator<U> it = filterRes.iterator();
		while ( it.hasNext() ){

			String key2 = it.next().getPrimaryKey();
			T d = getInstance(key2);
			double distance = distanceM.distance(q, d);

			if ( pq.size() < k ) {
				pq.add(distance, key2);

			}
			else {
				if ( distance < pq.firstPriority() ){
					pq.removeFirst();
					pq.add(distance, key2);
				}
			}
		}

		while ( !pq.isEmpty() ) {
			result.addFirst((String)pq.removeFirst());
		}
		return result;
	}
	
	/**
	 * 
	 * @param query the filter will be applied to this query object
	 * @param k
	 * @return
	 */
	public List kNNQuery(DataObject query, int k) {
		LinkedList<T> result = new LinkedList<T>();

		// FILTER
		U qf = getFilteredDataObject(query);
		T q = (T)query;
	
		// get k*EXTEND_K_BY elements from filter DB !!
		List<U> filterRes = filterDB.kNNQuery(qf, k*EXTEND_K_BY);

		PriorityQueue pq = new PriorityQueue(false, k);

		Iterator<U> it = filterRes.iterator();
		while ( it.hasNext() ){

			String key2 = it.next().getPrimaryKey();
			T d = getInstance(key2);
			double distance = distanceM.distance(q, d);

			if ( pq.size() < k ) {
				pq.add(distance, d);
			}
			else {
				if ( distance < pq.firstPriority() ){
					pq.removeFirst();
					pq.add(distance, d);
				}
			}
		}

		while ( !pq.isEmpty() ) {
			result.addFirst((T)pq.removeFirst());
		}
		
		return result;
	}
	
	private U getFilteredDataObject(Object object) {
		if (object instanceof String){
			return filterDB.getInstance((String)object);
		} 
		
		if (object instanceof DataObject && filter != null) {
			return filter.getFilteredObject((DataObject)object); 
		}
		return getFilteredDataObject((T)((DataObject)object));
	}
	
	/**
	 * help function to get a filtered copy of any DataObject
	 * @param object
	 * @return
	 */
	public U getFilteredDataObject(T object) {
		if (filter != null) return filter.getFilteredObject(object);
		
		U fo;
				
		//vector
		if (object instanceof FeatureVector) {	
			FeatureVector fv = (FeatureVector)object;
			
			
			double[] values = new double[filterObjects.length]; 
			for(int i=0; i<filterObjects.length;i++) {
				values[i] = fv.values[filterObjects[i]];
			}
			fo = (U)new FeatureVector(fv.getPrimaryKey(), values, fv.getClassNr());
		}
		//multi-represented
		else if (object instanceof MRDataObject) {
			if (numSplits <= 0) throw new IllegalArgumentException("no number of splits given; cannot insert MRDataObject");
			if ( (filterObjects.length % numSplits) != 0) throw new IllegalArgumentException("number of splits cannot be applied"); 
			
			FeatureVector[] fvs = new FeatureVector[numSplits];
			int stepSize = filterObjects.length / numSplits; 
			
			for (int j=0; j<numSplits; j++) {
				FeatureVector fv = (FeatureVector)((MRDataObject)object).representations[j];
			
				double[] values = new double[stepSize];
				for(int i=j*stepSize; i< (j+1)*stepSize; i++) {
					values[i-j*stepSize] = fv.values[filterObjects[i]]; 
				}
				fvs[j] = new FeatureVector(object.getPrimaryKey(), values, object.getClassNr());
			}
			
			fo = (U) new MRDataObject(fvs, fvs[0].getPrimaryKey(), fvs[0].getClassNr());
		}	
		
		else throw new ClassCastException("Data type " + object.getClass().getName() + " not implemented yet");
		
	
		return fo;
	}

	@Override
	public Iterator<String> keyIterator() {
		return data.keySet().iterator();
	}

	@Override
	public Iterator<T> objectIterator() {
		return data.values().iterator();
	}


	@Override
	public List savekNNQuery(String query, int k) {
		LinkedList<String> result = new LinkedList<String>();

		PriorityQueue pq1 = new PriorityQueue(true, getCount());
		PriorityQueue pq2 = new PriorityQueue(false, k);

		T q = getInstance(query);

		Iterator<String> i = keyIterator();
		while ( i.hasNext() ){
			String key2 = i.next();
			T o = getInstance(key2);
			double distance = distanceM.distance(q, o);

			pq1.add(distance,key2);

			if ( pq2.size() < k )
				pq2.add(distance,key2);
			else
				if ( pq2.firstPriority() > distance ) {
					pq2.removeFirst();
					pq2.add(distance,key2);
				}
		}
		if ( pq2.size()==0 )
			return result;

		Double kNNdistance = new Double(pq2.firstPriority());

		while ( !pq1.isEmpty() &&
				( (pq1.firstPriority() < pq2.firstPriority()) || kNNdistance.equals(new Double(pq1.firstPriority())) ) )

			result.addLast((String)pq1.removeFirst());

		return result;
	}

	@Override
	public List savekNNQuery(DataObject query, int k) {
		LinkedList<T> result = new LinkedList<T>();

		PriorityQueue pq1 = new PriorityQueue(true, getCount());
		PriorityQueue pq2 = new PriorityQueue(false, k);

		Iterator<T> i = objectIterator();
		while ( i.hasNext() ){
			T d = i.next();
			double distance = ((DistanceMeasure)distanceM).distance(query, d);

			pq1.add(distance, d);

			if ( pq2.size() < k )
				pq2.add(distance, d);
			else
				if ( pq2.firstPriority() > distance ) {
					pq2.removeFirst();
					pq2.add(distance, d);
				}
		}
		if ( pq2.size()==0 )
			return result;

		Double kNNdistance = new Double(pq2.firstPriority());

		while ( !pq1.isEmpty() &&
				( (pq1.firstPriority() < pq2.firstPriority()) || kNNdistance.equals(new Double(pq1.firstPriority())) ) )

			result.addLast((T)pq1.removeFirst());

		return result;
	}

	@Override
	public void setDistanceMeasure(DistanceMeasure d) {
		distanceM = (DistanceMeasure<T>)d;
		
	}


	/**
	 * get the embedded database used for filtered queries
	 * @return
	 */
	public S getFilterDB() {
		return filterDB;
	}


	public int getNumSplits() {
		return numSplits;
	}


	public void setNumSplits(int numSplits) {
		this.numSplits = numSplits;
	}


	public int getNumTested() {
		return numTested;
	}


	public int[] getFilterObjects() {
		return filterObjects;
	}
	
	public void setFilterObjects(int filterObjects[]) {
		this.filterObjects = filterObjects;
	}

	public DataObjectFilter<U> getFilter() {
		return filter;
	}

	/**
	 * 
	 * @param filter
	 */
	public void setFilter(DataObjectFilter<U> filter) {
		this.filter = filter;
	}


	@Override
	public T getNext(T query, double maxDist, double[] distance) {
		throw new UnsupportedOperationException();
	}
	

	
	/** 
	 * 
	 * NOTE: same as kNNQuery() - is implemented to test incremental mechanism
	 * 
	 * retrieves candidates from the filter database one by one, sorted by their filter distance from the query,
	 * and verifies them with the exact distance until the filter distance exceeds the current k-th exact distance
	 * @param query the query reference object
	 * @param k the number of nearest neighbors to return
	 * @return the k nearest neighbors of the query object, nearest first
	 */
	public List<T> incrementalKNNQuery(T query, int k) {
		LinkedList<T> result = new LinkedList<T>();
		if (k==0) {
			System.err.println("Warning: asked for 0-next neighbors in " + FilterDB.class.getName() + ".incrementalKNNQuery");
			return result;
		}
		// FILTER
		U qf = getFilteredDataObject(query);
		T q = (T) query;
		
		double[] fDistance = {Double.MAX_VALUE};
		double dMax = Double.MAX_VALUE;
		
		filterDB.reset();
		U next = filterDB.getNext(qf, dMax, fDistance);

		PriorityQueue pq = new PriorityQueue(false, k);
		// Nullptr possible
		if (next == null) {
			if (filterDB.getCount() != 0) throw new RuntimeException("call of getNext() for " + query.getPrimaryKey() + " returns no results despite a DB size of '"+ filterDB.getCount() + "'\n\t" + query.toString());
			else {
				System.err.println("Warning: no results for NEXT");
				return result;
			}
		}
		
		String key2 = next.getPrimaryKey();
		T d = getInstance(key2);
		double distance = distanceM.distance(q, d);
		
		if ( pq.size() < k ) {
			pq.add(distance, d);
			
		}
		
		
		next = filterDB.getNext(qf, dMax, fDistance);
		
		numTested = 1;
		while (next != null && fDistance[0] <= dMax) {
			numTested ++;
			
			key2 = next.getPrimaryKey();
			d = getInstance(key2);
			distance = distanceM.distance(q, d);

			if (fDistance[0]  > distance + EPSILON ){
				System.out.println("1st distance: " + pq.firstPriority());
				System.out.print("query complete: ");
				for (int i=0; i<((FeatureVector)query).values.length;i++) System.out.print(((FeatureVector)query).values[i]+",");
				System.out.println();
				
				System.out.print("query: ");
				for (int i=0; i<((FeatureVector)qf).values.length;i++) System.out.print(((FeatureVector)qf).values[i]+",");
				System.out.println();
				
				System.out.print("next complete: ");
				for (int i=0; i<((FeatureVector)d).values.length;i++) System.out.print(((FeatureVector)d).values[i]+",");
				System.out.println();
				
				System.out.print("next: ");
				for (int i=0; i<((FeatureVector)next).values.length;i++) System.out.print(((FeatureVector)next).values[i]+",");
				System.out.println();
				
				throw new RuntimeException("filter distance = " + fDistance[0] + " > " + distance + " = exact distance for query " + query.getPrimaryKey() + " and " + next.getPrimaryKey());
			}	
			
			if ( pq.size() < k ) {
				pq.add(distance, d);
			}
			else{
				if ( distance < pq.firstPriority() ){
					pq.removeFirst();
					pq.add(distance, d);
				}
				dMax = pq.firstPriority() + EPSILON;// prevent from rounding errors leading to remove wrong objects			
			}

			next = filterDB.getNext(qf, dMax, fDistance);
		}
		while ( !pq.isEmpty() ) {
			result.addFirst((T)pq.removeFirst());
		}
		return result;
	}


	/** 
	 * here we keep the original data alongside the filter database, since it is needed, e.g. for data sampling
	 * @return
	 */
	public Map<String, T> getData() {
		return data;
	}



	@Override
	public void getInstanceSample(T[] sample) {
		Sampler.sample(sample, data);
	}


	@Override
	public void reset() {}
	  
	
	@Override
	public List<T> getStratifiedSample(int size) {
	    Iterator<T> it = objectIterator();
	    if (this.classMap == null) {
			this.classMap = new TreeMap<Integer,List<T>>();
			while (it.hasNext())
			{
			    T next = it.next();
			    List<T> objects = classMap.get(next.getClassNr());
			    if (objects == null) {
			    	objects = new ArrayList<T>();
			    	classMap.put(next.getClassNr(), objects);
			    }
			    objects.add(next);
			}
	    }
			
		double sampleFactor = (double)size / getCount();     
		List<T> sample = new ArrayList<T>();
		Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator();
		while (iterator.hasNext()) {
		    Map.Entry<Integer, List<T>> entry = iterator.next();	 
		    int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey()) * sampleFactor);
		    if (subSampleSize > entry.getValue().size()) subSampleSize--;
		    sample.addAll((Collection) Sampler.sample(subSampleSize, entry.getValue()));
		}	  
		return sample;
	  }
	
	@Override
	public List<Integer> getClassIDs() {
		if (classIDs == null) {
			classIDs = new ArrayList<Integer>(classCounts.keySet());
			Collections.sort(classIDs);
		}
		return classIDs;
	}
		
	
	
	
}
