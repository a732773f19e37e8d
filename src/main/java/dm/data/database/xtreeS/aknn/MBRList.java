package dm.data.database.xtreeS.aknn;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Extension of a dynamical array that can compute an approximation of the belonging objects
 * using an Minimum Bounding Rectangle (MBR).
 * 
 * @see MBR, ArrayList
 */
public class MBRList<T extends MbrObject> extends ArrayList<T> implements MbrObject {
	private static final long serialVersionUID = -3307962553155742014L;

	protected MBR mbr = null;

	public MBRList() {
		super();
	}

	public MBRList(int initialCapacity) {
		super(initialCapacity);
	}
	
	public MBRList(Collection<T> c) {
		super(c);
		mergeMBRs(c);
	}

	public MBRList(Collection<T> c, MBR mbr) {
		super(c);
		this.mbr = mbr;
	}

	@Override
	public MBR getMBR() {
		return mbr;
	}

	private void updateMBR(MBR newMBR) {
		if (mbr == null) {
			mbr = newMBR.clone();
		} else {
			mbr.mergeInto(newMBR);
		}
	}

	
	public boolean add(T e) {
		boolean added = super.add(e);
		updateMBR(e.getMBR());
		return added;
	}

	public void add(int index, T element) {
		super.add(index, element);
		updateMBR(element.getMBR());
	}

	protected void mergeMBRs(Collection<? extends T> c) {
		Iterator<? extends T> it = c.iterator();
		if (!it.hasNext()) {
			return;
		}
		if (mbr == null) {
			mbr = it.next().getMBR().clone();			
		} 
		while (it.hasNext()) {
			mbr.mergeInto(it.next().getMBR());
		} 
	}
		
	/**
	 * Appends all of the elements in the specified collection to the end of this list, 
	 * in the order that they are returned by the specified collection's Iterator. 
	 * The behavior of this operation is undefined if the specified collection is modified 
	 * while the operation is in progress. (This implies that the behavior of this call is 
	 * undefined if the specified collection is this list, and this list is nonempty.) 
	 * @param c collection containing elements to be added to this list 
	 * @return true if this list changed as a result of the call 
	 */
	public boolean addAll(Collection<? extends T> c) {
		mergeMBRs(c);
		return super.addAll(c);
	}
	
	/**
	 * Inserts all of the elements in the specified collection into this list, 
	 * starting at the specified position. Shifts the element currently at that 
	 * position (if any) and any subsequent elements to the right (increases their indices). 
	 * The new elements will appear in the list in the order that they are returned by 
	 * the specified collection's iterator.
	 *  
	 * @param index index at which to insert the first element from the specified collection 
	 * @param c collection containing elements to be added to this list 
	 * @return true if this list changed as a result of the call 
	 */
	public boolean addAll(int index, Collection<? extends T> c) {
		mergeMBRs(c);
		return super.addAll(index, c);
	}
	
	/**Removes all of the elements from this list.*/
	public void clear() {
		mbr = null;
		super.clear();
	}
	
	/**
	 * Compares the specified object with this list for equality. Returns true 
	 * if and only if the specified object has the same MBR, is also a list, both lists have the same
	 * size, and all corresponding pairs of elements in the two lists are equal.
	 *  
	 *  @param o the object to be compared for equality with this list
	 *  @return is true if the specified object is equal to this list
	 */
	public boolean equals(Object o) {
		if (mbr == null && ((MbrObject) o).getMBR() != null) {
			return false;
		} else if (mbr != null && !mbr.equals(((MbrObject) o).getMBR())) {
			return false;
		}
		return super.equals(o);
	}
}
