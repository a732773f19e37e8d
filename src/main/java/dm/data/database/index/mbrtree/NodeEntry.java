package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.io.Serializable;

/**
 * The interface for entries contained in an Node.
 *
 */
public interface NodeEntry extends Serializable {

    /**
     * Returns the MBRTree which contains this NodeEntry.
     */
    MBRTree getTree();

    /**
     * Returns the minimum bounding rectangle object of this NodeEntry.
     */
    MBR getMBR();

    /**
     * Sets the minimum bounding rectangle of this object.
     *
     * @param mbr
     *            The new MBR object of this entry.
     */
    void setMBR(MBR mbr);

    /**
     * Returns the parent Node of this NodeEntry.
     */
    Node getParentNode();

    /**
     * Sets the parent of this entry.
     *
     * @param parent
     *            The new parent Node of this entry.
     */
    void setParentNode(Node parent);

    // ----------serialisation
    /**
     * Get the recordID under which this object is stored in JDBM.
     *
     * @return The recordID of this object.
     */
    long getRecordID();

    /**
     * Is emediatly after an object is recreated from JDBM.
     *
     * @param tree
     *            The tree this node and this entry belong to.
     * @param parent
     *            This entrys parent node.
     * @param recordID
     *            The record ID for this entry.
     * @throws IOException
     *             on db unserializing errors
     */
    void deserialized(MBRTree tree, Node parent, long recordID)
            throws IOException;

    /**
     * Frees referenced commponents.
     *
     * @throws IOException
     *             Errors
     */
    void unserialize() throws IOException;

    /**
     * Saves the entry in JDBM.
     *
     * @throws IOException
     *             Errors
     */
    void serialize() throws IOException;

    /**
     * Updates the entries on disk.
     *
     * @throws IOException
     *             on errors
     */
    void update() throws IOException;

    /**
     * Human associated Id of this object.
     * <p />
     * When internal use only, the record ID can used.
     *
     * @return id The ID of this entry
     */
    long getID();
}
