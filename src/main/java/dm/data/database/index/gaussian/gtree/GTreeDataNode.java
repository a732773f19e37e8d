package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.mbrtree.DataNode;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A data R-tree node.
 */
public class GTreeDataNode extends DataNode {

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
	public GTreeDataNode(GTree tree) throws IOException {
		super(tree);
	}
	

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DataNode#getTree()
	 */
	@Override
	public GTree getTree() {
		return (GTree)super.getTree();
	}
	
	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DataNode#getParentEntry()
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
		for (DataNodeEntry e : entries) {
			if (!(e.getParentNode() == this)) {
				return false;
			}
		}
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DataNode#addDataEntry(dm.data.database.index.mbrtree.DataNodeEntry)
	 */
	@Override
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry)
			throws IOException {
		assert entry.getParentNode() == null;

	    GTreeDirectoryNodeEntry newEntry = null;
	    GTree tree = getTree();
	    Logger logger = tree.getLogger();
	    
	    extendMBR(entry.getMBR());
	    addChild(entry);
	    getParentEntry().incSize();

	    if (size() > tree.getMaxEntries()) {
	    	// Overflow -> Split is necessary.
	    	Distribution<DataNodeEntry> distribution = 
	    		(Distribution<DataNodeEntry>) GTreeTools.gtreeSplit(getChildEntries());
	    	int splitAxis = distribution.getSplitAxis();
	    	if (logger.isLoggable(Level.INFO)) {
	    		logger.info(String.format("Data node overflowed, split axis=%d", splitAxis));
	    	}
	    	
	    	// Intialize current node
	    	replaceEntries(distribution.getGroup1());
	    	setMBR(distribution.getMBR1());
	    	
	    	// Create new node
	    	GTreeDataNode newNode = tree.getNodeFactory().createDataNode();
	    	newNode.replaceEntries(distribution.getGroup2());
	    	newNode.setMBR(distribution.getMBR2());
	    	newNode.update();
	    	
	    	// Get new entry for parent.
	    	newEntry = newNode.getParentEntry();
	    }

	    this.update();
	    assert (newEntry == null || newEntry.getParentNode() == null);
	    assert this.parentReferencesOfChildrenOk();
	    assert this.getParentEntry().size() == this.size();
	    assert (newEntry == null || newEntry.size() == newEntry.getNode().size());

	    return newEntry;
	}


	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DataNode#replaceEntries(java.util.Collection)
	 */
	@Override
	public void replaceEntries(Collection<DataNodeEntry> entries) {
		super.replaceEntries(entries);
		
		// Adjust size in parent node entry.
		getParentEntry().setSize(size());
	}

}
