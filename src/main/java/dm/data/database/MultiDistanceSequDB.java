package dm.data.database;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.ParallelizedMIDM;
import dm.util.PriorityQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiDistanceSequDB<S extends DataObject> extends
		SequDB<MultiInstanceObject<S>> {

	private static final long serialVersionUID = 2472489380149201237L;
	/** the ParallelizedMIDM */
	ParallelizedMIDM<S> distanceMs = new ParallelizedMIDM<S>();
	/** Pre-sorted distances for each dOption so that {@link #kNNQuery(DataObject, int)} can<br/>
	 * be easily calculated from {@link #getNext(MultiInstanceObject, double, double[])}. */
	private PriorityQueue[] internalPQs = new PriorityQueue[distanceMs.getNumDistances()];
	/** On when needed the nearest neighbour lists are created. Index of knns is dOption. */
	private List<MultiInstanceObject<S>>[] knns = new ArrayList[distanceMs.getNumDistances()];
	/** the distance option to consider for {@link #kNNQueries(DataObject, int)} and 
	 *  {@link #getNext(MultiInstanceObject, double, double[])}. */
	private int dOption = 0;
	/** the maximum number of neighbors resulting from a kNNQuery */
	private int maxK = 5;
	/** <code>true<code> if a new query has to be performed by the DB */
	private boolean newQuery = true;
	/** the k nearest neighbors queried so far so that a new query is only executed when an
	 *  neighbour needs to be returned which wasn't found before. */
	private int[] kthQueries = new int[distanceMs.getNumDistances()];

	/**
	 * Creates a MultiDistanceSequDB for MultiInstanceObjects<S> as data objects.
	 * The MultiDistanceSequDB is a SequDB which behaves like a SequDB with respect
	 * to the key HashMap, inserting and iterating object.
	 * But a MultiDistanceSequDB internally keeps track of various distances depending
	 * on a ParallelizedMIDM.
	 * Thus it can serve repeated {@link SequDB#kNNQuery(DataObject, int)} queries for the
	 * different distances from the results of a single run over the DB. On the other hand the
	 * first query takes more time since all distances have to be explored and sorted.
	 * @see ParallelizedMIDM
	 * @param d
	 */
	public MultiDistanceSequDB(DistanceMeasure<MultiInstanceObject<S>> d) {
		super(d);
		// Only a ParallelizedMIDM supplies several distances at once; any other measure keeps the
		// default ParallelizedMIDM for the internal lists.
		if (d instanceof ParallelizedMIDM) {
			this.addDistanceMeasures((ParallelizedMIDM) d);
		}
	}

	public MultiDistanceSequDB(Map<String, MultiInstanceObject<S>> col) {
		super(col);
	}

	@SuppressWarnings("unchecked")
	public MultiDistanceSequDB(SequDB<MultiInstanceObject<S>> db) {
		super(db.data);
		if (db.getDistanceMeasure() instanceof ParallelizedMIDM) {
			this.addDistanceMeasures((ParallelizedMIDM) db.getDistanceMeasure());
		}

	}

	@SuppressWarnings("unchecked")
	public void addDistanceMeasures(ParallelizedMIDM<S> d) {
		// The same object serves as the DB's single distance measure and as the source of the
		// parallel distances.
		setDistanceMeasure(d);
		distanceMs = d;
		this.updateIndices();
	}

	/**
	 * Discards all cached lists and cursors and sizes them to the current number of distances.
	 */
	private void updateIndices() {
		int l = distanceMs.getNumDistances();
		internalPQs = new PriorityQueue[l];
		knns = new ArrayList[l];
		kthQueries = new int[l];
	}

	@Override
	public List<MultiInstanceObject<S>> kNNQuery(DataObject query, int k) {
		// Only maxK neighbours per distance are kept, so a larger k cannot be answered.
		if (maxK < k) {
			throw new IllegalArgumentException("parameter k=" + k
					+ " not prepared for MultiDistanceSequDB (maxK=" + maxK + ")");
		}
		return kNNQueries(query, k);
	}
	
	public List<MultiInstanceObject<S>> kNNQueries(DataObject query, int k) {
		assert knns.length == internalPQs.length;
		// While newQuery is false, the query argument is ignored and the cached lists are
		// returned.
		if (newQuery) {
			for (int i = 0; i < knns.length; i++) {
				knns[i] = new ArrayList<MultiInstanceObject<S>>();
				internalPQs[i] = new PriorityQueue<MultiInstanceObject<S>>(false, maxK);
			}
			Iterator<MultiInstanceObject<S>> it = objectIterator();
			while (it.hasNext()) {
				MultiInstanceObject<S> d = (MultiInstanceObject<S>) it.next();
				distanceMs.distance((MultiInstanceObject<S>) query, d);
				// and store the resulting distances
				double[] distances = distanceMs.getDistances();
				assert distances.length == knns.length;
				for (int i = 0; i < distances.length; i++) {
					// The queue's first element is the largest distance kept, so a closer object
					// replaces it; a tie does not.
					if (internalPQs[i].size() < maxK) {
						internalPQs[i].add(distances[i], d);
					} else if (distances[i] < internalPQs[i].firstPriority()) {
						internalPQs[i].removeFirst();
						internalPQs[i].add(distances[i], d);
					}
				}
			}
			for (int i = 0; i < knns.length; i++) {
				while (!internalPQs[i].isEmpty()) {
					// Removing largest first and inserting at index 0 leaves the list ascending:
					// priorities 5, 3, 1 give [1, 3, 5].
					knns[i].add(0, (MultiInstanceObject<S>) internalPQs[i].removeFirst());
				}
			}
			newQuery = false;
		}
		return retrieveBestK(knns[dOption], k);
	}

	/**
	 * @param k
	 * @param ranking
	 * @return
	 */
	private static <S extends DataObject> List<MultiInstanceObject<S>> retrieveBestK(
			List<MultiInstanceObject<S>> ranking, int k) {
		List<MultiInstanceObject<S>> res = new ArrayList<MultiInstanceObject<S>>();
		// Returns fewer than k objects when the database holds fewer than maxK.
		for (int i = 0; i < k && i < ranking.size(); i++) {
			res.add(ranking.get(i));
		}
		return res;
	}

	public void setMaxK(int maxK) {
		this.maxK = maxK;
	}

	public void reset() {
		// Lists are rebuilt only if getNext already consumed neighbours for the current option.
		if (kthQueries[dOption] != 0) {
			updateIndices();
			newQuery = true;
		}
		System.out.print("    ### dOption=" + dOption);
	}

	public int resetKsForDist() {
		// Rewinds the cursor of the current option to the first neighbour while keeping its list.
		int previousK = kthQueries[dOption];
		kthQueries[dOption] = 0;
		return previousK;
	}

	public MultiInstanceObject<S> getNext(MultiInstanceObject<S> query, double maxDist,
			double[] distance) {
		// No distance limit is applied, and only the current option's distance is reported.
		double[] allMaxDists = new double[knns.length];
		Arrays.fill(allMaxDists, Double.MAX_VALUE);
		double[] allDistances = new double[knns.length];
		MultiInstanceObject<S> next = getNext(query, allMaxDists, allDistances);
		if (distance != null)
			distance[0] = allDistances[dOption];
		return next;
	}

	public MultiInstanceObject<S> getNext(MultiInstanceObject<S> query, double[] maxDists,
			double[] distances) {
		assert knns.length == internalPQs.length;
		if (distances != null && distances.length != maxDists.length) {
			throw new IllegalArgumentException("distances.length = " + distances.length + " != "
					+ maxDists.length + " = maxDists.length");
		}
		if (maxDists.length != knns.length) {
			throw new IllegalArgumentException("maxDists.length = " + maxDists.length + " != "
					+ knns.length + " = knns.length");
		}
		if (newQuery) {
			// initialize knn lists
			for (int i = 0; i < knns.length; i++) {
				// Capacity covers every object; here the first element is the nearest remaining
				// one.
				internalPQs[i] = new PriorityQueue(true, getCount());
				knns[i] = new ArrayList<MultiInstanceObject<S>>();
			}
			// iterate all instances
			Iterator<MultiInstanceObject<S>> it = objectIterator();
			while (it.hasNext()) {
				MultiInstanceObject<S> d = (MultiInstanceObject<S>) it.next();
				// calculate all multi instance distances at once
				distanceMs.distance(query, d);
				// and store the resulting distances
				double distancesTemp[] = distanceMs.getDistances();
				assert distancesTemp.length == knns.length;
				for (int i = 0; i < distancesTemp.length; i++) {
					// Objects farther than maxDists[i] never enter queue i; a distance equal to
					// the limit is kept.
					if (maxDists[i] >= distancesTemp[i]) {
						internalPQs[i].add(distancesTemp[i], d);
					}
				}
			}
			newQuery = false;
		}
		MultiInstanceObject<S> next = null;
		// retrieve next neighbor
		if (kthQueries[dOption] >= knns[dOption].size()) {
			// add next nearest neighbor to knn list
			for (int i = 0; i < knns.length; i++) {
				if (internalPQs[i] == null || internalPQs[i].isEmpty()) {
					// An exhausted queue is dropped and reports Double.MAX_VALUE; next stays null
					// if it is the current option's.
					internalPQs[i] = null;
					if (distances != null)
						distances[i] = Double.MAX_VALUE;
				} else {
					if (distances != null)
						distances[i] = internalPQs[i].firstPriority();
					MultiInstanceObject<S> tempNext = (MultiInstanceObject<S>) internalPQs[i]
							.removeFirst();
					knns[i].add(tempNext);
					if (i == dOption)
						next = tempNext;
				}
			}
		} else {
			next = (MultiInstanceObject<S>) knns[dOption].get(kthQueries[dOption]);
			if (distances != null) {
				// Only the ordering is cached, so the distance is computed again.
				distanceMs.distance(query, next);
				distances[dOption] = distanceMs.getDistances()[dOption];
			}
		}
		// Advances even when null is returned.
		kthQueries[dOption]++;
		return next;

	}

	public void newQuery() {
		// Forces a rebuild on the next query but leaves the kthQueries cursors untouched.
		newQuery = true;
	}

	public final int getDOption() {
		return dOption;
	}

	public final void setDOption(int option) {
		dOption = option;
	}

}
