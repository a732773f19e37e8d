package ir.beldelix.tools;

/**
 * This class can be used to iterate over arrays using an Iterator. In additional
 * functionality of a ListIterator is added such as reverse iteration and
 * element access.
 * <p>
 * The implementation is in {@link dm.data.index.util.ArrayIterator}.
 * 
 */
public class ArrayIterator<T> extends dm.data.index.util.ArrayIterator<T> {

	/**
	 * Instantiate a new array iterator.
	 * <p>
	 * Note that all changes to the list are directly done on the array!
	 * 
	 * @param array
	 *            the array to iterate over
	 */
	public ArrayIterator(T[] array) {
		super(array);
	}

	/**
	 * Test method.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String[] fruits = { "apple", "orange", "apricot" };
		ArrayIterator<String> iter = new ArrayIterator<String>(fruits);

		while (iter.hasNext())
			System.out.println(iter.next());

		while (iter.hasPrevious())
			System.out.println(iter.previous());
	}
}
