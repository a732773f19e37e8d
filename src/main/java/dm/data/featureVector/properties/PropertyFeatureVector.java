/*
 * Extends a feature vector with a set of known property ids and a set of unknown ones, and caches
 * encodings of both as int and long bitmasks and as LargeProperties objects. Every add or set
 * method calls clean to drop or reset those caches, and each getter rebuilds its cache lazily on
 * first use. Changes made straight to a returned set skip clean, so the caches then keep their old
 * values.
 */
package dm.data.featureVector.properties;

import dm.data.featureVector.FeatureVector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extension of the FeatureVector object by adding property specifications.
 */
public class PropertyFeatureVector extends FeatureVector implements PropertyDataObject {
	private static final long serialVersionUID = 121407713617020193L;

	private Set<Integer> propertySet = new HashSet<Integer>();
	
	private Set<Integer> unknownProperties = new HashSet<Integer>();

	/** large properties of this instance, cached */
	private LargeProperties largeProperties = null;
	/** large unknown properties of this instance, cached */
	private LargeProperties largeUnknowns = null;
	
	/** integer set of properties, cached */
	private int intSet = -1;
	/** long set of properties, cached */
	private long longSet = -1;

	/** integer set of unknown properties, cached */
	private int intSetU = -1;
	/** long set of unknown properties, cached */
	private long longSetU = -1;

	/** the number of possible large properties */
	private int numPossibleProperties = LargeProperties.LONG_STEP;

	/**
	 * The given set itself is stored, so later changes by the caller show up in this vector.
	 */
	public PropertyFeatureVector(String key, double [] vals, int classNr, Set<Integer> propertySet) {
		super(key, vals, classNr);
		this.propertySet = propertySet;
	}
	
	public PropertyFeatureVector(FeatureVector fv) {
		super(fv);
		this.propertySet = new HashSet<Integer>();
	}

	public PropertyFeatureVector(FeatureVector fv, Set<Integer> propertySet) {
		super(fv);
		this.propertySet = propertySet;
	}

	@Override
	public boolean addProperty(int property) {
		clean();
		return this.propertySet.add(property);
	}
	
	@Override
	public boolean addUnknownProperty(int property) {
		clean();
		return this.unknownProperties.add(property);
	}
	
	@Override
	public final Set<Integer> getPropertySet() {
		return propertySet;
	}
	@Override
	public final void setPropertySet(Set<Integer> propertySet) {
		clean();
		this.propertySet = propertySet;
	}

	@Override
	public boolean hasProperty(int property) {
		return propertySet.contains(property);
	}

	/**
	 * Bitmask caches return to the -1 marker, the cached large properties are reset in place, and
	 * the large unknowns are dropped to be rebuilt on next use.
	 */
	private void clean() {
		this.intSetU = -1;
		this.intSet = -1;
		this.longSetU = -1;
		this.longSet = -1;
		if(largeProperties != null)
			largeProperties.reset();
		this.largeUnknowns = null;
	}

	@Override
	public String toString() {
		return super.toString()+' '+propertySet.toString();
	}
	
	/**
	 * @return an int with the bit of property i set if i is in the property set.
	 */
	public static int toInt(Set<Integer> set) {
		int i = 0;
		Iterator<Integer> iterator = set.iterator();
		while(iterator.hasNext()) {
			// Property p sets bit p-1, so ids start at 1: the set {1, 3} gives binary 101 = 5.
			// Java uses only the low five bits of an int shift distance, so id 33 lands on the
			// same bit as id 1.
			i |= (1 << iterator.next()-1);
		}
		return i;
	}
	
	/**
	 * @return a long with the bit of property i set if i is in the property set.
	 */
	public static long toLong(Set<Integer> set) {
		long i = 0L;
		Iterator<Integer> iterator = set.iterator();
		while(iterator.hasNext()) {
			i |= (1l << iterator.next()-1);
		}
		return i;
	}
	
	/**
	 * @param set maximum of 32 properties
	 */
	public static Set<Integer> toSet(int set) {
		Set<Integer> outSet = new HashSet<Integer>();
		// Inverse of toInt for ids 1 to 32: bit i-1 set puts i in the set, so 5 gives {1, 3}.
		for(int i=1; i<=32; i++) {
			int target = 1 << i-1;
			if((set & target) == target)
				outSet.add(i);
		}
		return outSet;
	}
	
	/**
	 * @param set maximum of 64 properties 
	 */
	public static Set<Integer> toSet(long set) {
		Set<Integer> outSet = new HashSet<Integer>();
		for(long i=1; i<=64; i++) {
			long target = 1l << i-1;
			if((set & target) == target)
				outSet.add((int) i);
		}
		return outSet;
	}
	
	public final int getIntSet() {
		// -1 marks an empty cache, but it is also the mask of the full set 1 to 32, so such a set
		// is recomputed on every call.
		if(intSet == -1)
			intSet = toInt(this.propertySet);
		return intSet;
	}

	public final long getLongSet() {
		if(longSet == -1)
			longSet = toLong(this.propertySet);
		return longSet;
	}

	@Override
	public final Set<Integer> getUnknownProperties() {
		return unknownProperties;
	}
	@Override
	public final void setUnknownProperties(Set<Integer> unknownProperties) {
		clean();
		this.unknownProperties = unknownProperties;
	}

	public final int getIntSetU() {
		if(intSetU == -1)
			intSetU = toInt(this.unknownProperties);
		return intSetU;
	}

	public final long getLongSetU() {
		if(longSetU == -1)
			longSetU = toLong(this.unknownProperties);
		return longSetU;
	}

	@Override
	public final LargeProperties getLargeProperties() {
		if(largeProperties == null)
			largeProperties = new LargeProperties(numPossibleProperties(), this.propertySet);
		return largeProperties;
	}
	@Override
	public final LargeProperties getLargeProperties(int numPossibleProperties) {
		// The size argument counts only when the cache is built; it is then kept for later calls
		// and ignored while a cache exists.
		if(largeProperties == null) {
			largeProperties = new LargeProperties(numPossibleProperties, this.propertySet);
			this.numPossibleProperties = numPossibleProperties;
		}
		return largeProperties;
	}

	@Override
	public LargeProperties getLargeUnknowns() {
		if(largeUnknowns == null)
			largeUnknowns = new LargeProperties(numPossibleProperties(), this.unknownProperties);
		return largeUnknowns;
	}
	@Override
	public LargeProperties getLargeUnknowns(int numPossibleProperties) {
		if(largeUnknowns == null) {
			largeUnknowns = new LargeProperties(numPossibleProperties, this.unknownProperties);
			this.numPossibleProperties = numPossibleProperties;
		}
		return largeUnknowns;
	}
	
	@Override
	public boolean isUnknown(int property) {
		return unknownProperties.contains(property);
	}

	
	@Override
	public int numPossibleProperties() {
		return numPossibleProperties;
	}
}
