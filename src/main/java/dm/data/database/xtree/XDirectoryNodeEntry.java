package dm.data.database.xtree;

import java.io.Serializable;

/**
 * An entry ({@link X_TreeNodeEntry}) within an X-Tree directory node
 * ({@link XDirectoryNode}).
 */
public class XDirectoryNodeEntry extends X_TreeNodeEntry implements Serializable {

	/** For a directory node: link to X-Tree node. */
	private X_TreeNode child;

	/** Gives information about the split dimension of the current node. */
	private SplitHistory splitHistory;

	/**
	 * Creates a new node entry.
	 * 
	 * @param child
	 *            reference to child node
	 */
	public XDirectoryNodeEntry(X_TreeNode child) {
		super();
		this.child = child;
		splitHistory = new SplitHistory();
		mbr = new MinBoundingRect(child.mbr.getLbClone(), child.mbr.getUbClone());
	}

	/**
	 * Returns the reference to the child {@link X_TreeNode} of this
	 * {@link XDirectoryNodeEntry}.
	 * 
	 * @return the child
	 */
	public X_TreeNode getChild() {
		return child;
	}

	/**
	 * Returns the {@link SplitHistory} of this {@link XDirectoryNodeEntry}.
	 * 
	 * @return the {@link SplitHistory}
	 */
	public SplitHistory getSplitHistory() {
		return splitHistory;
	}

	/**
	 * Set the {@link SplitHistory} of this {@link XDirectoryNodeEntry}.
	 */
	public void setSplitHistory(SplitHistory splitHistory) {
		this.splitHistory = splitHistory;
	}

	/**
	 * Returns a String representation of the current node entry.
	 * 
	 * @return String representation of the current node entry
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer
				.append(id + ": XDirectoryNodeEntry (with X_TreeNode as a child, "
						+ child.mbr.getId() + "):\n");
		buffer.append("SplitHistory: " + splitHistory + "; ");
		buffer.append(super.toString());
		return buffer.toString();
	}

}
