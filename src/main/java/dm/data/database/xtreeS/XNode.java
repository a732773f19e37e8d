/*
 * Declares the node contract of the tree, covering access to and growth of the node's MBR, adding
 * data entries, deleting an object while gathering entries into a caller-supplied reinsert list,
 * and navigation to the parent entry and the children. It also sets persistence hooks tied to a
 * record ID and to the owning tree and parent entry passed in after deserialization.
 */
package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Represents a Node in the {@link XTree}.
 * 
 * @param <T>
 *            the type of the data,T extends {@link DataObject} & {@link MbrObject}
 */
public interface XNode<T extends DataObject&MbrObject> extends Serializable {

	public XTree<T> getTree();

	public MBR getMBR();

	public void setMBR(MBR mbr);

	public void extendMBR(MBR mbr);

	public XDirectoryNodeEntry<T> addDataEntry(XDataNodeEntry<T> dataEntry)
			throws IOException;

	/**
	 * The reinsert list is filled by the node, so the caller owns it and must pass a mutable list.
	 */
	public boolean delete(T e, List<XNodeEntry<T>> reinsert) throws IOException;

	public XDirectoryNodeEntry<T> getParentEntry();

	public Collection<? extends XNodeEntry<T>> getChildEntries();

	public boolean isRoot();

	public boolean isLeaf();

	public int size();

	public long getRecordID();

	public void deserialized(XTree<T> tree,
			XDirectoryNodeEntry<T> parentEntry, long recordID)
			throws IOException;

	/**
	 * Implementations may refuse this and the next call by throwing UnsupportedOperationException.
	 */
	public void unserialize() throws IOException, UnsupportedOperationException;

	public void serialize() throws IOException, UnsupportedOperationException;

	public void update() throws IOException;
}
