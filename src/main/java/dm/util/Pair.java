package dm.util;

/**
 * An element of a {@link PriorityQueue}: a priority value and the object
 * associated with it.
 */
public class Pair {

	/** the priority of the object */
	public double prio;

	/** the object */
	public Object obj;

	/**
	 * Creates a new Pair with the specified priority and object.
	 * @param prio the priority of the object
	 * @param obj the object
	 */
	public Pair(double prio, Object obj) {
		this.prio = prio;
		this.obj = obj;
	}

	/**
	 * String representation of this pair
	 */
	@Override
	public String toString() {
		return prio + ", " + obj;
	}
}
