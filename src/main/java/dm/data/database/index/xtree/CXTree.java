package dm.data.database.index.xtree;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeEntry;
import dm.data.database.index.mbrtree.Queries;
import dm.data.featureVector.properties.PropertyFeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * CXTree implements a database that answers kNN queries using a CX query
 * processing method. This is an extension of the XTree.
 * 
 * @param <T> the type of the stored property feature vectors
 */
public class CXTree<T extends PropertyFeatureVector> extends XTree implements Database<PropertyFeatureVector> {

	private static final long serialVersionUID = 5457145091826412386L;

	/**
	 * Maps each primary key to its vector. getCount() asserts that this map and the tree always
	 * hold the same number of objects.
	 */
	Map<String, PropertyFeatureVector> keyMap;

	/**
	 * Maps each class number to the number of inserted objects of that class. It backs
	 * getMemberCount, getNumClasses and getClassIDs.
	 */
	private Map<Integer, Integer> classCounts;

	/**
	 * Sorted cache of the keys of classCounts. It is rebuilt lazily and set back to null by every
	 * insert.
	 */
	private List<Integer> classIDs = null;

	// the priority queue containing the next data candidates
	private PriorityQueue candidates = null;

	/**
	 * Stays -1 until a constructor assigns the real count.
	 */
	private int numProperties = -1;

	/**
	 * Lazily built grouping of the stored objects by class number for stratified sampling. Every
	 * insert clears it.
	 */
	Map<Integer, List<PropertyFeatureVector>> classMap = null;

	/*
	 * Constructors ================================================
	 */
	/**
	 * Constructs a new CXTree stored at the given path.
	 * 
	 * @param path
	 *            the path of the tree's storage.
	 * @param numProperties
	 *            the number of properties per {@link PropertyFeatureVector}.
	 */
	public CXTree(String path, int m, int M, int d, double maxOverlap,
			int minFanout, int numProperties) throws IOException {
		super(path, m, M, d, maxOverlap, minFanout, new CXNodeFactory());
		keyMap = new HashMap<String, PropertyFeatureVector>();
		classCounts = new HashMap<Integer, Integer>();
		this.numProperties = numProperties;
		// Ensure that set properties are updated correctly:
		((CXDirectoryNodeEntry) getRootEntry()).recreateProperties();
	}

	/**
	 * Constructs a new CXTree.
	 * 
	 * @param numProperties
	 *            the number of properties per {@link PropertyFeatureVector}.
	 */
	public CXTree(int m, int M, int d, double maxOverlap, int minFanout,
			int numProperties) throws IOException {
		super(m, M, d, maxOverlap, minFanout, new CXNodeFactory());
		keyMap = new HashMap<String, PropertyFeatureVector>();
		classCounts = new HashMap<Integer, Integer>();
		this.numProperties = numProperties;
		// Ensure that set properties are updated correctly:
		((CXDirectoryNodeEntry) getRootEntry()).recreateProperties();
	}

	/**
	 * Constructs a new CXTree stored at the given path.
	 * 
	 * @param path
	 *            the path of the tree's storage.
	 * @param dm1
	 *            the {@link DistanceMeasure distance measure} to use.
	 * @param numProperties
	 *            the number of properties per {@link PropertyFeatureVector}.
	 */
	public CXTree(String path, int m, int M, int d, double maxOverlap,
			int minFanout, DistanceMeasure<PropertyFeatureVector> dm1,
			int numProperties) throws IOException {
		super(path, m, M, d, maxOverlap, minFanout, new CXNodeFactory());
		distMeasure = dm1;
		keyMap = new HashMap<String, PropertyFeatureVector>();
		classCounts = new HashMap<Integer, Integer>();
		this.numProperties = numProperties;
		// Ensure that set properties are updated correctly:
		((CXDirectoryNodeEntry) getRootEntry()).recreateProperties();
	}

	/**
	 * Constructs a new CXTree.
	 * 
	 * @param dm1
	 *            the {@link DistanceMeasure distance measure} to use.
	 * @param numProperties
	 *            the number of properties per {@link PropertyFeatureVector}.
	 */
	public CXTree(int m, int M, int d, double maxOverlap, int minFanout,
			DistanceMeasure<PropertyFeatureVector> dm1, int numProperties)
			throws IOException {
		super(m, M, d, maxOverlap, minFanout, new CXNodeFactory());
		distMeasure = dm1;
		keyMap = new HashMap<String, PropertyFeatureVector>();
		classCounts = new HashMap<Integer, Integer>();
		this.numProperties = numProperties;
		// Ensure that set properties are updated correctly:
		((CXDirectoryNodeEntry) getRootEntry()).recreateProperties();
	}

	/**
	 * Calls {@link Queries#rankBasedCXQuery(Tree, MbrObject, int)} for the
	 * given parameters.
	 */
	@Override
	public synchronized Collection<MbrObject> kNNQuery(MbrObject queryObject,
			int k) throws IOException {
		// Counters are reset first so that they reflect only this query's node accesses.
		resetAccessCounters();
		return (Queries.rankBasedCXQuery(this, queryObject, k));
	}

	/**
	 * Inserts the given data object into the tree.
	 */
	@Override
	public synchronized void insert(MbrObject data) throws IOException {

		logger.fine("CXTree: Inserting new data object");
		resetAccessCounters();

		// Get the root node
		CXNodeFactory nodeFactory = getNodeFactory();
		DirectoryNodeEntry rootEntry = getRootEntry();
		Node priorRootNode = rootEntry.getNode();

		// Add the new data object
		DirectoryNodeEntry newEntry = priorRootNode
				.addDataEntry(nodeFactory.createDataNodeEntry(data));

		// If the root node overflowed (newEntry != null), create a new
		// root node above the old root and the split-off node; the height of
		// the tree increases.
		if (newEntry != null) {
			logger.info("CXTree: Root node overflowed, creating new directory node.");

			CXDirectoryNode newRootNode = new CXDirectoryNode(this);
			// The old root entry goes in before the split-off entry, so both become children of
			// the new root.
			newRootNode.addChild(rootEntry);
			newRootNode.addChild(newEntry);

			// Set root entry and update the new root node
			setRootEntry(newRootNode.getParentEntry());

			newRootNode.update();
			priorRootNode.update();
			newEntry.getNode().update();
			update();

			// A root split is the only place where the height grows, by exactly one level.
			setHeight(getHeight() + 1);
		}

		// New element has been inserted.
		setSize(getSize() + 1);
	}

	@Override
	public CXNodeFactory getNodeFactory() {
		return (CXNodeFactory) super.getNodeFactory();
	}

	@Override
	public double CoreDistance(String query, double range, int minpoints,
			List erg[]) {
		// Linear scan over all keys; the index is not used. Both erg lists must be non-null.
		// erg[0] receives the keys and erg[1] the distances of every object strictly closer than
		// range.
		DataObject q = getInstance(query);
		Iterator i = keyIterator();
		PriorityQueue pq = new PriorityQueue(false, minpoints);
		while (i.hasNext()) {
			String k = (String) i.next();
			DataObject d = getInstance(k);
			double dist = getDistanceMeasure().distance(q, d);
			if (dist < range) {
				erg[0].add(k);
				erg[1].add(new Double(dist));
				// The replacement step relies on firstPriority being the largest kept distance, so
				// pq ends up holding the minpoints smallest in-range distances.
				if (pq.size() < minpoints) {
					pq.add(dist, k);
				} else if (dist < pq.firstPriority()) {
					pq.removeFirst();
					pq.add(dist, k);
				}
			}
		}
		// Returns the distance of the minpoints-th nearest in-range object, or -1 if fewer than
		// minpoints objects lie within range.
		if (pq.size() >= minpoints) {
			return pq.firstPriority();
		} else {
			return -1.;
		}
	}

	@Override
	public List epsRange(String query, double range) {
		PropertyFeatureVector q = keyMap.get(query);
		try {
			Collection<MbrObject> result = rangeQuery(q, range);
			return new LinkedList<MbrObject>(result);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<PropertyFeatureVector> epsRange(DataObject query, double range) {
		try {

			rangeQuery((MbrObject) query, range);
			throw new UnsupportedOperationException();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getCount() {
		assert size() == keyMap.size();
		return size();
	}

	@Override
	public PropertyFeatureVector getInstance(String key) {
		return keyMap.get(key);
	}

	@Override
	public void getInstanceSample(PropertyFeatureVector[] sample) {
		Sampler.sample(sample, keyMap);
	}

	@Override
	public List<PropertyFeatureVector> getStratifiedSample(int size) {

		if (classMap == null) {
			// The map is a TreeMap, so classes are visited in ascending class-number order.
			Iterator<PropertyFeatureVector> it = objectIterator();
			classMap = new TreeMap<Integer, List<PropertyFeatureVector>>();
			while (it.hasNext()) {
				PropertyFeatureVector next = it.next();
				List<PropertyFeatureVector> objects = classMap.get(next
						.getClassNr());
				if (objects == null) {
					objects = new ArrayList<PropertyFeatureVector>();
					classMap.put(next.getClassNr(), objects);
				}
				objects.add(next);
			}

		}
		// Example: size 10 with 100 objects gives a factor of 0.1. For classes of 33, 33 and 34
		// members, each ceil(3.3 or 3.4) is 4, so the sample holds 12 objects, more than size.
		double sampleFactor = (double) size / getCount();
		List<PropertyFeatureVector> sample = new ArrayList<PropertyFeatureVector>();
		for (Iterator<Map.Entry<Integer, List<PropertyFeatureVector>>> iterator = classMap
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, List<PropertyFeatureVector>> entry = iterator.next();
			int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey())
					* sampleFactor);
			// The per-class size can only exceed the group when size > getCount(). It is lowered
			// by one at most.
			if (subSampleSize > entry.getValue().size()) {
				subSampleSize--;
			}
			sample
					.addAll((Collection<PropertyFeatureVector>) Sampler.sample(
							subSampleSize, entry.getValue()));
		}
		return sample;

	}

	@Override
	public int getMemberCount(int classID) {
		Integer count = classCounts.get(classID);
		// Unknown class numbers count as 0 rather than null.
		return (count == null) ? 0 : count.intValue();
	}

	@Override
	public int getNumClasses() {
		return classCounts.size();
	}

	/**
	 * Incremental ranking: successive calls return stored objects in ascending minimum MBR
	 * distance. The traversal state lives in candidates across calls, so a new query must start
	 * after reset(), isIN or exhaustion.
	 */
	@Override
	public PropertyFeatureVector getNext(PropertyFeatureVector query,
			double maxDist, double distance[]) {
		try {
			return getNextExc(query, maxDist, distance);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException: " + e.getMessage());
		}
	}

	private PropertyFeatureVector getNextExc(PropertyFeatureVector query,
			double maxDist, double distance[]) throws IOException {

		MBR queryMBR = query.getMBR();
		DirectoryNodeEntry entry = getRootEntry();
		if (candidates == null) {
			// Only the first call after a reset seeds the queue from the root. Later calls
			// continue the old traversal even if query differs.
			candidates = new PriorityQueue(true, entry.getTree().size()
					* (entry.getTree().getHeight() + 1));
			// Add all entries of the root node to the candidate queue,
			// sorted by their distance from the query MBR.
			for (NodeEntry e : entry.getNode().getChildEntries()) {
				candidates.add(minDist(queryMBR, e.getMBR()), e);
			}

		}
		if (candidates.isEmpty()) {
			// Exhaustion clears the state so the next call starts a fresh traversal. distance[0]
			// is set to Double.MAX_VALUE.
			candidates = null;
			if (distance != null) {
				distance[0] = Double.MAX_VALUE;
			}
			return null;
		}
		// Stops once the closest remaining candidate lies beyond maxDist. Those candidates stay
		// queued, so a later call with a larger maxDist continues from there.
		while ((!candidates.isEmpty())
				&& (!(maxDist < candidates.firstPriority()))) {
			double curMinDist = candidates.firstPriority();

			NodeEntry curEntry = (NodeEntry) candidates.removeFirst();

			if (curEntry instanceof DataNodeEntry) {
				if (distance != null) {
					distance[0] = curMinDist;
				}
				return (PropertyFeatureVector) ((DataNodeEntry) curEntry)
						.getData();
			}

			// Directory entries are expanded in place. Their children re-enter the queue by their
			// own minimum distance.
			for (NodeEntry e : ((DirectoryNodeEntry) curEntry).getNode()
					.getChildEntries()) {
				candidates.add(minDist(queryMBR, e.getMBR()), e);
			}

		}
		if (distance != null) {
			distance[0] = Double.MAX_VALUE;
		}

		return null;
	}

	@Override
	public String insert(PropertyFeatureVector newInstance) {
		// A duplicate primary key replaces the map entry, while classCounts and the tree still
		// grow by one.
		keyMap.put(newInstance.getPrimaryKey(), newInstance);

		Integer count = classCounts.get(newInstance.getClassNr());
		if (count == null) {
			classCounts.put(newInstance.getClassNr(), 1);
		} else {
			classCounts.put(newInstance.getClassNr(), count + 1);
		}
		// Both caches depend on the stored objects and are rebuilt on next use.
		classIDs = null;
		classMap = null;

		try {
			insert((MbrObject) newInstance);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot throw IOException in CXTree: "
					+ e.getMessage());
		}
		return newInstance.getPrimaryKey();
	}

	@Override
	public boolean isIN(DataObject query) {
		double[] dist = new double[1];
		PropertyFeatureVector obj = null;
		// Forces a fresh traversal. With maxDist 0, only entries whose MBR has zero minimum
		// distance to the query are visited.
		candidates = null;
		do {
			obj = getNext((PropertyFeatureVector) query, 0., dist);
			if (obj == null) {
				return (false);
			}
		} while (!obj.equal(query));
		return (true);
	}

	@Override
	public List<String> kNNQuery(String key, int k) {
		LinkedList<String> result = new LinkedList<String>();
		PropertyFeatureVector qVect = keyMap.get(key);

		Collection<PropertyFeatureVector> rColl = kNNQuery((DataObject) qVect, k);
		Iterator<PropertyFeatureVector> iter = rColl.iterator();
		while (iter.hasNext()) {
			result.add(iter.next().getPrimaryKey());
		}
		return result;
	}

	@Override
	public List<PropertyFeatureVector> kNNQuery(DataObject query, int k) {
		try {
			return (List) kNNQuery((MbrObject) query, k);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException: " + e.getMessage());
		}
	}

	@Override
	public Iterator<String> keyIterator() {
		return keyMap.keySet().iterator();
	}

	@Override
	public Iterator<PropertyFeatureVector> objectIterator() {
		return keyMap.values().iterator();
	}

	@Override
	public void reset() {
		candidates = null;
		resetAccessCounters();

	}

	/**
	 * Brute-force scan that returns every key whose distance is below the k-th smallest, plus all
	 * ties with it. With k=2 and distances 1, 2, 2, 3, three keys are returned.
	 */
	@Override
	public List<String> savekNNQuery(String query, int k) {
		LinkedList<String> result = new LinkedList<String>();
		PriorityQueue pq1 = new PriorityQueue(true, getCount());
		PriorityQueue pq2 = new PriorityQueue(false, k);
		PropertyFeatureVector q = getInstance(query);
		Iterator<String> i = keyIterator();
		while (i.hasNext()) {
			String key2 = i.next();
			PropertyFeatureVector o = getInstance(key2);
			double distance = getDistanceMeasure().distance(q, o);
			pq1.add(distance, key2);
			if (pq2.size() < k) {
				pq2.add(distance, key2);
			} else if (pq2.firstPriority() > distance) {
				pq2.removeFirst();
				pq2.add(distance, key2);
			}
		}
		if (pq2.size() == 0) {
			return result;
		}
		// Double.equals compares bit patterns, so 0.0 and -0.0 are not ties while NaN does tie
		// with NaN.
		Double kNNdistance = new Double(pq2.firstPriority());
		while ((!pq1.isEmpty())
				&& ((pq1.firstPriority() < pq2.firstPriority()) || kNNdistance
						.equals(new Double(pq1.firstPriority())))) {
			result.addLast(((String) pq1.removeFirst()));
		}
		return result;

	}

	@Override
	public List<PropertyFeatureVector> savekNNQuery(DataObject query, int k) {
		LinkedList<PropertyFeatureVector> result = new LinkedList<PropertyFeatureVector>();
		PriorityQueue pq1 = new PriorityQueue(true, getCount());
		PriorityQueue pq2 = new PriorityQueue(false, k);
		Iterator<PropertyFeatureVector> i = objectIterator();
		while (i.hasNext()) {
			PropertyFeatureVector d = i.next();
			double distance = getDistanceMeasure().distance(query, d);
			pq1.add(distance, d);
			if (pq2.size() < k) {
				pq2.add(distance, d);
			} else if (pq2.firstPriority() > distance) {
				pq2.removeFirst();
				pq2.add(distance, d);
			}
		}
		if (pq2.size() == 0) {
			return result;
		}
		Double kNNdistance = new Double(pq2.firstPriority());
		while ((!pq1.isEmpty())
				&& ((pq1.firstPriority() < pq2.firstPriority()) || kNNdistance
						.equals(new Double(pq1.firstPriority())))) {
			result
					.addLast(((PropertyFeatureVector) pq1.removeFirst()));
		}
		if (result.size() == 0) {
			System.err.println("Result Size" + result.size());
		}
		return result;
	}

	@Override
	public void setDistanceMeasure(DistanceMeasure d) {
		distMeasure = d;

	}

	/**
	 * Dumps the CXTree properties to the given stream.
	 * 
	 * @param stream
	 *            the stream to which the properties are dumped.
	 * @throws IOException
	 *             thrown by the underlying writing to the stream.
	 */
	public void dumpPropertiesToStream(OutputStream stream) throws IOException {
		resetAccessCounters();
		// Flushed but not closed; the caller keeps ownership of the stream.
		Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
		dumpPropertiesToStream(writer, getRootEntry().getNode(), 0);
		writer.flush();
	}

	private void dumpPropertiesToStream(Writer writer, Node node, int level)
			throws IOException {
		// One space of indentation per tree level.
		char[] padding = new char[level];
		for (int i = 0; i < level; i++) {
			padding[i] = ' ';
		}
		writer.write(padding);
		int s = node.getChildEntries().size();
		if (!(node.isLeaf())) {
			XTreeDirectoryNode n = (XTreeDirectoryNode) node;
			int M = n.getMaxEntries();
			// A node whose capacity M exceeds the tree's maxEntries is printed as a supernode.
			// Fill is s/M, e.g. s=30 and M=60 gives 50%.
			writer.write(String.format("%s node, M=%d, s=%d (%.0f%%), "
					+ "history=%s, properties:%s,%s\n",
					(M > maxEntries) ? "Super" : "Directory", M, s, 100. * s
							/ M, n.getParentEntry().getSplitHistory()
							.toString(), ((CXDirectoryNode) n).getParentEntry()
							.getJoin().toString(), ((CXDirectoryNode) n)
							.getParentEntry().getIntersect().toString()));
			for (NodeEntry entry : node.getChildEntries()) {
				dumpPropertiesToStream(writer,
						((DirectoryNodeEntry) entry).getNode(), level + 1);
			}
		} else {
			XTreeDataNode n = (XTreeDataNode) node;
			// Leaf fill is measured against the tree's maxEntries, since leaves have no own
			// capacity here.
			writer.write(String.format("Leaf node, s=%d (%.0f%%), "
					+ "history=%s, properties:%s,%s\n", s, 100. * s / maxEntries,
					n.getParentEntry().getSplitHistory().toString(),
					((CXDataNode) n).getParentEntry().getJoin().toString(),
					((CXDataNode) n).getParentEntry().getIntersect()
							.toString()));
		}
	}

	/**
	 * Returns the number of properties that all {@link PropertyFeatureVector}
	 * that are inserted into this tree contain.
	 * <p>
	 * Note that the corresponding properties are not stored in this tree, but
	 * only in the various nodes of the tree.
	 * </p>
	 * 
	 * @return the number of properties of an {@link PropertyFeatureVector}.
	 */
	public final int numProperties() {
		return numProperties;
	}

	/**
	 * Sets the number of {@link #numProperties() properties} to be stored for
	 * every {@link PropertyFeatureVector}.
	 * 
	 * @param numProperties
	 *            the new number of properties per {@link PropertyFeatureVector}.
	 */
	public final void setNumProperties(int numProperties) {
		this.numProperties = numProperties;
	}

	@Override
	public List<Integer> getClassIDs() {
		// The same cached list is returned to every caller until the next insert clears it.
		if (classIDs == null) {
			classIDs = new ArrayList<Integer>(classCounts.keySet());
			Collections.sort(classIDs);
		}
		return classIDs;
	}
}
