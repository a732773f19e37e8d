/*
 * Inner node of the mixture tree that routes new component entries down to a leaf and absorbs
 * splits coming back up. addDataEntry picks a target child and delegates the insertion to it. Any
 * returned sibling entry is passed to successive ancestors' addDirectoryEntry until it reaches
 * this node. addDirectoryEntry adds a child and splits on overflow with GMMTools.gmmSplit. A
 * non-null return from either method is a detached entry that the caller must place one level
 * higher.
 */
package dm.data.index.gaussian.gmmtree;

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

public class GMMDirectoryNode extends DirectoryNode {
    
    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll( "\\D+", "" ));

    public GMMDirectoryNode(MBRTree tree) throws IOException {
        super(tree);
    }
    
    public GMMTree getTree() {
        return (GMMTree) super.getTree();
    }
    
    public GMMDirectoryNodeEntry getParentEntry() {
        return (GMMDirectoryNodeEntry) super.getParentEntry();
    }
    
    private boolean parentReferencesOfChildrenOk() {
        for (DirectoryNodeEntry entry : entries) {
            if (entry.getParentNode() == this) {
                // OK
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns true if all child nodes are of the same class.
     * @return true if all child nodes have the same class
     * @throws IOException 
     */
    private boolean childTypesOk() throws IOException {
        // Remember the type of the first child
        Node firstChild=null;
        for (DirectoryNodeEntry entry : entries) {
            if (firstChild == null) {
                firstChild = entry.getNode();
            } else {
                if (!entry.getNode().getClass().equals(firstChild.getClass())) {
                    return false;
                }
            }
        }
        return true;
    }

    public DirectoryNodeEntry addDirectoryEntry(final DirectoryNodeEntry entry) throws IOException {
        assert (entry != null && entry.getParentNode() == null);
        final GMMTree tree = this.getTree();
        final Logger logger = tree.getLogger();
        // The parent entry's size is raised right after adding, so it matches size() before any
        // split resets it.
        this.addChild(entry);
        
        // Increase the size of the parent entry by one
        ((GMMDirectoryNodeEntry) this.getParentEntry()).incSize();
        
        GMMDirectoryNodeEntry result = null;
        
        if (size() > tree.getMaxEntries()) {
            // Split
            logger.info("Splitting directory node.");
            Distribution<DirectoryNodeEntry> dist = (Distribution<DirectoryNodeEntry>) GMMTools.gmmSplit(getChildEntries());
            
            // New Node
            GMMDirectoryNode newNode = (GMMDirectoryNode) tree.getNodeFactory().createDirectoryNode();
            // Unlike the data node, here the new node takes group 1 and this node keeps group 2;
            // the new node's entry is returned detached.
            newNode.replaceEntries(dist.getGroup1());
            newNode.setMBR(dist.getMBR1());
            newNode.update();
            
            // Old Node
            this.replaceEntries(dist.getGroup2());
            this.setMBR(dist.getMBR2()); 

            result = newNode.getParentEntry();
        }

        this.update();
        assert (result==null || result.getParentNode()==null);
        assert (parentReferencesOfChildrenOk());
        assert (childTypesOk());
        assert ( ((GMMDirectoryNodeEntry) getParentEntry()).size() == size()): String.format("Entry size: %d != Node size: %d", ((GMMDirectoryNodeEntry) getParentEntry()).size(), size());
        assert ( result == null || result.size() == result.getNode().size());
        return result;
    }

    public DirectoryNodeEntry addDataEntry(DataNodeEntry entry) throws IOException {
        assert (entry != null && entry.getParentNode() == null);
        MBR newMBR = entry.getMBR();
        // Only this node's own box is widened here; the chosen descendant widens its own box when
        // it receives the entry.
        this.extendMBR(newMBR);
        
        Collection<DirectoryNodeEntry> candidates = this.getChildEntries();
        Node addToNode = null;
        // Each round applies one rule. If exactly one candidate's box contains the new box, that
        // candidate wins. If none does, the candidate with the smallest
        // GMMTools.weightedMBRHullIntegralInc wins, with the first one kept on ties. If several
        // do, the search moves to the children of every non-leaf fit, while a leaf fit ends the
        // loop.
        while (addToNode == null) {
            Stack<DirectoryNodeEntry> exactFits = new Stack<DirectoryNodeEntry>();
            for (DirectoryNodeEntry candidate: candidates) {
                if (candidate.getMBR().contains(newMBR)) exactFits.add(candidate);
            }
            final int numberOfExactFits = exactFits.size();
            if (numberOfExactFits == 1) {
                addToNode = exactFits.peek().getNode();
                continue;
            } else if (numberOfExactFits == 0) {
                // nodes do not contain nodeMBR
                // -> determine node, where MBR volume increase is minimum
                double optVolumeIncrease = Double.POSITIVE_INFINITY;
                DirectoryNodeEntry optCandidate = null;
                for (DirectoryNodeEntry candidate: candidates) {
                    double volumeIncrease = GMMTools.weightedMBRHullIntegralInc(candidate.getMBR(), newMBR);
                    if (volumeIncrease < optVolumeIncrease) {
                        optVolumeIncrease = volumeIncrease;
                        optCandidate = candidate;
                    }
                }
                addToNode = optCandidate.getNode();
                continue;
            } else {
                candidates = new Stack<DirectoryNodeEntry>();
                for(DirectoryNodeEntry fit: exactFits) {
                    Node fitNode = fit.getNode();
                    // When several fits are leaves, the last one iterated is kept, and children
                    // gathered from non-leaf fits in the same round are not examined.
                    if (fitNode.isLeaf()) {       	    
                        addToNode = fitNode;
                    } else {
                        candidates.addAll(((DirectoryNode) fitNode).getChildEntries());
                    }
                }
                continue;
            } 
        }
        // The target may lie several levels below this node if the multi-fit branch skipped
        // levels, or it may be a directory child that runs its own descent.
        DirectoryNodeEntry newEntry = addToNode.addDataEntry(entry);
        // Propagate splits upwards until this node is reached
        while(newEntry != null && addToNode != this) {
            addToNode = addToNode.getParentEntry().getParentNode();
            newEntry = ((DirectoryNode) addToNode).addDirectoryEntry(newEntry);
        }
        
        this.update();
        assert (newEntry==null || newEntry.getParentNode()==null);
        assert (parentReferencesOfChildrenOk());
        assert (childTypesOk());
        return newEntry;
    }

    @Override
    public void replaceEntries(Collection<DirectoryNodeEntry> entries) {
        // Resetting the size here keeps split nodes consistent, since addDirectoryEntry only
        // increments it.
        super.replaceEntries(entries);
        ((GMMDirectoryNodeEntry) getParentEntry()).setSize(this.size());
    }
}
