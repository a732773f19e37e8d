/*
 * Indexes feature vectors by a z-order key: each coordinate is scaled from [0, dimMaxValue] to
 * depth bits, the bits are interleaved, and vectors with equal keys share a bin in zMap. insert
 * fills the primary-key map, the bins and the per-class counts, and drops the cached sorted key
 * array, class list and class map. Each kNNQuery rebuilds the sorted key array if it was dropped
 * and hands over to orderedKNNQuery. That method walks the bins outward from the query's key in
 * key order and computes exact distances. savekNNQuery compares the query with every stored vector
 * instead.
 */
package dm.data.database.filterDBs;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZOrderDB<T extends FeatureVector> implements Database<T> {
	
	/**
	 * Primary key to vector; inserting an equal key replaces the stored vector in this map.
	 */
	protected Map<String, T> data = new HashMap<String, T>();
	private DistanceMeasure<T> distanceM = new EuclidianDistance<T>();
	
	/**
	 * Class number to the number of inserted vectors of that class; its key set gives
	 * getNumClasses and getClassIDs.
	 */
	private Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
	private List<Integer> classIDs = null;
	
	/**
	 * Z-value to every vector inserted with that key, in insertion order.
	 */
	private Map<BigInteger,List<T>> zMap = new HashMap<BigInteger, List<T>>();
	Map<Integer, List<T>> classMap=null;
	/**
	 * Keys of zMap in ascending order; null means stale, set by insert and rebuilt by
	 * initHashValueOrder.
	 */
	BigInteger[] orderedHashValues = null;
	
	protected int depth = 1;
	/**
	 * Total bits of a key, coordinates times depth, fixed by the first insert; 0 means nothing has
	 * been inserted yet.
	 */
	protected int zValueDim = 0;
	
	protected double dimMaxValue;
	
	/**
	 * Number of non-empty bins read by the last kNN query.
	 */
	protected int numAccesses = 0;
	protected int numTriedZvalues=0;
	
	protected int maxDepth=0;
	
	/**
	 * Closer neighbours that orderedKNNQuery must still find after its queue first holds k before
	 * it stops; with 0 it stops after one such replacement or when the keys run out.
	 */
	public static int NUM_EXTRA=0;


	public ZOrderDB(double dimMaxValue) {
		this.dimMaxValue = dimMaxValue;
	}

	public ZOrderDB(double dimMaxValue, int depth) {
		this.dimMaxValue = dimMaxValue;
		this.depth = depth;
		this.maxDepth = depth;
	}

	public double CoreDistance(String query, double range, int minpoints, List[] erg) {
		throw new UnsupportedOperationException();
	}

	public List epsRange(String query, double range) {
		throw new UnsupportedOperationException();
	}

	public List epsRange(DataObject query, double range) {
		throw new UnsupportedOperationException();
	}

	public int getCount() {
		return data.size();
	}

	@SuppressWarnings("unchecked")
	public DistanceMeasure<T> getDistanceMeasure() {
		return distanceM;
	}

	public T getInstance(String key) {
		return data.get(key);
	}

	public int getMemberCount(int classID) {
		Integer count = classCounts.get(classID);
		return (count==null ? 0 : count);
	}

	public int getNumClasses() {
		return classCounts.size();
	}

	/**
	 * Rejects a vector whose length times depth differs from zValueDim; changing depth after the
	 * first insert makes this check and zvalue reject vectors of the earlier length. Always
	 * returns null.
	 */
	public String insert(T newInstance) {
		// Any insert makes the sorted key array stale, so the next kNN query rebuilds it.
		this.orderedHashValues=null;
		if (zValueDim == 0)
			zValueDim = newInstance.values.length * depth;
		else if (newInstance.values.length * depth != zValueDim)
			throw new IllegalArgumentException("object to be inserted is of wrong dimension '" + newInstance.values.length + "'; needs '" + zValueDim + "'");
		
		data.put(newInstance.getPrimaryKey(),newInstance);
		
		BigInteger zval = zvalue(newInstance.values);
		List<T> zBin = zMap.get(zval);
		if (zBin==null) {
			zBin = new ArrayList<T>();
			zMap.put(zval, zBin);
		}
		zBin.add(newInstance);
		
		Integer count = classCounts.get(newInstance.getClassNr());
		if (count==null) {
			classCounts.put(newInstance.getClassNr(), 1);
		} else {
			classCounts.put(newInstance.getClassNr(), count+1);
		}
		
		// Cached class list and class map are rebuilt on their next use.
		this.classIDs=null;
		this.classMap=null;
		return null;
	}

	public boolean isIN(DataObject query) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks the query up by primary key and returns the keys of orderedKNNQuery's result in the
	 * same order.
	 */
	public List<String> kNNQuery(String key, int k) {
		if (!isInitialized()) initHashValueOrder();
		/*
		 * in case sorting was already done -> use this functionality
		 */
		if (isInitialized()) {
			List<T> objects = orderedKNNQuery(getInstance(key), k);
			List<String> res = new ArrayList<String>();
			for (Iterator<T> iterator = objects.iterator(); iterator.hasNext(); ) {
				res.add(iterator.next().getPrimaryKey());
			}
			return res;
		}
		// otherwise scan the z-value bins outwards from the query's bin until k neighbours are found
		numAccesses=0;
		numTriedZvalues=0;
		
		T fv = getInstance(key);
		PriorityQueue pq = new PriorityQueue(false, k);		
		
		BigInteger zval = zvalue(fv.values);
		BigInteger lower = zval;
		BigInteger upper = zval.add(BigInteger.ONE);
		
		BigInteger maxzval = BigInteger.ONE.shiftLeft(zValueDim);
		
		while (pq.size()<k) {
			if (lower.compareTo(BigInteger.ZERO)>=0) {
				numTriedZvalues++;
				List<T> zBin = zMap.get(lower);
				if (zBin!=null) {
					for (Iterator<T> lowerIt = zBin.iterator(); lowerIt.hasNext();) {
						T obj = lowerIt.next();
						pq.addSecure(distanceM.distance(fv, obj), obj.getPrimaryKey(), k);
					}
					numAccesses++;
				}
				lower = lower.subtract(BigInteger.ONE);
			}
			if (upper.compareTo(maxzval)<0) {
				numTriedZvalues++;
				List<T> zBin = zMap.get(upper);
				if (zBin!=null) {
					for (Iterator<T> lowerIt = zBin.iterator(); lowerIt.hasNext();) {
						T obj = lowerIt.next();
						pq.addSecure(distanceM.distance(fv, obj), obj.getPrimaryKey(), k);
					}
					numAccesses++;
				}
				upper = upper.add(BigInteger.ONE);
			}
			if (lower.signum()<0 && upper.equals(maxzval)) {
				break;
			}
		}

		if (upper.compareTo(maxzval)<0) { // add all other points that fall in the current z-value-bin
			numTriedZvalues++;
			List<T> zBin = zMap.get(upper);
			if (zBin!=null) {
				for (Iterator<T> upperIt = zBin.iterator(); upperIt.hasNext();) {
					T obj = upperIt.next();
					pq.addSecure(distanceM.distance(fv, obj), obj.getPrimaryKey(), k);
				}
				numAccesses++;
			}
			
		}
		
		LinkedList<String> knns = new LinkedList<String>();
		while (!pq.isEmpty()) {
			knns.addLast((String)pq.removeFirst());
		}		
		return knns;
	}
	/**
	 * The query need not be stored; its type is checked only after the sorted key array is built.
	 */
	@SuppressWarnings("unchecked")
	public List<T> kNNQuery(DataObject query, int k) {
		if (!isInitialized()) initHashValueOrder();
		if (!(query instanceof FeatureVector))
			throw new ClassCastException("can only treat instances of type FeatureVector, not of type "+ query.getClass().getName());
		
		/*
		 * in case sorting was already done -> use this functionality
		 */
		if (isInitialized()) {
			return orderedKNNQuery(query, k);
		}
		// otherwise scan the z-value bins outwards from the query's bin until k neighbours are found

		T fv = (T)query;
		PriorityQueue pq = new PriorityQueue(false, k);
		numAccesses=0;
		numTriedZvalues=0;
		
		BigInteger zval = zvalue(fv.values);
		BigInteger lower = zval;
		BigInteger upper = zval.add(BigInteger.ONE);
		
		BigInteger maxzval = BigInteger.ONE.shiftLeft(zValueDim);
		
				
		while (pq.size()<k) {
			if (lower.compareTo(BigInteger.ZERO)>=0) {
				numTriedZvalues++;
				List<T> zBin = zMap.get(lower);
				if (zBin!=null) {
					for (Iterator<T> lowerIt = zBin.iterator(); lowerIt.hasNext();) {
						T obj =lowerIt.next();
						pq.addSecure(distanceM.distance(fv, obj), obj, k);
					}
					numAccesses++;

				}
				lower = lower.subtract(BigInteger.ONE);
			}
			if (upper.compareTo(maxzval)<0) {
				numTriedZvalues++;
				List<T> zBin = zMap.get(upper);
				if (zBin!=null) {
					for (Iterator<T> lowerIt = zBin.iterator(); lowerIt.hasNext();) {
						T obj = lowerIt.next();
						pq.addSecure(distanceM.distance(fv, obj), obj, k);
					}
					numAccesses++;
				}
				upper = upper.add(BigInteger.ONE);
			}
			if (lower.signum()<0 && upper.equals(maxzval)) {
				break;
			}
		}

		if (upper.compareTo(maxzval)<0) { // add all other points that fall in the current z-value-bin
			numTriedZvalues++;
			List<T> zBin = zMap.get(upper);
			if (zBin!=null) {
				for (Iterator<T> upperIt = zBin.iterator(); upperIt.hasNext();) {
					T obj = upperIt.next();
					pq.addSecure(distanceM.distance(fv, obj), obj, k);
				}
				numAccesses++;
			}
		}
		
		LinkedList<T> knns = new LinkedList<T>();
		while (!pq.isEmpty()) {
			knns.addLast((T)pq.removeFirst());
		}		
		return knns;
	}
	
	/**
	 * Searches the sorted key array for the query's key, then repeatedly reads the bin whose key
	 * is nearer in z-order on the lower or upper side, keeping the k closest vectors by true
	 * distance in a bounded queue. Neighbours in z-order are not always neighbours in space, so
	 * the walk goes on past k until NUM_EXTRA+1 closer replacements occur or both sides are used
	 * up. Requires initHashValueOrder to have run since the last insert.
	 */
	@SuppressWarnings("unchecked")
	public List<T> orderedKNNQuery(DataObject query, int k) {
		if (!(query instanceof FeatureVector))
			throw new ClassCastException("can only treat instances of type FeatureVector, not of type "+ query.getClass().getName());
		
		T fv = (T)query;
		PriorityQueue pq = new PriorityQueue(false, k);	
		numAccesses=0;
				
		BigInteger zval = zvalue(fv.values);
			
		numTriedZvalues=0;
		
		// Example with keys [3,9,20]: zval 12 gives -3 (insertion point 2), so lower becomes 1
		// (key 9) and upper 2 (key 20); zval 9 is found and lower is the query's own bin; zval 1
		// gives -1, so lower is -1, meaning no smaller key.
		int lower = Arrays.binarySearch(orderedHashValues,zval); 
		if (lower<0) lower = -lower-2;
		int upper = lower+1;
		
		// Every key lies in [0, 2^zValueDim), so no real key difference reaches maxzval, which
		// therefore marks a side with no keys left.
		BigInteger maxzval = BigInteger.ONE.shiftLeft(zValueDim);
		BigInteger lowerDist = (lower<0 ? maxzval : zval.subtract(orderedHashValues[lower]));
		BigInteger upperDist = (upper<orderedHashValues.length ? orderedHashValues[upper].subtract(zval) : maxzval);
		
		double dist = 0;
		
		int numExtra=0;
		
		boolean isExtra = false;

		
		// Runs while fewer than k are kept, or while the count of replacements made after the
		// queue filled does not exceed NUM_EXTRA.
		while (pq.size()<k || numExtra<=NUM_EXTRA) {
			// From the moment the queue first holds k, replacements count toward numExtra.
			if (pq.size()==k)
				isExtra=true;
			// Stops when both sides are used up, whether by index or by the maxzval sentinel.
			if ( lower<0 && upper==zMap.size() || lowerDist.equals(maxzval) && upperDist.equals(maxzval)) {
				break;
			}
			// Reads the lower side when its key is at least as close as the upper one, so ties go
			// down.
			if (lower>=0 && lowerDist.compareTo(upperDist)<=0) {
				List<T> zBin = zMap.get(orderedHashValues[lower]);
				if (zBin!=null) {
					for (Iterator<T> lowerIt = zBin.iterator(); lowerIt.hasNext();) {
						T obj = lowerIt.next();
						dist = distanceM.distance(fv, obj);
						// Once full, the queue's first entry is the farthest kept vector; a vector
						// replaces it only if strictly closer.
						if (pq.size() < k) {
							pq.addSecure(dist, obj, k);
						} else if (pq.firstPriority() > dist) {
							pq.removeFirst();
							pq.addSecure(dist, obj, k);
							if (isExtra) numExtra++;
						}
					}
					numAccesses++;
				} else {
					throw new RuntimeException("lower distance value does not exist: "+ orderedHashValues[lower]);
				}
				lower--;
				if (lower>=0)
					lowerDist = zval.subtract(orderedHashValues[lower]);
				else 
					lowerDist = maxzval;
			} else if (upper<orderedHashValues.length && upperDist.compareTo(lowerDist)<=0) {
				List<T> zBin = zMap.get(orderedHashValues[upper]);
				if (zBin!=null) {
					for (Iterator<T> lowerIt = zBin.iterator(); lowerIt.hasNext();) {
						T obj = lowerIt.next();
						dist = distanceM.distance(fv, obj);
						if (pq.size() < k) {
							pq.addSecure(dist, obj, k);
						} else if (pq.firstPriority() > dist) {
							if (isExtra) numExtra++;
							pq.removeFirst();
							pq.addSecure(dist, obj, k);
						}
					}
					numAccesses++;
				} else {
					throw new RuntimeException("lower distance value does not exist: "+ orderedHashValues[upper]);
				}
				upper++;
				if (upper<orderedHashValues.length)
					upperDist = orderedHashValues[upper].subtract(zval);
				else 
					upperDist = maxzval;
			}
		}
		
		// Drains the queue in removal order, beginning with its first entry, the farthest kept
		// vector.
		LinkedList<T> knns = new LinkedList<T>();
		while (!pq.isEmpty()) {
			knns.addLast((T)pq.removeFirst());
		}		
		return knns;

	}

	public Iterator<String> keyIterator() {
		return data.keySet().iterator();
	}

	public Iterator<T> objectIterator() {
		return data.values().iterator();
	}

	/**
	 * Brute force: pq1 holds every key by ascending distance and pq2 the k smallest, with the k-th
	 * distance first. Returns every key within that k-th distance, ties included, so the result
	 * can exceed k: distances 0, 2, 2, 3 with k=2 yield three keys. The query itself is included
	 * at distance 0.
	 */
	public List savekNNQuery(String query, int k) {
		LinkedList<String> result = new LinkedList<String>();
		PriorityQueue pq1 = new PriorityQueue<String>(true, getCount());
		PriorityQueue pq2 = new PriorityQueue<String>(false, k);

		T q = getInstance(query);
		double distance;
		Iterator<String> i = keyIterator();
		while (i.hasNext()) {
			String key2 = i.next();
			T o = getInstance(key2);
			distance = distanceM.distance(q, o);
			pq1.add(distance, key2);

			if (pq2.size() < k) {
				pq2.add(distance, key2);
			} else if (pq2.firstPriority() > distance) {
				pq2.removeFirst();
				pq2.add(distance, key2);
			}
		}
		// An empty database or k of 0 leaves pq2 empty, and the result is empty.
		if (pq2.size() == 0)
			return result;

		Double kNNdistance = new Double(pq2.firstPriority());
		// The equality branch keeps objects tied with the k-th distance.
		while (((pq1.isEmpty() == false) && ((pq1.firstPriority() < pq2.firstPriority())
				|| kNNdistance.equals(new Double(pq1.firstPriority()))))) {
			result.addLast((String) pq1.removeFirst());
		}
		return result;
	}

	/**
	 * Same boundary rule as the key version, returning vectors; the query need not be stored.
	 */
	@SuppressWarnings("unchecked")
	public List savekNNQuery(DataObject query, int k) {
		LinkedList<T> result = new LinkedList<T>();
		PriorityQueue pq1 = new PriorityQueue<Double>(true, getCount());
		PriorityQueue pq2 = new PriorityQueue<Double>(false, k);

		double distance;
		for (Iterator<T> i = objectIterator(); i.hasNext();) {
			T d = i.next();
			distance = distanceM.distance((T)query, d);
			pq1.add(distance, d);

			if (pq2.size() < k) {
				pq2.add(distance, d);
			} else if (pq2.firstPriority() > distance) {
				pq2.removeFirst();
				pq2.add(distance, d);
			}
		}
		if (pq2.size() == 0)
			return result;

		Double kNNdistance = new Double(pq2.firstPriority());
		while (((pq1.isEmpty() == false) && ((pq1.firstPriority() < pq2.firstPriority())
				|| kNNdistance.equals(new Double(pq1.firstPriority()))))) {
			result.addLast((T) pq1.removeFirst());
		}
		return result;

	}

	@SuppressWarnings("unchecked")
	public void setDistanceMeasure(DistanceMeasure d) {
		distanceM = d;
	}
	
	/**
	 * Computes the key at the database's own depth, as insert and the queries use.
	 */
	private BigInteger zvalue(double[] fv) {
		return zvalue(fv, depth);
	}
	
	/**
	 * Scales each coordinate to an integer in [0, 2^zvDepth), then interleaves the bits: bit j of
	 * coordinate i goes to bit j*n+n-1-i for n coordinates, so the first coordinate holds the
	 * higher bit in each group. Example: dimMaxValue 8, depth 3, point {2,5} gives 010 and 101,
	 * interleaved from the top as 01 10 01, which is 25.
	 */
	public BigInteger zvalue(double[] fv, int zvDepth) {
		if (fv.length * depth != zValueDim)
			throw new IllegalArgumentException("object for z-order calculation is of wrong dimension '" + fv.length + "'; needs '" + zValueDim + "'");
		
		BigInteger[] v0to1 = new BigInteger[fv.length];
		
		int trailingZeroes=1000000;
		BigInteger maxVal = BigInteger.ONE.shiftLeft(zvDepth);
		
		for (int i=0; i<fv.length; i++) {
			// Multiplies value and bound by 10^6 and truncates to long before dividing, so digits
			// past the sixth decimal are dropped; for 5 of 8 at depth 3 this is 5000000*8/8000000
			// = 5.
			v0to1[i] = BigInteger.valueOf((long)(fv[i]*trailingZeroes)).multiply(maxVal).divide(BigInteger.valueOf((long)(dimMaxValue*trailingZeroes)));
			// in case value == dim_Max
			if (v0to1[i].bitLength()==zvDepth+1) v0to1[i]=v0to1[i].subtract(BigInteger.ONE);
			
			// A coordinate of 8 of 8 at depth 3 gives 8 (1000, four bits) and becomes 7 above,
			// keeping it within zvDepth bits.
			assert(v0to1[i].bitLength()<=zvDepth);
		}
		
		// Starts with a single bit above all interleaved positions, which setBit never touches;
		// the final flipBit clears that top bit and leaves only the interleaved bits.
		BigInteger zval = BigInteger.ONE.shiftLeft(zvDepth*fv.length);
		for (int j=0; j<zvDepth; j++)
			for (int i=0; i<fv.length; i++)
				if (j<v0to1[i].bitLength())
					if (v0to1[i].testBit(j))
						zval=zval.setBit(j*fv.length+fv.length-1-i);
		
		return zval.flipBit(zval.bitLength()-1);
	}
	
	/**
	 * With bound 8 and depth 3 this prints 25 for {2,5}, 0 for {0,0}, 43 for {7,1} and 63 for
	 * {8,8}, whose coordinates are clamped to 7.
	 */
	public static void main(String[] args) {
		ZOrderDB<FeatureVector> zdb = new ZOrderDB<FeatureVector>(8, 3);
		double[] data = {2,5};
		zdb.insert(new FeatureVector("", data));
		double[] data2 = {0,0};
		double[] data3 = {7,1};
		double[] data4 = {8,8};
		double[] data5 = {1,3};
		double[] data6 = {6,5};
		System.out.println(zdb.zvalue(data));
		System.out.println(zdb.zvalue(data2));
		System.out.println(zdb.zvalue(data3));
		System.out.println(zdb.zvalue(data4));
		System.out.println(zdb.zvalue(data5));
		System.out.println(zdb.zvalue(data6));
	}

	public final int getDepth() {
		return depth;
	}

	/**
	 * The dimension check in insert and zvalue uses this value together with zValueDim, which the
	 * first insert fixes.
	 */
	public final void setDepth(int depth) {
		this.depth = depth;
	}

	public final double getDimMaxValue() {
		return dimMaxValue;
	}

	public final void setDimMaxValue(double dimMaxValue) {
		this.dimMaxValue = dimMaxValue;
	}

	public Map<BigInteger, List<T>> getZMap() {
		return zMap;
	}

	public int getBinAccesses() {
		return numAccesses;
	}

	public int getNumTriedZvalues() {
		return numTriedZvalues;
	}
	
	/**
	 * Copies the zMap keys and sorts them ascending; it must run again after any insert, which
	 * kNNQuery does when the array is null.
	 */
	public void initHashValueOrder() {
		this.orderedHashValues = new BigInteger[zMap.size()];
		int i=0;
		for (Iterator<BigInteger> iter = zMap.keySet().iterator(); iter.hasNext(); ) {
			orderedHashValues[i++] = iter.next();
		}
		Arrays.sort(orderedHashValues);
	}

	protected boolean isInitialized() {
		if (orderedHashValues!=null)
			return true;
		return false;
	}

	public final int getZValueDim() {
		return zValueDim;
	}

	public int getMaxDepth() {
		return maxDepth;
	}
	
	/**
	 * Prints, in ascending order of bin size, how many bins hold that many vectors.
	 */
	public void printBinHistogram() {
		Map<Integer, Integer> binHist = new TreeMap<Integer, Integer>();
		
		for (Iterator<List<T>> iter = zMap.values().iterator(); iter.hasNext(); ) {
			int numValues = iter.next().size();
			if (binHist.containsKey(numValues))
				binHist.put(numValues, binHist.get(numValues)+1);
			else
				binHist.put(numValues, 1);
		}
		for (Iterator<Integer> iter = binHist.keySet().iterator(); iter.hasNext(); ) {
			Integer numValues = iter.next();
			System.out.println(String.format("% 8d : % 8d", numValues, binHist.get(numValues)) );
		}
	}
	
	public T getNext(T query, double maxDist, double[] distance) {
		throw new UnsupportedOperationException();
	}
	public void reset() {
	}
	
	public void getInstanceSample(T[] sample) {
		Sampler.sample(sample,data);
	}
	/**
	 * Groups vectors by class once and caches the groups until the next insert. Each class gets
	 * ceil(classCount*size/total) vectors, so the sum can exceed size: for 10 of 100, a class of
	 * 15 gets ceil(1.5)=2. When size exceeds the total, a class whose share rounds above its own
	 * size loses one.
	 */
	@SuppressWarnings("unchecked")
	public List<T> getStratifiedSample(int size) {
		if (classMap==null) {
			Iterator<T> it = objectIterator();
			classMap=new TreeMap<Integer, List<T>>();
			while (it.hasNext()) {
				T next = it.next();
				List<T> objects = classMap.get(next.getClassNr());
				if (objects==null) {
					objects = new ArrayList<T>();
					classMap.put(next.getClassNr(), objects);
				}
				objects.add(next);
			}
		}
		double sampleFactor = (double)size/getCount();
		List<T> sample = new ArrayList<T>();
		for (Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<Integer, List<T>> entry = iterator.next();
			int subSampleSize = (int)Math.ceil(getMemberCount(entry.getKey())*sampleFactor);
			if (subSampleSize>entry.getValue().size())
				subSampleSize--;
			sample.addAll((Collection) Sampler.sample(subSampleSize, entry.getValue()));
		}
		
		return sample;
	}

	/**
	 * Sorted class numbers, cached until the next insert.
	 */
	public List<Integer> getClassIDs() {
		if (classIDs==null) {
			classIDs = new ArrayList<Integer>(classCounts.keySet());
			Collections.sort(classIDs);
		}
		return classIDs;
	}
}
