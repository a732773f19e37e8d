package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.gaussian.GaussTools;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNode;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.Node;

import java.io.IOException;
import java.util.Collection;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * An internal R-Tree node.
 */
public class GTreeDirectoryNode extends DirectoryNode  {
	

	/**
	 * Serial version uid, derived from the revision keyword.
	 */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));
	
	/**
	 * Creates a new node for the given R-tree.
	 * @param tree the R-tree for the node.
	 * @throws IOException If storage is not successful.
	 */
	public GTreeDirectoryNode(MBRTree tree) throws IOException {
		super(tree);
	}

	
	/**
	 * Returns the tree containing this node.
	 * @return the compatible tree of this node.
	 */
	@Override
	public GTree getTree() {
		// Throws ClassCastException if the node was built for a tree that is not a GTree.
		return (GTree) super.getTree();
	}
	
	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DirectoryNode#getParentEntry()
	 */
	@Override
	public GTreeDirectoryNodeEntry getParentEntry() {
		return (GTreeDirectoryNodeEntry) super.getParentEntry();
	}

	
	/**
	 * Checks whether all child nodes have set the correct parent node,
	 * i.e. this node. If one node references a different parent the
	 * function will return immediately false. If all nodes are correctly
	 * references the function will return true.
	 * @return boolean result of the test.
	 */
	private boolean parentReferencesOfChildrenOk() {
		for (DirectoryNodeEntry e : entries) {
			// Compares by identity: an equal but distinct node counts as a wrong parent.
			if (!(e.getParentNode() == this)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether all entries referencing to the same subclass of
	 * class Node.
	 */
	private boolean childTypesOk() throws IOException {
		Node firstChild = null;
		for (DirectoryNodeEntry e : entries) {
			if (firstChild == null) {
				firstChild = e.getNode();
			} else {
				// Exact class equality is required, so a subclass counts as a different type.
				if (!e.getNode().getClass().equals(firstChild.getClass())) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Adds the specified entry to this node. If an overflow occurs, this node
	 * will be split.
	 * 
	 * @param entry the entry to be added
	 * @return the entry of the new node created by a split, or null if no split occurred.
	 */
	@Override
	public DirectoryNodeEntry addDirectoryEntry(
			DirectoryNodeEntry entry) throws IOException {
		assert entry != null && entry.getParentNode() == null;
		
	    GTree tree = getTree();
	    Logger logger = tree.getLogger();

	    addChild(entry);
	    
	    // Adjust size in parent node entry
		getParentEntry().incSize();
		
	    GTreeDirectoryNodeEntry result = null;
	    
	    // On overflow, group1 moves to a new node and group2 stays here. The new node's parent
	    // entry is returned without a parent node, so the caller must insert it.
	    if (size() > tree.getMaxEntries()) {
	    	logger.info("Splitting directory node.");
	    	Distribution<DirectoryNodeEntry> dist = (Distribution<DirectoryNodeEntry>) GTreeTools.gtreeSplit(getChildEntries());

	    	// Intialize new node
	    	GTreeDirectoryNode newNode = tree.getNodeFactory().createDirectoryNode();
	    	newNode.replaceEntries(dist.getGroup1());
	    	newNode.setMBR(dist.getMBR1());
	    	newNode.update();
	    	
	    	replaceEntries(dist.getGroup2());
	    	setMBR(dist.getMBR2());
	    	
	    	result = newNode.getParentEntry();
	    }
	    
	    // Assertions
	    update();
	    assert result == null || result.getParentNode() == null;
	    assert this.parentReferencesOfChildrenOk();
	    assert this.childTypesOk();
	    assert getParentEntry().size() == size():
	    	String.format("Entry size: %d != Node size: %d", getParentEntry().size(), size());
	    assert result == null || result.size() == result.getNode().size();

	    return result;	    
	}

	
	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DirectoryNode#addDataEntry(dm.data.database.index.mbrtree.DataNodeEntry)
	 */
	@Override
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry)
			throws IOException {
		assert entry != null && entry.getParentNode() == null;
		
	    MBR newMBR = entry.getMBR();
	    // This node's MBR is widened first so it covers the entry whichever child receives it.
	    extendMBR(newMBR);
	    Node addToNode = null;

	    Collection<DirectoryNodeEntry> candidates = getChildEntries();
	    
	    // Descends through the subtree until a target node is chosen. Several exact fits push the
	    // search one level deeper instead of picking between them.
	    while (addToNode == null) {
	    
		    Stack<DirectoryNodeEntry> exactFits = new Stack<DirectoryNodeEntry>(); 
	
		    for(DirectoryNodeEntry candidate : candidates) {
		    	if(candidate.getMBR().contains(newMBR)) {
		    		exactFits.add(candidate);
		    	}
		    }
	    
		    int numberOfExactFits = exactFits.size();
		    
			if(numberOfExactFits == 1) {
		    	addToNode = exactFits.peek().getNode();
		    } else {
		    	
		    	// no exact fits
		    	if (numberOfExactFits == 0) {
		    		// Calculate MBRs hull integrals
		    		
		    		double optVolumeIncrease = Double.POSITIVE_INFINITY;
		    		DirectoryNodeEntry optCandidate = null;
		    		for (DirectoryNodeEntry candidate : candidates) {
		    			MBR candidateMBR = candidate.getMBR();
		    			MBR testMBR = candidateMBR.clone();
		    			testMBR.mergeInto(newMBR);
		    			
		    			// The cost of a candidate is how much its hull integral grows when its MBR
		    			// is widened to cover the new entry. The smallest growth wins.
		    			double volumeIncrease = 
		    				GaussTools.mbrHullIntegral(testMBR) -
		    				GaussTools.mbrHullIntegral(candidateMBR); 
		    			
		    			if (volumeIncrease < optVolumeIncrease) {
		    				optVolumeIncrease = volumeIncrease;
		    				optCandidate = candidate;
		    			}
		    		}
		    		
		    		addToNode = optCandidate.getNode();
		    		continue;
		    	
		    	// several exact fits
		    	} else {
			    	// resolve ties: a leaf fit is taken, the children of
			    	// the other fits become the next candidates
			    	candidates = new Stack<DirectoryNodeEntry>();
			    	// Any fit that is a leaf becomes the target, which ends the descent. Children
			    	// of non-leaf fits are gathered as the next level's candidates.
			    	for(DirectoryNodeEntry fit : exactFits) {
			    		Node fitNode = fit.getNode();
			    		if(fitNode.isLeaf() ) {
			    			addToNode = fitNode;
			    			continue;
			    		}
			    		candidates.addAll((Collection<? extends DirectoryNodeEntry>) fitNode.getChildEntries());
			    	}
		    	}
		    }
	    }
	    DirectoryNodeEntry newEntry = addToNode.addDataEntry(entry);
	    
	    // adjust current entry to enlarged/reduced child node
	    while(newEntry != null && addToNode != this) {
	    	addToNode = addToNode.getParentEntry().getParentNode();
	    	newEntry = ((DirectoryNode) addToNode).addDirectoryEntry(newEntry);
	    }

	    update();
	    assert newEntry == null || newEntry.getParentNode() == null;
	    assert this.parentReferencesOfChildrenOk();
	    assert this.childTypesOk();
	    
	    return newEntry;
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DirectoryNode#replaceEntries(java.util.Collection)
	 */
	@Override
	public void replaceEntries(Collection<DirectoryNodeEntry> entries) {
		// Keeps the parent entry's size equal to the new entry count, which the size checks rely
		// on.
		super.replaceEntries(entries);

		// Adjust size in parent node entry.
		getParentEntry().setSize(size());
	}

}
