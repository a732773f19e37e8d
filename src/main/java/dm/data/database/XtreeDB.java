package dm.data.database;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.index.mbrtree.DataNode;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNode;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeEntry;
import dm.data.database.index.xtree.XTree;
import dm.data.database.index.xtree.XTreeCD;
import dm.data.featureVector.CosinusDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * This Class implements some Methods of a Database using a XTree representing
 * the data. One has to be aware however that correct xTrees will only be
 * provided, if the distance measure passed with the Database is a correct
 * distance measure. Remember, that the result ranges of range queries etc. that
 * do not provide any distances is only correct if the distance measure is a
 * correct
 */
public class XtreeDB<T extends FeatureVector> implements Database<T> {
	private static final long serialVersionUID = 518963174037153931L;
	private TreeMap<String, T> keyMap;  //the keyMap used for holding the objects
	private XTree data;
	private Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
	private List<Integer> classIDs = null;
	/**
	 * State of the incremental search in getNext, kept between calls; reset() clears it, and so
	 * does running out of entries.
	 */
	private PriorityQueue candidates = null;
	
	/**
	 * Per-class object lists built on demand by getStratifiedSample; every insert sets this to
	 * null so the next call rebuilds it.
	 */
	Map<Integer, List<T>> classMap = null;

	/** Private constructor to be used by the load-method */	
	private XtreeDB() {
		this.keyMap = new TreeMap<String, T>();
	}
	
	/**Constructs a new Database with the specified distance measure
	 * + a standard configuration for the Xtree*/
	public XtreeDB(DistanceMeasure d, int dimensionality) throws IOException {
		this(32, 64, dimensionality, 0.4, 32, d);
	}
		
	/**
	 * Constructs a new XtreeDB with the specified parameters
	 */
	public XtreeDB(int m, int M, int d, double maxOverlap, int minFanout, DistanceMeasure dm) throws IOException {
		// A CosinusDistance selects XTreeCD, which is built without the measure; any other measure
		// is handed to XTree.
		if (dm instanceof CosinusDistance)
			this.data = new XTreeCD(m,M,d,maxOverlap,minFanout);
		else
			this.data = new XTree(m,M,d,maxOverlap,minFanout,dm);
		
		this.keyMap = new TreeMap<String, T>();
	}
	
	/**Constructs a new XtreeDB backed up by a file*/
	public XtreeDB(String filename,int m, int M, int d, double maxOverlap, int minFanout,DistanceMeasure dm) throws IOException {
		if (dm instanceof CosinusDistance)
			this.data = new XTreeCD(filename, m,M,d,maxOverlap,minFanout);
		else
			this.data = new XTree(filename, m,M,d,maxOverlap,minFanout, dm);
		
		this.keyMap = new TreeMap<String, T>();
	}
	
	public String insert(T newInstance) {
		this.keyMap.put(newInstance.getPrimaryKey(), newInstance);
		Integer i = this.classCounts.get(newInstance.getClassNr());

		if (i == null) {
			this.classCounts.put(newInstance.getClassNr(), Integer.valueOf(1));
		} else {
			this.classCounts.put(newInstance.getClassNr(), Integer.valueOf(i
					.intValue() + 1));
		}

		// keyMap and classCounts already hold the object here, so they still count it if the tree
		// insert throws.
		try {
			this.data.insert((FeatureVector) newInstance);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.classIDs = null;  // Reset the cached class IDs
		// The per-class lists would otherwise lack the new object.
		this.classMap = null;
		
		return newInstance.getPrimaryKey();
	}
	
	@SuppressWarnings("unchecked")
	public T getInstance(String key) {

		return (T)this.keyMap.get(key);
	}
	
	public Iterator<String> keyIterator() {
		return this.keyMap.keySet().iterator();
	}
	
	public Iterator<T> objectIterator() {
		return this.keyMap.values().iterator();
	}
	public int getCount() {
		return this.keyMap.size();
	}
	
	/**
	 * Checks wheter a DataObject equal to query is IN the Database
	 * Uses a 1NN FeatureVector Query
	 */
	public boolean isIN(DataObject query) {
		try {
			Collection<MbrObject> result = data.kNNQuery((FeatureVector) query, 1);
			FeatureVector resVect = null;
			Iterator<MbrObject> iter = result.iterator();
			// An empty tree gives no neighbour, so the method returns false.
			if(iter.hasNext()) {
				resVect = (FeatureVector)iter.next();
				return resVect.equal(query);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> epsRange(String query, double range) {
		FeatureVector q = (FeatureVector) this.keyMap.get(query);
		Collection<MbrObject> result;
		try {
			result = data.rangeQuery(q, range);
			LinkedList<String> keyList = new LinkedList<String>();
			Iterator<MbrObject> iter = result.iterator();
			while(iter.hasNext()) {
				keyList.add(((FeatureVector)iter.next()).getPrimaryKey());
			}
			
			return keyList;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public DistanceMeasure<T> getDistanceMeasure() {
		return data.getDistanceMeasure();
	}
	
	/**
	 * Fills erg[0] with the keys and erg[1] with the distances of all objects strictly closer than
	 * range, and returns the minpoints-th smallest of those distances, or -1 if fewer than
	 * minpoints qualify. Example: minpoints 3 and distances 0, 2, 4, 7 below range give 4. Scans
	 * keyMap, not the tree.
	 */
	public double CoreDistance(String query, double range, int minpoints, List[] erg) {
		DataObject q = getInstance(query);
		Iterator i = keyIterator();
		// Max-first queue: firstPriority is the largest of the minpoints smallest distances seen
		// so far.
		PriorityQueue pq = new PriorityQueue(false,minpoints);
		while (i.hasNext()) {
			String k = (String) i.next();
			DataObject d = getInstance(k);
			double dist = data.getDistanceMeasure().distance(q,d);
			if (dist < range) {
				erg[0].add(k);
				erg[1].add(new Double(dist));
				if (pq.size() < minpoints) {
					pq.add(dist,k);
				}
				else if (dist < pq.firstPriority()) {
					pq.removeFirst();
					pq.add(dist,k);
				}
			}
		}
		if (pq.size()>=minpoints)
			return pq.firstPriority();
		else 
			return -1;
	}
	
	public List epsRange(DataObject query, double range) {
		try {
			Collection<MbrObject> result = data.rangeQuery((FeatureVector)query, range);
			return new LinkedList<MbrObject>(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<String> kNNQuery(String query, int k) {
		LinkedList<String> result = new LinkedList<String>();
		FeatureVector qVect = (FeatureVector)this.keyMap.get(query);
		try {
			Collection<MbrObject> rColl = data.kNNQuery(qVect, k);
			Iterator<MbrObject> iter = rColl.iterator();
			while(iter.hasNext()) {
				result.add(((FeatureVector)iter.next()).getPrimaryKey());
			}
			
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List kNNQuery(DataObject query, int k) {
		try {
			return (List) data.kNNQuery((FeatureVector)query, k);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void insert(String key, DataObject dataObject) {
		((TreeMap) this.keyMap).put(key, (FeatureVector)dataObject);
		Integer i = (Integer) this.classCounts.get(dataObject.getClassNr());
		if (i == null)
			this.classCounts.put(dataObject.getClassNr(), Integer.valueOf(1));
		else
			this.classCounts.put(dataObject.getClassNr(), Integer.valueOf(i.intValue() + 1));
		try {
			this.data.insert((FeatureVector)dataObject);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.classIDs = null;
		this.classMap = null;
	}
	
	public String toString() {
		Iterator<T> iter = this.objectIterator();
		String result = "";
		while(iter.hasNext()) {
			T d = iter.next();
			result += d.toString()+"\n";
		}
		
		return result;
	}

	public void save(String fileName)throws IOException {
		throw new UnsupportedOperationException();
	}

	public boolean delete(String key) {
		return false;
	}

	/**
	 * Gibt die Keys der nächsten Verwandten von query zurück
	 */
	@SuppressWarnings("unchecked")
	public List<String> savekNNQuery(String query, int k) {	
		// Brute-force scan over every stored object. Ties at the k-th distance are all kept, so
		// the result can hold more than k keys. Example: k 2 and distances 1, 3, 3, 5 give three
		// keys.
		LinkedList<String> result = new LinkedList<String>();
		PriorityQueue allQueue = new PriorityQueue(true,this.getCount());
		PriorityQueue kQueue = new PriorityQueue(false,k);
		
		DataObject q = getInstance(query);
		Iterator<String> i = keyIterator();
		while (i.hasNext()) {
			String key2 = (String) i.next();
			T o = getInstance(key2);
			double distance = this.data.getDistanceMeasure().distance(q,o);
			allQueue.add(distance, key2);
			if (kQueue.size()<k)
				kQueue.add(distance, key2);
			else if (kQueue.firstPriority()>distance) {
				kQueue.removeFirst();
				kQueue.add(distance, key2);
			}
		}
		// k of 0 or less leaves kQueue empty, so an empty list is returned.
		if (kQueue.size()==0)
			return result;
		Double kNNdistance = new Double(kQueue.firstPriority());
		
		// allQueue pops in ascending distance; everything below the k-th distance, plus everything
		// equal to it, is taken.
		while (!allQueue.isEmpty() && 
				(allQueue.firstPriority() < kQueue.firstPriority() ||
				kNNdistance.equals(new Double(allQueue.firstPriority()))))
			result.addLast((String)allQueue.removeFirst());
		return result;
	}

	/**
	 * Gibt die Objekte der nächsten Verwandten von query zurück
	 */
	@SuppressWarnings("unchecked")
	public List<T> savekNNQuery(DataObject query, int k) {
		LinkedList<T> result = new LinkedList<T>();
		PriorityQueue allQueue = new PriorityQueue(true, this.getCount());
		PriorityQueue kQueue = new PriorityQueue(false, k);
		Iterator<T> i = this.objectIterator();
		while (i.hasNext()) {
			T d = (T) i.next();
			double distance = data.getDistanceMeasure().distance(query,d);
			allQueue.add(distance, d);
			if (kQueue.size() < k)
				kQueue.add(distance, d);
			else if (kQueue.firstPriority() > distance) {
				kQueue.removeFirst();
				kQueue.add(distance, d);
			}
		}
		if (kQueue.size()==0)
			return result;
		Double kNNdistance = new Double(kQueue.firstPriority());
		
		while (!allQueue.isEmpty() && (
				allQueue.firstPriority() < kQueue.firstPriority() ||
				kNNdistance.equals(new Double(allQueue.firstPriority()))))
			result.addLast((T) allQueue.removeFirst());
		if (result.size()==0)
			System.err.println("Result Size"+result.size());
		return result;
	}

	public void setDistanceMeasure(DistanceMeasure d) {
		throw new UnsupportedOperationException();
		
	}
	
	public int getMemberCount(int classID) {
		Integer count = this.classCounts.get(Integer.valueOf(classID));
		return count == null ? 0 : count.intValue();
	}
	
	public int getNumClasses() {
		return this.classCounts.size();
	}
	
	public XTree getXTree() {
		return data;
	}
	
	public T getNext(T query, double maxDist,double[] distance) {
		try {			
			// IOException from the tree is rethrown unchecked, so callers need no throws clause.
			return getNextExc(query, maxDist, distance);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException: " + e.getMessage());
		}
	}
	
	@SuppressWarnings("unchecked")
	private T getNextExc(T query, double maxDist,double[] distance) throws IOException {
		// Best-first search: each call returns the next nearest object and resumes from the queue
		// left by the previous call. The queue is ranked for the query of the first call, so
		// reset() must be called before searching with another query. A stop at maxDist leaves the
		// queue intact, so a later call with a larger maxDist continues where this one stopped.
		MBR queryMBR = query.getMBR();
		DirectoryNodeEntry entry = this.data.getRootEntry();
		
		// If there are no currently candidats, build a new candidateList
		if(candidates == null){
			// Ascending by minDist; the capacity is tree size times height plus one.
			candidates = new PriorityQueue(true, entry.getTree().size() *
					(entry.getTree().getHeight()+1)); 
			for(NodeEntry e: entry.getNode().getChildEntries())
				candidates.add(this.data.minDist(queryMBR, e.getMBR()),e);
		}
		
		// If there are now still no candidates we are out of keys
		if(candidates.isEmpty()) {
			// Clear candidates so the next call starts a new search
			candidates = null;
			// distance may be null; when it is given, Double.MAX_VALUE marks that nothing was
			// found.
			if (distance != null)
				distance[0]=Double.MAX_VALUE;
			return null;
		}
		
		// While there are candidates
		while(!candidates.isEmpty()) {
			
			// Stop if the current distance is larger then maxDist
			if(maxDist < candidates.firstPriority())
				break;
	
			
			// Take the first and get its entry
			double curMinDist = candidates.firstPriority();
			// Entries leave the queue in ascending minDist, so the first DataNodeEntry reached is
			// the nearest object not yet returned.
			NodeEntry curEntry = (NodeEntry) candidates.removeFirst();
			
			// Return the value if it is a DataNodeEntry
			if(curEntry instanceof DataNodeEntry) {
				if (distance != null)
					distance[0] = curMinDist;
				return (T) ((DataNodeEntry)curEntry).getData();
			}
			
			// Else put all the child entries of this into the candidat list
			for(NodeEntry e: ((DirectoryNodeEntry)curEntry).getNode().getChildEntries())
				candidates.add(this.data.minDist(queryMBR, e.getMBR()),e);
		}
		
		
		// There was no next key
		// Report this to a potential caller
		if (distance != null)
			distance[0]=Double.MAX_VALUE;
		
		// Reached only through the maxDist stop, or when the last directory entries hold no
		// objects; the queue is not cleared.
		return null;
	}
	
	/**Resets the candidate list and the access counters to enable reuse of the db*/
	public void reset() {
		this.candidates = null;
		// Without clearing candidates, the next getNext would continue the old search.
		this.data.resetAccessCounters();
	}
	
	/**Method to get a Sample of the objects stored in the database<br>
	 * Calls dm.util.math.Sampler.sample with the objects of the database<br>
	 * 
	 * @param sample Array of objects that will be filled with sample*/
	public void getInstanceSample(T[] sample) {
		Sampler.sample(sample,this.keyMap);
	}

	/**
	 * Returns a subset of the database with the same class distribution.
	 * 
	 * @param size The number of objects to retrieve.
	 * @return A randomly generated subset with the same class distribution.
	 */
	public List<T> getStratifiedSample(int size) {
		if(classMap == null) {
			Iterator<T> it = this.objectIterator();
			this.classMap = new TreeMap<Integer, List<T>>();
			while(it.hasNext()) {
				T next = it.next();
				List<T> objects = this.classMap.get(next.getClassNr());
				if(objects == null) {
					objects = new ArrayList<T>();
					this.classMap.put(next.getClassNr(), objects);
				}
				objects.add(next);
			} 
		}
		
		// Example: size 10 from 30 objects gives a factor of 1/3.
		double sampleFactor = (double) size / this.getCount();
		List<T> sample = new ArrayList<T>();
		for (Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator();
				iterator.hasNext();) {
			Map.Entry<Integer, List<T>> entry = iterator.next();
			// Rounding up can make the sample larger than size: three classes of 10 each give
			// ceil(3.33) = 4 apiece, 12 in all. With no objects classMap is empty, so the division
			// by zero is never used.
			int subSampleSize = (int) Math.ceil(this.getMemberCount(entry.getKey()) * sampleFactor);
			
			// Handle rounding issues
			if (subSampleSize > entry.getValue().size())
				subSampleSize--;
			sample.addAll(Sampler.sample(subSampleSize,entry.getValue()));
		}
		
		return sample;
	}

	public List<Integer> getClassIDs() {
		if (classIDs == null) {
			// Cached in ascending order; the same list is returned until the next insert clears
			// it.
			classIDs = new ArrayList<Integer>(this.classCounts.keySet());
			Collections.sort(classIDs);
		}
	
		return classIDs;
	}
	public static XtreeDB<FeatureVector> load(String file) throws IOException {
		XtreeDB<FeatureVector> xtdb = new XtreeDB<FeatureVector>();
		// Only the tree is read from the file; keyMap and classCounts are rebuilt from its leaves
		// below.
		xtdb.data = XTree.load_2(file);
		Stack<DirectoryNodeEntry> stack = new Stack<DirectoryNodeEntry>();
		// Depth-first walk: directory entries are pushed, and leaf entries are added to keyMap,
		// whose later put with the same primary key overwrites the earlier one.
		stack.add(xtdb.data.getRootEntry());
		
		// Iterate over all data entries of the database (in no specific order)
		while(!stack.isEmpty()) {
			DirectoryNodeEntry curEntry = (DirectoryNodeEntry) stack.pop();			
			Node curNode = curEntry.getNode();
			
			// Process entries if we are at a leaf
			if (curNode.isLeaf()) {					
				for(DataNodeEntry entry: ((DataNode)curNode).getChildEntries()) {
					FeatureVector fv = (FeatureVector) entry.getData();
					xtdb.keyMap.put(fv.getPrimaryKey(), fv);
					Integer count = xtdb.classCounts.get(fv.getClassNr());
					if (count == null)
						xtdb.classCounts.put(fv.getClassNr(), 1);
					else
						xtdb.classCounts.put(fv.getClassNr(), count+1);
				}
			}
			else {			
				// Put all child entries into the list
				for(DirectoryNodeEntry entry: ((DirectoryNode)curNode).getChildEntries()) {
					stack.push(entry);
				}
			}
		}
		return xtdb;
	}
}
