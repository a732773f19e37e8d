package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;

public class XDirectoryNodeEntry<T extends DataObject & MbrObject> implements XNodeEntry<T>, Serializable {
	/**
	 * Unique id for serialization
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 187 $".replaceAll("\\D+", ""));

	/**
	 * The tree this entry is in
	 */
	private transient XTree<T> tree;

	/**
	 * The MBR that covers the entries in the child node pointed to by this node
	 */
	private MBR mbr;

	/**
	 * The parent node of this entry
	 */
	private transient XDirectoryNode<T> parentNode;

	/**
	 * A reference to the subtree this entry is pointing to
	 */
	private transient SoftReference<XNode<T>> nodeRef;

	/**
	 * A hard reference to the subtree this entry is pointing to
	 */
	private transient XNode<T> node;

	/**
	 * The record id of this entry
	 */
	private transient long recordID;

	/**
	 * The record id of the child node pointed to by this entry
	 */
	private long nodeRecordID;

	/**
	 * The split history of the subtree pointed to by this, for the original node (will not change for split nodes)
	 */
	private SplitHistory splitHistory;

	private int height = 1;

	/**
	 * <tt>false</tt> in normal state, <tt>true</tt> if it's the toInsert-entry for a reinsertion
	 */
	private boolean reInsert = false;

	/**
	 * Creates a new Entry from a given node in a given tree
	 * 
	 * @param tree
	 *          The tree to create this Entry in
	 * @param node
	 *          The node to be pointed to by this Directory node entry
	 * @throws IOException
	 */
	public XDirectoryNodeEntry(XTree<T> tree, XNode<T> node) throws IOException {
		this.tree = tree;
		mbr = null;

		if (tree.isSerialized()) { // if we are not serializing we don't need to set anything in the tree...
			nodeRecordID = node.getRecordID();
			nodeRef = new SoftReference<>(node);

			recordID = tree.addObject(this);
		} else { // keep hard reference if we're not serializing
			this.node = node;
		}
		splitHistory = new SplitHistory(tree.getDimensionality());
	}

	@Override
	public MBR getMBR() {
		return mbr;
	}

	@Override
	public void setMBR(MBR mbr) {
		this.mbr = mbr;
	}

	public XNode<T> getNode() throws IOException {
		tree.nodeAccessCounter++;

		if (tree.isSerialized()) {
			XNode<T> node = nodeRef.get();
			if (node == null) {
				tree.nodeDiskAccessCounter++;
				node = (XNode<T>) tree.loadObject(nodeRecordID);
				node.deserialized(tree, this, nodeRecordID);

				nodeRef = new SoftReference<>(node);
			}
			return node;
		} else {
			return node;
		}
	}

	@Override
	public long getRecordID() {
		return recordID;
	}

	@Override
	public void update() throws IOException {
		tree.nodeAccessCounter++;
		if (tree.isSerialized()) {
			tree.nodeDiskAccessCounter++;
			tree.updateObject(recordID, this);
		}
	}

	/**
	 * Called after this entry is loaded from another source with its transient members unloaded
	 * 
	 * @param tree
	 *          the tree this entry is in
	 * @param parentNode
	 *          the node that holds this entry
	 * @param recordID
	 *          the recordID of this object
	 * @throws IOException
	 */
	@Override
	public void deserialized(XTree<T> tree, XNode<T> parentNode, long recordID) throws IOException {
		if (parentNode != null && parentNode.isLeaf()) { // the parent of a DirectoryNodeEntry must be a directory node
			throw new IllegalArgumentException("The parent node of a DirectoryNodeEntry must be a DirectoryNode");
		}
		this.tree = tree;
		this.parentNode = (XDirectoryNode<T>) parentNode;
		this.recordID = recordID;
		nodeRef = new SoftReference<XNode<T>>(null);
	}

	@Override
	public XTree<T> getTree() {
		return tree;
	}

	@Override
	public XNode<T> getParentNode() {
		return parentNode;
	}

	@Override
	public void setParentNode(XNode<T> parentNode) {
		if (parentNode != null && parentNode.isLeaf()) { // the parent of a DirectoryNodeEntry must be a directory node
			throw new IllegalArgumentException("The parent node of a DirectoryNodeEntry must be a DirectoryNode");
		}

		this.parentNode = (XDirectoryNode<T>) parentNode;
	}

	/**
	 * Returns the id (nodeRecordID) of this entry
	 * 
	 * @return the id of this entry
	 */
	@Override
	public long getID() {
		return tree.isSerialized() ? nodeRecordID : node.hashCode();
	}

	/************************ Serialization methods ************************/

	/**
	 * Serializes this entry, after the node this entry points to has been serialized
	 */
	@Override
	public void serialize() throws IOException, UnsupportedOperationException {
		node.serialize();

		nodeRecordID = node.getRecordID();
		nodeRef = new SoftReference<>(node);
		node = null;
		recordID = tree.addObject(this);
	}

	/**
	 * Un-serializes this subtree, without affecting the serialization status of the tree
	 */
	@Override
	public void unserialize() throws IOException, UnsupportedOperationException {
		node = getNode();
		node.unserialize();
		nodeRef = null;
	}

	/******************************** Set/Get methods ******************************/

	public SplitHistory getSplitHistory() {
		return splitHistory;
	}

	/**
	 * Adds a split dimension to the split history
	 * 
	 * @param dimension
	 *          the split dimension
	 */
	public void addSplitDimension(int dimension) {
		splitHistory.setDim(dimension);
	}

	/**
	 * Set the split history to be the given
	 * 
	 * @param splitHistory
	 *          the split history
	 */
	void setSplitHistory(SplitHistory splitHistory) {
		this.splitHistory = splitHistory;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean isReinsert() {
		return reInsert;
	}

	@Override
	public void setReinsert(boolean reinsert) {
		this.reInsert = reinsert;
	}

	@Override
	public void delete() throws IOException {
		if (tree.isSerialized()) {
			tree.removeObject(recordID);
		}
		mbr = null;
		node = null;
		nodeRef = null;
		parentNode = null;
		splitHistory = null;
	}

	@Override
	public boolean isDeleted() {
		if (node == null && nodeRef == null) {
			return true;
		}
		return false;
	}

}
