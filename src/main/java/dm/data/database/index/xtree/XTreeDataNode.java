package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DataNode;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representation of a data or leaf node in an {@link XTree}.
 *
 */
public class XTreeDataNode extends DataNode {

	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+",""));

	/**
	 * Creates a new node with the given x-tree.
	 *
	 * @param tree parent tree
	 */
	public XTreeDataNode(XTree tree) throws IOException {
		super(tree);
	}

	/**
     * Returns the tree for this node.
     *
     * @return the tree for this node
     */
    @Override
    public XTree getTree() {
        return (XTree) super.getTree();
	}

	/**
	 * Returns the parent entry of this node.
	 * If this is the root node, the return value is <code>null</code>.
	 *
	 * @return the parent entry of this node.
	 */
	@Override
	public XTreeDirectoryNodeEntry getParentEntry() {
		return (XTreeDirectoryNodeEntry) super.getParentEntry();
	}


	protected boolean parentReferencesOfChildrenOk() {
		for (Object child : this.entries) {
			if (((DataNodeEntry) child).getParentNode() != this) {
				return false;
			}
		}
		return true;
	}

    /**
     * Adds the specified entry to this node and splits the node if its capacity is exceeded.
     *
     * @param entry the data entry to be added
     * @return the parent entry of the node created by a split, or <code>null</code> if no split occurred
     * @throws java.io.IOException if reading or writing any file block results in an IOException
     */
    @Override
    public DirectoryNodeEntry addDataEntry(DataNodeEntry entry)
		throws java.io.IOException {
		assert entry.getParentNode()==null;
		DirectoryNodeEntry newEntry = null;
		final XTree tree = getTree();
		final Logger logger = tree.getLogger();

		extendMBR(entry.getMBR());

		addChild(entry);

		// Split, if capacity is reached
		if (size() > tree.getMaxEntries()) {
			Distribution<DataNodeEntry> distribution =
					(Distribution<DataNodeEntry>) XTreeSplitter.topologicalSplit(getChildEntries());
			int splitAxis = distribution.getSplitAxis();
			if (logger.isLoggable(Level.INFO)) {
				logger.info(String.format("Data node overflowed, split axis=%d", splitAxis));
			}
			replaceEntries(distribution.getGroup1());
			setMBR(distribution.getMBR1());
			getParentEntry().addSplitDimension(splitAxis);
			XTreeDataNode newNode = tree.getNodeFactory().createDataNode();
			newNode.replaceEntries(distribution.getGroup2());
			newNode.setMBR(distribution.getMBR2());
			newNode.getParentEntry().setSplitHistory((SplitHistory) getParentEntry().getSplitHistory().clone());
			newNode.update();
			newEntry = newNode.getParentEntry();
		}
		update();

		assert newEntry == null || newEntry.getParentNode() == null;
		assert parentReferencesOfChildrenOk();
        return newEntry;
    }
}
