package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.Node;

import java.io.IOException;

/**
 * An entry referencing a node of a G-tree.
 */
public class GTreeDirectoryNodeEntry extends DirectoryNodeEntry implements GTreeNodeEntry {

	/**
	 * Serial version uid, derived from the revision keyword.
	 */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

	/**
	 * Size of the referenced node.
	 */
	private int size;

	/**
	 * Creates a new entry for the given node.
	 * @param tree the tree for the entry.
	 * @param node the node for the entry.
	 * @throws IOException If saving this entry fails.
	 */
	public GTreeDirectoryNodeEntry(MBRTree tree, Node node) throws IOException {
		super(tree, node);
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DirectoryNodeEntry#getTree()
	 */
	@Override
	public GTree getTree() {
		return (GTree) super.getTree();
	}
	
	/**
	 * Increases the size by one.
	 */
	public void incSize() {
		this.size++;
	}

	/**
	 * Sets the size.
	 * @param size the new size.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.gaussian.gtree.GTreeNodeEntry#size()
	 */
	@Override
	public int size() {
		return this.size;
	}

}
