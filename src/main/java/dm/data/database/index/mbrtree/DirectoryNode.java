package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.util.Collection;

public abstract class DirectoryNode implements Node {
  /**
   * Automatically generated ID.
   */
  private static final long serialVersionUID = Long.parseLong("$Rev: 187 $"
      .replaceAll("\\D+", ""));
  /**
   * The associated MBRTree.
   */
  private transient MBRTree tree;
  /**
   * The parent node entry of this node or <code>null</code> if this node is a
   * root node.
   */
  private transient DirectoryNodeEntry parentEntry;
  /**
   * The entries in this tree node.
   */
  protected EntryCollection<DirectoryNodeEntry> entries;
  /**
   * The ID this node has in the cache.
   */
  private transient long recordID;

  /**
   * Creates a new DirectoryNode for the given MBRTree.
   */
  public DirectoryNode(final MBRTree tree) throws IOException {
    this.tree = tree;
    this.entries = new EntryCollection<DirectoryNodeEntry>(this, tree
        .getEstNumberOfEntries() + 1);// one extra entry for overflow
    if (tree.isSerialized()) {
      recordID = tree.addObject(this);
    }
    this.parentEntry = tree.getNodeFactory().createDirectoryNodeEntry(this);
  }

  /**
   * Adds the given directory entry to this node.
   * 
   * @param entry
   *          the entry to be inserted.
   * @exception IOException
   *              if the I/O operations fail.
   */
  public abstract DirectoryNodeEntry addDirectoryEntry(
      final DirectoryNodeEntry entry) throws IOException;

  /**
   * Returns the <code>MBR</code> of this <code>DirectoryNode</code>.
   * 
   * @return the <code>MBR</code> of this <code>DirectoryNode</code>.
   */
  public MBR getMBR() {
    return parentEntry.getMBR();
  }

  /**
   * @see dm.data.database.index.mbrtree.Node#isRoot()
   */
  public boolean isRoot() {
    return tree.isRoot(this);
  }

  /**
   * Sets the MBR of this node, which is stored in its parent entry.
   * 
   * @param mbr
   *          the new MBR
   */
  public void setMBR(MBR mbr) {
    parentEntry.setMBR(mbr);
  }

  /**
   * Returns the parent DirectoryNodeEntry of this node or <code>null</code> if
   * this node is a root node.
   * 
   * @return the parent DirectoryNodeEntry of this node or <code>null</code> if
   *         this node is a root node.
   */
  public DirectoryNodeEntry getParentEntry() {
    return parentEntry;
  }

  /**
   * Returns the child entries of this node.
   * 
   * @return the child entries of this node.
   */
  public Collection<DirectoryNodeEntry> getChildEntries() {
    return entries;
  }

  /**
   * Returns the dimensionality of this tree.
   * 
   * @return the dimensionality of this tree.
   */
  public int getDimensionality() {
    return tree.getDimensionality();
  }

  /**
   * If the MBR of this directory node is null, a copy of the specified MBR
   * becomes the MBR of this directory node; otherwise, the specified MBR is
   * merged into this node's MBR.
   * 
   * @param mbr
   *          the MBR to be extended by
   */
  public void extendMBR(MBR mbr) {
    if (getMBR() == null) {
      setMBR(mbr.clone());
    } else {
      getMBR().mergeInto(mbr);
    }
  }

  /**
   * Returns false.
   * 
   * @return false
   */
  public boolean isLeaf() {
    return false;
  }

  /**
   * Returns the ID of this DirectoryNode in the cache.
   */
  public long getRecordID() {
    return this.recordID;
  }

  /**
   * Updates this DirectoryNode in the cache.
   * 
   * @throws IOException
   */
  public void update() throws IOException {
    if (tree.isSerialized()) {
      parentEntry.update();
      tree.updateObject(recordID, this);
    }
  }

  /**
   * Sets the cache and recordID after deserialization.
   * 
   * @throws IOException
   */
  public void deserialized(MBRTree tree, DirectoryNodeEntry parentEntry,
      long recordID) throws IOException {
    this.tree = tree;
    this.parentEntry = parentEntry;
    this.recordID = recordID;
    entries.deserialized(this);
  }

  /**
   * Returns the tree this node is stored in.
   * 
   * @return the tree associated with this node.
   */
  public MBRTree getTree() {
    return tree;
  }

  /**
   * Returns the number of entries in this node.
   * 
   * @return The number of entries in this node.
   */
  public int size() {
    return entries.size();
  }

  /**
   * Adds a new child node to this DirectoryNode. Only used while constructing
   * the tree.
   */
  public void addChild(DirectoryNodeEntry child) {
    child.setParentNode(this);
    extendMBR(child.getMBR());
    entries.add(child);
  }

  /**
   * Replaces the entries in this node with the given ones. Only used while
   * constructing the tree.
   */
  public void replaceEntries(Collection<DirectoryNodeEntry> c) {
    for (DirectoryNodeEntry entry : c) {
      entry.setParentNode(this);
    }
    entries.clear();
    entries.addAll(c);
  }

  /**
   * Serializes this node and its underlying entries.
   * 
   * @throws IOException
   * @throws UnsupportedOperationException
   */
  public void serialize() throws IOException, UnsupportedOperationException {
    EntryCollection<DirectoryNodeEntry> serializedEntries = new EntryCollection<DirectoryNodeEntry>(
        this, tree.getEstNumberOfEntries() + 1);
    for (DirectoryNodeEntry entry : entries)
      entry.serialize();
    serializedEntries.addAll(entries);
    this.entries = serializedEntries;
    this.recordID = tree.addObject(this);
  }

  /**
   * Unserializes this node.
   * 
   * @throws IOException
   * @throws UnsupportedOperationException
   */
  public void unserialize() throws IOException, UnsupportedOperationException {
    EntryCollection<DirectoryNodeEntry> unserializedEntries = new EntryCollection<DirectoryNodeEntry>(
        this, tree.getEstNumberOfEntries() + 1, false);
    for (DirectoryNodeEntry entry : entries) {
      entry.unserialize();
      unserializedEntries.add(entry);
    }
    this.entries = unserializedEntries;
  }
}
