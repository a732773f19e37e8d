package dm.data.database.xtreeS.aknn;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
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
import java.util.logging.Logger;

public class AKNNQueriesBare<T extends DataObject & MbrObject> { 
	private XTree<T> xtR, xtS;
	private int k;
	
	/**
	 * Orders objects by the lower bound of their MBR in one dimension only. Upper bounds are
	 * ignored.
	 */
	private class DimensionComparator implements Comparator<T> {
		int dim;

		public DimensionComparator(int dim) {
			this.dim = dim;
		}

		@Override
		public int compare(T o1, T o2) {
			double[] bounds=new double[]{
					o1.getMBR().getLBForDim(dim),
					o2.getMBR().getLBForDim(dim)};
			if (bounds[0] > bounds[1])
				return 1;
			else if (bounds[0] < bounds[1])
				return -1;
			else
				return 0;
		}
	}
	
	/**
	 * A nonzero result is returned only when the two intervals in dim are disjoint. Any overlap,
	 * even partial, compares as equal.
	 */
	private class DimensionMBRComparator implements Comparator<MbrObject> {
		int dim;

		public DimensionMBRComparator(int dim) {
			this.dim = dim;
		}
		
		@Override
		public int compare(MbrObject o1, MbrObject o2) {
			double[] lbs=new double[]{
					o1.getMBR().getLBForDim(dim),
					o2.getMBR().getLBForDim(dim)};
			double[] ubs=new double[]{
					o1.getMBR().getUBForDim(dim),
					o2.getMBR().getUBForDim(dim)};
			if (lbs[0] > ubs[1])
				return 1;
			else if (ubs[0] < lbs[1])
				return -1;
			else
				return 0;
		}	
	}
	
	private Collection<MBRList<T>> rSets=null;
	
	protected boolean nxnDist=false;
	protected long[] accessCountsAndDistances=new long[5]; //0 = R.dirs, 1 = R.data, 2 = S.dirs, 3 = S.data, 4 = distCalcs
	
	private LinkedList<XTreeMinMaxPQ<T>> usedPQs=new LinkedList<>();
	
	/**
	 * Leaves rSets null. Instances built this way support only kNNJoin().
	 */
	public AKNNQueriesBare (XTree<T> xtR, XTree<T> xtS, int k, boolean nxnDist) {
		this.xtR=xtR;
		this.xtS=xtS;
		this.k=k;
		this.nxnDist=nxnDist;
	}
	
	/**
	 * Leaves xtR null. Instances built this way support only bKNNJoin(), since kNNJoin()
	 * dereferences xtR.
	 */
	public AKNNQueriesBare (Collection<MBRList<T>> rLists, XTree<T> xtS, int k, boolean nxnDist) {
		this.xtR=null;
		this.rSets=rLists;
		this.xtS=xtS;
		this.k=k;
		this.nxnDist=nxnDist;
	}

	public AKNNQueriesBare (Iterable<Collection<T>> rLists, XTree<T> xtS, int k, boolean nxnDist) {
		this.xtR=null;
		this.rSets=new ArrayList<>();
		for (Collection<T> c : rLists) {
			rSets.add(new MBRList<>(c));
		}
	
		this.xtS=xtS;
		this.k=k;
		this.nxnDist=nxnDist;
	}
	
	private static final Logger log =
		Logger.getLogger(AKNNQueriesBare.class.getName());

	// static variables
	public final static int QUEUE_INIT = 10;

	/**
	 * Performs a k-nearest neighbors join for <code> xtR </code> and
	 * <code> xtS </code>.
	 * 
	 * Queries the nearest neighbor for every point in the dataset of xtR.
	 * 
	 * @return a map from the primary keys of the objects of xtR to the
	 * 		 queues of their nearest neighbors
	 * 		 
	 * @throws IOException
	 */
	public Map<String, PriorityQueue> kNNJoin() throws IOException {
		// reset access counters
		xtR.resetAccessCounters();
		xtS.resetAccessCounters();
		Arrays.fill(accessCountsAndDistances, 0);
		// Pooled queues from a previous run are discarded before this run starts.
		usedPQs.clear();
		
		// create PQ for root
		XTreeMinMaxPQ<T> rootPQ= new XTreeMinMaxPQ<>
			(1, xtR.getRootEntry(), Double.MAX_VALUE, k);

		// compute min and max dist for Root and S.Root
		double minDist = BinTreeUtil.minDist(xtR.getRootEntry().getMBR(), 
				xtS.getRootEntry().getMBR());
		double maxDist;
		if (nxnDist)
			maxDist=BinTreeUtil.nxnDist(xtR.getRootEntry().getMBR(),
					xtS.getRootEntry().getMBR());
		else
			maxDist = BinTreeUtil.maxDist(xtR.getRootEntry().getMBR(), 
					xtS.getRootEntry().getMBR());
		// The root pair counts as one distance calculation, even though both minDist and maxDist
		// were computed.
		accessCountsAndDistances[4]++;

		// add S.Root in PQ[R.Root]
		rootPQ.addSecure(minDist, maxDist, xtS.getRootEntry());
		
		// an empty qRoot
		LinkedList<XTreeMinMaxPQ<T>> qRoot = new LinkedList<>();

		Map<String,PriorityQueue> aKNNs=new HashMap<>();
		
		// a big expand&prune-procedure for the Root
		expandAndPrune(rootPQ, qRoot, aKNNs, k);
			
		// process the queues created for the root
		while (!qRoot.isEmpty()) {
			// pick a PQ
			XTreeMinMaxPQ<T> firstPQ = qRoot.removeFirst();

			// execute ANN(firstPQ)
			aNNDFBI(firstPQ,aKNNs,k);
			
			// free firstPQ
			firstPQ.init();
			// The queue is reset and pooled so expandAndPrune can reuse it instead of allocating a
			// new one.
			usedPQs.add(firstPQ);
		}

		// These checks hold only because the tree counters and the local counters were both reset
		// at the start of kNNJoin.
		assert xtR.getNodeAccesses() ==
			accessCountsAndDistances[0] + accessCountsAndDistances[1];
		assert xtS.getNodeAccesses() ==
			accessCountsAndDistances[2] + accessCountsAndDistances[3];

		return aKNNs;
	}

	/**
	 * Job: Queries the KNNs for the searching point of queue lpq in xtS.
	 * Walks down the tree to find the KNNs.
	 * 
	 * @param lpq the <code> XTreeMinMaxPQ<T> </code>
	 *        with the current path
	 *        
	 * @param aKNNs the map from primary keys to the queues of
	 *        nearest neighbors
	 *        
	 * @param k <code> Integer </code> defining the number of KNNs
	 * 
	 * @throws IOException
	 */
	protected void aNNDFBI (XTreeMinMaxPQ<T> lpq, Map<String,PriorityQueue> aKNNs,
			int k) throws IOException {
		// pqs contains the PQs of the expansion of all elements of lpq
		LinkedList<XTreeMinMaxPQ<T>> pqs = new LinkedList<>();
		
		// expand lpq deeper and see, 
		// whether all Entries of lpq are data-elements
		expandAndPrune(lpq, pqs, aKNNs, k);
		
		// do the next steps, until they are no expanded lpq's left :)
		while (!pqs.isEmpty()) {
			// get the current PQ
			XTreeMinMaxPQ<T> firstPQ = pqs.removeFirst();

			// execute ANN(firstPQ)
			aNNDFBI(firstPQ, aKNNs, k);
			
			// free firstPQ
			firstPQ.init();
			usedPQs.add(firstPQ);
		}
	}

	/**
	 * Job: Expands the path to the leaf or the stop, if all entries are data
	 * and store the data in <code> aKNNs </code> or
	 * reduces these queues <code> lpq </code> of subDistances and
	 * adds all those created queues to pqs.
	 *  
	 * @param lpq the <code> XTreeMinMaxPQ<T> </code> with
	 * the next candidates, and possibly the data-elements.
	 * Here the method is looking for the next queue for pqs.
	 * @param pqs the <code> LinkedList<XTreeMinMaxPQ<T>> </code>
	 * where the created queues are stored
	 * @param aKNNs the map from primary keys to the queues of
	 *        nearest neighbors
	 * where the data and their μNNs are stored.
	 * @throws IOException 
	 * 
	 * @param k value of k for the kNNs
	 */
	protected void expandAndPrune(XTreeMinMaxPQ<T> lpq, 
			LinkedList<XTreeMinMaxPQ<T>> pqs,
			Map<String,PriorityQueue> aKNNs,
			int k) throws IOException {
		
		// get the MBRTEntry of lpq
		XNodeEntry<T> owner = lpq.getMBRTEntry();
		
		// the owner is a data entry: collect its nearest neighbors
		if (owner instanceof XDataNodeEntry) {
			XDataNodeEntry<T> ownerData = ((XDataNodeEntry<T>)owner);
			String key = ownerData.getData().getPrimaryKey();
			PriorityQueue resultQueue = aKNNs.get(key);
			// An existing queue means the same object was reached through a second owner path. Its
			// neighbours are merged into the same result queue.
			if (resultQueue == null) {
				resultQueue = new PriorityQueue<>(false, k);
				aKNNs.put(key, resultQueue);
			} else {
				log.finer(new StringBuilder("met an overlap for object '")
					.append(key).append("'").toString());
			}
			
			// iterate over the queue, add the data elements to the
			// result queue and expand the directory elements
			while (!lpq.isEmpty()) {
				// The priority has to be read before removeFirst drops the entry.
				double priority = lpq.firstPriority();
				@SuppressWarnings("unchecked")
				XNodeEntry<T> entry = (XNodeEntry<T>) lpq.removeFirst();
				if(entry instanceof XDataNodeEntry) {
					// The result queue's own capacity bounds how many neighbours it keeps.
					resultQueue.addSecure(priority,
							((XDataNodeEntry<T>)entry).getData(),
							resultQueue.getCapacity());
				} else {
					XNode<T> node=
						((XDirectoryNodeEntry<T>)entry).getNode();
					if (node instanceof XDataNode)
						accessCountsAndDistances[3]++;
					else
						accessCountsAndDistances[2]++;
					// Children are pushed back into lpq itself, so the loop keeps expanding until
					// only data entries have been drained into the result queue.
					for (XNodeEntry<T> e : node.getChildEntries())
						checkAndExpandDir(e, lpq);
				}
			}
		} else {
			// if lpq isn't the last expanded queue
			// check which elements of those to delete
			// and add some new queues to q	

			// one queue per child entry of the owner
			LinkedList<XTreeMinMaxPQ<T>> ll = new LinkedList<>();

			XNode<T> onode =
				((XDirectoryNodeEntry<T>)owner).getNode();
			if (onode instanceof XDataNode)
				accessCountsAndDistances[1]++;
			else
				accessCountsAndDistances[0]++;

			// add new MBRT queue for all MBRTElems of onode
			// to the local List
			for (XNodeEntry<T> e : onode.getChildEntries()) {
				XTreeMinMaxPQ<T> lastPQ;
				
				// Queues are taken from the pool filled by earlier runs. init resets them with the
				// parent's qMaxDist, so a child never starts with a looser bound than its parent.
				if (usedPQs.isEmpty())
					lastPQ= new XTreeMinMaxPQ<>
					(QUEUE_INIT, e, lpq.getQMaxDist(), k);
				else {
					lastPQ= usedPQs.removeFirst();
					lastPQ.init(QUEUE_INIT, lpq.getQMaxDist(), e, k);
				}
				// add PQ to list
				ll.addLast(lastPQ);
			}
			// expand a lpq-element with small min and max dist,
			// add the small min and max dist to the queue and try to
			// move the element to a sub-distance
			while (!lpq.isEmpty()) {
				@SuppressWarnings("unchecked")
				XNodeEntry<T> entry
					= (XNodeEntry<T>) lpq.removeFirst();			
				if (entry instanceof XDataNodeEntry) {
					log.finest(new StringBuilder()
							.append("moving entry ")
							.append(((XDataNodeEntry<T>)entry)
									.getData().getPrimaryKey())
							.append(" from fathering queue to possibly others")
							.toString());
					// move the dataElem to its subdistance
					for (XTreeMinMaxPQ<T> itQ : ll)
						checkAndExpandDir(entry, itQ);
				} else {
					XNode<T> node=
						((XDirectoryNodeEntry<T>)entry).getNode();
					if (node instanceof XDataNode)
						accessCountsAndDistances[3]++;
					else
						accessCountsAndDistances[2]++;
					
					for (XNodeEntry<T> child : node.getChildEntries()) {
						// TODO: Bleiben Kinder im Vergleich zum Owner
						// und damit auch zu einander überlappfrei?
						for (XTreeMinMaxPQ<T> itQ : ll) {
							checkAndExpandDir(child, itQ);
						}
					}
				}
			}
			// Empty child queues are dropped. They are neither processed nor returned to usedPQs.
			for (XTreeMinMaxPQ<T> pq : ll) {
				if (pq.isEmpty())
					log.finer(new StringBuilder("no entry for pq of owner ")
						.append(pq.getMBRTEntry().getMBR().toString())
						.append(pq.getMBRTEntry() instanceof XDataNodeEntry
							? new StringBuilder(" ")
								.append("(")
								.append(((XDataNodeEntry<T>)pq.getMBRTEntry())
										.getData().getPrimaryKey())
								.append(")")
								.toString()
							: "")
						.toString());
				else
					pqs.addLast(pq);
			}
		}
	}
	
	protected void checkAndExpandDir(XNodeEntry<T> entry,
			XTreeMinMaxPQ<T> pq) {
		// compute the maxPrio and the minPrio
		double minDist = BinTreeUtil.minDist(pq.getMBRTEntry().getMBR(), 
				entry.getMBR());
		double maxDist;
		// For two data entries, minDist also serves as maxDist, so their distance is treated as
		// exact.
		if (pq.getMBRTEntry() instanceof XDataNodeEntry &&
				entry instanceof XDataNodeEntry)
			maxDist = minDist;
		else if (nxnDist)
			maxDist = BinTreeUtil.nxnDist(pq.getMBRTEntry().getMBR(),
					entry.getMBR());
		else
			maxDist = BinTreeUtil.maxDist(pq.getMBRTEntry().getMBR(),
					entry.getMBR());
		accessCountsAndDistances[4]++;
		assert !Double.isInfinite(minDist) && !Double.isInfinite(maxDist) :
			new StringBuilder("inf for min: ").append(minDist)
				.append(" or max: ").append(maxDist).toString();

		// insert the entry into pq
		// if the minDist is not larger than the qMaxDist
		if (minDist <= pq.getQMaxDist()) {
			pq.addSecure(minDist, maxDist,
					entry);
		}
	}

	public static <T extends DataObject & MbrObject>
	Map<String,PriorityQueue>kNNJoin	(
			XTree<T> xtR, XTree<T> xtS, int k,
			TestRun<?,?,Map<String,PriorityQueue>> stats, boolean nxnDist)
			throws IOException {
		stats.startMeasurement();
		long[] accessCountsAndDistances=new long[5];

		@SuppressWarnings("unchecked")
		Map<String,PriorityQueue> res = kNNJoin(xtR, xtS, k,
				accessCountsAndDistances, nxnDist);
		// The result is stored only when stats already holds a Map.
		if (stats.getResult() != null &&
			stats.getResult() instanceof Map<?,?>)
			stats.setResult(res);
		
		stats.endMeasurement();

		stats.setPageAccessesOuterSet(accessCountsAndDistances[0] + 
				accessCountsAndDistances[1]);
		stats.setPageAccessesInnerSet(accessCountsAndDistances[2] +
				accessCountsAndDistances[3]);
		stats.setDistanceCalculations(accessCountsAndDistances[4]);
		return res;
	}

	public static <T extends DataObject & MbrObject>
	Map<String,PriorityQueue> kNNJoin	(
			XTree<T> xtR, XTree<T> xtS, int k,
			long[] accessCountsAndDistances, boolean nxnDist)
		throws IOException {
		AKNNQueriesBare<T> aKNNQuery =
			new AKNNQueriesBare<>(xtR, xtS, k, nxnDist);
		// The caller's array replaces the instance's own array, so the caller can read the counts
		// afterwards. kNNJoin() zeroes it first.
		aKNNQuery.accessCountsAndDistances=accessCountsAndDistances;
		Map<String,PriorityQueue> aKNNs=aKNNQuery.kNNJoin();

		return aKNNs;	
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends DataObject & MbrObject>
	Map<String,PriorityQueue> bKNNJoin(
			TestRun<?,XTree<T>,Map<String,PriorityQueue>> stats)
		throws IOException {
		stats.startMeasurement();
		
		long[] accessCountsAndDistances=new long[5];

		AKNNQueriesBare<T> aKNNQuery;
		Object r=stats.getOuterSet();
		// The constructor is chosen from the first element only. An empty outer set makes next()
		// throw NoSuchElementException.
		if (r instanceof Collection<?>
			&& ((Collection<?>)r).iterator().next() instanceof MBRList<?>) {
			aKNNQuery=
				new AKNNQueriesBare<>(
					(Collection<MBRList<T>>)
						stats.getOuterSet(),
						stats.getInnerSet(), stats.getK(), false);
		} else
			aKNNQuery =
				new AKNNQueriesBare<>(
						(Iterable<Collection<T>>)
							stats.getOuterSet(),
							stats.getInnerSet(), stats.getK(), false);
		
		aKNNQuery.accessCountsAndDistances=accessCountsAndDistances;

		Map<String,PriorityQueue> res = aKNNQuery.bKNNJoin();
		
		if (stats.getResult() != null &&
			stats.getResult() instanceof Map<?,?>)
			stats.setResult(res);
		
		stats.endMeasurement();

		stats.setPageAccessesOuterSet(accessCountsAndDistances[0] + 
				accessCountsAndDistances[1]);
		stats.setPageAccessesInnerSet(accessCountsAndDistances[2] +
				accessCountsAndDistances[3]);
		stats.setDistanceCalculations(accessCountsAndDistances[4]);

		return res;
	}
	public static <T extends DataObject & MbrObject>
	Map<String,PriorityQueue> bKNNJoin(Iterable<Collection<T>> rLists,
			XTree<T> xtS, int k, long[] accessCountsAndDistances)
			throws IOException {
		AKNNQueriesBare<T> aKNNQuery =
			new AKNNQueriesBare<>(rLists, xtS, k, false);
		
		aKNNQuery.accessCountsAndDistances=accessCountsAndDistances;
		
		return aKNNQuery.bKNNJoin();	
	}
	
	public static <T extends DataObject & MbrObject>
	Map<String,PriorityQueue> bKNNJoin(Collection<MBRList<T>> rLists,
			XTree<T> xtS, int k, long[] accessCountsAndDistances)
			throws IOException {
		AKNNQueriesBare<T> aKNNQuery =
			new AKNNQueriesBare<>(rLists, xtS, k, false);
		
		aKNNQuery.accessCountsAndDistances=accessCountsAndDistances;
		
		return aKNNQuery.bKNNJoin();	
	}

	public Map<String,PriorityQueue> bKNNJoin() throws IOException {
		xtS.resetAccessCounters();
		Arrays.fill(accessCountsAndDistances, 0);

		int rSize=0;
		
		Map<String,PriorityQueue> aKNNs=new HashMap<>();
		
		for (MBRList<T> batch : rSets) {
			rSize+=batch.size();
			bKNNJoin(batch, aKNNs);
		}
		
		System.out.println(new StringBuilder("determined ").append(k)
				.append("-NNs for an outer set of size ").append(rSize).toString());
		
		// TODO: Repariere das im Falle von überlappenden Mengen.
		assert xtS.getNodeAccesses() ==
			accessCountsAndDistances[2] + accessCountsAndDistances[3];

		// Slot 1 is overwritten with the number of batches, so each batch counts as one outer-set
		// access.
		accessCountsAndDistances[1]=rSets.size();

		return aKNNs;
	}
	
	protected void bKNNJoin(MBRList<T> r,
			Map<String,PriorityQueue> aKNNs) throws IOException {

		// kNN state for the batch
		KNNInfo<T> knnInfo= new KNNInfo<>(r, k);
		knnInfo.setDm(this.getDistanceMeasure()); // TODO check if this would be set if it was part of the constructor
		PriorityQueue candidates;

		// the root is a data node
		if (xtS.getRootEntry().getHeight()==1) {
			// compute for leave
			updateBKNN(knnInfo, null, xtS.getRootEntry());
			updateGlobalKNNList(aKNNs, knnInfo);
		} else {
			candidates= new PriorityQueue<>(true,
					QUEUE_INIT);

			candidates.add(0, xtS.getRootEntry());

			// let's look whats going on below
			double maxMinDist=Double.MAX_VALUE;
			while (!candidates.isEmpty()) {
				double curMinDist=candidates.firstPriority();
				// Stops once the first candidate's minDist exceeds the bound from the last
				// updateBKNN call. Entries left in candidates are never read.
				if (curMinDist> maxMinDist)
					break;

				@SuppressWarnings("unchecked")
				XNodeEntry<T> curEntry=
					(XNodeEntry<T>) candidates.removeFirst();

				// Data pages are handled as whole clusters inside updateBKNN and never enter
				// candidates as single entries.
				if (curEntry instanceof XDataNodeEntry)
					throw new RuntimeException("Data Nodes should only be"
							+ " examined as clusters");
				else
					maxMinDist=updateBKNN(knnInfo, candidates, (XDirectoryNodeEntry<T>) curEntry);
			}
			updateGlobalKNNList(aKNNs, knnInfo);
		}
	}
	
	private void updateGlobalKNNList(Map<String,PriorityQueue> aKNNs, 
			KNNInfo<T> knnInfo) {
		Iterator<KNNData<T>> iterator = knnInfo.iterator();
		while (iterator.hasNext()) {
			KNNData<T> kNND = iterator.next();
			// Fewer than k neighbours are possible, for example when S holds fewer than k objects.
			if (kNND.getKNNs().size() < k)
				log.warning(new StringBuilder("only ")
						.append(kNND.getKNNs().size())
						.append("!=").append(k)
						.append(" nearest neighbors found for ")
						.append(kNND.getObj().getPrimaryKey()).toString());

			// put replaces an earlier result for the same key. An object found in several batches
			// keeps the last batch's queue.
			aKNNs.put(kNND.getObj().getPrimaryKey(), kNND.getKNNs());
		}
	}
	
	/**
	 * Returns the batch bound r.globalDist() as it stands after this page. The caller uses it to
	 * stop expanding candidates. A page whose minDist to the batch MBR exceeds the bound is
	 * skipped without being read.
	 */
	protected double updateBKNN(KNNInfo<T> r,
			PriorityQueue candidates,
			XDirectoryNodeEntry<T> page) throws IOException {
		// TODO: compare effort between loops and collection-selection
		
		MBR rMBR=r.getMBR();
		MBR sMBR=page.getMBR();

		double maxMinDist= r.globalDist();
		
		// all objects too far away?
		accessCountsAndDistances[4]++;
		if (BinTreeUtil.minDist(rMBR, sMBR)
				> maxMinDist)
			return maxMinDist;
		
		// make a collection of important r
		List<Integer> selectedR=new ArrayList<>();
		
		if (PRUNE_R) {
			int i=0;
			// The position i must match the index r.get() uses later, so iteration order and get()
			// order of KNNInfo have to agree.
			for (KNNData<T> ri : r) {
				accessCountsAndDistances[4]++;
				if (BinTreeUtil.minDist(
						ri.getMBR(), sMBR) <= ri.getKNNDist())
					selectedR.add(i);
				++i;
			}				
		} else {
			// Without R pruning, every object of the batch is tested against the page.
			for (int j=0;j<r.size();++j)
				selectedR.add(j);
		}
		
		// data? todo: lists S and R once
		if (page.getHeight()==1) {	
			accessCountsAndDistances[3]++;
			@SuppressWarnings("unchecked")
			XDataNode<T> node=
				(XDataNode<T>) page.getNode();
			MBRList<T> selectedS=new MBRList<>();
			if (PRUNE_S_DATA) {
				for (XDataNodeEntry<T> si : node.getChildEntries()) {
					accessCountsAndDistances[4]++;
					if (BinTreeUtil.minDist(si.getMBR(),rMBR)
							<= r.globalDist())
						selectedS.add(si.getData());
					if (si.getData().getPrimaryKey()
							.equals("ant/image_0003.jpg-1012"))
						System.out.println("ABER_HIER!");
				}				
			} else {
				for (XDataNodeEntry<T> si : node.getChildEntries()) {
					selectedS.add(si.getData());
					if (si.getData().getPrimaryKey()
							.equals("ant/image_0003.jpg-1012"))
						System.out.println("ABER_HIER!");
				}
			}
			// Empty lists must not reach the plane sweep, because it indexes the list directly.
			if (selectedS.size()!=0) {
				updateBKNN(r, selectedR, selectedS);
			}
		} else {
			accessCountsAndDistances[2]++;
			@SuppressWarnings("unchecked")
			XDirectoryNode<T> node=
				(XDirectoryNode<T>) page.getNode();
			MBRList<XDirectoryNodeEntry<T>> selectedS;

			// check of selected S nodes first
			if (PRUNE_S_DIRECTORIES) {
				selectedS=new MBRList<>();
				for (XDirectoryNodeEntry<T> si : node.getChildEntries()) {
					accessCountsAndDistances[4]++;
					if (BinTreeUtil.minDist(si.getMBR(), rMBR)
							< r.globalDist())
						selectedS.add(si);
				}
			} else {
				// Without pruning, every child is kept and the page's own MBR is used as the list
				// MBR.
				selectedS=
					new MBRList<>(node.getChildEntries(),
							page.getMBR());
			}
			if (selectedS.size()!=0)
				updateBKNN(r, selectedR, selectedS, candidates);
		}
		maxMinDist=r.globalDist();
		return maxMinDist;
	}
	
	protected void updateBKNN(KNNInfo<T> r,
			List<Integer> selectedR,
			MBRList<XDirectoryNodeEntry<T>> selectedS,
			PriorityQueue candidates) throws IOException {
		boolean[] s2BQueried=new boolean[selectedS.size()];
		// While the bound is infinite, no pruning is possible, so every selected S page is queued.
		if (!Double.isInfinite(r.globalDist())) {
			for (Integer rI : selectedR) {
				KNNData<T> rData=r.get(rI);
				int nextIndex=0;
				for (XDirectoryNodeEntry<T> directoryNodeEntry : selectedS) {
					// Once one r object has marked a page, later r objects skip the test for it.
					if (!s2BQueried[nextIndex]) {
						if (BinTreeUtil.minDist(rData.getMBR(),
							directoryNodeEntry.getMBR())
								<= rData.getKNNDist()) {
							s2BQueried[nextIndex]=true;
							accessCountsAndDistances[4]++;
						}
					}
					
					// and next one
					nextIndex++;
				}
			}
		} else
			Arrays.fill(s2BQueried, true);
		
		for (int i=0; i< s2BQueried.length; ++i) {
			if (s2BQueried[i]) {
				XDirectoryNodeEntry<T> sP=selectedS.get(i);
				// The queue is doubled before it is full, so the add below always has room.
				if (candidates.size() == candidates.getCapacity())
					candidates.doubleQueue();
				accessCountsAndDistances[4]++;
				// The priority is the minDist between the whole batch MBR and the page. This is
				// the same value the loop in bKNNJoin compares with the bound.
				candidates.add(
					BinTreeUtil.minDist(r.getMBR(),
						sP.getMBR()), sP);
			}
		}
	}
	
	protected void updateBKNN_(KNNInfo<T> r,
			List<Integer> selectedR,
			MBRList<T> selectedS) throws IOException {
		for (Integer rI : selectedR) {
			for (T sO : selectedS) {
				
				if (sO.getPrimaryKey()
						.equals("ant/image_0003.jpg-1012"))
					System.out.println("ABER_HIER!");

				accessCountsAndDistances[4]++;
				r.updateKNN(rI,sO);
			}
		}
	}
	
	/**
	 * Plane sweep over one data page. For each selected r it walks outwards from its sorted
	 * position in both directions. Each direction stops at the first S object whose squared gap in
	 * the sort dimension exceeds r's kNN distance.
	 */
	protected void updateBKNN(KNNInfo<T> r,
			List<Integer> selectedR,
			MBRList<T> selectedS) throws IOException {
		
		// The batch is sorted along the dimension index returned by getMaximumExtension of its
		// MBR.
		int maxExtension= selectedS.getMBR().getMaximumExtension();
		DimensionComparator dc=
			new DimensionComparator(maxExtension);
		// This sorts the caller's list in place. The binarySearch below depends on this order and
		// this same comparator.
		Collections.sort(selectedS, dc);
		for (Integer rI : selectedR) {
			KNNData<T> rData=r.get(rI);
			
			if (rData.getObj().getPrimaryKey()
					.equals("accordion/image_0001.jpg-423")) {
				System.out.println("R here");

				for (T sO : selectedS) {

					if (sO.getPrimaryKey()
							.equals("ant/image_0003.jpg-1012"))
						System.out.println("ABER_HIER!");
					if (sO.getPrimaryKey()
							.equals("accordion/image_0003.jpg-1002"))
						System.out.println("ulalah");
				}

			 }
			// find the index where we should start
			int startingIndex=Collections.binarySearch(
					selectedS, rData.getObj(), dc);
			// binarySearch returns -(insertion point)-1 when no equal key exists. This turns it
			// back into the insertion point, so -3 becomes 2.
			if (startingIndex<0)
				startingIndex=-startingIndex-1;
			
			// look at all entries left from there
			int nextIndex=startingIndex;
			// An insertion point equal to size() is stepped back so get() stays in range.
			// startingIndex keeps the old value, so the rightward scan below is skipped. selectedS
			// must be non-empty here, which the caller checks.
			if (nextIndex==selectedS.size())
				--nextIndex;
			T sO=selectedS.get(nextIndex);

			// TODO: Entferne das hier!
			if (rData.getObj().getPrimaryKey()
					.equals("accordion/image_0001.jpg-423")
					&& sO.getPrimaryKey()
					.equals("ant/image_0003.jpg-1012"))
				System.out.println("ui");
			
			// squared distance in the sorting dimension
			double dimDist=
				rData.getMBR().getLBForDim(maxExtension)-
				sO.getMBR().getLBForDim(maxExtension);
			dimDist=dimDist*dimDist;
			// The object at the insertion point is always compared, even when its gap is already
			// too large; the leftward scan then goes on only while the squared gap in the sort
			// dimension stays within rData's current kNN distance. For example, LBs 5.0 and 3.0
			// give 4.0, so with a kNN distance of 3.5 the scan stops.
			while (nextIndex==startingIndex || dimDist<= rData.getKNNDist()) {
				accessCountsAndDistances[4]++;
				r.updateKNN(rI, sO);
				--nextIndex;
				if (nextIndex<0)
					break;
				sO=selectedS.get(nextIndex);

				if (rData.getObj().getPrimaryKey()
						.equals("accordion/image_0001.jpg-423")
						&& sO.getPrimaryKey()
						.equals("ant/image_0003.jpg-1012"))
					System.out.println("ui");

				dimDist=
						rData.getMBR().getLBForDim(maxExtension)-
						sO.getMBR().getLBForDim(maxExtension);
				dimDist=dimDist*dimDist;
			}
			// The rightward scan starts after startingIndex. That element was already handled by
			// the leftward scan.
			nextIndex=startingIndex+1;
			if (nextIndex>=selectedS.size())
				continue;
			
			sO=selectedS.get(nextIndex);

			if (rData.getObj().getPrimaryKey()
					.equals("accordion/image_0001.jpg-423")
					&& sO.getPrimaryKey()
					.equals("ant/image_0003.jpg-1012"))
				System.out.println("ui");

			dimDist=
				rData.getMBR().getLBForDim(maxExtension)-
				sO.getMBR().getLBForDim(maxExtension);
			dimDist=dimDist*dimDist;
			while (dimDist<= rData.getKNNDist()) {
				accessCountsAndDistances[4]++;
				r.updateKNN(rI, sO);
				++nextIndex;
				if (nextIndex==selectedS.size())
					break;
				
				sO=selectedS.get(nextIndex);

				if (rData.getObj().getPrimaryKey()
						.equals("accordion/image_0001.jpg-423")
						&& sO.getPrimaryKey()
						.equals("ant/image_0003.jpg-1012"))
					System.out.println("ui");
				dimDist=
					rData.getMBR().getLBForDim(maxExtension)-
					sO.getMBR().getLBForDim(maxExtension);
				dimDist=dimDist*dimDist;
			}
		}
	}
	
	/**
	 * Distance from queryValue to the MBR interval in dim, and 0 inside it. For the interval
	 * [2,5], the value 7 gives 2 and the value 1 gives 1.
	 */
	private static <T extends MbrObject>
	double getMinDist4Dim2MbrObject(int dim,double queryValue, T o) {
		double distance;
		if (queryValue < o.getMBR().getLBForDim(dim))
			distance=o.getMBR().getLBForDim(dim)- queryValue;
		else if (queryValue> o.getMBR().getUBForDim(dim))
			distance=queryValue- o.getMBR().getUBForDim(dim);
		else
			distance=0;
		
		return distance;
	}
	
	/**
	 * Falls back to SqEuclidianDistance when no inner tree is set.
	 */
	private DistanceMeasure<T> getDistanceMeasure() {
		if (xtS != null)
			return xtS.getDistanceMeasure();
		// TODO Has to be changed if we allow conversion from bQuery to xTreeS
		return new SqEuclidianDistance();
	}
	
	// Flags for testing purposes
	// Those flags can be used to skip parts of the query
	public static boolean PRUNE_R=true;
	/**
	 * These flags are static, so changing one affects every instance and every later query.
	 */
	public static boolean PRUNE_S_DATA=true;
	public static boolean PRUNE_S_DIRECTORIES=true;
}
