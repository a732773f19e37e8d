package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.database.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Implements a data base which is a MultiInstanceObject; that means that a multi instance
 * object contains a whole data base with all respective instances.
 *
 * @param <T> Type of instances of MultiInstanceObject
 * @param <D> Type of database containing type T
 */
public class MultiInstanceIndex<T extends DataObject,D extends Database<T>> 
	extends MultiInstanceObject<T> {
	
	private static final long serialVersionUID = -734854457021404121L;
	protected D db;
	
	public MultiInstanceIndex(MultiInstanceObject<T> mio,D emptyDatabase) {
		this(mio.instances(),mio.getPrimaryKey(),mio.getClassNr(),emptyDatabase);
	}
	
	public MultiInstanceIndex(Collection<T> inst,String key,int classNr,D emptyDatabase) {
		super(inst,key,classNr);
		db=emptyDatabase;
		if (emptyDatabase.getCount()!=0) throw new IllegalArgumentException("The empty database is not empty; use another contructor.");
		initIndex();
	}
	
	public MultiInstanceIndex(String key, int classNr,D database) {
		super(new ArrayList<T>(), key, classNr);
		db=database;
		initInstances();
	}
	
	public void initIndex() {
		for (T inst: instances) {
			db.insert(inst);
		}
	}
	
	private void initInstances() {
		Iterator<T> iter=db.objectIterator();
		while (iter.hasNext()) {
			instances.add(iter.next());
		}
	}
	
	public D getDB() {
		return db;
	}
	
	public void setDB(D database) {
		db=database;
		if (database.getCount()==0&&instances.size()!=0) {
			initIndex();
		}
		else {
			initInstances();
		}
	}
	
}
