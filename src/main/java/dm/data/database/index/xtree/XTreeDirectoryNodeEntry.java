package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.Node;

import java.io.IOException;

/**
 * An entry in an X-Tree directory node. Compared to
 * {@link dm.data.database.index.mbrtree.DirectoryNodeEntry}, this entry
 * also keeps a split history of the node it points to.
 */
public class XTreeDirectoryNodeEntry extends DirectoryNodeEntry {
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $"
			.replaceAll("\\D+", ""));
	
	/**
	 * The split history of the node that this entry points to.
	 * Every node is assigned a split dimension after their first split.
	 * Note that the split dimensions are the same on both sides of
	 * an internal node.
	 */
	private SplitHistory splitHistory;
	
	/** The reinsertion depth, -1 if not set. **/
	private int reinsertDepth = -1;

	/**
	 * Creates a new directory node entry, consisting of a child node which
	 * this entry points to, its minimum bounding rectangle and a split history
	 * of the child node.
	 * 
	 * @param tree
	 * 			the X-Tree this node belongs to
	 * @param node
	 * 			the child node the entry points to
	 * @throws IOException
	 */
	public XTreeDirectoryNodeEntry(MBRTree tree, Node node) throws IOException {
		super(tree, node);
		splitHistory = new SplitHistory(tree.getDimensionality());
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DirectoryNodeEntry#getTree()
	 */
	@Override
	public XTree getTree() {
		return (XTree) super.getTree();
	}
	
	/**
	 * @return the splitHistory
	 */
	public SplitHistory getSplitHistory() {
		return splitHistory;
	}
	
	/**
	 * Adds another split dimension to this node's split history.
	 * @param dimension
	 * 			the dimension used for splitting
	 */
	public void addSplitDimension(int dimension) {
		splitHistory.addDimension(dimension);
	}
	
	/**
	 * Replaces this entry's split history with a copy of the given one.
	 * @param splitHistory 
	 * 			the splitHistory to set
	 */
	public void setSplitHistory(SplitHistory splitHistory) {
		this.splitHistory = (SplitHistory) splitHistory.clone();
	}
}
