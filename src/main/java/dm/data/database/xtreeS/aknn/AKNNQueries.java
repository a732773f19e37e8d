package dm.data.database.xtreeS.aknn;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.bintree.BinTreeUtil;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.sstree.test.TestRun;
import dm.data.database.xtreeS.XDataNode;
import dm.data.database.xtreeS.XDataNodeEntry;
import dm.data.database.xtreeS.XDirectoryNode;
import dm.data.database.xtreeS.XDirectoryNodeEntry;
import dm.data.database.xtreeS.XNode;
import dm.data.database.xtreeS.XNodeEntry;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;
import dm.util.XTreeMinMaxPQ;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

public class AKNNQueries<T extends DataObject & MbrObject> {
	private XTree<T> xtR;
	private XTree<T> xtS;
	private int k;
	
	private class DimensionComparator implements Comparator<T> {

		int dim;
		/**
		 * Creates a comparator ordering objects by the
		 * lower bound of their MBR in the given dimension.
		 * @param dim The dimension used for the comparison.
		 */
		public DimensionComparator(int dim) {
			this.dim = dim;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(T o1, T o2) {
			// Only lower bounds are compared, so equal lower bounds compare as 0 whatever the
			// upper bounds.
			double[] d1_2 = {o1.getMBR().getLBForDim(dim),o2.getMBR().getLBForDim(dim)};
			if(d1_2[0]>d1_2[1]) {
				return 1;
			}
			if(d1_2[0]<d1_2[1]) {
				return -1;
			}
			return 0;
		}
	}
	
	private class DimensionMBRComparator implements Comparator<MbrObject> {

		int dim;
		/**
		 * Creates a comparator ordering MBRs along the given dimension;
		 * MBRs overlapping in that dimension are considered equal.
		 * @param dim The dimension used for the comparison.
		 */
		public DimensionMBRComparator(int dim) {
			this.dim = dim;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(MbrObject o1, MbrObject o2) {
			// Objects whose intervals overlap in this dimension compare as equal, so the relation
			// is not transitive. For example, [0,2] equals [1,3] and [1,3] equals [2.5,4], yet
			// [0,2] compares below [2.5,4].
			double[] lb1_2 = { o1.getMBR().getLBForDim(dim),o2.getMBR().getLBForDim(dim)};
			double[] ub1_2 = { o1.getMBR().getUBForDim(dim),o2.getMBR().getUBForDim(dim)};
			if(lb1_2[0]>ub1_2[1]) { // o1 lies completely above o2 in the selected dimension
				return 1;
			}
			if(ub1_2[0]<lb1_2[1]) { // o1 lies completely below o2
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Constructor for the join of two trees. rSets stays null, so the instance bKNNJoin() cannot
	 * be used with it.
	 */
	public AKNNQueries(XTree<T> xtR, XTree<T> xtS,int k, boolean nxnDist) {
		this.xtR = xtR;
		this.xtS = xtS;
		this.k = k;
		this.nxnDist = nxnDist;
	}

	private Collection<MBRList<T>> rSets=null;
	/**
	 * Flag saying if the NXN-distance should be
	 * used for aKNNs. (Default: false) */
	protected boolean nxnDist = false;
	/**
	 * Array for saving the number of the X-Tree node accesses and distance calculations.
	 * The array contains the following cases:
	 * <ul><li>[0]: Access count to X-Directroy Nodes of X-Tree on 'R'
	 *     <li>[1]: Access count to X-Data Nodes of X-Tree on 'R'
	 *     <li>[2]: Access count to X-Directroy Nodes of X-Tree on 'S'
	 *     <li>[3]: Access count to X-Data Nodes of X-Tree on 'S'
	 *     <li>[4]: Number of distance calculations
	 * </ul>
	 * Cases [0] and [1] together constitute
	 * the total number of page accesses for 'R'-tree,
	 * and cases [2] and [3] together constitute
	 * the total number of page accesses for 'S'-tree.
	 */
	protected long[] accessCountsAndDistances = new long[5];
	
	/**
	 * Recycling store for XTreeMinMaxPQ objects no longer in use. */
	private SRPQQueue usedPQs = new SRPQQueue();
	
	public static boolean PRUNE_R = true;
	public static boolean PRUNE_S_DATA = true;
	public static boolean PRUNE_S_DIRECTORIES = false;
	
	/**
	 * xtR is null here, so kNNJoin() cannot be used with this instance.
	 */
	public AKNNQueries(Collection<MBRList<T>> rLists, XTree<T> xtS,int k, boolean nxnDist) {
		this.xtR = null;
		this.rSets = rLists;
		this.xtS = xtS;
		this.k = k;
		this.nxnDist = nxnDist;
	}

	
	/**
	 * Each collection becomes one batch, and batches are joined against S independently.
	 */
	public AKNNQueries(	Iterable<Collection<T>> rLists,
						XTree<T> xtS,
						int k, 
						boolean nxnDist) {
		
		this.xtR = null;
		this.rSets = new ArrayList<MBRList<T>>();
		for(Collection<T> c:rLists) {
			this.rSets.add(new MBRList<T>(c));
		}
		this.xtS = xtS;
		this.k = k;
		this.nxnDist = nxnDist;
	}

	
	private static final Logger log = Logger.getLogger(AKNNQueries.class.getName());
	
	/* ---------------------------- KNN-Join ---------------------------------------- */
	
	/** Computes the kNN-Join of the X-Tree on R with the X-Tree on S.
	 * @return a map of kNNs with primary keys of the objects in R as keys
	 * @throws IOException
	 */
	public Map<String, PriorityQueue> kNNJoin() throws IOException {
		Map<String, PriorityQueue> aKNNs;
		
		// reset all counters for all sorts of affects
		xtR.resetAccessCounters();
		xtS.resetAccessCounters();
		// The array may have been supplied by a static caller, so this also clears the caller's
		// array.
		Arrays.fill(accessCountsAndDistances,0);
		
		usedPQs.clear();
		// Initializes the root queue
		XTreeMinMaxPQ<T> rootPQ = new XTreeMinMaxPQ<T>(	1,
																						(XNodeEntry<T>) xtR.getRootEntry(),
																						Double.MAX_VALUE,
																						k);
		double minDist = BinTreeUtil.minDist(xtR.getRootEntry().getMBR(), xtS.getRootEntry().getMBR());
		double maxDist = 
			this.nxnDist ? 
											BinTreeUtil.nxnDist(xtR.getRootEntry().getMBR(), xtS.getRootEntry().getMBR()) :
											BinTreeUtil.maxDist(xtR.getRootEntry().getMBR(), xtS.getRootEntry().getMBR());
		
		// the root of S gets added to the queue now
		accessCountsAndDistances[4]++;
		rootPQ.addSecure(minDist, maxDist, xtS.getRootEntry());


		LinkedList<XTreeMinMaxPQ<T>> qRoot = new LinkedList<XTreeMinMaxPQ<T>>();
		aKNNs = new HashMap<String, PriorityQueue>();
		expandAndPrune(rootPQ, qRoot, aKNNs, k);
		while(!qRoot.isEmpty()) {
			XTreeMinMaxPQ<T> firstPQ = qRoot.removeFirst();
			aNNDFBI(firstPQ, aKNNs, k);
			firstPQ.init();
			// Both limits are Integer.MAX_VALUE. usedPQs.size() also purges cleared references.
			if(usedPQs.size() < MAX_RECYCLING_QUEUE_SIZE && firstPQ.getCapacity()<=MAX_NUMBER_OF_QUEUES) {
				usedPQs.add(firstPQ);
			}
		}
		
		// These checks apply only to distinct trees; a shared tree records R and S accesses on one
		// counter.
		assert xtR==xtS || xtR.getNodeAccesses()==accessCountsAndDistances[0]+accessCountsAndDistances[1] *1;
		assert xtR==xtS || xtS.getNodeAccesses()==accessCountsAndDistances[2]+accessCountsAndDistances[3] *1;
		
		return aKNNs;
	}

	/**
	 * Depth-first recursion: each child queue is fully processed before the next one, so the
	 * recursion depth follows the height of R. Recycled queues become available to later sibling
	 * expansions.
	 */
	protected void aNNDFBI(XTreeMinMaxPQ<T> lpq, Map<String, PriorityQueue> aKNNs,
			int k) throws IOException {
			LinkedList<XTreeMinMaxPQ<T>> pqs = new LinkedList<XTreeMinMaxPQ<T>>();
			expandAndPrune(lpq, pqs, aKNNs, k);
			while(!pqs.isEmpty()) {
				XTreeMinMaxPQ<T> firstPQ = pqs.removeFirst();
				aNNDFBI(firstPQ, aKNNs, k);
				firstPQ.init();
				if(usedPQs.size() < Integer.MAX_VALUE && firstPQ.getCapacity()<=Integer.MAX_VALUE) {
					usedPQs.add(firstPQ);
				}
			}
	}

	/**
	 * Splits queue lpq, which is owned by an R entry. If the owner is an R object, its queue is
	 * drained into that object's result. Otherwise one child queue is built per child of the
	 * owner's node, every entry of lpq is redistributed or expanded into them, and only the
	 * non-empty ones go to pqs.
	 */
	protected void expandAndPrune(	XTreeMinMaxPQ<T> lpq,
										LinkedList<XTreeMinMaxPQ<T>> pqs,
										Map<String, PriorityQueue> aKNNs,
										int k
									)  throws IOException {
			XNodeEntry<T> owner = lpq.getMBRTEntry();
			if(owner instanceof XDataNodeEntry) {
				// as soon as we have a data node we write the result back
				@SuppressWarnings("unchecked")
				String key = ((XDataNodeEntry<T>) owner).getData().getPrimaryKey();
				PriorityQueue resultQueue = aKNNs.get(key);
				// An R object reached a second time reuses its existing result queue of capacity
				// k.
				if(resultQueue == null) {
					aKNNs.put(key, (resultQueue = new PriorityQueue(false, k)));
				} else {
					log.finer("met an overlap for object '"+key+"'");
				}
				while(!lpq.isEmpty()) {
					// The priority is read before the head is removed.
					double priority = lpq.firstPriority();
					@SuppressWarnings("unchecked")
					XNodeEntry<T> entry = (XNodeEntry<T>) lpq.removeFirst();
					if(entry instanceof XDataNodeEntry<?>) {
						resultQueue.addSecure(priority, ((XDataNodeEntry<T>)entry).getData(), resultQueue.getCapacity());	
					} else {
						// load the page and check its children against this queue
						XNode<T> node = ((XDirectoryNodeEntry<T>)entry).getNode();
						if(node instanceof XDataNode<?>){
							this.accessCountsAndDistances[3]++;
						} else {
							this.accessCountsAndDistances[2]++;
						}
						for(XNodeEntry<T> child:node.getChildEntries()) {
							// Children go back into lpq itself, so the loop runs until every
							// admitted S directory has been opened down to data entries.
							checkAndExpandDir(child, lpq);
						}
					}
				}	
				return;
			} 
			// owner is a directory node
			LinkedList<XTreeMinMaxPQ<T>> ll = new LinkedList<XTreeMinMaxPQ<T>>();
			XNode<T> onode = ((XDirectoryNodeEntry<T>)owner).getNode();
			// The owner's node is from R, so the R counters [0] and [1] are used. Pages opened
			// from lpq belong to S and use [2] and [3].
			if(onode instanceof XDataNode<?>){
				this.accessCountsAndDistances[1]++;
			} else {
				this.accessCountsAndDistances[0]++;
			}
			for(XNodeEntry<T> entry: onode.getChildEntries()) {
				XTreeMinMaxPQ<T> lastPQ;
				// isEmpty() first drops references cleared by the collector, so
				// removeFirstObject() normally finds a live queue at the head.
				if(usedPQs.isEmpty()) {
					lastPQ = new XTreeMinMaxPQ<T>(	QUEUE_INIT,
												entry,
												lpq.getQMaxDist(),
												k);
				} else {
					lastPQ = usedPQs.removeFirstObject();
					lastPQ.init(	QUEUE_INIT,
										lpq.getQMaxDist(),
										entry, k
									);
				}
				ll.addLast(lastPQ);
			}
			while(!lpq.isEmpty()) {
				@SuppressWarnings("unchecked")
				XNodeEntry<T> entry = (XNodeEntry<T>) lpq.removeFirst();
				// An S data entry is offered to every child queue, and each child keeps it only if
				// it lies within that child's bound.
				if(entry instanceof XDataNodeEntry) {
					// pass data entries on to the child queues
					log.finest("moving entry "+((XDataNodeEntry<T>)entry).getData().getPrimaryKey()+" from fathering queue to possibly others");
					for(XTreeMinMaxPQ<T> pq:ll){
						checkAndExpandDir(entry, pq);
					}
				} else {
					// have to expand!
					XNode<T> node = ((XDirectoryNodeEntry<T>)entry).getNode();
					if(node instanceof XDataNode<?>){
						this.accessCountsAndDistances[3]++;
					} else {
						this.accessCountsAndDistances[2]++;
					}
					// expanding
					for(XNodeEntry<T> child:node.getChildEntries()) {
						for(XTreeMinMaxPQ<T> pq:ll){
							checkAndExpandDir(child, pq);
						}
					}
				}
			}
			// keep only the non-empty queues
			for(XTreeMinMaxPQ<T> pq:ll){
				// Empty queues are neither kept nor recycled.
				if(pq.isEmpty()) {
					log.finer("no entry for pq of owner " +
								pq.getMBRTEntry().getMBR().toString() +
								(	(pq.getMBRTEntry() instanceof XDataNodeEntry) ? " ("+((XDataNodeEntry<T>)pq.getMBRTEntry()).getData().getPrimaryKey()+")": "")
					);
				} else {
					pqs.addLast(pq);
				}
			}
	}

	/**
	 * Admits entry into pq only when its minDist to pq's owner is at most pq's current max
	 * distance. Between two data entries the minimum and maximum distance coincide, so the minimum
	 * is reused.
	 */
	protected void checkAndExpandDir(	XNodeEntry<T> entry,
										XTreeMinMaxPQ<T> pq) {
		double minDist;
		double maxDist;
		
		minDist = BinTreeUtil.minDist(pq.getMBRTEntry().getMBR(), entry.getMBR());

		if(pq.getMBRTEntry() instanceof XDataNodeEntry && entry instanceof XDataNodeEntry) {
			maxDist = minDist;
		} else 
		if (this.nxnDist){
			maxDist = BinTreeUtil.nxnDist(pq.getMBRTEntry().getMBR(), entry.getMBR());
		} else {
			maxDist = BinTreeUtil.maxDist(pq.getMBRTEntry().getMBR(), entry.getMBR());
		}
		accessCountsAndDistances[4]++;
		// Infinite distances are caught only with assertions enabled; otherwise the entry is still
		// offered.
		if(Double.isInfinite(minDist) || Double.isInfinite(maxDist)) {
			assert false : "inf for min: "+minDist+" or max: "+maxDist;
		}
		// Entries exactly at the bound are admitted.
		if(minDist<=pq.getQMaxDist()) {
			pq.addSecure(minDist, maxDist, entry);
		}
	}

	/**
	 * Recycling queue holding soft references to unused priority queues. */
	private class SRPQQueue extends LinkedList<SoftReference<XTreeMinMaxPQ<T>>> {
		
		/**
		 * For serialization... 
		 */
		private static final long serialVersionUID = 6786565396900042005L;

		/* (non-Javadoc)
		 * @see java.util.AbstractCollection#size()
		 */
		@Override
		public int size() {
			// drops references cleared by the garbage collector
			Iterator<SoftReference<XTreeMinMaxPQ<T>>> it = iterator();
			int existing=0;
			while(it.hasNext()) {
				SoftReference<XTreeMinMaxPQ<T>> nextObj = it.next();
				if(nextObj.get()==null) {
					it.remove();
				} else {
					existing++;
				}
			}
			assert(super.size()==existing);
			return existing;
		}
		public void add(XTreeMinMaxPQ<T> element) {
			super.add(new SoftReference<XTreeMinMaxPQ<T>>(element));
		}
		@Override
		public boolean isEmpty() {
			if(size()==0) {
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Skips references already cleared. removeFirst throws NoSuchElementException if none are
		 * left, so call this only after isEmpty() returned false.
		 */
		public XTreeMinMaxPQ<T> removeFirstObject() {
			XTreeMinMaxPQ<T> fO;
			SoftReference<XTreeMinMaxPQ<T>> first = super.removeFirst();
			while((fO = first.get())==null) {
				first = super.removeFirst();
			}
			return fO;
		}
		
	}
	
	/**
	 * Initial capacity of newly created child queues. */
	public static final int QUEUE_INIT = 10;
	/**
	 * Queues with a larger capacity than this are not recycled. */
	public static final int MAX_NUMBER_OF_QUEUES = Integer.MAX_VALUE;
	/**
	 * Whenever a queue is given back and there are this many queues in the recycling
	 * queue already, the queue is left to the Garbage Collector. */
	public static final int MAX_RECYCLING_QUEUE_SIZE = Integer.MAX_VALUE;
	
	
	
	/** Applies the kNN-Join on the given two X-Trees.
	 * @param	stats	A container for storing the current parameters and the results
	 * 					of the query.
	 * @param	k	The wanted number of nearest neighbors per element in outer set.
	 * @return	A map of kNNs with primary keys of the objects in R as keys.
	 * @throws IOException
	 */
	public static <T extends DataObject & MbrObject> Map<String, PriorityQueue> kNNJoin(
																XTree<T> xtR,
																XTree<T>xtS,
																int k,
																TestRun<?,?,Map<String, PriorityQueue>> stats,
																boolean nxnDist)
															throws IOException {
		stats.startMeasurement();
		long[] accessCountsAndDistances=new long[5];
		Map<String, PriorityQueue> res = kNNJoin(xtR, xtS, k, accessCountsAndDistances, nxnDist);
		// The result is stored only when stats already holds a Map result.
		if( stats.getResult()!=null && stats.getResult() instanceof Map<?,?>) {
			stats.setResult(res);
		}
		stats.endMeasurement();
		stats.setPageAccessesOuterSet(
				accessCountsAndDistances[0] +
				accessCountsAndDistances[1]
		);
		stats.setPageAccessesInnerSet(
				accessCountsAndDistances[2] +
				accessCountsAndDistances[3]
		);
		stats.setDistanceCalculations(accessCountsAndDistances[4]);
		
		return res;

	}
	
	/** Applies the kNN-Join on the given two X-Trees.
	 * @param	xtR	The outer set of the join. Together with the second XTree
	 * 				the kNNs of R in S will be determined for all elements in R.
	 * @param	xtS	The inner set of the join. 
	 * @param	k	The wanted number of nearest neighbors per element in outer set.
	 * @param	accessCountsAndDistances An array for counting the number of disk page accesses
	 * 		and distance calculations.
	 * 		The array contains the following cases:
	 * 	<ul><li>[0]: Access count to X-Directroy Nodes of X-Tree on 'R'
	 *     <li>[1]: Access count to X-Data Nodes of X-Tree on 'R'
	 *     <li>[2]: Access count to X-Directroy Nodes of X-Tree on 'S'
	 *     <li>[3]: Access count to X-Data Nodes of X-Tree on 'S'
	 *     <li>[4]: Number of distance calculations
	 * </ul>
	 * The array must have at least five fields; it is reset before counting.
	 * @return A map of kNNs with primary keys of
	 * the objects in R as keys.
	 * @throws IOException
	 */
	public static <T extends DataObject & MbrObject> Map<String, PriorityQueue> kNNJoin(
																XTree<T> xtR,
																XTree<T>xtS,
																int k,
																long[] accessCountsAndDistances,
																boolean nxnDist)
															throws IOException {
		
		AKNNQueries<T> aKNNQuery = new AKNNQueries<T>(xtR, xtS,k,nxnDist);
		// Replacing the array makes the counts visible to the caller. It needs at least five
		// fields and is cleared by kNNJoin().
		aKNNQuery.accessCountsAndDistances = accessCountsAndDistances;
		return aKNNQuery.kNNJoin();
	}
	
	/**
	 * Executes the batch kNN join of the outer set against an X-Tree.
	 * @param stats general variables (and parameters)
	 * @return the aKNNs
	 * @throws IOException 
	 */
	public static <T extends DataObject & MbrObject> Map<String, PriorityQueue> bKNNJoin(
			TestRun<?,XTree<T>,Map<String, PriorityQueue>> stats
			) throws IOException {
		stats.startMeasurement();
		Map<String, PriorityQueue> res;
		
		@SuppressWarnings("unchecked")
		Object r = stats.getOuterSet();
		
		AKNNQueries<T> aKNNQuery;
		
		 {
			// The outer set's type is judged from its first element only, so an empty collection
			// makes next() throw NoSuchElementException.
			if(r instanceof Collection<?> && ((Collection<?>) r).iterator().next() instanceof MBRList<?>) {
				 // stats.getOuterSet() gives a Collection of MBRList
				aKNNQuery = new AKNNQueries<T>((Collection<MBRList<T>>) stats.getOuterSet(), stats.getInnerSet(), stats.getK(), false);
			} else {
				aKNNQuery = new AKNNQueries<T>((Iterable<Collection<T>>) stats.getOuterSet(), stats.getInnerSet(), stats.getK(), false);
			}

		}
		res = aKNNQuery.bKNNJoin();
		if( stats.getResult()!=null && stats.getResult() instanceof Map<?,?>) {
			stats.setResult(res);
		}
		stats.endMeasurement();
		stats.setPageAccessesOuterSet(
				aKNNQuery.accessCountsAndDistances[0] +
				aKNNQuery.accessCountsAndDistances[1]
		);
		stats.setPageAccessesInnerSet(
				aKNNQuery.accessCountsAndDistances[2] +
				aKNNQuery.accessCountsAndDistances[3]
		);
		stats.setDistanceCalculations(aKNNQuery.accessCountsAndDistances[4]);
		return res;
	}
	
	public static <T extends DataObject & MbrObject> Map<String,List> mKNN(
			TestRun<?,XTree<T>,Map<String,List>> stats
			) throws IOException {
		stats.startMeasurement();
		
		@SuppressWarnings("unchecked")
		Object r = stats.getOuterSet();
		
		Iterator<T> it;
		
		if(r instanceof Collection) {
			final Object rc = r;
			if( ((Collection<?>) r).iterator().next() instanceof MBRList) {
				it = new Iterator<T>() {

					Iterator<MBRList<T>> globalit = ((Collection) rc).iterator();

					// The first batch is fetched at construction, so the collection must not be
					// empty. Later empty batches are skipped by the loops in hasNext and next.
					Iterator<T> subIt = globalit.next().iterator();

					@Override
					public boolean hasNext() {
						while(!subIt.hasNext() && globalit.hasNext()) {
							subIt = globalit.next().iterator();
						}
						return subIt.hasNext();
					}

					@Override
					public T next() {
						while(!subIt.hasNext() && globalit.hasNext()) {
							subIt = globalit.next().iterator();
						}
						return subIt.next();
					}

					// Calls to remove() are ignored.
					@Override
					public void remove() {
						// doesn't do anything
						
					}
				};

			} else {
				it = ((Collection<T>) r).iterator();
			}
		} else 
		if ((r instanceof Database)){
			it = ((Database) r).objectIterator();
		} else {
			throw new IllegalArgumentException("Cannot treat class "+
					r.getClass().getName());
		}
		
		
		Map<String, List> res = new HashMap<String, List>(); 
		long outerCount=0;
		long innerPAs=0;
		long dms = 0;
		XTree<T> xt = stats.getInnerSet();
		while(it.hasNext()) {
			T query = it.next();
			// A duplicate primary key overwrites the earlier result.
			res.put(query.getPrimaryKey(), xt.kNNQuery(query, stats.getK()));
			innerPAs += xt.getNodeAccesses();
			dms += xt.getNumDistanceComputations();
		}

		if( stats.getResult()!=null && stats.getResult() instanceof Map<?,?>) {
			stats.setResult(res);
		}
		stats.endMeasurement();
		// outerCount is never incremented, so 0 is reported here.
		stats.setPageAccessesOuterSet(outerCount);
		stats.setPageAccessesInnerSet(innerPAs);
		stats.setDistanceCalculations(dms);
		return res;
		
	}
	
	
	/**
	 * Executes a batch kNN join on an arbitrary set of batches of R and all of S.
	 * @param rLists
	 * @param xtS
	 * @param k
	 * @param accessCountsAndDistances
	 * @return the kNN results
	 * @throws IOException 
	 */
	public static <T extends DataObject & MbrObject> Map<String, PriorityQueue> bKNNJoin(
			Iterable<Collection<T>> rLists,
			XTree<T> xtS,
			int k,
			long[] accessCountsAndDistances
			) throws IOException {
		
		AKNNQueries<T> aKNNQuery = 
			new AKNNQueries<T>(rLists, xtS, k, false);
		aKNNQuery.accessCountsAndDistances = accessCountsAndDistances;
		return aKNNQuery.bKNNJoin();
	}

	
	/**
	 * Executes a batch kNN join on an arbitrary set of batches of R and all of S.
	 * @param rLists
	 * @param xtS
	 * @param k
	 * @param accessCountsAndDistances
	 * @return the kNN results
	 * @throws IOException 
	 */
	public static <T extends DataObject & MbrObject> Map<String, PriorityQueue> bKNNJoin(
			Collection<MBRList<T>> rLists,
			XTree<T> xtS,
			int k,
			long[] accessCountsAndDistances
			) throws IOException {
		
		AKNNQueries<T> aKNNQuery = 
			new AKNNQueries<T>(rLists, xtS, k, false);
		aKNNQuery.accessCountsAndDistances = accessCountsAndDistances;
		return aKNNQuery.bKNNJoin();
	}
	/**
	 * Batch kNN join between xtR and xtS, using each leaf of xtR as one batch.
	 * @param xtR
	 * @param xtS
	 * @param k
	 * @param accessCountsAndDistances
	 * @return the kNN results for xtR and xtS
	 * @throws IOException 
	 */
	public static <T extends DataObject & MbrObject> Map<String, PriorityQueue> bKNNJoin(
			XTree<T> xtR,
			XTree<T> xtS,
			int k,
			long[] accessCountsAndDistances) throws IOException {

		AKNNQueries<T> aKNNQuery = new AKNNQueries<T>(xtR, xtS, k, false);
		aKNNQuery.accessCountsAndDistances = accessCountsAndDistances;

// reset all counters for all sorts of affects
		xtS.resetAccessCounters();
		xtR.resetAccessCounters();
		Arrays.fill(accessCountsAndDistances, 0);
		
		Map<String, PriorityQueue> aKNNs = new HashMap<String, PriorityQueue>();
		// Depth-first walk over R in which each data node becomes one batch.
		Stack<XDirectoryNodeEntry<T>> stack = new Stack<XDirectoryNodeEntry<T>>();
		stack.add(xtR.getRootEntry());
		MBRList<T> leaf;
		int numLeaves=0;
		XDirectoryNodeEntry<T> curEntry;
		XNode<T> curNode;
		XDirectoryNodeEntry<T> directoryNodeEntry;
		while(!stack.isEmpty()) {
			curEntry = stack.pop();
			curNode = curEntry.getNode();
			if(curNode.isLeaf()) {
				numLeaves++;
				leaf = new MBRList<T>(((XDataNode<T>) curNode).getChildEntries().size());
				for(XDataNodeEntry<T> n:((XDataNode<T>) curNode).getChildEntries()) {
					leaf.add(n.getData());
				}
				// Each leaf is joined on its own against all of S.
				aKNNQuery.bKNNJoin(leaf, aKNNs);
			} else {
				for (Iterator<XDirectoryNodeEntry<T>> it = ((XDirectoryNode<T>) curNode).getChildEntries().iterator(); it
						.hasNext();) {
					directoryNodeEntry = it.next();
					stack.push(directoryNodeEntry);
				}
			}
		} 
		assert xtR==xtS || xtS.getNodeAccesses()==accessCountsAndDistances[2]+accessCountsAndDistances[3] *1;
		
		// R counters are derived rather than counted: each leaf counts as one data page, and the
		// other R node accesses count as directory pages. For example, 120 node accesses with 100
		// leaves give [1]=100 and [0]=20.
		accessCountsAndDistances[1] = numLeaves;
		accessCountsAndDistances[0] = xtR.getNodeAccesses()-numLeaves;
		return aKNNs;
	}
	
	/**
	 * Requires rSets. R is not read through a tree, so [1] records the number of batches and [0]
	 * stays 0.
	 */
	public Map<String, PriorityQueue> bKNNJoin() throws IOException {
// reset all counters for all sorts of affects
		xtS.resetAccessCounters();
		Arrays.fill(accessCountsAndDistances,0);

		Map<String, PriorityQueue> aKNNs = new HashMap<String, PriorityQueue>();

		for(MBRList<T> batch:this.rSets) {
			bKNNJoin( batch,aKNNs);
		}

		assert xtS.getNodeAccesses()==accessCountsAndDistances[2]+accessCountsAndDistances[3] *1;
		
		accessCountsAndDistances[1] = rSets.size();
		return aKNNs;
	}

	protected void bKNNJoin(MBRList<T> r, Map<String, PriorityQueue> aKNNs)  throws IOException {
		KNNInfo<T> knnInfo = new KNNInfo<T>(r,k);
		

		// Height 1 means S's root is a data node, so one update pass covers all of S.
		if(xtS.getRootEntry().getHeight() == 1) {
			updateBKNN(knnInfo, null, xtS.getRootEntry());
			updateGlobalKNNList(aKNNs, knnInfo);
		} else {
			PriorityQueue candidates = new PriorityQueue(true,10);
			// Priority 0.0 makes the root the first candidate.
			candidates.add(0.0,xtS.getRootEntry());
			double curMinDist, maxMinDist=Double.MAX_VALUE;
			// Best-first search over S for one batch. Candidates come out in the order of
			// firstPriority, and the loop stops once the next page's minDist exceeds the batch's
			// global bound, since no farther page can improve any member.
			while(!candidates.isEmpty()) {
				curMinDist=candidates.firstPriority();
				if(curMinDist>maxMinDist) {
					break;
				}
				XNodeEntry<T> curEntry = (XNodeEntry<T>) candidates.removeFirst();
				if(curEntry instanceof XDataNodeEntry<?>) {
					// Only directory entries enter candidates, because data entries are handled
					// inside updateBKNN on height-1 pages.
					throw new RuntimeException("Data Nodes should only be examined as clusters");
				} else {
					maxMinDist = updateBKNN(knnInfo, candidates, (XDirectoryNodeEntry<T>) curEntry);
				}
			}
			updateGlobalKNNList(aKNNs, knnInfo);
		}
		
	}


	private void updateGlobalKNNList(Map<String, PriorityQueue> aKNNs,
			KNNInfo<T> knnInfo) {
		for (Iterator<KNNData<T>> iterator = knnInfo.iterator(); iterator
				.hasNext();) {
			KNNData<T> kNND = iterator.next();
			if (kNND.getKNNs().size()<k) {
				log.warning("only "+kNND.getKNNs().size()+"!="+k+" nearest neighbors found for "+kNND.getObj().getPrimaryKey());
			}
			// put replaces any earlier list for the same key. A list shorter than k is logged but
			// still stored.
			aKNNs.put(kNND.getObj().getPrimaryKey(), kNND.getKNNs());
		}
	}

	/**
	 * Processes one S page for batch r and returns r.globalDist() after the update, which becomes
	 * the caller's stop bound. If the whole batch MBR is beyond that bound, it returns before
	 * loading the page, so counters [2] and [3] stay unchanged.
	 */
	protected double updateBKNN(KNNInfo<T> r, PriorityQueue candidates, XDirectoryNodeEntry<T> page) throws IOException {
		MBR rMBR = r.getMBR();
		MBR sMBR = page.getMBR();
		double maxMinDist = r.globalDist(); 
		this.accessCountsAndDistances[4]++;
		if(BinTreeUtil.minDist(rMBR,sMBR)>maxMinDist) {
			return maxMinDist;
		}
		
		List<Integer> selectedR = new ArrayList<Integer>();
		KNNData<T> ri;
		if(PRUNE_R) {
			int i = 0;
			for (Iterator<KNNData<T>> iterator = r.iterator(); iterator.hasNext();) {
				ri = iterator.next();			
				this.accessCountsAndDistances[4]++;
				// A strict comparison is used, so an object whose kNN distance equals the page's
				// minDist is not selected. selectedR holds indices into r.
				if (BinTreeUtil.minDist(ri.getMBR(), sMBR)<ri.getKNNDist()) {
					selectedR.add(i);
				}
				i++;
			}
		} else {
			for(int j=0; j < r.size(); j++){
				selectedR.add(j);
			}
		}
		
		if(page.getHeight()==1) {
			MBRList<T> selectedS = new MBRList<T>();
			XDataNode<T> node = (XDataNode<T>) page.getNode();
			this.accessCountsAndDistances[3]++;
			if(PRUNE_S_DATA) {
				for (Iterator<XDataNodeEntry<T>> iterator = node.getChildEntries().iterator(); iterator.hasNext();) {
				XDataNodeEntry<T> si = iterator.next();	
					this.accessCountsAndDistances[4]++;
					// Data entries are filtered against the whole batch MBR and its global
					// distance, not per R object.
					if (BinTreeUtil.minDist(si.getMBR(), rMBR)<r.globalDist()) {
						selectedS.add(si.getData());
					}
				}
			} else {
				for (Iterator<XDataNodeEntry<T>> iterator = node.getChildEntries().iterator(); iterator.hasNext();) {
				XDataNodeEntry<T> si = iterator.next();	
					selectedS.add(si.getData());
				}
			}
			// A page with no selected objects is skipped.
			if( selectedS.size() != 0) {
				updateBKNN(r,selectedR, selectedS);
			}
			
		} else {
			
			MBRList<XDirectoryNodeEntry<T>> selectedS;
			XDirectoryNode<T> node = (XDirectoryNode<T>) page.getNode();
			this.accessCountsAndDistances[2]++;
			if(PRUNE_S_DIRECTORIES) {
				selectedS = new MBRList<XDirectoryNodeEntry<T>>();
				for (Iterator<XDirectoryNodeEntry<T>> iterator = node.getChildEntries().iterator(); iterator.hasNext();) {
					XDirectoryNodeEntry<T> si = iterator.next(); 
					this.accessCountsAndDistances[4]++;
					if(BinTreeUtil.minDist(si.getMBR(), rMBR)<r.globalDist()) {
						selectedS.add(si);
					}
				}
			} else {
				// Without pruning, all children are kept and the list takes the page's MBR.
				selectedS = new MBRList<XDirectoryNodeEntry<T>>(node.getChildEntries(),page.getMBR());
			}
			
			if( selectedS.size() != 0) {
				updateBKNN(r,selectedR, selectedS, candidates);
			}
		}
		
		maxMinDist = r.globalDist();
		return maxMinDist;
	}
	/**
	 * Marks each child page that lies within some selected R object's kNN distance and queues it
	 * with its minDist to the whole batch MBR as priority. While globalDist() is infinite, every
	 * child is queued.
	 */
	protected void updateBKNN(KNNInfo<T> r, List<Integer> selectedR, MBRList<XDirectoryNodeEntry<T>> selectedS,PriorityQueue candidates)
	throws IOException {

		boolean[] s2BQueried = new boolean[selectedS.size()];
		if (!Double.isInfinite(r.globalDist())) {
			Integer rI;
			KNNData<T> rData;
			XDirectoryNodeEntry<T> sP;
			for (Iterator<Integer> iterator = selectedR.iterator(); iterator
					.hasNext();) {
				rI = iterator.next();
				rData = r.get(rI);
				int i = 0;
				for (Iterator<XDirectoryNodeEntry<T>> iterator2 = selectedS
						.iterator(); iterator2.hasNext();) {
					sP = iterator2.next();
					// A page already marked is not tested again for later R objects, which saves
					// distance computations.
					if (!s2BQueried[i]) {
						this.accessCountsAndDistances[4]++;
						// This test admits equality, whereas the object selection in updateBKNN
						// uses a strict comparison.
						if ((BinTreeUtil.minDist(rData.getMBR(), sP.getMBR()) <= rData
								.getKNNDist())) {
							s2BQueried[i] = true;
						}
					}
					i++;
				}
			}
		} else {
			Arrays.fill(s2BQueried, true);
		}
		XDirectoryNodeEntry<T> sP;
		for (int i = 0; i < s2BQueried.length; i++) {
				if(s2BQueried[i]) {
					sP = selectedS.get(i); 
					// The queue grows before the add so it never exceeds capacity.
					if(candidates.size()==candidates.getCapacity()) {
						candidates.doubleQueue();
					}
					this.accessCountsAndDistances[4]++;
					candidates.add(BinTreeUtil.minDist(r.getMBR(), sP.getMBR()),sP);
				}
			
		}
	}
	
	/**
	 * Variant that sorts selectedS along the dimension of largest extension and scans outwards
	 * from each R object's position, stopping in each direction once the one-dimensional gap
	 * exceeds its kNN distance.
	 */
	protected void updateBKNN_Buggy(KNNInfo<T> r, List<Integer> selectedR, MBRList<XDirectoryNodeEntry<T>> selectedS,PriorityQueue candidates)
	throws IOException {
		int maxExtension = selectedS.getMBR().getMaximumExtension();
		DimensionMBRComparator dc = new DimensionMBRComparator(maxExtension);
		Collections.sort(selectedS,dc);
		boolean[] s2BQueried = new boolean[selectedS.size()];
		if(!Double.isInfinite(r.globalDist())) {
			Integer rI;
			KNNData<T> rData;
			XDirectoryNodeEntry<T> sP;
			for (Iterator<Integer> iterator = selectedR.iterator(); iterator
					.hasNext();) {
				rI = iterator.next();
				rData = r.get(rI);
				int startingIndex = Collections.binarySearch(selectedS,rData.getObj(),dc);
				// binarySearch encodes a missing key as -(insertion point)-1, so -4 becomes index
				// 3.
				if(startingIndex<0) {
					startingIndex = -startingIndex-1;
				}
				
				double dimVal = rData.getMBR().getLBForDim(maxExtension);
				int nextIndex = startingIndex;
				if(nextIndex==selectedS.size()) {
					nextIndex--;
				}
				sP = selectedS.get(nextIndex);
				double dimDist = getMinDist4Dim2MbrObject(maxExtension,dimVal, sP);
				while (dimDist <= rData.getKNNDist()) {
					if (!s2BQueried[nextIndex]) {
						if(Double.isInfinite(rData.getKNNDist())) { 
							s2BQueried[nextIndex] = true;
						} else if ((BinTreeUtil.minDist(rData.getMBR(), sP.getMBR()) < rData.getKNNDist())) {
							s2BQueried[nextIndex] = true;
							this.accessCountsAndDistances[4]++;
						}
					}
					nextIndex--;
					if(nextIndex<0) {
						break;
					}
					sP = selectedS.get(nextIndex);
					dimDist = 
						getMinDist4Dim2MbrObject(maxExtension,dimVal, sP);
				}
				nextIndex = startingIndex+1;
				if(nextIndex>=selectedS.size()) {
					break;
				}
				sP = selectedS.get(nextIndex);
				dimDist = getMinDist4Dim2MbrObject(maxExtension,dimVal, sP);
				while (dimDist <= rData.getKNNDist()) {
					if (!s2BQueried[nextIndex]) {
						if(Double.isInfinite(rData.getKNNDist())) { 
							s2BQueried[nextIndex] = true;
						} else if ((BinTreeUtil.minDist(rData.getMBR(), sP.getMBR()) < rData.getKNNDist())) {
							s2BQueried[nextIndex] = true;
							this.accessCountsAndDistances[4]++;
						}
					}
					nextIndex++;
					if(nextIndex==selectedS.size()) {
						break;
					}
					sP = selectedS.get(nextIndex);
					dimDist = getMinDist4Dim2MbrObject(maxExtension,dimVal, sP);
				}
			}
		} else {
			Arrays.fill(s2BQueried, true);
		}
		XDirectoryNodeEntry<T> sP;
		for (int i = 0; i < s2BQueried.length; i++) {
			if(s2BQueried[i]) {
				sP = selectedS.get(i); 
				if(candidates.size()==candidates.getCapacity()) {
					candidates.doubleQueue();
				}
				this.accessCountsAndDistances[4]++;
				candidates.add(BinTreeUtil.minDist(r.getMBR(), sP.getMBR()),sP);
			}
		}
	}
	/**
	 * @param dim
	 * @param dimVal
	 * @param o
	 * @return the distance in the given dimension between the dimValue and the
	 * MBR of o
	 */
	private static <T extends MbrObject> double getMinDist4Dim2MbrObject(
			int dim, double dimVal, T o) {
		// One-dimensional gap between dimVal and the MBR interval. For [2,5], the value 1 gives 1,
		// the value 7 gives 2 and the value 3 gives 0.
		return 
			dimVal<o.getMBR().getLBForDim(dim) ? 
					o.getMBR().getLBForDim(dim)-dimVal :
						(dimVal>o.getMBR().getUBForDim(dim)) ?
								dimVal-o.getMBR().getUBForDim(dim) :
								0;
	}


	/**
	 * Updates the kNNs of the selected objects of r with every object of selectedS.
	 * @param r
	 * @param selectedR
	 * @param selectedS
	 * @throws IOException
	 */
	protected void updateBKNN(KNNInfo<T> r, List<Integer> selectedR, MBRList<T> selectedS)
			throws IOException {
		for (Iterator<Integer> iterator = selectedR.iterator(); iterator
				.hasNext();) {
			Integer rI = iterator.next();
			for (Iterator<T> iterator2 = selectedS
					.iterator(); iterator2.hasNext();) {
				T sO = iterator2.next();
				this.accessCountsAndDistances[4]++;
				r.updateKNN(rI,sO);
			}
		}
	}
	/**
	 * Same scan idea as the directory variant, applied directly to data objects by their lower
	 * bounds.
	 */
	protected void updateBKNN_Buggy(KNNInfo<T> r, List<Integer> selectedR, MBRList<T> selectedS)throws IOException {
		int maxExtension = selectedS.getMBR().getMaximumExtension();
		DimensionComparator dc = new DimensionComparator(maxExtension);
		Collections.sort(selectedS,dc);
		
		Integer rI ;
		KNNData<T> rData;
		T sO;
		for (Iterator<Integer> iterator = selectedR.iterator(); iterator
				.hasNext();) {
			rI = iterator.next();
			rData = r.get(rI);
			int startingIndex = Collections.binarySearch(selectedS,rData.getObj(),dc);
			if(startingIndex<0) {
				startingIndex = -startingIndex-1;
			}
			int nextIndex = startingIndex;
			if(nextIndex == selectedS.size()) {
				nextIndex--;
			}
			sO = selectedS.get(nextIndex);
			double dimDist = rData.getMBR().getLBForDim(maxExtension)-
				sO.getMBR().getLBForDim(maxExtension);
			if(dimDist<0) {
				dimDist = -dimDist;
			}
			while(dimDist<=rData.getKNNDist()) {
				r.updateKNN(rI,sO);
				nextIndex--;
				if(nextIndex<0) {
					break;
				}
				sO = selectedS.get(nextIndex);
				dimDist = rData.getMBR().getLBForDim(maxExtension)-
					sO.getMBR().getLBForDim(maxExtension);
				if(dimDist<0) {
					dimDist = -dimDist;
				}
			}
			nextIndex = startingIndex+1;
			if(nextIndex >= selectedS.size()) {
				return;
			}
			sO = selectedS.get(nextIndex);
			dimDist = rData.getMBR().getLBForDim(maxExtension)-
				sO.getMBR().getLBForDim(maxExtension);
			if(dimDist<0) {
				dimDist = -dimDist;
			}
			while(dimDist<=rData.getKNNDist()) {
				r.updateKNN(rI,sO);
				nextIndex++;
				if(nextIndex==selectedS.size()) {
					break;
				}
				sO = selectedS.get(nextIndex);
				dimDist = rData.getMBR().getLBForDim(maxExtension)-
					sO.getMBR().getLBForDim(maxExtension);
				if(dimDist<0) {
					dimDist = -dimDist;
				}
			}
		}
		
	}
	
	private DistanceMeasure<T> getDistanceMeasure() {
		if(xtS!=null) {
			return xtS.getDistanceMeasure();
		} else {
			return (DistanceMeasure<T>) new SqEuclidianDistance();

		}
	}
	/* ---------------------------- END KNN-Join ---------------------------------------- */
}
