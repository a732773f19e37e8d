package dm.data.database.bintree;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.sstree.test.TestRun;
import dm.data.featureVector.properties.LargeProperties;
import dm.util.MinMaxPQ;
import dm.util.PriorityQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Tree index that partitions the data space into rectangular bins.
 * 
 * @param <T>
 *            type of objects to store
 */
public class BinTree<T extends DataObject & MbrObject> extends SequDB<T> {

	private static final long serialVersionUID = -9033658399779376360L;

	private static final Logger log = Logger.getLogger(BinTree.class.getName());

	public static final int QUEUE_INIT = 100;

	/** dimensionality; also number of bits collected in an entry of properties */
	protected int dim = 2;

	/** number of entries per vector of large properties for this tree */
	protected int maxEntries = 1;

	/** root of the tree, always a directory node */
	protected BinNodeEntry<T> rootEntry;

	/** depth of the tree for statistical purposes */
	protected int depth = 0;

	/** flag, (if true) allows MINDist instead of MAXDist */
	protected boolean minDistIsSufficient = true;

	/**
	 * flag, (if true) allows to use mindist/nxndist instead of
	 * mindist/maxdist where possible
	 */
	protected boolean nxnDist = false;

	/**
	 * Indicates the number of recursive splits of nodes
	 */
	protected int recursiveSplits = 0;

	/**
	 * Limits the depth of the tree (default is -1)
	 */
	protected int maxDepth = -1;

	/**
	 * Generates a BinTree
	 */
	public BinTree(DistanceMeasure<T> d) {
		super(d);
		rootEntry = new BinNodeEntry<T>(this);
	}

	/**
	 * @param dim
	 *            dimensionality, specifies the branching factor of the tree
	 *            (2^dim children per inner node)
	 * @param maxEntries
	 *            the maximum number of entries per node (>0)
	 */
	public BinTree(int dim, int maxEntries, DistanceMeasure<T> d) {
		super(d);
		this.dim = dim;
		this.maxEntries = maxEntries;
		rootEntry = new BinNodeEntry<T>(this);
	}

	/** initializes the tree with the provided MBR */
	public BinTree(DistanceMeasure<T> d, MBR mbr) {
		super(d);
		rootEntry = new BinNodeEntry<T>(this, mbr);
	}

	/**
	 * @param dim
	 *            dimensionality, specifies the branching factor of the tree
	 *            (2^dim children per inner node)
	 * @param maxEntries
	 *            the maximum number of entries per node (>0)
	 * @param mbr
	 *            the initial bounding box of the tree
	 */
	public BinTree(int dim, int maxEntries, DistanceMeasure<T> d, MBR mbr) {
		super(d);
		this.dim = dim;
		this.maxEntries = maxEntries;
		rootEntry = new BinNodeEntry<T>(this, mbr);
	}

	/**
	 * @return the dimensionality of this structure
	 */
	public int getDim() {
		return dim;
	}

	/**
	 * @return the maximum number of entries per node of this BinTree
	 */
	public int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * @param key
	 *            the key identifying the object.
	 * @param dataObject
	 *            the new DataObject to insert.
	 * @see #insert(DataObject)
	 */
	@Override
	public void insert(String key, T dataObject) {
		super.insert(key, dataObject);
		rootEntry.add(dataObject);
	}

	@Override
	public String insert(T newInstance) {
		String pK = super.insert(newInstance);
		rootEntry.add(newInstance);
		return pK;
	}

	/**
	 * Deletes a database entry with the specified primary key from the
	 * database.
	 * 
	 * @param primaryKey
	 *            the key identifying the object.
	 * @return the data object removed from the database, or {@code null} if
	 *         there is none for this key.
	 */
	@SuppressWarnings("unchecked")
	public T remove(String primaryKey) {
		T obj = (T) data.get(primaryKey);
		if (obj == null) {
			return null;
		}
		rootEntry.remove(obj);
		boolean deletedAuxiliaryData = super.delete(primaryKey);
		assert deletedAuxiliaryData;
		return obj;
	}

	/**
	 * Returns the k-nearest neighbours to the {@code query}.
	 * 
	 * @param query
	 *            the query object.
	 * @param k
	 *            the number of neighbours to return.
	 * @return an ordered list with the k nearest neighbours (nearest first).
	 * @throws IllegalArgumentException
	 *             if {@code k < 0}
	 */
	@Override
	public List<T> kNNQuery(DataObject query, int k) {
		return kNNQuery(query, k, null);
	}

	/**
	 * Answers a k-NN query with data gathered in a {@code TestRun}
	 * 
	 * @param query
	 * 
	 * @param stats
	 *            the TestRun to write gathered experimental data to
	 * @return a list of all resulting T objects
	 */
	public List<T> kNNQuery(DataObject query, TestRun<?, BinTree<T>, List<T>> stats) {
		long[] counters = new long[3];
		stats.setResult(kNNQuery(query, stats.getK(), counters));
		stats.setPageAccessesInnerSet(counters[0] + counters[1]);
		stats.setDistanceCalculations(counters[2]);
		return stats.getResult();
	}

	/**
	 * Returns the k-nearest neighbours to the query object.
	 * 
	 * @param query
	 *            the query object.
	 * @param k
	 *            the number of neighbours to return.
	 * @param accessCounts
	 *            if not {@code null}, receives the numbers of accessed
	 *            directory nodes, accessed data nodes and distance
	 *            calculations
	 * @return an ordered list with the k nearest neighbours (nearest first).
	 * @throws IllegalArgumentException
	 *             if {@code k < 0}
	 */
	public List<T> kNNQuery(DataObject query, int k, long[] accessCounts) {
		@SuppressWarnings("unchecked")
		T q = (T) query;

		if (k < 0) {
			throw new IllegalArgumentException("k must be >= 0, is " + k);
		}

		// counters: visited nodes and distance calculations
		int number_of_accessed_directory_nodes = 1; // initially, just the root
		int number_of_accessed_data_nodes = 0;
		int number_of_distance_calculations = 0;

		final PriorityQueue result = new PriorityQueue<T>(false, k);
		final PriorityQueue candidates = new PriorityQueue<T>(true, getCount() * 2);
		Iterator<BinNodeEntry<T>> iterator = rootEntry.getNode().getChildIterator();

		// create the first candidates: single entries
		while (iterator.hasNext()) {
			number_of_distance_calculations++;
			Object entry = iterator.next();
			if (entry instanceof BinDataNodeEntry) {
				@SuppressWarnings("unchecked")
				BinDataNodeEntry<T> dat = (BinDataNodeEntry<T>) entry;
				candidates.add(BinTreeUtil.minDist(dat.getMBR(), q.getMBR()), dat);
			} else {
				@SuppressWarnings("unchecked")
				BinNodeEntry<T> dir = (BinNodeEntry<T>) entry;
				// calculate lower distance bound to q
				candidates.add(BinTreeUtil.minDist(dir.getMBR(), q.getMBR()), dir);
			}
		}

		while (!candidates.isEmpty()) {
			if (result.size() == k && result.firstPriority() < candidates.firstPriority()) {
				break;
			}
			// get the minimal distance of this candidate
			double curMinDist = candidates.firstPriority();
			Object entry = candidates.removeFirst(); // entry may be a
														// BinDataNodeEntry or a
														// BinNodeEntry (dir
														// entry)
			if (entry instanceof BinDataNodeEntry) {
				number_of_accessed_data_nodes++;
				@SuppressWarnings("unchecked")
				BinDataNodeEntry<T> dat = (BinDataNodeEntry<T>) entry;
				if (!minDistIsSufficient) {
					number_of_distance_calculations++;
				}
				double dist = minDistIsSufficient ? curMinDist : distanceM.distance(q, dat.getObj());
				if (result.size() < k) {
					result.add(dist, dat.getObj());
				} else if (dist < result.firstPriority()) {
					result.removeFirst();
					result.add(dist, dat.getObj());
				}
			} else {
				number_of_accessed_directory_nodes++;
				@SuppressWarnings("unchecked")
				BinNodeEntry<T> dir = (BinNodeEntry<T>) entry;
				Iterator<BinNodeEntry<T>> iterator1 = dir.getNode().getChildIterator();
				while (iterator1.hasNext()) {
					number_of_distance_calculations++;
					entry = (BinNodeEntry) iterator1.next();
					double minDist;
					if (entry instanceof BinDataNodeEntry) {
						minDist = BinTreeUtil.minDist(((BinDataNodeEntry) entry).getMBR(), q.getMBR());
					} else {
						minDist = BinTreeUtil.minDist(((BinNodeEntry) entry).getMBR(), q.getMBR());
					}
					if (result.size() < k || result.firstPriority() >= minDist) {
						candidates.add(minDist, entry);
					}
				}
			}
		}

		List<T> knns = new ArrayList<T>();
		while (!result.isEmpty()) {
			knns.add(0, (T) result.removeFirst());
		}
		if (accessCounts != null) {
			accessCounts[0] = number_of_accessed_directory_nodes;
			accessCounts[1] = number_of_accessed_data_nodes;
			accessCounts[2] = number_of_distance_calculations;
		}
		return knns;
	}

	@Override
	public List kNNQuery(String query, int k) {
		throw new UnsupportedOperationException();
	}

	private long[] accessCountsAndDistances = null;

	public long[] getAccessCountsAndDistances() {
		return accessCountsAndDistances;
	}

	private LinkedList<MinMaxPQ> usedPQs = new LinkedList<MinMaxPQ>();

	/**
	 * Returns the all-k-nearest neighbours to the entries of the given tree.
	 * 
	 * @param bt
	 *            the tree.
	 * @param k
	 *            the number of neighbours to return.
	 * @param stats
	 *            TestRun encapsuling the results
	 * @return Map<String, PriorityQueue>, key: primary key of entry, value: all
	 *         resulting neighbours
	 */
	public Map<String, PriorityQueue> kNNJoin(BinTree<T> bt, int k,
			TestRun<BinTree<T>, BinTree<T>, Map<String, PriorityQueue>> stats) {
		stats.startMeasurement();
		Map<String, PriorityQueue> res = kNNJoin(bt, k);
		if (stats.getResult() == null || stats.getResult() instanceof Map) {
			stats.setResult(res);
		}
		stats.endMeasurement();
		stats.setPageAccessesOuterSet(accessCountsAndDistances[0] + accessCountsAndDistances[1]);
		stats.setPageAccessesInnerSet(accessCountsAndDistances[2] + accessCountsAndDistances[3]);
		stats.setDistanceCalculations(accessCountsAndDistances[4]);

		return res;
	}

	public Map<String, PriorityQueue> kNNJoin(BinTree<T> bt, int k) {
		// init accessCounters and usedPQs
		usedPQs.clear();
		accessCountsAndDistances = new long[5];

		// fill the first PQ with ...
		final LinkedList<MinMaxPQ> qRoot = new LinkedList<MinMaxPQ>();
		final MinMaxPQ rootPQ = new MinMaxPQ(1, rootEntry, Double.MAX_VALUE, k);
		// ... the root MBR
		final double minDist = BinTreeUtil.minDist(rootEntry.getMBR(), bt.rootEntry.getMBR()), maxDist;
		if (nxnDist)
			maxDist = BinTreeUtil.nxnDist(rootEntry.getMBR(), bt.rootEntry.getMBR());
		else
			maxDist = BinTreeUtil.maxDist(rootEntry.getMBR(), bt.rootEntry.getMBR());
		accessCountsAndDistances[4]++;
		rootPQ.addSecure(minDist, maxDist, bt.rootEntry);

		/**
		 * there is one entry (left) in the first (and probably last) queue, the
		 * root node / entry. we try to derive the k-NN for this node.
		 */
		final Map<String, PriorityQueue> aKNNs = new HashMap<String, PriorityQueue>();
		expandAndPrune(rootPQ, qRoot, aKNNs, k);
		while (!qRoot.isEmpty()) {
			MinMaxPQ firstPQ = qRoot.removeFirst();
			aNNDFBI(firstPQ, aKNNs, k);
			firstPQ.init();
			usedPQs.add(firstPQ);
		}
		return aKNNs;
	}

	/**
	 * Processes queue {@code lpq} and, depth first, all queues derived from
	 * it; results are collected in {@code aKNNs}. Processed queues are kept
	 * for reuse.
	 * 
	 * @param lpq
	 * @param aKNNs
	 */
	protected void aNNDFBI(final MinMaxPQ lpq, Map<String, PriorityQueue> aKNNs, int k) {
		LinkedList<MinMaxPQ> pqs = new LinkedList<MinMaxPQ>();
		expandAndPrune(lpq, pqs, aKNNs, k);
		while (!pqs.isEmpty()) {
			MinMaxPQ firstPQ = pqs.removeFirst();
			aNNDFBI(firstPQ, aKNNs, k);
			firstPQ.init();
			usedPQs.add(firstPQ);
		}
	}

	/**
	 * 
	 * @param lpq
	 * @param pqs
	 * @param aKNNs
	 * @return always {@code null}
	 */
	@SuppressWarnings("unchecked")
	protected Pair expandAndPrune(final MinMaxPQ lpq, final LinkedList<MinMaxPQ> pqs, Map<String, PriorityQueue> aKNNs,
			int k) {
		BinNodeEntry<T> owner = lpq.getEntry();
		if (owner.isDataEntry()) {
			// add to all-query-result, do not expand
			String key = ((BinDataNodeEntry<T>) owner).getObj().getPrimaryKey();
			PriorityQueue resultQueue = aKNNs.get(key);
			if (resultQueue == null) {
				resultQueue = new PriorityQueue<DataObject>(false, k);
				aKNNs.put(key, resultQueue);
			} else {
				log.warning("Are you using a BinTree? There should not be any overlaps!");
			}
			while (!lpq.isEmpty()) {
				double priority = lpq.firstPriority();
				BinNodeEntry<T> entry = (BinNodeEntry<T>) lpq.removeFirst();
				if (entry.isDataEntry()) {
					resultQueue.addSecure(priority, ((BinDataNodeEntry<T>) entry).getObj(), resultQueue.getCapacity());
				} else {
					// expand the entry
					BinNode<T> node = entry.getNode();
					if (node.isDataNode()) {
						accessCountsAndDistances[3]++;
					} else {
						accessCountsAndDistances[2]++;
					}
					for (Iterator<BinNodeEntry<T>> iterator = node.getChildIterator(); iterator.hasNext();) {
						checkAndExpandDir(iterator.next(), lpq);
					}
				}
			}
			return null;
		} else {
			LinkedList<MinMaxPQ> ll = new LinkedList<MinMaxPQ>();
			BinNode<T> onode = owner.getNode();
			if (onode.isDataNode()) {
				accessCountsAndDistances[1]++;
			} else {
				accessCountsAndDistances[0]++;
			}
			for (Iterator<BinNodeEntry<T>> iterator = onode.getChildIterator(); iterator.hasNext();) {
				MinMaxPQ lastPQ;
				if (usedPQs.isEmpty()) {
					lastPQ = new MinMaxPQ(QUEUE_INIT, iterator.next(), lpq.getQMaxDist(), k);
				} else {
					lastPQ = usedPQs.removeFirst();
					lastPQ.init(QUEUE_INIT, lpq.getQMaxDist(), iterator.next(), k);
				}
				ll.addLast(lastPQ);
			}
			while (!lpq.isEmpty()) {
				BinNodeEntry<T> entry = (BinNodeEntry<T>) lpq.removeFirst();
				if (entry.isDataEntry()) {
					// add in all-queues (not necessarily, but quite possibly)
					// there
					log.finest("moving entry " + ((BinDataNodeEntry<T>) entry).getObj().getPrimaryKey()
							+ " from fathering queue to possibly others");
					for (Iterator<MinMaxPQ> iterator = ll.iterator(); iterator.hasNext();) {
						// checkAndExpand will check for fit
						checkAndExpandDir(entry, iterator.next());
					}
				} else {
					// expand only if we have a dir entry
					BinNode<T> node = entry.getNode();
					if (node.isDataNode()) {
						accessCountsAndDistances[3]++;
					} else {
						accessCountsAndDistances[2]++;
					}
					Iterator<BinNodeEntry<T>> iterator = node.getChildIterator();
					while (iterator.hasNext()) {
						BinNodeEntry<T> child = iterator.next();
						// move child to all-queues (again, checkAndExpand will
						// check whether this entry may fit)
						for (Iterator<MinMaxPQ> itQ = ll.iterator(); itQ.hasNext();) {
							checkAndExpandDir(child, itQ.next());
						}
					}
				}
			}
			for (Iterator<MinMaxPQ> itQ = ll.iterator(); itQ.hasNext();) {
				MinMaxPQ pq = itQ.next();
				if (pq.isEmpty()) {
					log.finer("no entry for pq of owner " + pq.getEntry().getMBR().toString()
							+ (pq.getEntry().isDataEntry()
									? " (" + ((BinDataNodeEntry<T>) pq.getEntry()).getObj().getPrimaryKey() + ")" : ""));
				} else {
					pqs.addLast(pq);
				}
			}
			return null;
		}
	}

	/**
	 * Returns the all-nearest neighbours to the entries of the given tree.
	 * 
	 * @param bt
	 *            the tree.
	 * @return a list of Pairs, the pair contains the reference object of the
	 *         ANN query and its ANN
	 */
	public List<Pair> nNJoin(BinTree<T> bt) {
		// init accessCounters
		accessCountsAndDistances = new long[5];

		// fill the first PQ with ...
		final LinkedList<MinMaxPQ> qRoot = new LinkedList<MinMaxPQ>();
		final MinMaxPQ rootPQ = new MinMaxPQ(1, rootEntry);
		// ... the root MBR
		final double minDist = BinTreeUtil.minDist(rootEntry.getMBR(), bt.rootEntry.getMBR()), maxDist;
		if (nxnDist)
			maxDist = BinTreeUtil.nxnDist(rootEntry.getMBR(), bt.rootEntry.getMBR());
		else
			maxDist = BinTreeUtil.maxDist(rootEntry.getMBR(), bt.rootEntry.getMBR());

		accessCountsAndDistances[4]++;
		assert !Double.isInfinite(maxDist) && !Double.isInfinite(minDist) : "min: " + minDist + ", max: " + maxDist;
		rootPQ.addSecure(minDist, maxDist, bt.rootEntry);

		/**
		 * there is one entry (left) in the first (and probably last) queue, the
		 * root node / entry. we try to derive the NN for this node.
		 */
		Pair resRoot = expandAndPrune(rootPQ, qRoot);
		assert resRoot == null;

		List<Pair> akNNs = new ArrayList<Pair>();

		while (!qRoot.isEmpty()) {
			akNNs.addAll(aNNDFBI(qRoot.removeFirst()));
		}
		return akNNs;
	}

	protected List<Pair> aNNDFBI(final MinMaxPQ lpq) {
		List<Pair> collected = new ArrayList<Pair>();
		LinkedList<MinMaxPQ> pqs = new LinkedList<MinMaxPQ>();
		Pair res = expandAndPrune(lpq, pqs);
		if (res != null)
			collected.add(res);
		while (!pqs.isEmpty()) {
			collected.addAll(aNNDFBI(pqs.removeFirst()));
		}
		return collected;
	}

	/**
	 * 
	 * @param lpq
	 * @param pqs
	 * @return a {@code Pair} if an ANN was found, {@code null} otherwise
	 */
	@SuppressWarnings("unchecked")
	protected Pair expandAndPrune(final MinMaxPQ lpq, final LinkedList<MinMaxPQ> pqs) {
		BinNodeEntry<T> owner = lpq.getEntry();
		if (owner.isDataEntry()) {
			while (!lpq.isEmpty()) {
				BinNodeEntry<T> entry = (BinNodeEntry<T>) lpq.removeFirst();
				if (entry.isDataEntry()) {
					// return the ANN result
					return new Pair(((BinDataNodeEntry<T>) owner).getObj(), ((BinDataNodeEntry<T>) entry).getObj());
				} else {
					// expand the entry
					BinNode<T> node = entry.getNode();
					if (node.isDataNode()) {
						accessCountsAndDistances[3]++;
					} else {
						accessCountsAndDistances[2]++;
					}
					for (Iterator<BinNodeEntry<T>> iterator = node.getChildIterator(); iterator.hasNext();) {
						checkAndExpandDir(iterator.next(), lpq);
					}
				}
			}
			return null;
		} else {
			LinkedList<MinMaxPQ> ll = new LinkedList<MinMaxPQ>();
			BinNode<T> node = owner.getNode();
			if (node.isDataNode()) {
				accessCountsAndDistances[1]++;
			} else {
				accessCountsAndDistances[0]++;
			}
			for (Iterator<BinNodeEntry<T>> iterator = node.getChildIterator(); iterator.hasNext();) {
				// we may get more than 1 entry/incoming PQ generated if we are
				// in the special case of the root query; for this case, we
				// increase length by the number of children
				ll.addLast(new MinMaxPQ((1 << dim) * lpq.size(), iterator.next(), lpq.getQMaxDist()));
			}
			while (!lpq.isEmpty()) {
				if (lpq.firstPriority() > lpq.getQMaxDist()) {
					log.finest("candidate minDist too large: " + lpq.firstPriority() + " > " + lpq.getQMaxDist());
					break;
				}
				BinNodeEntry<T> entry = (BinNodeEntry<T>) lpq.removeFirst();
				if (entry.isDataEntry()) {
					// add in all-queues (not necessarily, but quite possibly)
					// there
					log.finest("moving entry " + ((BinDataNodeEntry<T>) entry).getObj().getPrimaryKey()
							+ " from fathering queue to possibly others");
					for (Iterator<MinMaxPQ> iterator = ll.iterator(); iterator.hasNext();) {
						// checkAndExpand will check for fit
						checkAndExpandDir(entry, iterator.next());
					}
				} else {
					// expand only if we have a dir entry
					node = entry.getNode();
					if (node.isDataNode()) {
						accessCountsAndDistances[3]++;
					} else {
						accessCountsAndDistances[2]++;
					}
					for (Iterator<BinNodeEntry<T>> iterator = node.getChildIterator(); iterator.hasNext();) {
						BinNodeEntry<T> child = iterator.next();
						// move child to all-queues (again, checkAndExpand will
						// check whether this entry may fit)
						for (Iterator<MinMaxPQ> itQ = ll.iterator(); itQ.hasNext();) {
							checkAndExpandDir(child, itQ.next());
						}
					}
				}
			}
			for (Iterator<MinMaxPQ> itQ = ll.iterator(); itQ.hasNext();) {
				MinMaxPQ pq = itQ.next();
				if (pq.isEmpty()) {
					log.finer("no entry for pq of owner " + pq.getEntry().getMBR().toString()
							+ (pq.getEntry().isDataEntry()
									? " (" + ((BinDataNodeEntry<T>) pq.getEntry()).getObj().getPrimaryKey() + ")" : ""));
				} else {
					pqs.addLast(pq);
				}
			}
			return null;
		}
	}

	/**
	 * Adds {@code entry} to {@code pq} if its minimum distance to the owner of
	 * {@code pq} does not exceed the maximum distance of the queue.
	 */
	protected void checkAndExpandDir(BinNodeEntry<T> entry, MinMaxPQ pq) {
		final double minDist = BinTreeUtil.minDist(pq.getEntry().getMBR(), entry.getMBR()), maxDist;
		if (pq.getEntry().isDataEntry() && entry.isDataEntry() && minDistIsSufficient)
			maxDist = minDist;
		else if (nxnDist)
			maxDist = BinTreeUtil.nxnDist(pq.getEntry().getMBR(), entry.getMBR());
		else
			maxDist = BinTreeUtil.maxDist(pq.getEntry().getMBR(), entry.getMBR());
		accessCountsAndDistances[4]++;
		assert !Double.isInfinite(minDist) && !Double.isInfinite(maxDist) : "inf for min: " + minDist + " or max: "
				+ maxDist;
		if (minDist <= pq.getQMaxDist()) {
			pq.addSecure(minDist, maxDist, entry);
		}
	}

	@Override
	public boolean isIN(DataObject query) {
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public double CoreDistance(String query, double range, int minpoints, List[] erg) {
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List epsRange(String query, double range) {
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List epsRange(DataObject query, double range) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public T getNext(T query, double maxDist, double[] distance) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void save(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete(String key) {
		throw new UnsupportedOperationException();
	}

	public final int getDepth() {
		return depth;
	}

	public String toString(BinNodeEntry<T> ne, int height) {
		String res, prefix = String.format("%" + height + "s", "");
		height++;
		BinNode<T> bn = ne.getNode();
		if (bn == null) {
			assert ne.getTree() == this;
			return toString();
		} else {
			res = prefix + (bn.isDataNode() ? '(' : '{') + "[" + bn.getSize() + ", <" + Arrays.toString(bn.getMBR().getLowerBound()) + ">, <" + Arrays.toString(bn.getMBR().getUpperBound()) + ">]\n";
		}
		for (Iterator iterator = bn.getChildIterator(); iterator.hasNext();) {
			Object entry = (Object) iterator.next(); // entry may be a
														// BinDataNodeEntry or a
														// BinNodeEntry (dir
														// entry)
			if (entry instanceof BinDataNodeEntry) {
				BinDataNodeEntry<T> dat = (BinDataNodeEntry<T>) entry;
				res += prefix + " " + dat.getObj().toString();
			} else {
				res += toString((BinNodeEntry<T>) entry, height);
			}
			if (iterator.hasNext())
				res += "\n";
		}
		if (bn.isDataNode()) {
			res += ")";
		} else {
			res += "\n" + prefix + "}";
		}
		return res;
	}

	@Override
	public String toString() {
		if (rootEntry instanceof BinDataNodeEntry)
			throw new IllegalArgumentException("Root must be a directory node");
		String res = "{";
		BinNode<T> rn = rootEntry.getNode();
		if (rn.isDataNode())
			res = "(";
		res += "[" + rn.getSize() + ", <" + Arrays.toString(rn.getMBR().getLowerBound()) + ">, <" + Arrays.toString(rn.getMBR().getUpperBound()) + ">]\n";
		for (Iterator iterator = rn.getChildIterator(); iterator.hasNext();) {
			Object entry = (Object) iterator.next(); // entry may be a
														// BinDataNodeEntry or a
														// BinNodeEntry (dir
														// entry)
			if (entry instanceof BinDataNodeEntry) {
				BinDataNodeEntry<T> dat = (BinDataNodeEntry<T>) entry;
				res += String.format(" %s", dat.getObj().toString());
			} else {
				res += toString((BinNodeEntry<T>) entry, 1);
			}
			if (iterator.hasNext())
				res += "\n";
		}
		return res + "\n" + (rn.isDataNode() ? ")" : "}");
	}

	@SuppressWarnings("rawtypes")
	public int[] numNodes() {
		int[] dirDat = new int[2];
		int numElts = 0;
		LinkedList<BinNode<T>> nodes = new LinkedList<BinNode<T>>();
		nodes.push(rootEntry.getNode());
		int nodeNr = 0;
		while (!nodes.isEmpty()) {
			log.finest("node nr " + (nodeNr++));
			BinNode<T> bn = nodes.pop();
			if (bn.isDataNode()) {
				dirDat[1]++;
				numElts += bn.getSize();
				log.finest("numElts: " + numElts + " raised by " + bn.getSize());
			} else {
				log.finest("found directory of size " + bn.getSize());
				dirDat[0]++;
				Iterator nIt = bn.getChildIterator();
				while (nIt.hasNext()) {
					@SuppressWarnings("unchecked")
					BinNodeEntry<T> bne = (BinNodeEntry<T>) nIt.next();
					nodes.push(bne.getNode());
					log.finest("adding " + bne.getClass().getName() + " to stack");
				}
			}
		}
		assert numElts == getCount() : "nE: " + numElts + ", size: " + getCount() + ", dirs: " + dirDat[0] + ", dats: " + dirDat[1];
		return dirDat;
	}

	/**
	 * @param dataObject
	 * @return the location path of the given object in the tree, given as the
	 *         property encodings along the path followed by the reached data
	 *         node.
	 */
	public String traceBack(T dataObject) {
		LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(rootEntry.getMBR(), dataObject);
		String str = lp.toString() + "\n";
		String space = "| ";
		BinNodeEntry<T> ne = rootEntry;
		while (true) {
			BinNode<T> bn = ne.getNode();
			if (bn.isDataNode()) {
				str += space + bn.isSuperNode() + "\n"; 
				str += toString(ne, space.length());
				return str;
			}
			ne = (BinNodeEntry<T>) bn.getChild(lp);
			if (ne == null) {
				return str + " -- NOT FOUND";
			}
			lp = BinTreeUtil.getLargePropertyEncoding(ne.getMBR(), dataObject);
			str += space + lp.toString() + "\n";
			space = "  " + space;
		}
	}

	/**
	 * Recalculates all MBRs.
	 */
	public void calculateMBRs() {
		rootEntry.getNode().updateMBR();
	}

	public final boolean isNxnDist() {
		return nxnDist;
	}

	public final void setNxnDist(boolean nxnDist) {
		this.nxnDist = nxnDist;
	}

	/**
	 * Friend class to {@code BinTree}: Contains a query object (left) and one
	 * of its nearest neighbours (right).
	 * 
	 */
	public class Pair {
		public T query;
		public T nn;

		/**
		 * Initialises the pair.
		 * 
		 * @param query
		 *            query object
		 * @param nn
		 *            the nearest neighbour object of {@code query}
		 */
		public Pair(T query, T nn) {
			this.query = query;
			this.nn = nn;
		}
	}

	public final int getRecursiveSplits() {
		return recursiveSplits;
	}

	/**
	 * Sets the number of recursive splits of nodes.
	 */
	public final void setRecursiveSplits(int recursiveSplits) {
		this.recursiveSplits = recursiveSplits;
	}

	public final int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * Sets the maximum depth of the tree. Given value must be non-zero.
	 * 
	 * @param maxDepth
	 * @throws IllegalArgumentException
	 *             if {@code maxDepth} is zero
	 */
	public final void setMaxDepth(int maxDepth) {
		if (maxDepth == 0) {
			throw new IllegalArgumentException("maxDepth must be either >0 or <0");
		}
		this.maxDepth = maxDepth;
	}

	/**
	 * @return a mbr containing all objects known by the given db
	 */
	public static <T extends DataObject & MbrObject> MBR getBoundingMBR(Database<T> db) {
		Iterator<T> it = db.objectIterator();
		MBR mbr = it.next().getMBR().clone();
		while (it.hasNext()) {
			mbr.mergeInto(it.next().getMBR());
		}
		return mbr;
	}
	
	/**
	 * @return {@code null} if the tree is empty, otherwise an iterator that
	 *         yields no elements
	 */
	public Iterator<T> getZOrderIterator() {
		if (getCount() == 0)
			return null;
		return new Iterator<T>() {
			
			@Override
			public boolean hasNext() {
				return false;
			}
			
			@Override
			public T next() {
				return null;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
