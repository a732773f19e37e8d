/*
 * Creates the node and entry objects of this X-tree subtype, each bound to the factory's tree. It
 * refuses any tree that is not a CXTree, so the tree casts inside those objects can succeed.
 */
package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;

import java.io.IOException;

/**
 * Factory for creating nodes and entries for a {@link CXTree}.
 *
 */
public class CXNodeFactory extends XTreeNodeFactory
{
	/**
	 * The ID is parsed from the digits that remain after every run of non-digit characters is
	 * removed from the keyword string.
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+", ""));
	
	@Override
	public XTreeDataNode createDataNode() throws IOException
	{
		CXDataNode node;
		
		node = new CXDataNode(getTree());
		node.update();
		
		return node;
	}

	@Override
	public CXDirectoryNode createDirectoryNode() throws IOException
	{
		CXDirectoryNode node;
		
		node = new CXDirectoryNode(getTree());
		node.update();
		
		return node;
	}
	
	@Override
	public CXDataNodeEntry createDataNodeEntry(MbrObject data) throws IOException
	{
		CXDataNodeEntry entry;
		
		entry = new CXDataNodeEntry(getTree(), data);
		entry.update();
		
		return entry;
	}

	@Override
	public CXDirectoryNodeEntry createDirectoryNodeEntry(Node node) throws IOException
	{
		CXDirectoryNodeEntry entry;
		
		// Unlike the two node methods and createDataNodeEntry, this method returns its entry
		// without calling update.
		entry = new CXDirectoryNodeEntry(getTree(), node);
		
		return entry;
	}
	
	@Override
	public void setTree(MBRTree tree)
	{
		// The check runs before delegating, so a rejected tree never reaches super.setTree and the
		// factory's previous tree stays in place.
		if (!(tree instanceof CXTree))
		{
			throw new IllegalArgumentException("tree must be a CXTree object.");
		}
		super.setTree((XTree)tree);
	}
}
