/*
 * Groups feature vectors into bins keyed by their Z-value at the base depth. finalize then re-keys
 * every bin holding more than maxBinSize vectors one level deeper, repeating until no bin is too
 * large or a pass yields only as many keys as there were oversized bins. initHashValueOrder
 * snapshots the bin keys into a sorted array. Because insert clears that array, it must be called
 * after the last insert and before orderedKNNQuery or iteratorByZOrder. The query finds its own
 * Z-value among the sorted keys and widens outward bin by bin, always taking the side with the
 * smaller Z-distance.
 */
package dm.data.database.filterDBs;

import dm.data.DataObject;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public class AdaptiveZOrderDB<T extends FeatureVector> extends ZOrderDB<T> {

	/**
	 * Integer.MAX_VALUE means the no-argument finalize() splits nothing unless the three-argument
	 * constructor set a limit.
	 */
	private int maxBinSize = Integer.MAX_VALUE;
	
	/**
	 * Each key is the Z-value at the depth used when the vector was inserted or last refined. A
	 * list is created only when a vector is added, so no bin is empty.
	 */
	private Map<ZValue, List<T>> zMap = new HashMap<ZValue, List<T>>();
	
	/**
	 * Sorted copy of the zMap keys. null means not initialized, and every insert resets it to
	 * null.
	 */
	ZValue[] orderedZValues = null;
	

	public AdaptiveZOrderDB(double dimMaxValue, int depth) {
		super(dimMaxValue, depth);
	}
	
	
	public AdaptiveZOrderDB(double dimMaxValue, int depth, int maxBinSize) {
		super(dimMaxValue, depth);
		this.maxBinSize = maxBinSize;
	}
	
	@Override
	public void initHashValueOrder() {
		orderedZValues = new ZValue[zMap.size()];
		int i = 0;
		for (ZValue zval : zMap.keySet()) {
			orderedZValues[i] = zval;
			i++;
		}
		// orderedKNNQuery binary-searches this array with the same comparator, so both must agree
		// on the order.
		Arrays.sort(orderedZValues, new ZValueComparator());
	}
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			throw new RuntimeException("Exception when trying to finalize.", e);
		}
		finalize(maxBinSize);
	}
	
	/**
	 * Example with maxBinSize 2 and a bin of 5 vectors: maxDepth rises by one and the 5 are
	 * re-keyed, say into bins of 2, 2 and 1. The old key is replaced and the recursive call finds
	 * nothing too large. If all 5 share one deeper key, one new key equals one oversized bin, so
	 * the method stops and the bin stays at 5.
	 */
	public void finalize(int maxBinSize) {
		this.maxBinSize = maxBinSize;
		
		// Split too large bins into several smaller bins.
		List<Entry<ZValue, List<T>>> tooLargeBins = new ArrayList<Entry<ZValue, List<T>>>();
		
		// Oversized entries are collected first rather than removed here, because zMap is changed
		// only after all refined keys are built.
		for (Iterator<Entry<ZValue, List<T>>> iterator = zMap.entrySet().iterator(); iterator.hasNext();) {
			Entry<ZValue, List<T>> entry = iterator.next();
			if (entry.getValue().size() > maxBinSize)
				tooLargeBins.add(entry);
		}
		if (tooLargeBins.size() == 0) {
			return;
		}
		
		// orderedKNNQuery keys the query at this shared maxDepth.
		maxDepth++;
		
		Map<ZValue, List<T>> temporaryZMap = new HashMap<ZValue, List<T>>();
		
		for (Iterator<Entry<ZValue, List<T>>> iterator = tooLargeBins.iterator(); iterator.hasNext();) {
			Entry<ZValue, List<T>> entry = iterator.next();
			for (Iterator<T> entries = entry.getValue().iterator(); entries.hasNext();) {
				T fv = entries.next();
				ZValue zval = zvalueObject(fv.values, maxDepth);
				List<T> sameBin = temporaryZMap.get(zval);
				if (sameBin == null) {
					sameBin = new ArrayList<T>();
					temporaryZMap.put(zval, sameBin);
				}
				sameBin.add(fv);
			}
			
		}
		
		// The refined keys are no more numerous than the bins they replace, so splitting gained
		// nothing; zMap is left unchanged.
		if (temporaryZMap.size() == tooLargeBins.size())
			return;
		
		for (Iterator<Entry<ZValue, List<T>>> iterator = tooLargeBins.iterator(); iterator.hasNext();) {
			Entry<ZValue, List<T>> entry = iterator.next();
			zMap.remove(entry.getKey());
		}
		zMap.putAll(temporaryZMap);
		
		// Newly created bins may still exceed the limit, so the whole check runs again one level
		// deeper.
		finalize(maxBinSize);
	}
	
	public ZValue zvalueObject(double[] fv, int newDepth) {
		// The bit length is depth times dimensions; for example depth 3 with 4 values gives 12
		// bits.
		return new ZValue(super.zvalue(fv, newDepth), newDepth * fv.length);
	}
	
	@Override
	public String insert(T newInstance) {
		// Any insert invalidates the sorted key snapshot.
		orderedZValues = null;
		
		// The first insert fixes zValueDim as values times depth, for example 3 values at depth 4
		// gives 12. A later 5-value vector would give 20 and is rejected.
		if (zValueDim == 0)
			zValueDim = newInstance.values.length * depth;
		else if (newInstance.values.length * depth != zValueDim)
			throw new IllegalArgumentException(
				"object to be inserted is of wrong dimension '" +
				newInstance.values.length + "'; needs '" + zValueDim + "'");
		
		// Stored by primary key in the inherited data map as well as in its Z-bin; the return
		// value is always null.
		data.put(newInstance.getPrimaryKey(), newInstance);
		ZValue zval = zvalueObject(newInstance.values, depth);
		List<T> zBin = zMap.get(zval);
		if (zBin == null) {
			zBin = new ArrayList<T>();
			zMap.put(zval, zBin);
		}
		zBin.add(newInstance);
		return null;
	}
	
	@Override
	public void printBinHistogram() {
		// TreeMap prints bin sizes in ascending order, each followed by how many bins have that
		// size.
		Map<Integer, Integer> binHist = new TreeMap<Integer, Integer>();
		
		for (Iterator<List<T>> iterator = zMap.values().iterator(); iterator.hasNext();) {
			int numValues = iterator.next().size();
			if (binHist.containsKey(numValues))
				binHist.put(numValues, binHist.get(numValues) + 1);
			else
				binHist.put(numValues, 1);
		}
		
		for (Iterator<Integer> iterator = binHist.keySet().iterator(); iterator.hasNext();) {
			Integer numValues = iterator.next();
			System.out.println(
				String.format("% 8d : % 8d", new Object[] { numValues, binHist.get(numValues) }));
		}
	}
	
	public int getNrZvalues() {
		return zMap.size();
	}
	
	@Override
	public List<T> orderedKNNQuery(DataObject query, int k) {
		if (!(query instanceof FeatureVector))
			throw new ClassCastException("can only treat instances of type FeatureVector, not of type " +
					query.getClass().getName());
		T fv = (T) query;
		int fv_dim = fv.values.length;
		
		// The loop treats firstPriority() as the worst kept distance and swaps that entry out when
		// a closer object is found.
		PriorityQueue pq = new PriorityQueue(false, k);
		numAccesses = 0;
		
		ZValue zval = zvalueObject(fv.values, maxDepth);
		// Uses the same bit width as the refined keys, so the query is compared at the deepest
		// level any bin may have.
		int lower = Arrays.binarySearch(orderedZValues, zval, new ZValueComparator());
		
		// When the key is absent, binarySearch returns -(insertion point)-1, so -2-lower is the
		// last key below the query. With keys [a,b,c] and a query between a and b, -2 becomes 0. A
		// query below a gives -1, which the next check raises to 0.
		if (lower < 0)
			lower = -2 - lower;
		if (lower < 0)
			lower++;
		if (lower == orderedZValues.length)
			lower--;
		
		int upper = lower + 1;
		// 2^(bits) acts as an infinite distance once one side of the key array is used up.
		BigInteger maxzval = BigInteger.ONE.shiftLeft(maxDepth * fv_dim);
		BigInteger lowerDist = zval.subtract(orderedZValues[lower], maxDepth * fv_dim);
		BigInteger upperDist = (upper < orderedZValues.length ? 
				orderedZValues[upper].subtract(zval, maxDepth * fv_dim) : maxzval);
		double dist = 0d;
		int numExtra = 0;
		boolean isExtra = false;
		
		// Runs until k results are held, then keeps scanning until more than NUM_EXTRA further
		// objects have been compared. numExtra counts only comparisons made after the queue first
		// held k results.
		while ((pq.size() < k) || (numExtra <= NUM_EXTRA)) {
			if (pq.size() == k)
				isExtra = true;
			
			int tl = 11;
			int nl = 4;
			
			// Stops when both directions are exhausted by index or by the sentinel distance.
			if (((lower < 0) && (upper >= zMap.size()))
					|| (lowerDist.equals(maxzval) && upperDist.equals(maxzval)))
				break;
			
			// On equal Z-distance the lower bin is visited first.
			if ((lower >= 0) && (lowerDist.compareTo(upperDist) <= 0)) {
				List<T> zBin = zMap.get(orderedZValues[lower]);
				if (zBin == null)
					throw new RuntimeException("lower distance value does not exist: " + orderedZValues[lower]);
				for (Iterator<T> iterator = zBin.iterator(); iterator.hasNext();) {
					T obj = iterator.next();
					dist = getDistanceMeasure().distance(fv, obj);
					if (pq.size() < k)
						pq.addSecure(dist, obj, k);
					else {
						if (isExtra)
							numExtra++;
						if (pq.firstPriority() > dist) {
							pq.removeFirst();
							pq.addSecure(dist, obj, k);
						}
					}
				}
				// numAccesses counts visited bins, not compared objects.
				numAccesses++;
				lower--;
				if (lower >= 0)
					lowerDist = zval.subtract(orderedZValues[lower], maxDepth * fv_dim);
				else
					lowerDist = maxzval;
			} else if ((upper < orderedZValues.length) && (upperDist.compareTo(lowerDist) <= 0)) {
				List<T> zBin = zMap.get(orderedZValues[upper]);
				if (zBin == null)
					throw new RuntimeException("lower distance value does not exist: " + orderedZValues[upper]);
				for (Iterator<T> iterator = zBin.iterator(); iterator.hasNext();) {
					T obj = iterator.next();
					dist = getDistanceMeasure().distance(fv, obj);
					if (pq.size() < k)
						pq.addSecure(dist, obj, k);
					else {
						if (isExtra)
							numExtra++;
						if (pq.firstPriority() > dist) {
							pq.removeFirst();
							pq.addSecure(dist, obj, k);
						}
					}
				}
				numAccesses++;
				upper++;
				if (upper < orderedZValues.length)
					upperDist = orderedZValues[upper].subtract(zval, maxDepth * fv_dim);
				else
					upperDist = maxzval;
			}
		}
		
		// Drains the queue in whatever order removeFirst yields.
		LinkedList<T> knns = new LinkedList<T>();
		
		while (!pq.isEmpty())
			knns.addLast(
				(T) pq.removeFirst());
		
		return knns;
	}
	
	@Override
	protected boolean isInitialized() {
		// True from initHashValueOrder until the next insert.
		if (orderedZValues != null)
			return true;
		else
			return false;
	}
	
	public final int getMaxBinSize() {
		return maxBinSize;
	}
	
	public Iterator<T> iteratorByZOrder() {
		// Returns null, not an empty iterator, when uninitialized or when there are no bins.
		if (!isInitialized() || orderedZValues.length == 0)
			return null;
		
		return new Iterator<T>() {
			
			private int currentZvalue = 0;
			
			private int currentElement = 0;
			
			// Bins are never empty, so starting at element 0 of the first bin is valid.
			private List<T> currentElements = zMap.get(orderedZValues[0]);
			
			@Override
			public boolean hasNext() {
				if (currentElements != null)
					return true;
				return false;
			}
			
			@Override
			public T next() throws NoSuchElementException {
				T cur = currentElements.get(currentElement);
				currentElement++;
				
				// Once the current bin is used up, the iterator moves to the next key. After the
				// last key, currentElements becomes null and hasNext turns false.
				if (currentElement == currentElements.size()) {
					currentZvalue++;
					currentElement = 0;
					if (currentZvalue == orderedZValues.length)
						currentElements = null;
					else {
						currentElements = zMap.get(orderedZValues[currentZvalue]);
						assert currentElements != null;
					}
				}
				
				return cur;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
}
