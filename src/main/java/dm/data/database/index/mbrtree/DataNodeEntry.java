package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * A node entry containing an arbitrary {@link Object} and its corresponding
 * {@link MBR}.
 * 
 */

public abstract class DataNodeEntry implements NodeEntry, Serializable {
  /**
   * Automatically generated ID.
   */
  private static final long serialVersionUID = Long.parseLong("$Rev: 187 $"
      .replaceAll("\\D+", ""));
  /**
   * The R-tree this entry belongs to.
   */
  private transient MBRTree tree;
  /**
   * The MBR of the data associated to this object.
   */
  private MBR mbr;
  /**
   * The node which contains this entry.
   */
  private transient DataNode parentNode;
  /**
   * A reference to the data contained in this entry.
   */
  private transient WeakReference<MbrObject> dataRef;
  /**
   * The data contained in this entry.
   */
  private transient MbrObject data;
  /**
   * The ID the object has in the cache.
   */
  private long dataRecordID;
  /**
   * The ID of this data entry in the cache.
   */
  private transient long recordID;

  /**
   * Exception to throw if an incompatible parent Node is set.
   */
  private static final RuntimeException invalidParentNodeException = new IllegalArgumentException(
      "The Parent node of a DataNodeEntry must be a DataNode");

  /**
   * Creates a new entry for the given data, taking the MBR from the data. If
   * the tree is serialized, the data and this entry are added to the cache.
   * 
   */
  public DataNodeEntry(MBRTree tree, MbrObject data) throws IOException {
    this.tree = tree;
    this.mbr = data.getMBR();
    if (tree.isSerialized()) {
      dataRecordID = tree.addObject(data);
      dataRef = new WeakReference<MbrObject>(data);
      recordID = tree.addObject(this);
    } else {
      this.data = data;
    }
  }

  /**
   * Returns the MBR of the data object stored in this entry.
   * 
   * @return The MBR of the data object stored in this entry.
   */
  public MBR getMBR() {
    return this.mbr;
  }

  /**
   * Sets the MBR of this data entry to the specified value.
   */
  public void setMBR(MBR mbr) {
    this.mbr = mbr;
  }

  /**
   * Returns the data associated with this entry, loading it from the cache if
   * necessary.
   * 
   * @return the data associated with this entry.
   * @throws IOException
   */
  public MbrObject getData() throws IOException {
    if (tree.isSerialized()) {
      MbrObject data = dataRef.get();
      if (data == null) {
        data = (MbrObject) tree.loadObject(dataRecordID);
        dataRef = new WeakReference<MbrObject>(data);
      }
      return data;
    } else {
      return this.data;
    }
  }

  /**
   * Returns the ID of this entry in the cache.
   */
  public long getRecordID() {
    return recordID;
  }

  /**
   * Updates this entry in the cache.
   * 
   * @throws IOException
   */
  public void update() throws IOException {
    if (tree.isSerialized()) {
      tree.updateObject(recordID, this);
    }
  }

  /**
   * Sets the cache, parent node and recordID after deserialization.
   * 
   * @throws IOException
   */
  public void deserialized(MBRTree tree, Node parentNode, long recordID)
      throws IOException {
    if (parentNode != null && !parentNode.isLeaf()) {
      throw invalidParentNodeException;
    }
    this.tree = tree;
    this.parentNode = (DataNode) parentNode;
    this.recordID = recordID;
    dataRef = new WeakReference<MbrObject>(null);
  }

  /**
   * Returns the tree associated with this entry.
   * 
   * @return the tree.
   */
  public MBRTree getTree() {
    return tree;
  }

  /**
   * Returns the parent node of this entry.
   * 
   * @return the parent node of the entry.
   */
  public Node getParentNode() {
    return parentNode;
  }

  /**
   * Sets the parent node of this entry.
   * 
   * @param parentNode
   *          the new parent node, which must be a leaf
   */
  public void setParentNode(Node parentNode) {
    if (!parentNode.isLeaf()) {
      throw invalidParentNodeException;
    }
    this.parentNode = (DataNode) parentNode;
  }

  /**
   * Returns the entry ID of the entry.
   * 
   * @return the record ID of the data if the tree is serialized, otherwise
   *         the hash code of the data.
   */
  public long getID() {
    return tree.isSerialized() ? dataRecordID : data.hashCode();
  }

  /**
   * Serializes this entry and its underlaying data.
   * 
   * @throws IOException
   * @throws UnsupportedOperationException
   */
  public void serialize() throws IOException, UnsupportedOperationException {
    dataRecordID = tree.addObject(data);
    dataRef = new WeakReference<MbrObject>(data);
    data = null;
    recordID = tree.addObject(this);
  }

  /**
   * Unserializes this entry.
   * 
   * @throws IOException
   * @throws UnsupportedOperationException
   */
  public void unserialize() throws IOException, UnsupportedOperationException {
    this.data = getData();
    this.dataRef = null;
  }
}
