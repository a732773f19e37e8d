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

/** An XTree using <tt>long</tt> property vectors.
 * 
 * @param <T> the type of the stored property feature vectors
 * @see	dm.data.featureVector.properties.PropertyFeatureVector
 */
public class LongCXTree<T extends PropertyFeatureVector> extends XTree implements Database<PropertyFeatureVector>{

	/**
	 * ID for serialization
	 */
	private static final long serialVersionUID = 5457145091826412386L;

	/**
	 * Maps each primary key to its vector; getCount asserts that it holds as many objects as the
	 * tree.
	 */
	Map<String, PropertyFeatureVector> keyMap = new HashMap<String, PropertyFeatureVector>();

	
	/**
	 * Class number to the number of objects inserted with it; only insert(PropertyFeatureVector)
	 * changes it.
	 */
	private Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
	
	/** A Cache for the classIDs map, that is valid, if no objects have been deleted or inserted since last update 
	 * @see LongCXTree#getClassIDs()
	 */
	private List<Integer> classIDs = null;
	
	/** The candidates of the current incremental query */
	private PriorityQueue candidates = null;
	
	/** Class map for use by the getStratifiedSample() method. */
	Map<Integer, List<PropertyFeatureVector>> classMap = null;
	
	
	/** Creates a new LongCXTree using the specified parameters.
	 * 
	 * @param path The file to store the instance or <code>null</code> to store the instance in memory.
	 * @param m The minimum fanout (m<=M/2)
	 * @param M The maximum fanout
	 * @param d The dimensionality of this instance.
	 * @param maxOverlap The maximum overlap. 
	 * @param minFanout The minimum fanout for a supernode 
	 * @throws IOException If the tree construction was unsuccessful. */
	public LongCXTree(String path, int m, int M, int d, double maxOverlap, int minFanout) throws IOException {
		super(path, m, M, d, maxOverlap, minFanout, new LongCXNodeFactory());
	}
	
	/** Creates a new LongCXTree using the specified parameters.
	 * 
	 * @param m The minimum fanout (m<=M/2)
	 * @param M The maximum fanout
	 * @param d The dimensionality of this instance.
	 * @param maxOverlap The maximum overlap.
	 * @param minFanout The minimum fanout for a supernode
	 * @throws IOException If the tree construction was unsuccessful. */
	public LongCXTree(int m, int M, int d, double maxOverlap, int minFanout) throws IOException {
		super(m, M, d, maxOverlap, minFanout, new LongCXNodeFactory());
	}
	
	/** Creates a new LongCXTree using the specified parameters.
	 * 
	 * @param path The file to store the instance or <code>null</code> to store the instance in memory.
	 * @param m The minimum fanout (m<=M/2)
	 * @param M The maximum fanout
	 * @param d The dimensionality of this instance.
	 * @param maxOverlap The maximum overlap. 
	 * @param minFanout The minimum fanout for a supernode
	 * @param measure  A DistanceMeasure for this instance.
	 * @throws IOException If the tree construction was unsuccessful. */
	public LongCXTree(String path, int m, int M, int d, double maxOverlap, int minFanout, DistanceMeasure<PropertyFeatureVector> measure) throws IOException {
		super(path, m, M, d, maxOverlap, minFanout, new LongCXNodeFactory());
		distMeasure = measure;
	}
	
	/** Creates a new LongCXTree using the specified parameters.
	 * 
     * @param m The minimum fanout (m<=M/2)
     * @param M The maximum fanout
     * @param d The dimensionality of this instance.
     * @param maxOverlap The maximum overlap.
     * @param minFanout The minimum fanout for a supernode
     * @param measure  A DistanceMeasure for this instance. 
     * @throws IOException If the tree construction was unsuccessful. */
	public LongCXTree(int m, int M, int d, double maxOverlap, int minFanout, DistanceMeasure<PropertyFeatureVector> measure) throws IOException {
		super(m, M, d, maxOverlap, minFanout, new LongCXNodeFactory());
		distMeasure = measure;
	}
	
	@Override
	public synchronized Collection<MbrObject> kNNQuery(MbrObject queryObject, int k) throws IOException {		
		resetAccessCounters();
		// Access counters restart so they reflect this query alone.
		return Queries.rankBasedCXQuery(this, queryObject, k);
	}
	
	@Override
	public synchronized void insert( MbrObject data ) throws IOException {
		
		logger.fine("Inserting new data object");
		resetAccessCounters();
		
		// insert into the root node
        LongCXNodeFactory nodeFactory = getNodeFactory();
        DirectoryNodeEntry rootEntry = getRootEntry();
		Node priorRootNode = rootEntry.getNode();
		// A non-null result is the entry of a new sibling from a root split.
		DirectoryNodeEntry newEntry = priorRootNode.addDataEntry(nodeFactory.createDataNodeEntry(data));
		if( newEntry != null ) {
			// the root node overflowed:
			
			logger.info("Root node overflowed, creating new directory node.");
			
			// create a new root node
			LongCXDirectoryNode newRootNode = new LongCXDirectoryNode(this);
			// The old root and its new sibling become the only two children, so the first addChild
			// seeds the new root's intersect and the second narrows it.
			newRootNode.addChild(rootEntry);
			newRootNode.addChild(newEntry);
			setRootEntry(newRootNode.getParentEntry());
			
			// add everything to IO
			newRootNode.update();
			priorRootNode.update();
			newEntry.getNode().update();
			update();
			
			// increase the height of the tree
			setHeight( getHeight() + 1 );
		}
		
		// increase the size of the tree
		setSize( getSize() + 1 );
	}
    
    /**
     * @see XTree#getNodeFactory()
     */
    @Override
    public LongCXNodeFactory getNodeFactory() {
         return (LongCXNodeFactory) super.getNodeFactory();
    }
	
	@Override
	public double CoreDistance(String query, double range, int minpoints, List[] erg) {
		DataObject q = getInstance(query);
		Iterator i = keyIterator();
		PriorityQueue pq = new PriorityQueue(false,minpoints);
		
		while (i.hasNext()){
			String k = (String)i.next();
			DataObject d = getInstance(k);
			double  dist = getDistanceMeasure().distance(q,d);
			
			if (dist < range){
				erg[0].add(k);
				erg[1].add(new Double(dist));
				// pq keeps the minpoints smallest distances with the largest at its head. With
				// minpoints 3 and distances 0.5, 0.2, 0.9, 0.1 it ends with 0.1, 0.2 and 0.5 and
				// returns 0.5.
				if (pq.size() < minpoints) {
					pq.add(dist,k);
				}else if (dist < pq.firstPriority()){
					pq.removeFirst();
					pq.add(dist,k);
				}
				
			}
					
		}
		if (pq.size()>=minpoints){
			return pq.firstPriority();
		}else{
			// Fewer than minpoints objects within range give -1.
			return -1;
		}
				
		
	}

	@Override
	public List epsRange(String query, double range) {
		PropertyFeatureVector q = (PropertyFeatureVector) keyMap.get(query);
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
			rangeQuery((MbrObject)query, range);
			// the range query result can't be returned as a list of PropertyFeatureVectors
			throw new UnsupportedOperationException();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
			
		} 
	}
	
	@Override
	public int getCount() {
		// The assertion is checked only when assertions are enabled.
		assert size() == keyMap.size();
		return size();
	}

	@Override
	public PropertyFeatureVector getInstance(String key) {
		return keyMap.get(key);
	}

	@Override
	public void getInstanceSample(PropertyFeatureVector[] sample) {
		Sampler.sample(sample,keyMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PropertyFeatureVector> getStratifiedSample(int size) {
		// classMap is cached and cleared on every insert, so it is rebuilt only after the data
		// changes.
		if (classMap == null){
			classMap = new TreeMap<Integer, List<PropertyFeatureVector>>();
			Iterator<PropertyFeatureVector> it = objectIterator();
			while (it.hasNext()) {
				PropertyFeatureVector next = it.next();
				List<PropertyFeatureVector> objects = classMap.get(next.getClassNr());
				if( objects == null){
					objects = new ArrayList<PropertyFeatureVector>();
					classMap.put(next.getClassNr(), objects);
				}
				objects.add(next);
			}
		}
		
		// With size 10 and 100 objects the factor is 0.1, and a class of 25 gives ceil(2.5) = 3.
		// Rounding up can make the total exceed size: three classes of 1 with size 1 give 3. With
		// no objects the factor is not finite, but classMap is empty and an empty list is
		// returned.
		double sampleFactor = (double)size/(double)getCount();
		List<PropertyFeatureVector> sample = new ArrayList<PropertyFeatureVector>();
		Iterator<Map.Entry<Integer, List<PropertyFeatureVector>>> iterator = classMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, List<PropertyFeatureVector>> entry = iterator.next();
			int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey())* sampleFactor);
			// guard against rounding up past the class size
			if (subSampleSize > entry.getValue().size()) subSampleSize--;
			sample.addAll((Collection) Sampler.sample(subSampleSize, entry.getValue()));
		}

		
		
		return sample;
	}

	@Override
	public int getMemberCount(int classID) {
		Integer count = classCounts.get(classID);
		// A class with no inserted objects counts as 0.
		return count == null ? 0 : count;
	}

	@Override
	public int getNumClasses() {
	
		return classCounts.size();
	}

	@Override
	public PropertyFeatureVector getNext(PropertyFeatureVector query, double maxDist, double[] distance) {
		try {
			return getNextExc(query, maxDist, distance);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException( new StringBuilder().append("IOException: ").append(e.getMessage()).toString());
		}
	}
	
	private PropertyFeatureVector getNextExc(PropertyFeatureVector query, double maxDist, double[] distance) throws IOException {
		
		MBR queryMBR = query.getMBR();
		DirectoryNodeEntry entry = getRootEntry();  
		
		// get all candidates
		if( candidates == null ) {
			// initialize the PriorityQueue
			candidates = new PriorityQueue(true, entry.getTree().size()* (entry.getTree().getHeight()+1));
			
			// add all entries
			for (NodeEntry e : entry.getNode().getChildEntries()) {
				candidates.add(minDist(queryMBR, e.getMBR()), e);
			}
		}
		
		// stop if no more candidates
		if( candidates.isEmpty()) {
			// clean up
			candidates = null;
			// indicate no more query nodes
			if( distance != null )
				distance[0] = Double.MAX_VALUE;
			
			return null;
		}
		
		// expand candidates until a data entry within maxDist is found
		while( !candidates.isEmpty() && !(maxDist < candidates.firstPriority())) {
			double curMinDist = candidates.firstPriority();				
			NodeEntry curEntry = (NodeEntry) candidates.removeFirst();

			if(curEntry instanceof DataNodeEntry) {
				if( distance != null )
					distance[0] = curMinDist;
				
				return (PropertyFeatureVector) ((DataNodeEntry) curEntry).getData();
			}
			
			for (NodeEntry e : ((DirectoryNodeEntry) curEntry).getNode().getChildEntries()) {
				candidates.add(minDist(queryMBR, e.getMBR()), e);
			}
		}
		
		if( distance != null )
			distance[0] = Double.MAX_VALUE;
		
		return null;
	} // end getNextExc
	
	@Override
	public String insert(PropertyFeatureVector newInstance) {
		// A repeated primary key replaces the earlier map entry, while the tree and the class
		// count still grow by one. The map and counts change before the tree insert, so they keep
		// the object even if that insert fails.
		keyMap.put(newInstance.getPrimaryKey(), newInstance);
		Integer count = classCounts.get(newInstance.getClassNr());
		if (count == null)
			classCounts.put(newInstance.getClassNr(), 1);
		else
			classCounts.put(newInstance.getClassNr(),++count);
		
		// The cached class list and class map no longer match the data.
		this.classIDs = null;
		this.classMap = null;
		
		try {
			insert((MbrObject) newInstance);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException( new StringBuilder().append("Cannot throw IOException in CXTree: ").append(e.getMessage()).toString());
		}

		return newInstance.getPrimaryKey();
	}

	@Override
	public boolean isIN(DataObject query) {
		// A fresh ranking is started with maxDist 0, so only objects at minDist 0 are visited
		// until one is equal to the query.
		candidates = null;
		double[] dist = new double[1];
		PropertyFeatureVector obj = null;
		
		do {
			if ((obj = getNext((PropertyFeatureVector) query, 0, dist)) == null)
				return false;
		}while (!obj.equal(query));
		return true;	
	}

	@Override
	public List<String> kNNQuery(String key, int k) {
		LinkedList<String> result = new LinkedList<String>();
		
		PropertyFeatureVector qVect = (PropertyFeatureVector) keyMap.get(key);
		
		Collection<PropertyFeatureVector> rColl = kNNQuery((DataObject)qVect,k);
		
		Iterator<PropertyFeatureVector>iter = rColl.iterator();
		
		while (iter.hasNext()) {
			result.add(iter.next().getPrimaryKey());
		}
		
		return result;
	}

	@Override
	public List<PropertyFeatureVector> kNNQuery(DataObject query, int k) {
		try {
			return new LinkedList<PropertyFeatureVector> ((Collection) kNNQuery((MbrObject)query,k));
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException( new StringBuilder().append("IOException: ").append(e.getMessage()).toString());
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

	@SuppressWarnings("unchecked")
	@Override
	public List<String> savekNNQuery(String query, int k) {
		//Linked list that contains the result of the query
		LinkedList<String> result = new LinkedList<String>();
		// pq1 orders all distances ascending, while pq2 keeps the k smallest with the largest at
		// its head.
		PriorityQueue pq1 = new PriorityQueue(true, getCount());
		PriorityQueue pq2 = new PriorityQueue(false,k);
		
		PropertyFeatureVector q = getInstance(query);
		Iterator<String> i = keyIterator();
		
		while (i.hasNext()){
			String key2 = i.next();
			PropertyFeatureVector o = getInstance(key2);
			double distance = getDistanceMeasure().distance(q, o);
			pq1.add(distance, key2);
			
			if (pq2.size() <k){
				pq2.add(distance, key2);
			} else {
				if (pq2.firstPriority() > distance){
					pq2.removeFirst();
					pq2.add(distance,key2);
				}
			}
		}
		// An empty database leaves pq2 empty, and the result is empty.
		if (pq2.size() == 0) {
			return result;
		}
		
		Double kNNdistance = new Double(pq2.firstPriority());
		// Every object closer than the k-th distance or exactly equal to it is returned, so ties
		// can yield more than k. With k = 2 and distances 1, 2, 2, 3 three keys come back.
		while (!pq1.isEmpty() && (pq1.firstPriority()<pq2.firstPriority()|| kNNdistance.equals(new Double(pq1.firstPriority())))) {
			result.addLast((String)pq1.removeFirst());
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PropertyFeatureVector> savekNNQuery(DataObject query, int k) {
		//Linked list that contains the result of the query
		LinkedList<PropertyFeatureVector> result = new LinkedList<PropertyFeatureVector>();
		PriorityQueue pq1 = new PriorityQueue(true, getCount());
		PriorityQueue pq2 = new PriorityQueue(false,k);
		
		Iterator<PropertyFeatureVector> i = objectIterator();
		while (i.hasNext()){
		    PropertyFeatureVector d = i.next();
		    double distance = getDistanceMeasure().distance(query,d);
		    pq1.add(distance, d);
		    
		    
		    if (pq2.size() <k){
		    	pq2.add(distance, d);
		    } else {
		    	if (pq2.firstPriority() > distance){
		    		pq2.removeFirst();
		    		pq2.add(distance,d);
		    	}
		    }
		}
		
		if (pq2.size() == 0) {
			return result;
		}
		
		Double kNNdistance = new Double(pq2.firstPriority());
		while (!pq1.isEmpty() && (pq1.firstPriority()<pq2.firstPriority()|| kNNdistance.equals(new Double(pq1.firstPriority())))) {
			result.addLast((PropertyFeatureVector)pq1.removeFirst());
		}
		
		if (result.size() == 0){
			System.err.println(new StringBuilder().append("Result Size").append(result.size()).toString());
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setDistanceMeasure(DistanceMeasure d) {
		this.distMeasure = d;
	}
	
	/** Dumps the tree structure to an {@link OutputStream}. Useful for debugging.
	 * 
	 * @param stream The output stream to dump to.
	 * @throws IOException if the writing failed.*/
	public void dumpPropertiesToStream(OutputStream stream) throws IOException {
		// reset all access counters
		resetAccessCounters();
		
		// The writer is flushed but not closed, so the stream stays open for the caller.
		Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
		dumpPropertiesToStream(writer, getRootEntry().getNode(), 0);
		writer.flush();
	}
	/** Dumps the subtree denoted by the given {@link Node} and level to a {@link Writer}. Useful for debugging.
	 * 
	 * @param writer The output writer to dump to.
	 * @throws IOException if the writing failed. */
	private void dumpPropertiesToStream(Writer writer, Node node, int level) throws IOException {
		// print indenting
		char[] padding = new char[level];
		for(int i=0; i<level; i++)
			padding[i] = ' ';
		writer.write(padding);
		
		// get the number of child entries
		int s = node.getChildEntries().size();
		
		if( !node.isLeaf() ) {
			XTreeDirectoryNode n = (XTreeDirectoryNode) node;
			
			int M = n.getMaxEntries();
			// A capacity above maxEntries marks a supernode. Fill is s / M, e.g. 30 of 50 prints
			// 60%. Leaves are measured against maxEntries.
			writer.write(String.format("%s node, M=%d, s=%d (%.0f%%), history=%s, properties:%s,%s\n", 
					M > maxEntries ? "Super" : "Directory", M, s, 100d * s / M, n.getParentEntry().getSplitHistory().toString(), 
					Long.toBinaryString(((LongCXDirectoryNode)n).getJoin()), Long.toBinaryString(((LongCXDirectoryNode)n).getIntersect())));
		
			for (NodeEntry entry : node.getChildEntries()) 
				dumpPropertiesToStream(writer, ((DirectoryNodeEntry)entry).getNode(), level + 1);
		}
		else {
			XTreeDataNode n = (XTreeDataNode) node;
			writer.write(String.format("Leaf node, s=%d (%.0f%%), history=%s, properties:%s,%s\n", 
					s, 100d * s / maxEntries, n.getParentEntry().getSplitHistory().toString(),					
					Long.toBinaryString(((LongCXDataNode)n).getJoin()), Long.toBinaryString(((LongCXDataNode)n).getIntersect())));
		}
		
	}

	@Override
	public List<Integer> getClassIDs() {
		if (this.classIDs == null){
			// Class numbers are sorted ascending, and the same list instance is returned until the
			// next insert clears it.
			this.classIDs = new ArrayList<Integer>(classCounts.keySet());
			Collections.sort(this.classIDs);
		}
		return this.classIDs;
	}

}
