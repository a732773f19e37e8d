/*
 * Leaf node of an X-tree subtype that keeps the join and intersect property sets on its parent
 * directory entry in step with the property vectors it stores, alongside the inherited
 * bounding-box handling. An insertion merges the new vector's set into those totals. Replacing
 * entries rebuilds the totals from scratch. An overflow splits the node topologically, rebuilds
 * both halves' totals and hands the new half's entry back to the caller.
 */
package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.featureVector.properties.LargeProperties;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link DataNode} of a {@link CXTree}.
 * @see DataNode
 * @see CXTree
 */
public class CXDataNode extends XTreeDataNode
{
	private static final long serialVersionUID = -2756506916314794060L;

	public CXDataNode(XTree tree) throws IOException
	{
		super(tree);
	}
	
	@Override
	public void replaceEntries(Collection<DataNodeEntry> entries)
	{
		super.replaceEntries(entries);
		
		// Totals are rebuilt rather than patched because a dropped entry cannot be subtracted from
		// a join or an intersect; resetting before the loop also means an empty collection leaves
		// both sets reset.
		getParentEntry().resetProperties();
		
		try
		{
			Iterator<DataNodeEntry> iterator = entries.iterator();
			
			if (iterator.hasNext())
			{
				LargeProperties propertySet;
				DataNodeEntry entry = iterator.next();
				
				// Every stored item must be a PropertyFeatureVector, otherwise this cast throws
				// ClassCastException.
				propertySet = ((PropertyFeatureVector)entry.getData()).getLargeProperties(getTree().numProperties());
				
				// The first set is joined into both totals, which seeds the intersect with it, so
				// later updateProperties calls narrow from that set instead of from the reset
				// state.
				getParentEntry().getIntersect().join(propertySet);
				getParentEntry().getJoin().join(propertySet);
			
				while (iterator.hasNext())
				{
					entry = iterator.next();
					
					propertySet = ((PropertyFeatureVector)entry.getData()).getLargeProperties(getTree().numProperties());
					
					getParentEntry().updateProperties(propertySet);
				}
			}
		}
		catch (IOException e)
		{
			// The inherited replaceEntries declares no checked exceptions, so the IOException is
			// rethrown unchecked.
			throw new RuntimeException("Cannot legally throw IOException, due to inheritance:\n" + e.getMessage());
		}
	}

	@Override
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry) throws IOException
	{
		assert entry.getParentNode() == null;
		
		DirectoryNodeEntry newEntry = null;
		CXTree tree = getTree();
		Logger logger = tree.getLogger();
		
		// The vector's set is merged before the overflow check; if a split follows, replaceEntries
		// discards this merge and recomputes the totals for both halves.
		LargeProperties properties = ((PropertyFeatureVector)entry.getData()).getLargeProperties(getTree().numProperties());
		getParentEntry().updateProperties(properties);

		extendMBR(entry.getMBR());
		addChild(entry);
		
		// The size is checked after adding, so a node holds up to getMaxEntries entries and splits
		// when it reaches one more.
		if (size() > tree.getMaxEntries())
		{
			Distribution<DataNodeEntry> distribution = (Distribution<DataNodeEntry>)XTreeSplitter.topologicalSplit(getChildEntries());
			int splitAxis = distribution.getSplitAxis();
			
			if (logger.isLoggable(Level.INFO))
			{
				logger.info(String.format("Data node overflowed, split axis=%d", splitAxis));
			}
			
			// Replace content with first distribution and update split axis
			replaceEntries(distribution.getGroup1());
			setMBR(distribution.getMBR1());
			// Both halves record the same split axis on their parent entries.
			getParentEntry().addSplitDimension(splitAxis);

			// New node refers to second split distribution
			CXDataNode newNode = new CXDataNode(tree);
			newNode.replaceEntries(distribution.getGroup2());
			newNode.setMBR(distribution.getMBR2());
			newNode.getParentEntry().addSplitDimension(splitAxis);
			newNode.update();

			// A non-null result is the new node's entry, which has no parent yet; null tells the
			// caller that no split happened.
			newEntry = newNode.getParentEntry();
		}
		
		update();
		
		assert newEntry == null || newEntry.getParentNode() == null;
		assert parentReferencesOfChildrenOk();
		
		return newEntry;
	}
	
	@Override
	public CXDirectoryNodeEntry getParentEntry()
	{
		return (CXDirectoryNodeEntry)super.getParentEntry();
	}
	
	@Override
	public CXTree getTree()
	{
		return (CXTree)super.getTree();
	}
}
