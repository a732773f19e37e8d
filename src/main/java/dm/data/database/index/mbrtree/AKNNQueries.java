package dm.data.database.index.mbrtree;

import dm.data.DataObject;
import dm.data.database.bintree.BinTreeUtil;
import dm.data.database.sstree.test.TestRun;
import dm.util.MBRTMinMaxPQ;
import dm.util.PriorityQueue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Provides methods for answering k-nearest neighbor joins.
 * 
 * 
 * @param <T>
 *            the MBRTree implementation type
 */
public class AKNNQueries<T extends MBRTree> {

	/**
	 * store the outer (R) and inner (S) tree internally
	 */
	private T xtR, xtS;

	/** store k for internal use in non-static environment */
	private int k;

	/**
	 * store nxn (or maxmin if false) criterion internally for non-static
	 * environment
	 */
	protected boolean nxnDist = false;

	/**
	 * stores number of accesses to outer set node in
	 * accessCountsAndDistances[0] plus data node accesses in [1], and inner set
	 * node in [2] and data node accesses in [3]; the sum of access counts per
	 * set is also written to xtX.nodeAccessCounter; [4] also contains the
	 * number of distance calculations for automated testing
	 */
	protected long[] accessCountsAndDistances = new long[5];

	/**
	 * create an instance with the given k and pair of trees
	 * 
	 * @param xtR
	 * @param xtS
	 * @param k
	 * @param nxnDist
	 */
	public AKNNQueries(T xtR, T xtS, int k, boolean nxnDist) {
		this.xtR = xtR;
		this.xtS = xtS;
		this.k = k;
		this.nxnDist = nxnDist;
	} // :~ constructor

	/**
	 * internal class logger
	 */
	private static final Logger log = Logger.getLogger(AKNNQueries.class
			.getName());

	/** class constants */
	public static final int QUEUE_INIT = 10;

	/**
	 * the PQ qR remains empty (the root does not need to get prioritized) so
	 * expand and prune with the root that way to consider both roots for input
	 * for the first time - this is not recursive!
	 * <p>
	 * in a loop, call ANNDFBI(lpq), remove lpq from qR
	 * <p>
	 * removed queues are recycled in usedPQs in ANNDFBI, also including those
	 * nested in ANNDFBI(lpq)
	 * <p>
	 * in the end, the result map contains the result queue for every object
	 * of the outer tree, keyed by its primary key
	 * 
	 * @return
	 */
	public Map<String, PriorityQueue> kNNJoin() throws IOException {
		// Both trees' counters are reset here so the asserts at the end compare counts from this
		// join only.
		xtR.resetAccessCounters();
		xtS.resetAccessCounters();
		// The array may be supplied by the caller, so it is zeroed on every join rather than only
		// at construction.
		Arrays.fill(accessCountsAndDistances, 0);
		usedPQs.clear();

		// A capacity of 1 and an unlimited bound mean the inner root is always admitted as the
		// sole candidate of the outer root.
		MBRTMinMaxPQ rootPQ = new MBRTMinMaxPQ(1,
				xtR.getRootEntry(), Double.MAX_VALUE, k);
		double minDist = BinTreeUtil.minDist(xtR.getRootEntry().getMBR(), xtS
				.getRootEntry().getMBR());
		double maxDist;
		if (nxnDist) {
			maxDist = BinTreeUtil.nxnDist(xtR.getRootEntry().getMBR(), xtS
					.getRootEntry().getMBR());
		} else {
			maxDist = BinTreeUtil.maxDist(xtR.getRootEntry().getMBR(), xtS.getRootEntry()
					.getMBR());
		}
		// One count covers the min/max pair for the root entries, the same as one call of
		// checkAndExpandDir.
		accessCountsAndDistances[4]++;
		rootPQ.addSecure(minDist, maxDist, xtS.getRootEntry());
		LinkedList<MBRTMinMaxPQ> qRoot = new LinkedList<MBRTMinMaxPQ>();
		Map<String, PriorityQueue> aKNNs = new HashMap<String, PriorityQueue>();
		// The root queue is expanded directly instead of through aNNDFBI, so it never enters qRoot
		// and is never recycled.
		expandAndPrune(rootPQ, qRoot, aKNNs, k);

		while (!qRoot.isEmpty()) {
			MBRTMinMaxPQ firstPQ = qRoot.removeFirst();
			aNNDFBI(firstPQ, aKNNs, k);
			// Queues are reset before pooling so that expandAndPrune can reinitialise them for a
			// new owner.
			firstPQ.init();
			usedPQs.add(firstPQ);
		}

		// Every node fetched in expandAndPrune is counted once in the array, so these hold only if
		// the trees count the same fetches.
		assert xtR.nodeAccessCounter == accessCountsAndDistances[0]
				+ accessCountsAndDistances[1];
		assert xtS.nodeAccessCounter == accessCountsAndDistances[2]
				+ accessCountsAndDistances[3];
		return aKNNs;
	} // :~ kNNJoin()

	/**
	 * internal list to hold used PQs for reusing them if possible
	 */
	private LinkedList<MBRTMinMaxPQ> usedPQs = new LinkedList<MBRTMinMaxPQ>();

	/**
	 * expand the given queue and recursively process all resulting non-empty
	 * child queues; if the owner of the PQ is a single object, its entries are
	 * written to the result map
	 * 
	 * @param lpq
	 *            the queue to expand
	 */
	protected void aNNDFBI(MBRTMinMaxPQ lpq, Map<String, PriorityQueue> aKNNs,
			int k) throws IOException {
		// A fresh list per call keeps the traversal depth-first: a child queue is fully processed
		// before its next sibling.
		LinkedList<MBRTMinMaxPQ> pqs = new LinkedList<MBRTMinMaxPQ>();
		expandAndPrune(lpq, pqs, aKNNs, k);
		while (!pqs.isEmpty()) {
			MBRTMinMaxPQ firstPQ = pqs.removeFirst();
			aNNDFBI(firstPQ, aKNNs, k);
			firstPQ.init();
			usedPQs.add(firstPQ);
		}
	} // :~ aNNDFBI()

	/**
	 * if the owner of lpq is an object, move its candidates into the result
	 * queue of that object; else create a queue for every child of the owner,
	 * distribute the candidates of lpq to them and append the non-empty ones
	 * to pqs
	 */
	@SuppressWarnings("unchecked")
	protected void expandAndPrune(MBRTMinMaxPQ lpq,
			LinkedList<MBRTMinMaxPQ> pqs, Map<String, PriorityQueue> aKNNs, int k)
			throws IOException {
		NodeEntry owner = lpq.getMBRTEntry();

		if (owner instanceof DataNodeEntry) {
			// lpq is a leaf, feed all available objects into the result queue
			String key = ((DataObject) ((DataNodeEntry) owner).getData())
					.getPrimaryKey();
			// An object reached again through overlapping outer entries reuses its existing result
			// queue, so candidates accumulate.
			PriorityQueue resultQueue = aKNNs.get(key);
			if (resultQueue == null) {
				resultQueue = new PriorityQueue<NodeEntry>(false, k);
				aKNNs.put(key, resultQueue);
			} else {
				log.finer("met an overlap for object '" + key + "'");
			}

			// Inner directory entries are replaced in lpq by their children, so the loop runs
			// until only objects have been moved out.
			while (!lpq.isEmpty()) {
				double priority = lpq.firstPriority();
				NodeEntry entry = (NodeEntry) lpq.removeFirst();
				if (entry instanceof DataNodeEntry) {
					resultQueue.addSecure(priority, ((DataNodeEntry) entry)
							.getData(), resultQueue.getCapacity());
				} else {
					Node node = ((DirectoryNodeEntry) entry).getNode();
					if (node instanceof DataNode) {
						accessCountsAndDistances[3]++;
					} else {
						accessCountsAndDistances[2]++;
					}
					for (NodeEntry child : node.getChildEntries()) {
						checkAndExpandDir(child, lpq);
					}
				}
			}
		} else {
			LinkedList<MBRTMinMaxPQ> ll = new LinkedList<MBRTMinMaxPQ>();
			Node onode = ((DirectoryNodeEntry) owner).getNode();
			if (onode instanceof DataNode) {
				accessCountsAndDistances[1]++;
			} else {
				accessCountsAndDistances[0]++;
			}

			// add an empty PQ for each child entry of the owner to ll
			MBRTMinMaxPQ lastPQ;
			// Each child queue starts from the parent's qMaxDist, so pruning at a child is never
			// looser than at its parent.
			for (NodeEntry entry : onode.getChildEntries()) {
				if (usedPQs.isEmpty()) {
					lastPQ = new MBRTMinMaxPQ(QUEUE_INIT, entry, lpq
							.getQMaxDist(), k);
				} else {
					lastPQ = usedPQs.removeFirst();
					lastPQ.init(QUEUE_INIT, lpq.getQMaxDist(), entry, k);
				}
				ll.addLast(lastPQ);
			}

			// distribute the entries of lpq (or their children) to the child
			// queues, which decide themselves if they can take the offered
			// element
			while (!lpq.isEmpty()) {
				NodeEntry entry = (NodeEntry) lpq.removeFirst();
				if (entry instanceof DataNodeEntry) {
					log
							.finest("moving entry "
									+ ((DataObject) ((DataNodeEntry) entry)
											.getData()).getPrimaryKey()
									+ " from fathering queue to possibly others");
					for (MBRTMinMaxPQ pq : ll) {
						checkAndExpandDir(entry, pq);
					}
				} else {
					Node node = ((DirectoryNodeEntry) entry).getNode();
					if (node instanceof DataNode) {
						accessCountsAndDistances[3]++;
					} else {
						accessCountsAndDistances[2]++;
					}
					for (NodeEntry child : node.getChildEntries()) {
						for (MBRTMinMaxPQ pq : ll) {
							checkAndExpandDir(child, pq);
						}
					}
				}
			}

			// now all child queues that took an entry are written to pqs
			for (MBRTMinMaxPQ pq : ll) {
				if (pq.isEmpty()) {
					log.finer("no entry for pq of owner "
							+ pq.getMBRTEntry().getMBR().toString()
							+ (pq.getMBRTEntry() instanceof DataNodeEntry ? " ("
									+ ((DataObject) ((DataNodeEntry) pq
											.getMBRTEntry()).getData())
											.getPrimaryKey() + ")"
									: ""));
				} else {
					pqs.addLast(pq);
				}
			}
		}
	} // :~ expandAndPrune()

	/**
	 * compute the min and max distance between the owner of pq and entry and
	 * add entry to pq iff minDist <= qMaxDist of pq
	 * 
	 * @param entry
	 * @param pq
	 */
	protected void checkAndExpandDir(NodeEntry entry, MBRTMinMaxPQ pq) {
		double minDist = BinTreeUtil.minDist(pq.getMBRTEntry().getMBR(), entry.getMBR());
		double maxDist;
		// For two single objects both distances are the same point distance, so no separate max is
		// computed.
		if (pq.getMBRTEntry() instanceof DataNodeEntry
				&& entry instanceof DataNodeEntry) {
			maxDist = minDist;
		} else if (nxnDist) {
			maxDist = BinTreeUtil.nxnDist(pq.getMBRTEntry().getMBR(), entry.getMBR());
		} else {
			maxDist = BinTreeUtil.maxDist(pq.getMBRTEntry().getMBR(), entry.getMBR());
		}
		accessCountsAndDistances[4]++;
		assert !(Double.isInfinite(minDist) || Double.isInfinite(maxDist)) : "inf for min: "
				+ minDist + " or max: " + maxDist;
		// Entries whose minimum distance exceeds the queue's current bound are never added.
		if (minDist <= pq.getQMaxDist()) {
			pq.addSecure(minDist, maxDist, entry);
		}
	} // :~ checkAndExpandDir()

	/**
	 * Find the k nearest neighbors for every element in the database contained
	 * in xtR in respect to xtS.
	 * 
	 * @param <T>
	 * @param xtR
	 * @param xtS
	 * @param k
	 * @param stats
	 * @param nxnDist
	 * @return
	 */
	public static <T extends MBRTree> Map<String, PriorityQueue> kNNJoin(
			T xtR, T xtS, int k,
			TestRun<?, ?, Map<String, PriorityQueue>> stats, boolean nxnDist)
			throws IOException {
		stats.startMeasurement();
		// The local array hides the field of the same name, which this annotation allows.
		@SuppressWarnings("hiding")
		long[] accessCountsAndDistances = new long[5];
		Map<String, PriorityQueue> res = kNNJoin(xtR, xtS, k,
				accessCountsAndDistances, nxnDist);
		// res replaces a stored result only when stats already holds a Map.
		if (stats.getResult() != null && stats.getResult() instanceof Map) {
			stats.setResult(res);
		}
		stats.endMeasurement();
		// Page accesses per set are directory plus data node accesses.
		stats.setPageAccessesOuterSet(accessCountsAndDistances[0]
				+ accessCountsAndDistances[1]);
		stats.setPageAccessesInnerSet(accessCountsAndDistances[2]
				+ accessCountsAndDistances[3]);
		stats.setDistanceCalculations(accessCountsAndDistances[4]);
		return res;
	}

	/**
	 * find the k nearest neighbors for every element in the database contained
	 * in xtR in respect to xtS, and write access counts to the
	 * corresponding positions of accessCountsAndDistances, use this method iff
	 * you really know why, else call kNNJoin(T,T,int,TestRun,boolean)
	 * 
	 * @param <T>
	 * @param xtR
	 * @param xtS
	 * @param k
	 * @param accessCountsAndDistances
	 * @param nxnDist
	 * @return
	 */
	public static <T extends MBRTree> Map<String, PriorityQueue> kNNJoin(
			T xtR, T xtS, int k, long[] accessCountsAndDistances, boolean nxnDist)
			throws IOException {
		AKNNQueries<T> aKNNQuery = new AKNNQueries<T>(xtR, xtS, k, nxnDist);
		// The caller's array is used directly, so the counts are written into it.
		aKNNQuery.accessCountsAndDistances = accessCountsAndDistances;
		return aKNNQuery.kNNJoin();
	} // :~ kNNJoin()
}
