package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;
import java.io.Serializable;

/**
 * Is used for the entries in a {@link XNode}, which can be either
 * {@link XDirectoryNodeEntry} or {@link XDataNodeEntry}.
 *
 *
 * @param <T>
 *            the type of the data,T extends {@link DataObject} & {@link MbrObject}
 */
public interface XNodeEntry<T extends DataObject&MbrObject> extends
		Serializable, MbrObject {

	public XTree<T> getTree();

	public MBR getMBR();

	public void setMBR(MBR mbr);

	public XNode<T> getParentNode();

	public void setParentNode(XNode<T> parentNode);

	public long getRecordID();

	public void deserialized(XTree<T> tree, XNode<T> node, long recordID)
			throws IOException;

	public void unserialize() throws IOException;

	public void serialize() throws IOException;

	public void update() throws IOException;

	public long getID();

	public boolean isReinsert();

	public void setReinsert(boolean reinsert);

	public void delete() throws IOException;

	public boolean isDeleted();

}
