/*
 * A node of a main-memory tree that holds data objects either as a list of leaf entries (a data
 * node) or as a map from an encoding of each object relative to this node's MBR to child entries
 * (a directory node). Adding an object walks down by that encoding; when a data node holds more
 * than the tree's maxEntries leaves, split turns the leaf list into child entries keyed by
 * encoding, or marks the node as a supernode that may keep growing. The node's MBR lives in
 * parentEntry, and the shared BinTree's depth is raised whenever a node at the current deepest
 * level gains children. Removal walks down the same way and reports the remaining local size,
 * negated when the MBR changed.
 */
package dm.data.database.bintree;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.featureVector.properties.LargeProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * This is a special purpose main-memory R-Tree/M-Tree hybrid. The mbr of a node is represented
 * by the mbr of its entry, always accesible via getMBR() thanks to the parentEntry.getMBR call. 
 * Nodes contain and maintain their entries, similar to the M-Tree.
 * 
 */

public class BinNode<T extends DataObject & MbrObject> implements MbrObject {

	private static final long serialVersionUID = 8333104095388910327L;

	private final static Logger log = Logger.getLogger(BinNode.class.getName()); 
	
		
	/**
	 * Shared with the whole tree; split reads maxEntries, maxDepth and recursiveSplits from it and
	 * increments its depth field.
	 */
	private BinTree<T> tree;
	
	/**
	 * the entry pointing to this node; it holds this node's mbr
	 */
	private BinNodeEntry<T> parentEntry;
	
	/**
	 * The number of these properties steers the divisions for the children
	 */
	private Map<LargeProperties,BinNodeEntry<T>> children = null;
	/**
	 * Non-null only while this is a data node; split sets it to null once children exist, so at
	 * most one of leaves and children is in use.
	 */
	private LinkedList<BinDataNodeEntry<T>> leaves = null;
    
    
    /**
     * A supernode is a data node allowed to hold more than maxEntries leaves, either because all
     * leaves share one encoding or because maxDepth was reached.
     */
    private boolean isSuperNode = false;
    /**
     * The single encoding shared by all leaves of a supernode; it stays null when the supernode
     * was created at maxDepth, where split returns before reading it.
     */
    private LargeProperties superNodeProperties = null;
    
    /** have mbr adapted to new objects right away, *or later* 
     * so far, this is *always* true
     */
    private boolean mbrAdaption = true;
    /**
     * Counts splits in a row in which every leaf fell into one encoding; it is handed to the
     * single new child entry and reset to 0 after this node has split.
     */
    private int recursiveSplits = 0;
    
    private int depth = 0;
    
    /**
     * Counts objects anywhere below this node, not just local entries; add increments it before
     * descending and remove decrements it.
     */
    private int numElements = 0;
    
    /**
     * Starts as an empty data node; children stays null until the first split.
     */
    public BinNode(BinNodeEntry<T> entry){
    	parentEntry = entry;
        tree = entry.getTree(); 
        leaves = new LinkedList<BinDataNodeEntry<T>>();
    }

    @Override
    public MBR getMBR() {
    	return parentEntry.getMBR();
    }
    
    
    public BinTree<T> getTree(){ return tree; }
    
    public final int getDepth(){ return depth; }
    
    public final void setDepth(int depth){ 
    	log.finest("setting "+(isDataNode()?"data":"directory")+" node depth from "+this.depth+" to "+depth);
    	this.depth = depth;
    }
    
    /**
     * @param obj
     */
    public void add(T obj){
    	numElements++;
    	log.finest("adding object " + obj.getPrimaryKey());
    	if(isDataNode()){
    		leaves.add(new BinDataNodeEntry<T>(this,obj));
    		if(leaves.size() > getTree().maxEntries) split();
    	}else{
    		// The encoding depends on this node's current MBR, so the same object can map to a
    		// different child after the MBR changes.
    		LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), obj);
    		BinNodeEntry<T> entry = children.get(lp);
    		if(entry == null){
    			
    			// With mbrAdaption the new entry gets no MBR up front; otherwise its MBR is
    			// derived from the encoding and this node's MBR.
    			if(mbrAdaption){
    				entry = new BinNodeEntry<T>(this);
    			}else{
    				entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
    			}
    			
    			children.put(lp,entry);
    		}
    		if(mbrAdaption) entry.add(obj);
    		else entry.addOnly(obj);
    	}
    	log.finest("done adding " + obj.getPrimaryKey());
    }
    
	/**
	 * adds a DataNodeEntry directly, to retain old ones 
	 * 
	 * and, to be sure, this means we'll split nodes if necessary
	 * 
	 * @param obj
	 */
    public void add(BinDataNodeEntry<T> obj){
    	numElements++;
    	log.finest("adding data node for " + obj.getObj().getPrimaryKey());
    	if(isDataNode()){
    		leaves.add(obj);
    		// Re-parents the reused entry so it points at its new holding node.
    		obj.setParent(this);
    		if(leaves.size() > getTree().maxEntries) split();
    	}else{
    		LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), obj);
    		BinNodeEntry<T> entry = children.get(lp);
    		if(entry == null){
    			if(mbrAdaption){
    				entry = new BinNodeEntry<T>(this);
    			}else{
    				entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
    			}
    			
    			children.put(lp,entry);
    		}
    		if(mbrAdaption) entry.add(obj);
    		else entry.addOnly(obj);
    			
    	}
    	
    }
    
    /**
     * Same split as split() but without the maxDepth and recursive-split limits: whenever all
     * leaves share one encoding the node becomes a supernode.
     */
    protected void splitOld(){ 
    	log.finest("splitting node of size "+getSize());
    	if(isSuperNode){
    		// Only the newest leaf is checked, since every older leaf in a supernode already
    		// shares superNodeProperties.
    		LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), leaves.getLast());
    		if(superNodeProperties.equals(lp)){
    			log.finest("maintaining supernode of size "+getSize());
    			return;
    		}else{
    			log.finest("resolving supernode");
    			

    			// A node at the deepest level gaining children makes the tree one level deeper.
    			if(depth >= tree.depth){
    				log.finest("raising depth of tree from "+tree.depth+" to " + depth+"+1");
    				assert tree.depth == depth : "depth: "+depth+", td: "+tree.depth;
    				tree.depth++;
    			}


    			
    			children = new HashMap<LargeProperties,BinNodeEntry<T>>(tree.getDim());
    			
    			assert lp.getSize() == tree.dim;
    			
    			BinNodeEntry<T> entry;
    			if(mbrAdaption){
    				entry = new BinNodeEntry<T>(this);
    			}else{
    				entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
    			}
    			
    			children.put(lp, entry);
    			
    			// The newest leaf goes to its own child, and all remaining leaves go to a second
    			// child keyed by the old shared encoding.
    			if(mbrAdaption) entry.add(leaves.removeLast());
    			else entry.addOnly(leaves.removeLast());
    			
    			log.finest("\tdone with last to "+lp.toString()+", rest to "+superNodeProperties.toString()+" equals: " + (superNodeProperties.equals(lp)));
    			
    			if(mbrAdaption){
    				entry = new BinNodeEntry<T>(this);
    			}else{
    				entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(superNodeProperties, getMBR()));
    			}
    			
    			children.put(superNodeProperties, entry);

    			Iterator<BinDataNodeEntry<T>> leaveIt = leaves.iterator();
    			while(leaveIt.hasNext()){
    				log.finest("\tnext SNsplit");
    				if(mbrAdaption) entry.add(leaveIt.next());
    				else entry.addOnly(leaveIt.next());
    			}
    			
    			isSuperNode = false;
    			superNodeProperties = null;
    		}

    	}else{
        	children = new HashMap<LargeProperties,BinNodeEntry<T>>(tree.getDim());
        	LinkedList<LargeProperties> lpList = new LinkedList<LargeProperties>();
    		Set<LargeProperties> lps = new HashSet<LargeProperties>();
    		Iterator<BinDataNodeEntry<T>> leaveIt = leaves.iterator();
    		while(leaveIt.hasNext()){
    			BinDataNodeEntry<T> obj = leaveIt.next();
    			LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), obj);
    			lps.add(lp);
    			lpList.add(lp);
    		}
    		
    		// All leaves share one encoding, so splitting would produce a single child with the
    		// same overflow; the node keeps its leaves instead.
    		if(lps.size() == 1){
    			isSuperNode = true;
    			children = null;
    			superNodeProperties = lpList.getFirst();
    			log.finest("turning to supernode of size "+getSize());
    			return;
    		}else{
    			
    			if(depth >= tree.depth){
    				log.finest("raising depth of tree from "+tree.depth+" to " + depth+"+1");
    				assert tree.depth == depth : "depth: "+depth+", td: "+tree.depth;
    				tree.depth++;
    			}


    			assert leaves.size() == lpList.size();
    			
    			Iterator<BinDataNodeEntry<T>> leaveIt1 = leaves.iterator();
    			Iterator<LargeProperties> it = lpList.iterator();
    			while(it.hasNext()){
    				LargeProperties lp = it.next();
    				log.finest("\tnext re-ordered split object to "+lp.toString());
    				BinNodeEntry<T> entry = children.get(lp);
    				if(entry == null){
    					if(mbrAdaption){
    						entry = new BinNodeEntry<T>(this);
    					}else{
    						entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
    					}
    					children.put(lp, entry);
    				}
    				if(mbrAdaption) entry.add(leaveIt1.next());
    				else entry.addOnly(leaveIt1.next());
    			}
    			assert !leaveIt1.hasNext();
    		}
    	}
    	leaves = null;
    	log.finest("split successful => size "+getSize());
    }
    
    /**
     * Possible outcomes: stay a leaf list at maxDepth, keep or resolve a supernode, become a
     * supernode, push all leaves into one child entry, or spread leaves over several child
     * entries. Only the paths that create children fall through to the end, which sets leaves to
     * null.
     */
    protected void split(){
    	
    	// A maxDepth of 0 or less means no depth limit here; at the limit the node becomes a
    	// supernode without an encoding and keeps its leaves.
    	if((getTree().maxDepth > 0) && (depth == getTree().maxDepth)){
    		if(!isSuperNode) log.finest("Turning to supernode at maxDepth="+depth);
    		isSuperNode = true;
    		return;
    	}
    	assert recursiveSplits <= getTree().recursiveSplits : "rs: "+recursiveSplits+", t.rs: "+getTree().recursiveSplits;
    	log.finest("splitting node of size "+getSize());
    	if(isSuperNode){
    		assert (getTree().maxDepth < 0) || (depth == getTree().maxDepth);
    		// Only the newest leaf needs checking, since all older leaves share
    		// superNodeProperties.
    		LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), leaves.getLast());
    		if(superNodeProperties.equals(lp)){
    			log.finest("maintaining supernode of size "+getSize());
    			return;
    		}else{
    			log.finest("resolving supernode");
    			

    			// The assertion holds the rule that no node is deeper than the tree's recorded
    			// depth.
    			if(depth >= tree.depth){
    				log.finest("raising depth of tree from "+tree.depth+" to " + depth+"+1");
    				assert tree.depth == depth : "depth: "+depth+", td: "+tree.depth;
    				tree.depth++;
    			}


    			
    			children = new HashMap<LargeProperties,BinNodeEntry<T>>(tree.getDim());
    			
    			assert lp.getSize() == tree.dim;
    			
    			BinNodeEntry<T> entry;
    			if(mbrAdaption){
    				entry = new BinNodeEntry<T>(this);
    			}else{
    				entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
    			}
    			
    			children.put(lp, entry);
    			
    			// The newest leaf goes to its own child, and the rest go to the child for the old
    			// shared encoding; after this the node is an ordinary directory node.
    			if(mbrAdaption) entry.add(leaves.removeLast());
    			else entry.addOnly(leaves.removeLast());
    			
    			log.finest("\tdone with last to "+lp.toString()+", rest to "+superNodeProperties.toString()+" equals: " + (superNodeProperties.equals(lp)));
    			
    			if(mbrAdaption){
    				entry = new BinNodeEntry<T>(this);
    			}else{
    				entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(superNodeProperties, getMBR()));
    			}
    			
    			children.put(superNodeProperties, entry);

    			Iterator<BinDataNodeEntry<T>> leaveIt = leaves.iterator();
    			while(leaveIt.hasNext()){
    				log.finest("\tnext SNsplit");
    				if(mbrAdaption) entry.add(leaveIt.next());
    				else entry.addOnly(leaveIt.next());
    			}
    			
    			isSuperNode = false;
    			superNodeProperties = null;
    		}

    	}else{
        	// lpList keeps one encoding per leaf in leaf order, so it can be walked side by side
        	// with leaves; lps holds only the distinct ones.
        	children = new HashMap<LargeProperties,BinNodeEntry<T>>(tree.getDim());
        	LinkedList<LargeProperties> lpList = new LinkedList<LargeProperties>();
    		Set<LargeProperties> lps = new HashSet<LargeProperties>();
    		Iterator<BinDataNodeEntry<T>> leaveIt = leaves.iterator();
    		while(leaveIt.hasNext()){
    			BinDataNodeEntry<T> obj = leaveIt.next();
    			LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), obj);
    			lps.add(lp);
    			lpList.add(lp);
    		}
    		
    		// Becomes a supernode only when all leaves share one encoding, the recursive-split
    		// budget is used up, and no maxDepth is set. Example with tree recursiveSplits 2: a
    		// node at 0 splits into one child given 1, that child later splits into one child
    		// given 2, and that grandchild becomes a supernode on overflow.
    		if( (lps.size() == 1) && (recursiveSplits == getTree().recursiveSplits) && (getTree().maxDepth < 0)){
    			isSuperNode = true;
    			children = null;
    			superNodeProperties = lpList.getFirst();
    			log.finest("turning to supernode of size "+getSize());
    			return;
    		}else{
    			
    			if(depth >= tree.depth){
    				log.finest("raising depth of tree from "+tree.depth+" to " + depth+"+1");
    				assert tree.depth == depth : "depth: "+depth+", td: "+tree.depth;
    				tree.depth++;
    			}


    			// All leaves share one encoding but splitting goes on, either on the
    			// recursive-split budget or, with a maxDepth set, until maxDepth is reached.
    			if(lps.size() == 1){
    				if(recursiveSplits<getTree().recursiveSplits){
    					recursiveSplits++;
    					log.finest("recursive split ("+recursiveSplits+" of "+getTree().recursiveSplits+")");
    				}else{
    					assert depth <= getTree().maxDepth : depth+", "+getTree().maxDepth;
    					log.finest("splitting 'til maxDepth ("+depth+" to "+getTree().maxDepth+")");
    				}
    				// the single encoding shared by all leaves
    				LargeProperties lp = lps.iterator().next();
    				
					BinNodeEntry<T> entry;
					if(mbrAdaption){
						entry = new BinNodeEntry<T>(this);
					}else{
						entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
					}
					// The count is set before the leaves move in, so a split they trigger in the
					// child already sees it.
					entry.setRecursiveSplits(recursiveSplits);
					children.put(lp, entry);
	    			Iterator<BinDataNodeEntry<T>> leaveIt1 = leaves.iterator();
					while(leaveIt1.hasNext()){
						if(mbrAdaption) entry.add(leaveIt1.next());
						else entry.addOnly(leaveIt1.next());
					}
    			}else{

        			assert leaves.size() == lpList.size();

        			// Both iterators advance together, so each leaf goes to the child for the
        			// encoding computed for it.
        			Iterator<BinDataNodeEntry<T>> leaveIt1 = leaves.iterator();
        			Iterator<LargeProperties> it = lpList.iterator();
        			while(it.hasNext()){
        				LargeProperties lp = it.next();
        				log.finest("\tnext re-ordered split object to "+lp.toString());
        				BinNodeEntry<T> entry = children.get(lp);
        				if(entry == null){
        					if(mbrAdaption){
        						entry = new BinNodeEntry<T>(this);
        					}else{
        						entry = new BinNodeEntry<T>(this, BinTreeUtil.calculateMBR(lp, getMBR()));
        					}
        					children.put(lp, entry);
        				}
            			if(mbrAdaption) entry.add(leaveIt1.next());
            			else entry.addOnly(leaveIt1.next());
        			}
        			assert !leaveIt1.hasNext();
    			}
    		}
    	}
    	// Reset here because the count belongs to the new child now, not to this directory node.
    	recursiveSplits = 0;
    	leaves = null;
    	log.finest("split successful => size "+getSize());
    }

    
    /**
     * @return <code>Iterator</code> over the child entries, which are mbr-comparable
     */
    public Iterator getChildIterator(){
        Iterator childrenIt;
        
        if(children == null){
        	childrenIt = leaves.iterator();
        }else{
        	childrenIt = children.values().iterator();
        	assert leaves == null;
        }
        return childrenIt;
    }
    
    
    /**
     * iterates over the child entries in the order of their encodings
     * 
     * @return
     */
    public Iterator getZOrderChildIterator(){
    	if(children == null){ 
    		TreeMap<LargeProperties,List<BinDataNodeEntry<T>>> lpOrder = new TreeMap<LargeProperties,List<BinDataNodeEntry<T>>>();
    		
    		Iterator<BinDataNodeEntry<T>> it = leaves.iterator();
    		while(it.hasNext()){
    			BinDataNodeEntry<T> dn = it.next();
    			LargeProperties lp = BinTreeUtil.getLargePropertyEncoding(getMBR(), dn);
    			List<BinDataNodeEntry<T>> entries = lpOrder.get(lp);
    			if(entries == null){
    				entries = new ArrayList<BinDataNodeEntry<T>>();
    				lpOrder.put(lp, entries);
    			}
    			entries.add(dn);
    		}
    		
			return new Iterator<BinNodeEntry<T>>(){
				
				private Iterator<Map.Entry<LargeProperties, List<BinDataNodeEntry<T>>>> eIt;
				private List<BinDataNodeEntry<T>> current;
				private int pos;
				
				{
					eIt = lpOrder.entrySet().iterator();
					// With no leaves, current is null and hasNext is false from the start; each
					// group list has at least one element, since a list is created only when a
					// leaf is added to it.
					current = eIt.hasNext() ? eIt.next().getValue() : null;
					pos = 0;
				}
				
				public boolean hasNext() {
					if(current == null || pos >= current.size()) return false;
					return true;
				}

				public BinNodeEntry<T> next() throws NoSuchElementException{
					BinNodeEntry<T> ret = current.get(pos);
					pos++;
					// Moving to the next group as soon as one is used up lets hasNext check only
					// the current group.
					if(pos == current.size()){
						if(eIt.hasNext()) current = eIt.next().getValue();
						else current = null;
						pos = 0;
					}
					return ret;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
    			
    		};
    		
    	}else{
    		
    		// bit arrays are in ascending order
    		LargeProperties[] lpOrder = new LargeProperties[children.size()];
    		// A copy of the keys taken now; children added later are not visited.
    		children.keySet().toArray(lpOrder);
    		Arrays.sort(lpOrder);
        	
    		return new Iterator<BinNodeEntry<T>>(){
    			
    			private int currentLPI = 0;
    			
    			public boolean hasNext() {
    				if(currentLPI < lpOrder.length) return true;
    				return false;
    			}

    			public BinNodeEntry<T> next() throws NoSuchElementException{
    				return children.get(lpOrder[currentLPI++]);
    			}

    			public void remove() {
    				throw new UnsupportedOperationException();
    			}
        	};
    	}
    }
    
    /**
     * Union of all child MBRs: starts from clone() of the first child's MBR and merges the others
     * into it; an empty node throws.
     */
    public MBR calculateMBR(){
        Iterator childrenIt = getChildIterator();
        
        if(!childrenIt.hasNext()){
        	throw new RuntimeException("this BinNode is completely empty, when it really should not");
        }
        
        MBR mbr = ((BinNodeEntry<T>) childrenIt.next()).getMBR().clone();
        
        while (childrenIt.hasNext())  mbr.mergeInto(((BinNodeEntry<T>) childrenIt.next()).getMBR());            
        
        return mbr;
    }
    
    /**
     * Decided only by children being null, so supernodes and nodes at maxDepth count as data
     * nodes.
     */
    public boolean isDataNode(){
    	if(children == null){
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Number of local entries (leaves or child entries), not the number of objects below, which
	 * getNumElements returns.
	 */
	public int getSize(){ return (children == null)?leaves.size():children.size(); }
	
	public BinNodeEntry<T> getChild(LargeProperties lp)throws IllegalArgumentException{ 
		if(isDataNode()) throw new IllegalArgumentException("Data nodes are not encoded in Bits (well internally ...)");
		return children.get(lp); 
	}
	
	public final boolean isSuperNode(){ return isSuperNode; }
	
	/**
	 * Asks each child or leaf entry to update its own MBR; this node's own MBR is not recomputed
	 * here.
	 */
	public void updateMBR(){
		Iterator childIt = getChildIterator();
		while(childIt.hasNext()) ((BinNodeEntry<T>)childIt.next()).updateMBR();
	}


	public BinNodeEntry<T> getEntry(){ return parentEntry; }


	public final int getRecursiveSplits() {
		return recursiveSplits;
	}

	public final void setRecursiveSplits(int recursiveSplits) {
		this.recursiveSplits = recursiveSplits;
	}
	
	@Override
	public String toString(){
		return "node of "+tree.toString(parentEntry, 1);
	}


	public final int getNumElements() { return numElements; }


	/**
	 * returns +/- the number of local entries after deleting the object from this branch
	 * where the sign tells whether or not the MBR has changed
	 * @param obj
	 * @return +/- #entries after remove
	 */
	@SuppressWarnings("unchecked")
	public int remove(T obj) {
		boolean removed = false;
		boolean mbrChanges = false;

		if(!isDataNode()){
			if(!mbrAdaption){
				throw new UnsupportedOperationException("So far, mbrs are always adapted after the tree has been contructed.\nIt might be worth to store 2 mbrs per node (adapted + not adapted)");
			}else{
				Iterator<Map.Entry<LargeProperties, BinNodeEntry<T>>> it = this.children.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<LargeProperties, BinNodeEntry<T>> child = it.next();
					BinNodeEntry<T> entry = child.getValue();
					// Objects are matched by reference, not by equals.
					if(entry.isDataEntry() && ((BinDataNodeEntry<T>)entry).getObj() == obj){
						it.remove();
						removed = true;
						mbrChanges = true;
						break;
					}else if(!entry.isDataEntry() && entry.getMBR().contains(obj.getMBR())){
						int hasChanged = entry.remove(obj);
						removed = true;
						if(hasChanged < 0) mbrChanges = true;
						break;
					}
				}
			}
		}else{//data node
			Iterator<BinDataNodeEntry<T>> it = this.leaves.iterator();
			while(it.hasNext()){
				BinDataNodeEntry<T> entry = it.next();
				if(entry.getObj() == obj){
					it.remove();
					removed = true;
					mbrChanges = true;
					break;
				}
			}
		}
		
		// Thrown when nothing was removed at this level; the element count is left unchanged in
		// that case.
		if(!removed) throw new NoSuchElementException("Data object \'\'"+obj.toString()+"\'\'\n\tcannot be removed from\n\t\'\'" + toString() + "\'\'");
		this.numElements--;
		
		// A supernode that shrinks back to the limit becomes an ordinary data node again; with
		// maxEntries 4, a supernode going from 5 leaves to 4.
		if(isSuperNode() && getSize() == getTree().maxEntries){
			isSuperNode = false;
			superNodeProperties = null;
		}
		
		// Returns before calculateMBR, which would throw on an empty node; a 0 carries no sign, so
		// it does not tell whether the MBR changed.
		if(numElements == 0){ 
			assert getSize() == 0;
			return 0;
		}
		
		// The MBR is recomputed only when an entry left this node directly or a child reported a
		// changed MBR.
		if(mbrChanges){
			MBR mbrHasChanged = calculateMBR();
			if(!getMBR().equals(mbrHasChanged)){
				this.parentEntry.setMBR(mbrHasChanged);
				// Example: 3 entries left and a smaller MBR gives -3; an unchanged MBR gives 3.
				return -getSize();
			}
		}
		
		return getSize();
	}
    
}
