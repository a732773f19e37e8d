package dm.data.database.xtree;

import dm.util.Pair;

/**
 * An element taken from a {@link PriorityQueue}: a priority and its object.
 */
public class PriorityQueueElement extends Pair<Object> {

	/**
	 * @param priority the priority of the object
	 * @param object the object
	 */
	public PriorityQueueElement(double priority, Object object) {
		super(priority, object);
	}

	/** @return the priority of the object */
	public double getPriority() {
		return prio;
	}

	/** @return the object */
	public Object getObject() {
		return obj;
	}
}
