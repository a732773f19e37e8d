package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MBRPropertyProvider;

/**
 * A boolean property provider implementation that tests whether the minimum
 * distance between X-Tree MBRs and a query MBR is at most epsilon.
 */
class XtreePropertyBoolProvider extends MBRPropertyProvider {
	/**
	 * The query MBR.
	 */
	private final MBR queryMBR;
	
	/**
	 * The X-Tree having this node.
	 */
	private final XTree xTree;
	
	/**
	 * The distance
	 */
	private final double epsilon;
	
	/**
	 * Constructs a new node property provider for an X-Tree.
	 * @param tree
	 * 			the X-Tree where the node is found
	 * @param queryMBR
	 * 			the MBR
	 * @param epsilon
	 * 			the maximum distance
	 */
	public XtreePropertyBoolProvider(XTree tree, MBR queryMBR, double epsilon) {
		this.xTree = tree;
		this.queryMBR = queryMBR;
		this.epsilon = epsilon;
	}
	
	/**
	 * Tests whether mbr is within epsilon of the query MBR.
	 */
	@Override
	public boolean getBooleanProperty(MBR mbr) {
		
		if(xTree.minDist(queryMBR, mbr) <= epsilon)
			return true;
		
		else
			return false;
	}
}
