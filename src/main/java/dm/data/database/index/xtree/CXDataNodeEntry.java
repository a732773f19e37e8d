package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

	/**
	 * {@link DataNodeEntry} of a {@link CXTree}.
	 * @see DataNodeEntry
	 * @see CXTree
	 */
public class CXDataNodeEntry extends XTreeDataNodeEntry
{
	private static final long serialVersionUID = -1058306066563240042L;

	public CXDataNodeEntry(MBRTree tree, MbrObject data) throws IOException
	{
		super(tree, data);
	}
}
