package dm.util;

/**
 * An element of a {@link PriorityQueue}: a priority value and the object
 * associated with it.
 */
public class Pair<T> {

	/** the priority of the object */
	public double prio;

	/** the object */
	public T obj;

	/**
	 * Creates a new Pair with the specified priority and object.
	 * @param prio the priority of the object
	 * @param obj the object
	 */
	public Pair(double prio, T obj) {
		this.prio = prio;
		this.obj = obj;
	}

	/** @return the object */
	public T getValue() {
		return obj;
	}

	/**
	 * String representation of this pair
	 */
	@Override
	public String toString() {
		return prio + ", " + obj;
	}
}
