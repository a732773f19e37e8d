package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

/**
 * An XTree data node entry.
 */
public class XTreeDataNodeEntry extends DataNodeEntry {

	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+",""));

	public XTreeDataNodeEntry(MBRTree tree, MbrObject data)
		throws IOException {

		super(tree, data);
	}

    /**
     * Returns the tree for this datanode entry.
     *
     * @return the tree for this node
     */
    @Override
    public XTree getTree() {
        return (XTree) super.getTree();
    }
}
