package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

/**
 * The interface for nodes contained in a MBRTree structure.
 *
 */
public interface Node extends Serializable {

    /**
     * Returns the MBRTree which contains this Node.
     */
    MBRTree getTree();

    /**
     * Returns the minimum bounding rectangle object of this node.
     */
    MBR getMBR();

    /**
     * Sets the new bounds for this Node and its parent node TODO: notify all
     * listeners.
     *
     * @param mbr
     *            The new MBR.
     */
    void setMBR(MBR mbr);

    /**
     * Extends this nodes MBR by the given MBR object.
     *
     * @param mbr
     *            The MBR object to add to this node MBR
     */
    void extendMBR(final MBR mbr);

    /**
     * Creates and adds a new Entry which points to the specified DataNode to
     * this Node.
     * <p>
     * This is a convenience method.
     *
     * @param node
     *            The DataNodeEntry to add
     * @throws IOException
     */
    DirectoryNodeEntry addDataEntry(final DataNodeEntry node) throws IOException;

    /**
     * The Entry of this Node that points to this node.
     */
    DirectoryNodeEntry getParentEntry();

    /**
     * Returns the children of this node which may be any subclass of
     * NodeEntry.
     */
    Collection<? extends NodeEntry> getChildEntries();

    /**
     * Returns true if this node is a root node.
     */
    boolean isRoot();

    /**
     * Returns true if this node is a data node
     */
    boolean isLeaf();

    /**
     * Returns the number of child entries of this node.
     */
    int size();

    // ------------serializing

    /**
     * Get the recordID under which this object is stored in JDBM.
     *
     * @return The recordID of this object.
     */
    long getRecordID();

    /**
     * Setup the structure after all objects have been broght back from disk.
     *
     * Also controls deserialization for all children of this this.
     *
     * @param tree
     *            The tree this Node belongs to.
     * @param parent
     *            the parent of this object.
     * @param recordID
     *            the record ID under which this node is stored in JDBM.
     * @throws IOException
     *             errors
     */
    void deserialized(MBRTree tree, DirectoryNodeEntry parent, long recordID)
            throws IOException ;

    /**
     * Releases all on-disk stored dependencies is possible.
     *
     * Also controlls unserialization for all children of this this. Should
     * unregister from all Events
     *
     * @throws IOException
     *             error
     * @throws UnsupportedOperationException
     *             could not unserialize
     */
    void unserialize() throws IOException, UnsupportedOperationException;

    /**
     * Serialize all node structures.
     * <p>
     * Nodes should save them selfes and their children in JDBM using a
     * autoincrementing ID.
     *
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    void serialize() throws IOException,
            UnsupportedOperationException;

    /**
     * Updates the stored node on disk.
     *
     * @throws IOException
     *             errors
     */
    void update() throws IOException;
}
