/*
 * Directory node of an X-tree subtype that keeps its parent entry's join and intersect property
 * sets equal to the combination of its children's sets. Adding a child merges that child's sets
 * into them, and replacing entries rebuilds them. On overflow it first tries a topological split
 * and then an overlap-minimal one. If neither keeps the overlap under the tree's limit, it becomes
 * a supernode that grows instead of splitting.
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
 * {@link DirectoryNode} of a {@link CXTree}.
 * @see DirectoryNode
 * @see CXTree
 */
public class CXDirectoryNode extends XTreeDirectoryNode
{
	private static final long serialVersionUID = -8432420062797328146L;

	public CXDirectoryNode(XTree tree) throws IOException
	{
		super(tree);
	}

	@Override
	public void addChild(DirectoryNodeEntry entry)
	{
		super.addChild(entry);
		// The child's join is joined and its intersect is intersected, so this entry's join covers
		// every property below it and its intersect keeps only the properties common to all
		// children.
		getParentEntry().updateProperties(((CXDirectoryNodeEntry)entry).getJoin(), ((CXDirectoryNodeEntry)entry).getIntersect());
	}

	@Override
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry) throws IOException
	{
		DirectoryNodeEntry dne = super.addDataEntry(entry);
		
		// A null result means no split came back from the inherited insert, and only then is the
		// inserted vector's set folded in; with a non-null result the entry's sets stay as the
		// inherited call left them.
		if (dne == null)
		{
			LargeProperties properties = ((PropertyFeatureVector)entry.getData()).getLargeProperties(getTree().numProperties());
			getParentEntry().updateProperties(properties);
		}
		
		return dne;
	}
	
	@Override
	public void replaceEntries(Collection<DirectoryNodeEntry> entries)
	{
		super.replaceEntries(entries);
		
		LargeProperties joinSet;
		LargeProperties intersectSet;
		
		getParentEntry().resetProperties();
		
		Iterator<DirectoryNodeEntry> iterator = entries.iterator();
		
		if (iterator.hasNext())
		{
			DirectoryNodeEntry entry = iterator.next();
			
			joinSet = ((CXDirectoryNodeEntry)entry).getJoin();
			intersectSet = ((CXDirectoryNodeEntry)entry).getIntersect();
			
			// The first child's sets seed both totals through join, so the loop below narrows the
			// intersect from real data rather than from the reset state.
			getParentEntry().getIntersect().join(intersectSet);
			getParentEntry().getJoin().join(joinSet);
		
			while (iterator.hasNext())
			{
				entry = iterator.next();
				
				getParentEntry().updateProperties(((CXDirectoryNodeEntry)entry).getJoin(), ((CXDirectoryNodeEntry)entry).getIntersect());
			}
		}
	}
	
	@Override
	protected DirectoryNodeEntry handleOverflow() throws IOException
	{
		Distribution<DirectoryNodeEntry> dist;
		CXTree tree = getTree();
		Logger logger = tree.getLogger();
		
		// Supernodes are never split here; they are only extended.
		if (!isSuperNode())
		{
			// try normal node split (topological split)
			logger.info("Directory node overflowed, attempting topological split.");
			
			dist = (Distribution<DirectoryNodeEntry>)XTreeSplitter.topologicalSplit(getChildEntries());
			
			double overlap = dist.getRatioOfDataInXVolume();
			// With a maximum overlap of 0.2, a topological split at 0.25 falls through to the
			// overlap-minimal split, while one at exactly 0.2 is accepted.
			if (overlap > tree.getMaxOverlap())
			{
				// compute overlap minimal split
				if (logger.isLoggable(Level.INFO))
				{
					logger.info(String.format("Topological split failed, best overlap was %.0f%%", overlap * 100));
				}
				
				dist = XTreeSplitter.overlapMinimalSplit(getChildEntries());
				
				if (dist == null)
				{
					// no overlap-minimal-split possible
					// --> create supernode
					logger.info("Overlap minimal split failed, no distribution found. Creating supernode.");
					makeSuperNode();
					// Returning null tells the caller that no new entry has to be placed above
					// this node.
					return null;
				}
				else
				{
					// split ok?
					overlap = dist.getRatioOfDataInXVolume();
					// This test uses >= whereas the topological one uses >, so an overlap-minimal
					// split at exactly 0.2 against a limit of 0.2 still makes a supernode.
					if (overlap >= tree.getMaxOverlap())
					{
						// split not ok -> create supernode
						if (logger.isLoggable(Level.INFO))
						{
							logger.info(String.format("Overlap minimal split failed, best overlap was %.0f%%. Creating supernode", overlap * 100));
						}
						
						makeSuperNode();
						return null;
					}
					
					logger.info("Overlap minimal split successful.");
				}
			}
			else
			{
				logger.info("Topological split successful.");
			}
			
			int splitAxis = dist.getSplitAxis();
			
			if (logger.isLoggable(Level.INFO))
			{
				// The format prints the ratio as a rounded percentage, so 0.347 appears as 35%.
				logger.info(String.format("Splitting directory node, overlap=%.0f%%, split axis=%d", overlap * 100, splitAxis));
			}
			
			// Now split the node into two nodes
			// based on the Distribution.
			
			// Create new node.
			CXDirectoryNode newNode = new CXDirectoryNode(tree);
		
			// newNode takes the first group of the distribution
			newNode.replaceEntries(dist.getGroup1());
			newNode.setMBR(dist.getMBR1());
			// Both halves record the same split axis on their parent entries.
			newNode.getParentEntry().addSplitDimension(splitAxis);	
			newNode.update();
			
			// the second group of the distribution takes the old node
			replaceEntries(dist.getGroup2());
			setMBR(dist.getMBR2());
			getParentEntry().addSplitDimension(splitAxis);		
			
			// Unlike the data-node split, the new node here holds group one and this node keeps
			// group two, so the returned entry covers group one.
			return newNode.getParentEntry();
		}
		else
		{
			// inform user
			if (logger.isLoggable(Level.FINE))
			{
				logger.info(String.format("Extending supernode from M=%d to M=%d", getMaxEntries(), getMaxEntries() * 2));
			}
			
			// node is a supernode
			// --> extend node
			extendSuperNode();
			return null;
		}
	}

	@Override
	public CXTree getTree()
	{
		return (CXTree)super.getTree();
	}
	
	@Override
	public CXDirectoryNodeEntry getParentEntry()
	{
		return (CXDirectoryNodeEntry)super.getParentEntry();
	}
}
