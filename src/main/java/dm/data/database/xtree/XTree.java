/*
 * Stores feature vectors in a tree of directory and data nodes and answers range and
 * k-nearest-neighbour queries by walking that tree, counting the nodes each query touches. insert
 * hands each vector to the root node and keeps per-class counts. Lookups by key, key and object
 * iteration, the exhaustive savekNNQuery variants and sampling all read a separate map supplied
 * through setDataObjectsContainer, so that map must be set and kept in step with the inserted
 * objects before those calls are used. String-keyed queries resolve the key through that map and
 * then delegate to the object-based query. The sorted class-ID list and the per-class grouping
 * used for stratified sampling are cached and dropped on every insert.
 */
package dm.data.database.xtree;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.AbstractDebugger;
import dm.util.ConsoleDebugger;
import dm.util.math.Sampler;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XTree<T extends FeatureVector> implements Database<T>, Serializable {

	private static final long serialVersionUID = 1251660102498561096L;

	/**
	 * Replaced by the constructor's argument and by setDistanceMeasure; it measures only data
	 * entries in the tree queries, while directory pruning always uses MinBoundingRect.minDist.
	 */
	DistanceMeasure<T> dist = new EuclidianDistance<T>();
	
	// per-class bookkeeping for sampling and class statistics
	Map<Integer, List<T>> classMap = null;
	/**
	 * Number of inserted objects per class number; a class appears only after its first insert, so
	 * getNumClasses counts the classes seen so far.
	 */
	private Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
	/**
	 * Sorted cache of the keys of classCounts, built lazily by getClassIDs and cleared by insert
	 * so the next call rebuilds it.
	 */
	private List<Integer> classIDs = null;

	private int m;
	private int M;
	private double max_overlap;
	private double min_fanout;
	private X_TreeNode root;
	private int height, load;
	
	// Debugging and Statistic
	protected AbstractDebugger debugger;
	/**
	 * Reset to zero at the start of each public tree query and raised once per visited node, so
	 * afterwards it holds that query's node accesses.
	 */
	private int nrOfAccessedX_TreeNodes;
	protected int nrOfX_TreeNodes;
	protected int superNodeCounter;
	/**
	 * Kept apart from the tree: insert never adds to it, so key lookups and iteration see only
	 * what the caller put into this map.
	 */
	private Map<String, T> dataObjectsContainer;



	public XTree(int m, int M, double max_overlap, double min_fanout,
			DistanceMeasure<T> distanceMeasure,
			String debugger, boolean debug, String fileName) {
		// parameters
		this.m = m;
		this.M = M;
		dist = distanceMeasure;
		this.max_overlap = max_overlap;
		this.min_fanout = min_fanout;
		// rest
		root = new XDataNode(m, M, true, this, null);
		height = 1;
		load = 0;
		// Debugging
		this.debugger = debuggerForName(debugger, debug, fileName);
		// counters
		nrOfAccessedX_TreeNodes = 0;
		nrOfX_TreeNodes = 1;
		superNodeCounter = 0;
	}

	/*
	 * Create a debugger for the given name, enabled or disabled and with
	 * fileName for FileDebugger and GUIDebugger; null for unknown names
	 */
	@SuppressWarnings("unchecked")
	private AbstractDebugger debuggerForName(String debugger, boolean debug, String fileName) {
		Object o = null;
		Constructor co = null;
		try {

			// A null name throws here because equals is called on it; names must match exactly,
			// and each debugger is built reflectively with a Boolean flag, plus fileName for the
			// file and GUI variants.
			if (debugger.equals("dm.util.ConsoleDebugger")) {
				co = Class.forName(debugger).getConstructor(new Class[] { Boolean.class });
				o = co.newInstance(new Object[] { new Boolean(debug) });
			} else if (debugger.equals("dm.util.FileDebugger")) {
				co = Class.forName(debugger).getConstructor(new Class[] { Boolean.class, String.class });
				o = co.newInstance(new Object[] { 
					new Boolean(debug), fileName });
			} else if (debugger.equals("dm.util.GUIDebugger")) {
				co = Class.forName(debugger).getConstructor(new Class[] { Boolean.class, String.class });
				o = co.newInstance(new Object[] { 
					new Boolean(debug), fileName });
			}
		} catch (NoSuchMethodException e) {
			// Each reflection failure is only printed and leaves o null, so the method returns
			// null instead of throwing.
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} 

		return (AbstractDebugger) o;
	}
	 
	public int get_m() {
		return m;
	}

	public int get_M() {
		return M;
	}

	public double getMax_overlap() {
		return max_overlap;
	}

	public double getMin_fanout() {
		return min_fanout;
	}

	/**
	 * @param root
	 *            The root to set.
	 */
	protected void setRoot(X_TreeNode root) {
		this.root = root;
	}

	/**
	 * @return Returns the height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height
	 *            The height to set.
	 */
	protected void setHeight(int height) {
		this.height = height;
	}



	// Debugging
	public void setNewDefaultDebugger() {
		debugger = new ConsoleDebugger(new Boolean(false));
	}



	public int getNrOfAccessedX_TreeNodes() {
		return nrOfAccessedX_TreeNodes;
	}

	public int getNrOfX_TreeNodes() {
		return nrOfX_TreeNodes;
	}

	public int getNrOfSuperNodes() {
		return superNodeCounter;
	}

	/**
	 * Sets the map of primary keys to data objects that is used
	 * for lookups by key and for iteration.
	 * @param database
	 */
	public void setDataObjectsContainer(Map<String, T> database) {
		this.dataObjectsContainer = database;
	}

	/**
	 * Returns the instance for a given primary key.
	 * @param key
	 * @return the instance, or null if the key is unknown
	 */
	public T getInstance(String key) {
		// Throws NullPointerException if setDataObjectsContainer was never called; an unknown key
		// yields null from the map.
		return (T) dataObjectsContainer.get(key);
	}

	/**
	 * @return the number of instances inserted into the tree
	 */
	public int getCount() {
		// load counts insert calls, not entries of the key map, so the two can differ.
		return load;
	}

	/**
	 * this iterator iterates over the keys of the
	 * data objects
	 * @return an iterator
	 */
	public Iterator<String> keyIterator() {
		return dataObjectsContainer.keySet().iterator();
	}

	/**
	 * this iterator iterates over the
	 * data objects
	 * @return an iterator
	 */
	public Iterator<T> objectIterator() {
		return dataObjectsContainer.values().iterator();
	}
	
	
	public boolean isIN(DataObject query) {
		// Membership is decided by the key map, not by searching the tree.
		return getInstance(query.getPrimaryKey()) != null;
	}

	public String insert(T newInstance) {
		XDataNodeEntry xDataNodeEntry = new XDataNodeEntry((T) newInstance);
		root.addX_TreeNodeEntry(xDataNodeEntry);
		load++;
		// Counts are keyed by getClassNr; the first object of a class starts its count at 1.
		Integer count = classCounts.get(newInstance.getClassNr());
		if (count == null)
			classCounts.put(newInstance.getClassNr(), 1);
		else
			classCounts.put(newInstance.getClassNr(), count + 1);
		// Both caches derive from class data, so they are dropped here and rebuilt on their next
		// use.
		classIDs = null;	// force re-calculation
		classMap = null;
		return newInstance.getPrimaryKey();
	}

	public List<String> epsRange(String query, double range) {
		nrOfAccessedX_TreeNodes = 0;
		// The overload called here resets the access counter again, so the count covers only the
		// tree walk.
		List<T> dataObjects = epsRange(getInstance(query), range);
		List<String> dataObjectKeys = new ArrayList<String>();
		Iterator<T> dos = dataObjects.iterator();
		while (dos.hasNext()) {
			dataObjectKeys.add(((DataObject) dos.next()).getPrimaryKey());
		}
		return dataObjectKeys;
	}

	private List<T> rangeQuery(X_TreeNode x_treeNode, T queryDataObject,
			double epsilon) {
		List<T> ret = new ArrayList<T>();
		
		// A directory entry is descended only when the query's minimum distance to its rectangle
		// is at most epsilon; data entries are kept when the distance measure gives at most
		// epsilon. Both bounds are inclusive: with epsilon 2.0 a child 2.0 away is visited and one
		// 2.5 away is skipped. Each visited node of either kind adds one to the counter.
		if (x_treeNode instanceof XDirectoryNode) {
			nrOfAccessedX_TreeNodes++;
			for (int i = 0; i < x_treeNode.getCurrentLoad(); i++) {
				if (MinBoundingRect.minDist(queryDataObject.values,
						((X_TreeNodeEntry) x_treeNode.nodeEntries.get(i)).mbr) <= epsilon) {
					ret.addAll(rangeQuery(((XDirectoryNodeEntry) x_treeNode.nodeEntries
							.get(i)).getChild(), queryDataObject, epsilon));
				}
			}
		} else if (x_treeNode instanceof XDataNode) {
			nrOfAccessedX_TreeNodes++;
			for (int i = 0; i < x_treeNode.getCurrentLoad(); i++) {
				
				if (dist.distance(queryDataObject,
						(T) ((XDataNodeEntry) x_treeNode.nodeEntries.get(i)).getfeatureVector()) <= epsilon) {
					ret
							.add((T) ((XDataNodeEntry) x_treeNode.nodeEntries.get(i)).getfeatureVector());
				}
			}
		}
		return ret;
	}

	public double CoreDistance(String query, double range, int minpoints, List[] erg) {
		return 0;
	}

	public List<T> epsRange(DataObject query, double range) {
		nrOfAccessedX_TreeNodes = 0;
		return rangeQuery(root, (T) query, range);
	}

	public List<String> kNNQuery(String query, int k) {
		nrOfAccessedX_TreeNodes = 0;
		List<T> dataObjects = kNNQuery(getInstance(query), k);
		List<String> dataObjectKeys = new ArrayList<String>();
		Iterator<T> dos = dataObjects.iterator();
		while (dos.hasNext()) {
			dataObjectKeys.add((dos.next()).getPrimaryKey());
		}
		return dataObjectKeys;
	}

	/**
	 * apl holds nodes keyed by their minimum distance to the query, resultPriorityQueue holds up
	 * to k candidates keyed by distance, and current_k is the bound used to stop the search.
	 */
	private List knn_HjaltasonSamet(T euclidianDataObject, int k) {

		PriorityQueue resultPriorityQueue = new PriorityQueue(0);
		List<T> resultList = new ArrayList<T>();
		// Until k candidates are held the bound stays at Double.MAX_VALUE, so no node is cut off.
		double current_k = Double.MAX_VALUE;

		// Active Page List = APL
		PriorityQueue apl = new PriorityQueue(1);
		apl.add(0, root);

		// The search ends when apl is empty or the priority at its position 0 is no longer below
		// current_k.
		while (apl.hasNext() && apl.getPriority(0) < current_k) {
			X_TreeNode x_treeNode = (X_TreeNode) apl.next().getObject();
			if (x_treeNode instanceof XDirectoryNode) {
				nrOfAccessedX_TreeNodes++;
				for (int i = 0; i < x_treeNode.getCurrentLoad(); i++) {
					double minDist = MinBoundingRect.minDist(euclidianDataObject.values,
									((XDirectoryNodeEntry) x_treeNode.nodeEntries.get(i)).mbr);
					// Children are queued under their rectangle's minimum distance; data nodes
					// queue nothing, so apl shrinks as leaves are processed.
					apl.add(minDist, ((XDirectoryNodeEntry) x_treeNode.nodeEntries
							.get(i)).getChild());
				}
			}
			if (x_treeNode instanceof XDataNode) {
				nrOfAccessedX_TreeNodes++;
				for (int i = 0; i < x_treeNode.getCurrentLoad(); i++) {
					XDataNodeEntry xDataNodeEntry = (XDataNodeEntry) x_treeNode.nodeEntries
							.get(i);
					double distance = dist.distance(euclidianDataObject, (T) xDataNodeEntry
							.getfeatureVector());
					// The first k entries are taken unconditionally; after that a new distance
					// replaces the entry removed by next() only when it is below the priority at
					// position 0, and current_k is then refreshed to that priority.
					if (resultPriorityQueue.size() < k) {
						resultPriorityQueue.add(distance, xDataNodeEntry
								.getfeatureVector());
					} else {
						if (distance < resultPriorityQueue.getPriority(0)) {
							resultPriorityQueue.next();
							resultPriorityQueue.add(distance, xDataNodeEntry
									.getfeatureVector());
						}
						current_k = resultPriorityQueue.getPriority(0);
					}
				}
			}
		}
		while (resultPriorityQueue.hasNext()) {
			// Each popped object is inserted at index 0, so the list holds the objects in the
			// reverse of the order the queue releases them.
			resultList.add(0, (T) resultPriorityQueue.next().getObject());
		}
		return resultList;
	}

	public List<T> kNNQuery(DataObject query, int k) {

		nrOfAccessedX_TreeNodes = 0;
		return knn_HjaltasonSamet((T) query, k);
	}

	private StringBuffer traverse(X_TreeNode x_treeNode) {

		StringBuffer buffer = new StringBuffer();
		if (x_treeNode instanceof XDirectoryNode) {
			buffer.append("DirectoryNode: " + x_treeNode.mbr);
			for (int i = 0; i < x_treeNode.getCurrentLoad(); i++) {
				XDirectoryNodeEntry xDirectoryNodeEntry = (XDirectoryNodeEntry) x_treeNode.nodeEntries
						.get(i);
				// Each child is prefixed by its entry's split history and expanded recursively,
				// giving a depth-first listing.
				buffer.append(xDirectoryNodeEntry.getSplitHistory() + ": ");
				buffer.append(traverse(xDirectoryNodeEntry.getChild()));
			}
		} else if (x_treeNode instanceof XDataNode) {
			buffer.append("DataNode: " + x_treeNode.mbr + "      --> ");
			for (int i = 0; i < x_treeNode.getCurrentLoad(); i++) {
				// Keys in a data node are separated by commas, with a semicolon and newline after
				// the last one.
				buffer.append(((XDataNodeEntry) x_treeNode.nodeEntries.get(i)).getfeatureVector()
						.getPrimaryKey()
						+ ((i + 1) == x_treeNode.getCurrentLoad() ? ";\n" : ", "));
			}
		}
		
		return buffer;
	}

	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().toString() + "\n");
		buffer.append("m = " + m + "; M = " + M + "; max_overlap = "
				+ max_overlap + "; min_fanout = " + min_fanout + "; height = "
				+ height + "; load = " + load + "; #SuperNodes = "
				+ superNodeCounter + "; #X_TreeNodes = " + nrOfX_TreeNodes
				+ "\n");
		// The root's own text is added only when it holds at least one entry.
		buffer.append((root.getCurrentLoad() != 0) ? "root:\n"
				+ root.toString() : "");
		buffer.append("\nTraversal: \n" + traverse(root).toString());
		return buffer.toString();
	}
	
	/**
	 * Same header as toString, without the recursive traversal of the tree.
	 */
	public String toString1() {

		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().toString() + "\n");
		buffer.append("m = " + m + "; M = " + M + "; max_overlap = "
				+ max_overlap + "; min_fanout = " + min_fanout + "; height = "
				+ height + "; load = " + load + "; #SuperNodes = "
				+ superNodeCounter + "; #X_TreeNodes = " + nrOfX_TreeNodes
				+ "\n");
		buffer.append((root.getCurrentLoad() != 0) ? "root:\n"
				+ root.toString() : "");
		return buffer.toString();
	}

	public DistanceMeasure<T> getDistanceMeasure() {
		return dist;
	}

	public List savekNNQuery(String query, int k) {
		LinkedList<String> result = new LinkedList<String>();
		
		// Scans every key in the key map rather than the tree: pq1 collects all distances, while
		// pq2 is held to at most k entries, a new distance replacing the first entry only when it
		// is smaller than that entry's priority.
		dm.util.PriorityQueue pq1 = new dm.util.PriorityQueue<T>(true, getCount());
		dm.util.PriorityQueue pq2 = new dm.util.PriorityQueue<T>(false, k);
		
		double distance;
		T q = getInstance(query);
		T o;
		String key2;
		
		Iterator<String> i = keyIterator();
		while (i.hasNext()) {
			key2 = i.next();
			o = getInstance(key2);

			distance = dist.distance(q, o);
			pq1.add(distance, key2);
			
			if (pq2.size() < k)
				pq2.add(distance, key2);
			else if (pq2.firstPriority() > distance) {
				pq2.removeFirst();
				pq2.add(distance, key2);
			}
		}
		
		// When no key was scanned pq2 is empty and an empty list is returned.
		if (pq2.size() == 0)
			return result;
		
		// The loop below moves keys from pq1 while their priority is below pq2's first priority or
		// exactly equal to it as a Double, so all ties are returned: with a bound of 2.0, keys at
		// 1.0, 2.0 and 2.0 are taken and a key at 3.0 ends the loop, giving more than k keys.
		Double kNNdistance = new Double(pq2.firstPriority());	// maxDist to kNN-Neighbors
		
		// take everything closer than the k-th neighbor plus all ties at that distance
		while (!pq1.isEmpty() && (pq1.firstPriority() < pq2.firstPriority() || kNNdistance.equals(new Double(pq1.firstPriority()))))
			result.addLast((String) pq1.removeFirst());
		
		return result;
	}
	  
	public List<T> savekNNQuery(DataObject query, int k) {
		LinkedList<T> result = new LinkedList<T>();
						
		// Same selection as the key-based variant, but over the objects of the key map; the query
		// object is used directly, not looked up.
		dm.util.PriorityQueue pq1 = new dm.util.PriorityQueue<T>(true, getCount());
		dm.util.PriorityQueue pq2 = new dm.util.PriorityQueue<T>(false, k);
		
		double distance;
		Iterator<T> i = objectIterator();
		T d, qo = (T) query;
		
		while (i.hasNext()) {
			d = i.next();
			distance = dist.distance(qo, d);
			pq1.add(distance, d);
			
			if (pq2.size() < k)
				pq2.add(distance, d);
			else if (pq2.firstPriority() > distance) {
				pq2.removeFirst();
				pq2.add(distance, d);
			}
		}

		if (pq2.size() == 0)
			return result;

		// Ties at this bound are kept as in the key-based variant, so more than k objects can be
		// returned.
		Double kNNdistance = new Double(pq2.firstPriority());	// maxDist to kNN-Neighbors
		
		// take everything closer than the k-th neighbor plus all ties at that distance
		while (!pq1.isEmpty() && (pq1.firstPriority() < pq2.firstPriority() || kNNdistance.equals(new Double(pq1.firstPriority()))))
			result.addLast((T) pq1.removeFirst());

		if (result.size() == 0)
			System.err.println("Result Size"+result.size());
		
		return result;
	}

	
	/**
	 * Affects data-entry distances in later tree queries and both savekNNQuery scans; directory
	 * pruning does not use it.
	 */
	public void setDistanceMeasure(DistanceMeasure d) {
		this.dist = d;
	}


	public int getMemberCount(int classID) {
		Integer count = classCounts.get(classID);
		// Counts come only from insert, so a class present only in the key map reports 0.
		return (count == null) ? 0 : count;
	}

	public int getNumClasses() {
		return classCounts.size();
	}

	public T getNext(T query, double maxDist, double[] distance)
	{
		throw new UnsupportedOperationException();
	}

	public void reset()
	{
		throw new UnsupportedOperationException();
	}

	public void getInstanceSample(T[] sample)
	{
		// Draws from the key map, not from the tree.
		Sampler.sample(sample, dataObjectsContainer);
	}

	public List<T> getStratifiedSample(int size)
	{
		// The grouping by class is built from the key map on first use and reused until the next
		// insert clears it; the TreeMap keeps classes in ascending class-number order.
		if (classMap == null) {
			Iterator<T> it = objectIterator();
			classMap = new TreeMap<Integer, List<T>>();
			while (it.hasNext()) {
				T next = it.next();
				List<T> objects = classMap.get(next.getClassNr());
				if (objects == null) {
					objects = new ArrayList<T>();
					classMap.put(next.getClassNr(), objects);
				}
				objects.add(next);
			}
		}
		
		// take a sample out of each class
		double sampleFactor = (double) size / (double) getCount();
		List<T> sample = new ArrayList<T>();
		Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, List<T>> entry = iterator.next();
			int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey()) * sampleFactor);
			// Member counts come from insert while the list comes from the key map; when the
			// rounded share exceeds the list's size it is lowered by one.
			if (subSampleSize > entry.getValue().size())
				subSampleSize--;
			sample.addAll(Sampler.sample(subSampleSize, entry.getValue()));
		}
		return sample;
	}

	public List<Integer> getClassIDs()
	{
		// Built once from the class counts and sorted ascending; the same list object is returned
		// until insert clears it, so all callers share it.
		if (classIDs == null) {
			// create List of given IDs, on first access
			classIDs = new ArrayList<Integer>(classCounts.keySet());
			Collections.sort(classIDs);
		}
		return classIDs;
	}

}
