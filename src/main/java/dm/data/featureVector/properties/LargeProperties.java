package dm.data.featureVector.properties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A set of properties 0, ..., {@link #getSize()}-1 encoded as a bit array,
 * which is stored in an array of longs ({@link #LONG_STEP} properties per
 * long). Supports the set operations needed by the property aware indexes
 * (union: {@link #join}, intersection: {@link #intersect}, subset test:
 * {@link #contains}) as well as comparisons that ignore wildcard properties.
 * <p>
 * If the instance is created from a property set (see
 * {@link #LargeProperties(int, Set)}), {@link #reset()} discards the cached
 * bits, which are then recomputed from that set on the next access, so the
 * encoding reflects later changes of the set. Otherwise {@link #reset()}
 * clears all bits.
 * <p>
 * Iterating over an instance returns the bits of all properties in ascending
 * order, i.e. <code>true</code> at position i if property i is set.
 * Instances are ordered lexicographically by their bits, property 0 being the
 * most significant one.
 */
public class LargeProperties implements Iterable<Boolean>, Comparable<LargeProperties>, Cloneable, Serializable {
	private static final long serialVersionUID = 6083372453411409263L;

	/** The number of properties stored in one long. */
	public static final int LONG_STEP = Long.SIZE;

	/** the number of possible properties */
	private final int size;

	/** the bits, property i is bit i % LONG_STEP of bits[i / LONG_STEP] */
	private long[] bits;

	/** the property set this instance was created from, may be null */
	private final Set<Integer> propertySet;

	/** true, if the bits have to be recomputed from the property set */
	private boolean dirty;

	/**
	 * Creates an empty set of properties.
	 * 
	 * @param size
	 *            the number of possible properties
	 */
	public LargeProperties(int size) {
		this(size, null);
	}

	/**
	 * Creates the encoding of the given property set.
	 * 
	 * @param size
	 *            the number of possible properties
	 * @param propertySet
	 *            the properties (each in 0, ..., size-1) to set; may be null
	 *            for an empty set
	 * @throws IndexOutOfBoundsException
	 *             if a property is not in 0, ..., size-1
	 */
	public LargeProperties(int size, Set<Integer> propertySet) {
		if (size < 0)
			throw new IllegalArgumentException("size must not be negative: " + size);
		this.size = size;
		this.bits = new long[(size + LONG_STEP - 1) / LONG_STEP];
		this.propertySet = propertySet;
		this.dirty = false;
		fill();
	}

	/**
	 * Sets the bits of all properties in the property set (if any).
	 */
	private void fill() {
		if (propertySet != null)
			for (Integer property : propertySet)
				setProperty(property);
	}

	/**
	 * @return the bits, recomputed from the property set if necessary
	 */
	private long[] bits() {
		if (dirty) {
			dirty = false;
			Arrays.fill(bits, 0L);
			fill();
		}
		return bits;
	}

	/**
	 * @return true, if property i is set
	 */
	private boolean test(int i) {
		return (bits()[i / LONG_STEP] & (1L << (i % LONG_STEP))) != 0;
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the other properties have a different size
	 */
	private void checkSize(LargeProperties other) {
		if (other.size != size)
			throw new IllegalArgumentException("LargeProperties of different sizes: " + size + " != " + other.size);
	}

	/**
	 * Resets this instance: if it was created from a property set, the bits
	 * are recomputed from that set on the next access; otherwise all
	 * properties are removed.
	 */
	public void reset() {
		if (propertySet != null) {
			dirty = true;
		} else {
			Arrays.fill(bits, 0L);
		}
	}

	/**
	 * Sets the given property.
	 * 
	 * @param property
	 *            the property, in 0, ..., {@link #getSize()}-1
	 * @throws IndexOutOfBoundsException
	 *             if the property is out of range
	 */
	public void setProperty(int property) {
		if (property < 0 || property >= size)
			throw new IndexOutOfBoundsException("property " + property + " not in [0, " + size + ")");
		bits()[property / LONG_STEP] |= 1L << (property % LONG_STEP);
	}

	/**
	 * Adds all properties of the other set to this set (union).
	 * 
	 * @param other
	 *            properties of the same size
	 */
	public void join(LargeProperties other) {
		checkSize(other);
		long[] a = bits();
		long[] b = other.bits();
		for (int i = 0; i < a.length; i++)
			a[i] |= b[i];
	}

	/**
	 * Retains only the properties that are also contained in the other set
	 * (intersection).
	 * 
	 * @param other
	 *            properties of the same size
	 */
	public void intersect(LargeProperties other) {
		checkSize(other);
		long[] a = bits();
		long[] b = other.bits();
		for (int i = 0; i < a.length; i++)
			a[i] &= b[i];
	}

	/**
	 * Tests whether this set contains all properties of the other set.
	 * 
	 * @param other
	 *            properties of the same size
	 * @return true, if the other set is a subset of this set
	 */
	public boolean contains(LargeProperties other) {
		checkSize(other);
		long[] a = bits();
		long[] b = other.bits();
		for (int i = 0; i < a.length; i++)
			if ((b[i] & ~a[i]) != 0)
				return false;
		return true;
	}

	/**
	 * Tests whether this set contains all properties of the other set,
	 * ignoring the wildcard properties.
	 * 
	 * @param other
	 *            properties of the same size
	 * @param wildcards
	 *            the properties that are not tested
	 * @return true, if every property of the other set that is no wildcard
	 *         is contained in this set
	 */
	public boolean contains(LargeProperties other, LargeProperties wildcards) {
		checkSize(other);
		checkSize(wildcards);
		long[] a = bits();
		long[] b = other.bits();
		long[] w = wildcards.bits();
		for (int i = 0; i < a.length; i++)
			if ((b[i] & ~a[i] & ~w[i]) != 0)
				return false;
		return true;
	}

	/**
	 * Tests whether both sets contain the same properties, ignoring the
	 * wildcard properties.
	 * 
	 * @param other
	 *            properties of the same size
	 * @param wildcards
	 *            the properties that are not compared
	 * @return true, if both sets are equal except for the wildcards
	 */
	public boolean equals(LargeProperties other, LargeProperties wildcards) {
		checkSize(other);
		checkSize(wildcards);
		long[] a = bits();
		long[] b = other.bits();
		long[] w = wildcards.bits();
		for (int i = 0; i < a.length; i++)
			if (((a[i] ^ b[i]) & ~w[i]) != 0)
				return false;
		return true;
	}

	/**
	 * @return true, if the other object is a LargeProperties instance of the
	 *         same size with the same properties set
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LargeProperties))
			return false;
		LargeProperties other = (LargeProperties) obj;
		return size == other.size && Arrays.equals(bits(), other.bits());
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(bits()) + size;
	}

	/**
	 * Compares the bits lexicographically, property 0 being the most
	 * significant one; smaller sets of possible properties come first.
	 */
	@Override
	public int compareTo(LargeProperties other) {
		if (size != other.size)
			return size < other.size ? -1 : 1;
		long[] a = bits();
		long[] b = other.bits();
		for (int i = 0; i < a.length; i++) {
			long diff = a[i] ^ b[i];
			if (diff != 0) {
				long lowest = Long.lowestOneBit(diff);
				return (a[i] & lowest) != 0 ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * @return the number of possible properties
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return a new set of all properties in 0, ..., {@link #getSize()}-1
	 *         that are not set
	 */
	public Set<Integer> getComplementSet() {
		Set<Integer> complement = new HashSet<Integer>();
		for (int i = 0; i < size; i++)
			if (!test(i))
				complement.add(i);
		return complement;
	}

	/**
	 * @return an iterator over the bits of the properties 0, ...,
	 *         {@link #getSize()}-1
	 */
	@Override
	public Iterator<Boolean> iterator() {
		return new Iterator<Boolean>() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public Boolean next() {
				if (next >= size)
					throw new NoSuchElementException();
				return test(next++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * @return a copy of this instance with its own bits
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		long[] current = bits();
		LargeProperties clone = (LargeProperties) super.clone();
		clone.bits = current.clone();
		return clone;
	}

	/**
	 * @return the bits as a string of 0 and 1, property 0 first
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++)
			sb.append(test(i) ? '1' : '0');
		return sb.toString();
	}
}
