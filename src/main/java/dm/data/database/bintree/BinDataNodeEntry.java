/*
 * Leaf entry of a binary tree that holds at most one data object together with its bounding
 * rectangle. The constructors either take the rectangle from the object or accept one given
 * explicitly. add and updateMBR re-read the rectangle from the object, while addOnly swaps the
 * object and leaves the stored rectangle as it was.
 */
package dm.data.database.bintree;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * Entry holding a single data object. 
 * add() replaces the stored object by a new one.
 * 
 */

public class BinDataNodeEntry<T extends DataObject & MbrObject> extends BinNodeEntry<T>{


	private static final long serialVersionUID = 2073321987897897409L;

	private final static Logger log = Logger.getLogger(BinDataNodeEntry.class.getName()); 
    
    private T obj = null;
            
    public BinDataNodeEntry(BinNode<T> parent) { 
    	super(parent); 
    	log.finer("Attention: initializing empty DataNodeEntry");
    }
    
    public BinDataNodeEntry(BinNode<T> parent, T obj) {
        super(parent);
        this.obj = obj;
        this.mbr = obj.getMBR();
    }

    public BinDataNodeEntry(BinTree<T> tree, T obj) {
        super(tree); 
        this.obj = obj;
        this.mbr = obj.getMBR();
    }
    
    /**
     * The given rectangle is stored as is and may differ from obj.getMBR().
     */
    public BinDataNodeEntry(BinNode<T> parent, T obj, MBR mbr) { 
        super(parent, mbr);
        this.obj = obj;
    }
    
    public BinDataNodeEntry(BinTree<T> tree, T obj, MBR mbr){ 
    	super(tree, mbr);
    	this.obj = obj;
    }
    
    @Override
    public void add(T obj){
    	if(obj != null && this.obj != null)
    		log.finer("Replacing DataNodeEntry object '"+this.obj.getPrimaryKey()+"' by '"+obj.getPrimaryKey()+"'");
    	// The rectangle is refreshed before the object is swapped, so the entry's bounds follow
    	// the new object.
    	this.mbr = obj.getMBR();
    	this.obj = obj;
    }
    
    /**
     * sets the object without also adapting the DN mbr 
     * @param obj
     */
    @Override
    public void addOnly(T obj){
    	if(obj != null && this.obj != null)
    		log.finer("Replacing DataNodeEntry object '"+this.obj.getPrimaryKey()+"' by '"+obj.getPrimaryKey()+"'");
    	this.obj = obj;
    }
    
    public final T getObj(){ return obj; }

	@Override
	public void updateMBR() {
		this.mbr = obj.getMBR();
	}

	@Override
	public boolean isDataEntry(){ return true; }
	
	@Override
	public int remove(T obj){ 
		// The comparison is by reference, so an equal but distinct object is rejected.
		if(obj != this.obj) throw new NoSuchElementException("Data object \'\'"+obj.toString()+"\'\'\n\tcannot be removed from this data node containing\n\t\'\'" + this.obj.toString() + "\'\'");
		// A match leaves the stored object in place.
		return 0;
	}
    
}
