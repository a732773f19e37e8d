/*
 * Tree entry that keeps a bounding box (MBR) and, unless it is a BinDataNodeEntry, owns a child
 * BinNode one level deeper than its parent node. An entry built from a parent node takes the
 * parent's tree and depth. An entry built from a BinTree has no parent and acts as the root. The
 * add methods widen the box before passing the object to the child node, while the addOnly methods
 * pass it on without touching the box.
 */
package dm.data.database.bintree;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

public class BinNodeEntry<T extends DataObject & MbrObject> implements MbrObject {
	private static final long serialVersionUID = -2031285468000728104L;
    private BinTree<T> tree;
    private BinNode<T> node;
    private BinNode<T> parent;
    protected MBR mbr = null;
    
    
    /**
     * Split count that setRecursiveSplits also pushes into the child node.
     */
    private int recursiveSplits = 0;
    
    

    public BinNodeEntry(BinNode<T> parent) {
        this.parent = parent;
        // The check runs before parent is dereferenced, so a null parent raises
        // IllegalArgumentException instead of NullPointerException.
        if(parent == null) {
            throw new IllegalArgumentException("Cannot create a new node from nothing");
        }
        this.tree = parent.getTree();
        // Data entries get no child node, so node stays null for them.
        if(this instanceof BinDataNodeEntry) {
            this.node = null;
        } else {
            this.node = new BinNode<T>(this);
            this.node.setDepth(parent.getDepth() + 1);
        }
    }
    
	public BinNodeEntry(BinTree<T> tree) {
        this.parent = null;
        this.tree = tree;
        // A root entry must own a child node, so a data entry is refused here.
        if(this instanceof BinDataNodeEntry) {
            throw new IllegalArgumentException("cannot initialize a BinTree with a data node");
        } else {
        	node = new BinNode<T>(this);
        }
    }

    public BinNodeEntry(BinNode<T> parent, MBR mbr) {
       this(parent);
       this.mbr = mbr;
    }
    
    public BinNodeEntry(BinTree<T> tree, MBR mbr) {
    	this(tree);
    	this.mbr = mbr;
    }
    
    
	public MBR getMBR() {
        return mbr;
    }

    public void setMBR(MBR mbr) {
        this.mbr = mbr;
    }

    public final BinTree<T> getTree() {
        return tree;
    }

    public final void setTree(BinTree<T> tree) {
        this.tree = tree;
    }
    
	public final BinNode<T> getNode() {
        return node;
    }

    public final void setNode(BinNode<T> node) {
        this.node = node;
    }
    
    public final BinNode<T> getParent() {
        return parent;
    }

    public final void setParent(BinNode<T> parent) {
        this.parent = parent;
        // When a child node exists, parent must be non-null, because its depth is read to keep the
        // child exactly one level deeper.
        if(node != null) {
            node.setDepth(parent.getDepth() + 1);
        }
    }

    /**
     * The child node's boxes are refreshed first and this entry's box is then recomputed from
     * them; with no child node the box is left unchanged.
     */
    protected void updateMBR() {
        if(node != null) {
            node.updateMBR();
            mbr = node.calculateMBR();
        }
    }

    public void add(T obj) {
        // The first object's box is cloned, so later mergeInto calls widen this entry's own copy
        // and not the object's MBR.
        if(mbr == null) {
            mbr = obj.getMBR().clone();
        } else {
            mbr.mergeInto(obj.getMBR());
        }
        node.add(obj);
    }
    
    public void add(BinDataNodeEntry<T> obj) {
        if(this instanceof BinDataNodeEntry) {
            throw new IllegalArgumentException("DataNodeEntries cannot be merged with one another");
        }

        if(mbr == null) {
            mbr = obj.getMBR().clone();
        } else {
            mbr.mergeInto(obj.getMBR());
        }
        node.add(obj);
    }
    
    /**
     * Unlike add, the box is left as is, so it covers obj only if it already did or after a later
     * updateMBR.
     */
    public void addOnly(T obj) {
		node.add(obj);
	}
	
	public void addOnly(BinDataNodeEntry<T> obj) {
	    if(this instanceof BinDataNodeEntry) {
	        throw new IllegalArgumentException("DataNodeEntries cannot be merged with one another");
	    }
	    node.add(obj);
	}



	public boolean isDataEntry() {
        return false;
    }
    
    public final int getRecursiveSplits() {
		return recursiveSplits;
	}

	public final void setRecursiveSplits(int recursiveSplits) {
		this.recursiveSplits = recursiveSplits;
		node.setRecursiveSplits(recursiveSplits);
	}

	/**
	 * Equality is identity, so two entries with the same box and contents are still unequal.
	 */
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return false;
    }

    
	public String toString() {
		return tree.toString(this, 1);
	}

	/**
	 * The assert demands that the object's box lies inside this entry's box. The child node's
	 * result is returned unchanged, and this entry's box is not updated here.
	 */
	public int remove(T obj) {
        assert mbr.contains(obj.getMBR());
        int mbrHasChanged = node.remove(obj);
        return mbrHasChanged;
    }
}
