package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MBRPropertyProvider;

/**
 * A property provider implementation that calculates the minimum
 * distance of X-Tree MBRs and a query MBR.
 */
class XtreePropertyProvider extends MBRPropertyProvider {
	/**
	 * The query MBR.
	 */
	private final MBR queryMBR;
	
	/**
	 * The X-Tree having this node.
	 */
	private final XTree xTree;
	
	/**
	 * Constructs a new node property provider for an X-Tree.
	 * @param tree
	 * 			the X-Tree where the node is found
	 * @param queryMBR
	 * 			the MBR
	 */
	public XtreePropertyProvider(XTree tree, MBR queryMBR) {
		this.xTree = tree;
		this.queryMBR = queryMBR;
	}
	
	/**
	 * Returns the minimum distance between mbr and the query MBR.
	 */
	@Override
	public double getDoubleProperty(MBR mbr) {
		return xTree.minDist(queryMBR, mbr);
	}
}
