package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.mbrtree.NodeEntry;

public interface GTreeNodeEntry extends NodeEntry {
	
	/**
	 * Returns the number of entries in the referenced subtree.
	 * @return the number of entries in the referenced subtree.
	 */
	public abstract int size();
}
