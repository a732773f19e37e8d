/*
 * Directory entry that carries two property sets sized to the tree's property count, in addition
 * to the inherited bounding box. The join accumulates every property merged into it, while the
 * intersect keeps only the properties shared by everything merged.
 */
package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.Node;
import dm.data.featureVector.properties.LargeProperties;

import java.io.IOException;

	/**
	 * {@link DirectoryNodeEntry} of a {@link CXTree}.
	 * @see DirectoryNodeEntry
	 * @see CXTree
	 */
public class CXDirectoryNodeEntry extends XTreeDirectoryNodeEntry
{
	private static final long serialVersionUID = 3066715438146620999L;
	
	private LargeProperties join;
	private LargeProperties intersect;
	
	public CXDirectoryNodeEntry(MBRTree tree, Node node) throws IOException
	{
		super(tree, node);
		this.join = new LargeProperties(getTree().numProperties());
		this.intersect = new LargeProperties(getTree().numProperties());
	}
	
	/**
	 * This two-argument form merges a child entry's pair of sets; the one-argument form below
	 * merges a single vector's set into both.
	 */
	protected void updateProperties(LargeProperties joinSet, LargeProperties intersectSet)
	{
		join.join(joinSet);
		intersect.intersect(intersectSet);
	}
	
	protected void updateProperties(LargeProperties properties)
	{
		join.join(properties);
		intersect.intersect(properties);
	}

	/**
	 * Reset clears the sets in place and keeps the same objects, whereas recreateProperties
	 * allocates new ones, so references taken earlier from getJoin or getIntersect see a reset but
	 * not a recreation.
	 */
	protected void resetProperties()
	{
		join.reset();
		intersect.reset();
	}

	protected void recreateProperties()
	{
		join = new LargeProperties(getTree().numProperties());
		intersect = new LargeProperties(getTree().numProperties());
	}
	
	@Override
	public CXTree getTree()
	{
		return (CXTree)super.getTree();
	}
	
	/**
	 * Returns the live set rather than a copy; node replaceEntries methods mutate it directly.
	 */
	public final LargeProperties getJoin()
	{
		return this.join;
	}
	
	public final LargeProperties getIntersect()
	{
		return this.intersect;
	}
}
