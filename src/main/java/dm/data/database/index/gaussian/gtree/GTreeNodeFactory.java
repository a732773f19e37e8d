package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeFactory;

import java.io.IOException;

/**
 * The node factory to create appropriate nodes for a G-tree.
 */
public class GTreeNodeFactory implements NodeFactory {

    /**
	 * Serial version uid, derived from the revision keyword.
	 */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

	/**
	 * Stores the tree to which this node factory is associated with.
	 */
	private GTree tree;
    

	/**
	 * Creates and returns an empty data node.
	 * Updates the node.
	 * @see NodeFactory#createDataNode()
	 */
	@Override
	public GTreeDataNode createDataNode() throws IOException {
		GTreeDataNode node = new GTreeDataNode(tree);
		node.update();
		return node;
	}

	/**
	 * Creates a GTreeDataNodeEntry from the given MbrObject.
	 * @see NodeFactory#createDataNodeEntry(MbrObject)
	 */
	@Override
	public GTreeDataNodeEntry createDataNodeEntry(MbrObject data)
		throws IOException {
		return new GTreeDataNodeEntry(tree, data);
	}

	/**
	 * Creates and returns an empty directory node.
	 * Updates the node.
	 * @see NodeFactory#createDirectoryNode()
	 */
	@Override
	public GTreeDirectoryNode createDirectoryNode() throws IOException {
		GTreeDirectoryNode node = new GTreeDirectoryNode(tree);
		node.update();
		return node;
	}

	/**
	 * Creates a GTreeDirectoryNodeEntry for the given Node.
	 * @see NodeFactory#createDirectoryNodeEntry(Node)
	 */
    @Override
	public GTreeDirectoryNodeEntry createDirectoryNodeEntry(Node node)
		throws IOException {
		return new GTreeDirectoryNodeEntry(tree, node);
	}

	/**
	 * Sets the referenced tree to the supplied value. It MUST be
	 * an object of type <code>GTree</code>, otherwise an
	 * <code>IllegalArgumentException</code> is thrown.
	 * 
	 *	@see NodeFactory#setTree(MBRTree)
	 *	@throws IllegalArgumentException If given tree was not of type <code>GTree</code>.
	 */
	@Override
	public void setTree(MBRTree tree) {
		if(!(tree instanceof GTree)) {
			throw new IllegalArgumentException("tree must be a GTreesb object.");
		}
		this.tree = (GTree)tree;
	}

}
