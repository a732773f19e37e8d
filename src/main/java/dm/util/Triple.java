package dm.util;

/**
 * A simple generic container for three objects. The components are public
 * and can be accessed directly.
 * 
 * @param <T1> type of the first component
 * @param <T2> type of the second component
 * @param <T3> type of the third component
 */
public class Triple<T1, T2, T3> {

	/** The first component. */
	public T1 o1;

	/** The second component. */
	public T2 o2;

	/** The third component. */
	public T3 o3;

	/**
	 * Creates a new triple.
	 * 
	 * @param o1 the first component
	 * @param o2 the second component
	 * @param o3 the third component
	 */
	public Triple(T1 o1, T2 o2, T3 o3) {
		this.o1 = o1;
		this.o2 = o2;
		this.o3 = o3;
	}
}
