package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.io.Serializable;

/**
 * Creates the nodes and node entries of an MBRTree.
 *
 */
public interface NodeFactory extends Serializable {

    /**
     * Sets up the tree for creating DataNodes.
     *
     * @param tree
     *            The tree to be used
     */
    void setTree(MBRTree tree);

    /**
     * Creates a DataNode of proper extension of DataNode for the tree where
     * this NodeFactory was added for.
     *
     * @return DataNode An Empty Node ready for filling
     * @throws IOException
     *             on Errors
     */
    DataNode createDataNode() throws IOException;

    /**
     * Creates a DataNodeEntry.
     *
     * @param obj
     *            The Objet which will be contained in the Node
     * @return DataNodeEntry The DataNodeEntry
     * @throws IOException
     */
    DataNodeEntry createDataNodeEntry(final MbrObject obj) throws IOException;

    /**
     * Creates a Directory Node.
     *
     * @return DirectoryNode
     */
    DirectoryNode createDirectoryNode() throws IOException;

    /**
     * Creates a DirectoryNodeEntry pointing to the given node.
     *
     * @return DirectoryNodeEntry
     */
    DirectoryNodeEntry createDirectoryNodeEntry(final Node childNode)
            throws IOException;

}
