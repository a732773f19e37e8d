package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBRTree;

import java.io.IOException;

/** Factory class to create {@link LongCXDataNode}s and {@link LongCXDirectoryNode}s for a {@link LongCXTree}. */
public class LongCXNodeFactory extends XTreeNodeFactory {

	// ID for serialization	
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));
	
	/** Default Constructor. 
	 *  Creates new nodes of type
	 *  <ul>
	 *  <li> {@link LongCXDataNode} as data nodes.</li>
	 *  <li> {@link LongCXDirectoryNode} as directory nodes.</li>
	 *  </ul>
	 */
	public LongCXNodeFactory() {		
	}

	/** Creates a new {@link LongCXDataNode} for use in a LongCXTree. */
	@Override
	public XTreeDataNode createDataNode() throws IOException {
		LongCXDataNode node = new LongCXDataNode(getTree());
		node.update();
		return node;
	}

	/** Creates a new {@link LongCXDirectoryNode} for use in a LongCXTree. */
	@Override
	public LongCXDirectoryNode createDirectoryNode() throws IOException {
		LongCXDirectoryNode node = new LongCXDirectoryNode(getTree());
		node.update();
		return node;
	}
	
	/** Set the tree that will handle the nodes created by this factory.
	 * 
	 * @param	tree	The LongCXTree to use. */
	@Override
	public void setTree( MBRTree tree ) {
		// check the type of the tree
		if( !(tree instanceof LongCXTree) )
			throw new IllegalArgumentException("tree must be a LongCXTree object.");		
		super.setTree((XTree) tree);
	}
	
}
