package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeFactory;

import java.io.IOException;

/**
 * A factory for X-Tree nodes.
 * 
 */
public class XTreeNodeFactory implements NodeFactory {
	/** Serial version uid. */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

	/**
	 * The X-Tree to create nodes for.
	 */
	private XTree tree;

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.NodeFactory#createDataNode()
	 */
	@Override
	public XTreeDataNode createDataNode() throws IOException {
		XTreeDataNode node = new XTreeDataNode(tree);
		node.update();

		return node;
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.NodeFactory#createDataNodeEntry(dm.data.database.index.mbrtree.MbrObject)
	 */
	@Override
	public XTreeDataNodeEntry createDataNodeEntry(MbrObject data) throws IOException {
		XTreeDataNodeEntry entry = new XTreeDataNodeEntry(tree, data);
		entry.update();
		
		return entry;
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.NodeFactory#createDirectoryNode()
	 */
	@Override
	public XTreeDirectoryNode createDirectoryNode() throws IOException {
		XTreeDirectoryNode node = new XTreeDirectoryNode(tree);
		node.update();

		return node;
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.NodeFactory#createDirectoryNodeEntry(dm.data.database.index.mbrtree.Node)
	 */
	@Override
	public XTreeDirectoryNodeEntry createDirectoryNodeEntry(Node node) throws IOException {
		return new XTreeDirectoryNodeEntry(tree, node);
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.NodeFactory#setTree(dm.data.database.index.mbrtree.MBRTree)
	 */
	@Override
	public void setTree(MBRTree tree) {
		if (!(tree instanceof XTree)) {
			throw new IllegalArgumentException("tree must be a XTree object.");
		} else {
			this.tree = (XTree) tree;
		}
	}

	/**
	 * Returns the tree that the nodes are created for.
	 * 
	 * @return the tree.
	 */
	public XTree getTree() {
		return tree;
	}
}
