package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

/**
 * Entry referencing a data point in the leaves of a G-tree.
 */
public class GTreeDataNodeEntry extends DataNodeEntry implements GTreeNodeEntry {

    /**
	 * Serial version uid, derived from the revision keyword.
	 */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));

	/**
	 * Size of the referenced leaf.
	 */
	private int size;

	/**
	 * Creates a new entry in a data node of a G-tree.
	 * 
	 * @param tree
	 *            the tree this node belongs to.
	 * @param data
	 *            the data object for this entry.
	 * @throws IOException If saving the entry fails.
	 */
	public GTreeDataNodeEntry(MBRTree tree, MbrObject data) throws IOException {
		super(tree, data);
	}
		

	/* (non-Javadoc)
	 * @see dm.data.database.index.mbrtree.DataNodeEntry#getTree()
	 */
	@Override
	public GTree getTree() {
		return (GTree)super.getTree();
	}


	/**
	 * Increases the size by one.
	 */
	public void incSize() {
		size++;
	}
	
	/**
	 * Sets the size.
	 * @param size the new size.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/* (non-Javadoc)
	 * @see dm.data.database.index.gaussian.gtree.GTreeNodeEntry#size()
	 */
	@Override
	public int size() {
		return size;
	}

}
