package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;

/**
 * An instance of this class represents an entry of an R*Tree directory node.
 * Each DirectoryNodeEntry consists of a reference to a child and its
 * corresponding MBR. Note that the child may be either a directory node or a
 * leaf node.
 */

public class DirectoryNodeEntry implements NodeEntry, Serializable {
	/**
	 * Automatically generated ID.
	 */
	private static final long serialVersionUID =  Long.parseLong("$Rev: 187 $".replaceAll("\\D+",""));
	/**
	 * Reference to the tree this entry belongs.
	 */
	private transient MBRTree tree;
	/**
	 * The MBR of this entry.
	 */
	private MBR mbr;
	/**
	 * The parent node of this entry or <code>null</code> if this entry has no
	 * parent, i.e. this entry represents the root node.
	 */
	private transient DirectoryNode parentNode;
	/**
	 * Reference to the node this entry belongs to.
	 */
	private transient SoftReference<Node> nodeRef;
	/**
	 * The node this entry belongs to or <code>null</code> if the node is in the
	 * cache.
	 */
	private transient Node node;
	/**
	 * The recordID of the child node, used during deserialization.
	 */
	private long nodeRecordID;
	/**
	 * The ID this entry has in the cache.
	 */
	private transient long recordID;

	/**
	 * Exception to throw if an incompatible parent Node is set.
	 */
	private static final RuntimeException invalidParentNodeException = new IllegalArgumentException(
			"The parent node of a DirectoryNodeEntry must be a DirectoryNode");

	public DirectoryNodeEntry(MBRTree tree, Node node) throws IOException {
		this.tree = tree;
		this.mbr = null;
		if (tree.isSerialized()) {
			nodeRecordID = node.getRecordID();
			nodeRef = new SoftReference<Node>(node);
			recordID = tree.addObject(this);
		} else {
			this.node = node;
		}
	}

	/**
	 * Returns the MBR of this entry.
	 * 
	 * @return The MBR of this entry.
	 */
	public MBR getMBR() {
		return this.mbr;
	}

	/**
	 * Sets the MBR of this entry.
	 */
	public void setMBR(MBR mbr) {
		this.mbr = mbr;
	}

	/**
	 * Returns the node of this entry.
	 * 
	 * @return the node of this entry.
	 * @throws IOException
	 */
	public Node getNode() throws IOException {
		tree.nodeAccessCounter++;
		if (tree.isSerialized()) {
			Node node = nodeRef.get();
			if (node == null) {
				tree.nodeDiskAccessCounter++;
				node = (Node) tree.loadObject(nodeRecordID);
				node.deserialized(tree, this, nodeRecordID);
				nodeRef = new SoftReference<Node>(node);
			}
			return node;
		} else {
			return this.node;
		}
	}

	/**
	 * Returns the ID of this entry in the cache.
	 */
	public long getRecordID() {
		return this.recordID;
	}

	/**
	 * Updates this entry in the cache.
	 * 
	 * @throws IOException
	 */
	public void update() throws IOException {
		tree.nodeAccessCounter++;
		if (tree.isSerialized()) {
			tree.nodeDiskAccessCounter++;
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
		if (parentNode != null && parentNode.isLeaf()) {
			throw invalidParentNodeException;
		}
		this.tree = tree;
		this.parentNode = (DirectoryNode) parentNode;
		this.recordID = recordID;
		nodeRef = new SoftReference<Node>(null);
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
	 *            the new parent node, which must not be a leaf; may be
	 *            <code>null</code>
	 */
	public void setParentNode(Node parentNode) {
		if (parentNode != null && parentNode.isLeaf()) {
			throw invalidParentNodeException;
		}
		this.parentNode = (DirectoryNode) parentNode;
	}

	/**
	 * Returns the entry ID of the entry.
	 * 
	 * @return the record ID of the child node if the tree is serialized,
	 *         otherwise the hash code of the child node.
	 */
	public long getID() {
		return tree.isSerialized() ? nodeRecordID : node.hashCode();
	}

	/**
	 * Serializes this entry's underlying node and the entry itself.
	 * 
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void serialize() throws IOException, UnsupportedOperationException {
		node.serialize();
		nodeRecordID = node.getRecordID();
		nodeRef = new SoftReference<Node>(node);
		node = null;
		recordID = tree.addObject(this);
	}

	/**
	 * Unserializes this entry's underlying node and the entry itself.
	 * 
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void unserialize() throws IOException, UnsupportedOperationException {
		this.node = getNode();
		node.unserialize();
		this.nodeRef = null;
	}
}
