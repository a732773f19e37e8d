/*
 * Leaf node of the mixture tree that holds component entries and keeps its parent entry's size
 * count equal to its own number of entries. addDataEntry inserts one entry. On overflow it splits
 * via GMMTools.gmmSplit into this node and a newly created sibling, and returns the sibling's
 * entry for the caller to insert into a parent directory node.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.DataNode;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GMMDataNode extends DataNode {
    
    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll( "\\D+", "" ));

    public GMMDataNode(GMMTree tree) throws IOException {
        super(tree);
    }

    public GMMTree getTree() {
        return (GMMTree) super.getTree();
    }

    public GMMDirectoryNodeEntry getParentEntry() {
        return (GMMDirectoryNodeEntry) super.getParentEntry();
    }
    
    private boolean parentReferencesOfChildrenOk() {
        for (DataNodeEntry entry : entries) {
            if (entry.getParentNode() == this) {
                // OK
            } else {
                return false;
            }
        }
        return true;
    }

    public DirectoryNodeEntry addDataEntry(DataNodeEntry entry)
            throws IOException {
        assert (entry.getParentNode() == null); 
        GMMDirectoryNodeEntry newEntry = null;
        final GMMTree tree = getTree();
        final Logger logger = tree.getLogger();
        
        extendMBR(entry.getMBR());
        addChild(entry);
        // Increase the size of the parent entry by one
        ((GMMDirectoryNodeEntry) getParentEntry()).incSize();
        
        // The count is raised before any split check. With a maximum of 4, the fifth entry
        // triggers a split, after which replaceEntries resets each parent entry's size to its
        // group's count.
        if (size() > tree.getMaxEntries()) {
            // Split
            Distribution<DataNodeEntry> distribution = (Distribution<DataNodeEntry>) GMMTools.gmmSplit(getChildEntries());
            int splitAxis = distribution.getSplitAxis();
            if (logger.isLoggable(Level.INFO)) {
                logger.info(String.format("Data node overflowed, split axis=%d", splitAxis));
            }
            
            // This node keeps group 1 and its parent entry stays in place; group 2 moves to the
            // new node, whose entry is not yet attached to any parent.
            this.replaceEntries(distribution.getGroup1());
            this.setMBR(distribution.getMBR1()); 
            
            GMMDataNode newNode = (GMMDataNode) tree.getNodeFactory().createDataNode();
            newNode.replaceEntries(distribution.getGroup2());
            newNode.setMBR(distribution.getMBR2());
            newNode.update();
            newEntry = newNode.getParentEntry();
        }

        this.update();
        
        assert (newEntry==null || newEntry.getParentNode()==null);
        assert (parentReferencesOfChildrenOk());
        assert ( ((GMMDirectoryNodeEntry) getParentEntry()).size() == size());
        assert ( newEntry == null || newEntry.size() == newEntry.getNode().size());
        
        return newEntry;
    }

    public void replaceEntries(Collection<DataNodeEntry> entries) {
        // Entries are replaced wholesale, so the parent entry's size is reset from the new count
        // rather than adjusted.
        super.replaceEntries(entries);
        ((GMMDirectoryNodeEntry) getParentEntry()).setSize(this.size());
    }
}
