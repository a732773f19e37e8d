package ir.beldelix.tools;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * This class can be used to iterate over arrays using an Iterator. In additional
 * functionality of a ListIterator is added such as reverse iteration and
 * element access.
 * 
 */
public class ArrayIterator<T> implements ListIterator<T> {
	/** The array to iterate over. */
	protected T[] array;

	/** The length of the array. */
	protected int length;

	/** Cursor that stores the current position; -1 before the first access. */
	protected int cursor;

	/**
	 * Stores the index of the element last returned by {@link #next} or
	 * {@link #previous}.
	 */
	protected int lastIndex;

	/**
	 * Instantiate a new array iterator.
	 * <p>
	 * Note that all changes to the list are directly done on the array!
	 * 
	 * @param array
	 *            the array to iterate over
	 */
	public ArrayIterator(T[] array) {
		// The array is kept by reference and not copied, so set() writes through to the caller's
		// array and later changes to that array are seen by the iterator.
		this.array = array;
		// Cached once. It stays valid for the iterator's whole life because a Java array's length
		// never changes.
		this.length = array.length;
		// -1 marks the fresh state, in which next() starts at index 0 and previous() starts at the
		// last element.
		this.cursor = -1;
		// -1 makes set() fail until next() or previous() has returned an element.
		this.lastIndex = -1;
	}

	/**
	 * Returns <tt>true</tt> if this list iterator has more elements when
	 * traversing the list in the forward direction. (In other words, returns
	 * <tt>true</tt> if {@link #next} would return an element rather than
	 * throwing an exception.)
	 * 
	 * @return <tt>true</tt> if the list iterator has more elements when
	 *         traversing the list in the forward direction
	 */
	@Override
	public boolean hasNext() {
		// In the fresh state, any non-empty array has an element in either direction.
		if (cursor == -1) {
			if (length > 0)
				return true;
			else
				return false;
		} else {
			if (cursor < length)
				return true;
			else
				return false;
		}
	}

	/**
	 * Returns the next element in the list and advances the cursor position.
	 * This method may be called repeatedly to iterate through the list, or
	 * intermixed with calls to {@link #previous} to go back and forth. (Note
	 * that alternating calls to <tt>next</tt> and <tt>previous</tt> will return
	 * the same element repeatedly.)
	 * 
	 * @return the next element in the list
	 * @throws NoSuchElementException
	 *             if the iteration has no next element
	 */
	@Override
	public T next() {
		// Work on a local copy so that the cursor field and lastIndex stay unchanged when the read
		// below throws.
		int cursor = this.cursor;

		// stuff for the beginning
		if (cursor == -1)
			cursor = 0;

		try {
			// At cursor == length this throws before any state is updated. It is rethrown as the
			// NoSuchElementException that ListIterator requires.
			T element = array[cursor];

			lastIndex = cursor;
			this.cursor = cursor + 1;
			return element;

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			NoSuchElementException nsee = new NoSuchElementException(
					"ArrayIndexOutOfBoundsException");
			nsee.initCause(aioobe);
			throw nsee;
		}
	}

	/**
	 * Returns <tt>true</tt> if this list iterator has more elements when
	 * traversing the list in the reverse direction. (In other words, returns
	 * <tt>true</tt> if {@link #previous} would return an element rather than
	 * throwing an exception.)
	 * 
	 * @return <tt>true</tt> if the list iterator has more elements when
	 *         traversing the list in the reverse direction
	 */
	@Override
	public boolean hasPrevious() {
		// This is the same fresh-state rule as hasNext(), because from -1 previous() starts at the
		// last element.
		if (cursor == -1) {
			if (length > 0)
				return true;
			else
				return false;
		} else {
			if (cursor > 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Returns the previous element in the list and moves the cursor position
	 * backwards. This method may be called repeatedly to iterate through the
	 * list backwards, or intermixed with calls to {@link #next} to go back and
	 * forth. (Note that alternating calls to <tt>next</tt> and
	 * <tt>previous</tt> will return the same element repeatedly.)
	 * 
	 * @return the previous element in the list
	 * @throws NoSuchElementException
	 *             if the iteration has no previous element
	 */
	@Override
	public T previous() {
		int cursor = this.cursor;

		// stuff for the end
		if (cursor == -1)
			cursor = this.length;

		try {
			// The pre-decrement reads the element before the cursor. From cursor 3 on a 3-element
			// array it returns index 2 and leaves the cursor at 2. At cursor 0 the index becomes
			// -1 and the read throws.
			T element = array[--cursor];

			lastIndex = cursor;
			this.cursor = cursor;
			return element;

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			NoSuchElementException nsee = new NoSuchElementException(
					"ArrayIndexOutOfBoundsException");
			nsee.initCause(aioobe);
			throw nsee;
		}
	}

	/**
	 * Returns the index of the element that would be returned by {@link #next}.
	 * 
	 * @return the index of the element a subsequent call to <tt>next</tt> would return
	 */
	@Override
	public int nextIndex() {
		return cursor == -1 ? 0 : cursor;
	}

	/**
	 * Returns the index of the element that would be returned by {@link #previous}.
	 * 
	 * @return the index of the element a subsequent call to <tt>previous</tt> would return, or -1 at the beginning
	 */
	@Override
	public int previousIndex() {
		return cursor == -1 ? -1 : cursor - 1;
	}

	/**
	 * Unsupportable operation since the size of the array cannot be changed.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Size of array is fixed");
	}

	/**
	 * Replaces the last element returned by {@link #next} or {@link #previous}
	 * with the specified element.
	 * 
	 * @param element
	 *            the element with which to replace the last element returned by
	 *            <tt>next</tt> or <tt>previous</tt>
	 * @throws IllegalStateException
	 *             if neither <tt>next</tt> nor <tt>previous</tt> have been
	 *             called
	 */
	@Override
	public void set(T element) {
		try {
			// lastIndex is -1 only before the first next() or previous(), so the out-of-bounds
			// index is what signals the illegal state.
			array[lastIndex] = element;
			return;

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			IllegalStateException nsee = new IllegalStateException(
					"Neither next() nor previous() have been called");
			nsee.initCause(aioobe);
			throw nsee;
		}
	}

	/**
	 * Unsupportable operation since size of the array cannot be changed.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public void add(T element) {
		throw new UnsupportedOperationException("Size of array is fixed");
	}

	/**
	 * Test method.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String[] fruits = { "apple", "orange", "apricot" };
		ArrayIterator<String> iter = new ArrayIterator<String>(fruits);

		// With {apple, orange, apricot} this prints apple, orange, apricot, then apricot, orange,
		// apple. The last element appears twice because previous() returns the element next() just
		// returned.
		while (iter.hasNext())
			System.out.println(iter.next());

		while (iter.hasPrevious())
			System.out.println(iter.previous());
	}
}
