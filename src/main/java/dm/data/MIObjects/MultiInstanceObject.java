package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The class implements a complex DataObject which is composed of several {@link DataObject}s (called
 * <i>instances</i> of the multi instance object.
 *
 * A multi instance object X is equal to another object Y if for each element \(y \in Y\) there exists an
 * element \(x \in X\) with \(x \simeq y\).
 *
 * @param <T> Type of instances contained within this multi instance object.
 */
public class MultiInstanceObject<T extends DataObject>
	implements DataObject,Serializable,Collection<T> {
	
	private static final long serialVersionUID = 2L;
	
	double weight = 1.0;
	String name;
	int classNr;
	List<T> instances;
	
	/**
	 * Creates a MultiInstanceObject without name, with class number 0
	 * and no instances
	 */
	public MultiInstanceObject() {
		this(new ArrayList<T>(),null);
	}

	/**
	 * Creates a 0-class MultiInstance-Object with given name and instances.
	 * If the instances vector contains at least one element, the class is
	 * taken from the first element within the vector; otherwise the MIO
	 * gets class 0.
	 * @param inst The instances for the MI-Object
	 * @param key Name for the multi instance object.
	 */
	public MultiInstanceObject(Collection<T> inst,String key) {
		this(inst,key,0);
		if (inst.size() != 0) classNr = inst.iterator().next().getClassNr();
	}
	
	/**
	 * Creates a MultiInstanceObject with given instances and given class
	 * @param inst The instances for the MI Object
	 * @param key Name for the multi instance object.
	 * @param classNr The class number for this object
	 */
	public MultiInstanceObject(Collection<T> inst,String key,int classNr) {
		setInstances(inst);
		name = key;
		this.classNr = classNr;
	}
	
	/* (non-Javadoc)
	 * @see dm.data.DataObject#getPrimaryKey()
	 */
	@Override
	public String getPrimaryKey() {
		return name;
	}

	@Override
	public boolean equal(DataObject d) {
		MultiInstanceObject<T> other = null;
		try {
			other = (MultiInstanceObject<T>)d;
		} catch(ClassCastException e) {
			return false;
		}
		
		for (DataObject aktObj1:other.instances) {
			Iterator<T> iter=this.instances.iterator();
			boolean found=false;
			while (iter.hasNext()) {
				DataObject aktObj2=iter.next();
				if (aktObj1.equal(aktObj2)) found=true;
			}
			if (!found) return false;
		}
		return true;
	}

	/**
	 * Returns the list with multiple instances of s single object
	 * @return all Instances of this Object
	 */
	public List<T> instances() {
		return instances;
	}
	
	/* (non-Javadoc)
	 * @see dm.data.DataObject#setWeight(double)
	 */
	@Override
	public void setWeight(double w) {
		weight = w;
	}
	
	/* (non-Javadoc)
	 * @see dm.data.DataObject#getWeight()
	 */
	@Override
	public double getWeight() {
		return weight;
	}

	/* (non-Javadoc)
	 * @see dm.data.DataObject#setPrimaryKey(java.lang.String)
	 */
	@Override
	public void setPrimaryKey(String newId) {
		name = newId;
	}

	public void setInstances(Collection<T> v) {
		if (v instanceof ArrayList<?>) instances = (ArrayList<T>)v;
		else instances = new ArrayList<T>(v);
	}

	/**
	 * Returns the class number of the multi instance object
	 * @return The class of the MI Object
	 */
	@Override
	public int getClassNr() {
		return classNr;
	}
	
	/**
	 * Sets the class number the MI Object
	 */
	public void setClassNr(int classNr) {
		this.classNr = classNr;
	}
	
	@Override
	public Iterator<T> iterator() {
		return instances.iterator();
	}
	
	
	/**
	 * Collects the instances of all multi instance objects of the given database
	 * into one sequential database using the instance distance measure.
	 * @param <T> Type of database objects
	 * @param db The database to be resolved
	 * @return A SequDataBase containing all instances
	 */
	public static <T extends DataObject> SequDB<T> resolveDB(Database<MultiInstanceObject<T>> db) {
		SequDB<T> resolvedDB = new SequDB<T>(((MIDistanceMeasure)db.getDistanceMeasure()).getInstanceDistance());
		//for each object in in db
		Iterator<MultiInstanceObject<T>> iter = db.objectIterator();
		while(iter.hasNext()) {
			MultiInstanceObject<T> mi = iter.next();
			//for each instance within the object
			Iterator<T> insIter = mi.instances().iterator();
			while(insIter.hasNext()) {
				T obj = insIter.next();
				resolvedDB.insert(obj);
			}
		}
		return resolvedDB;
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#size()
	 */
	@Override
	public int size() {
		return instances.size();
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return instances.isEmpty();
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#toArray()
	 */
	@Override
	public Object[] toArray() {
		return instances.toArray();
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#toArray(T[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		return instances.toArray(a);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#add(java.lang.Object)
	 */
	@Override
	public boolean add(T e) {
		return instances.add(e);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		return instances.retainAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		return instances.removeAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		return instances.remove(o);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		return instances.containsAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#clear()
	 */
	@Override
	public void clear() {
		instances.clear();
	}

	/* (non-Javadoc)
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends T> c) {
		return instances.addAll(c);	}
	
}
