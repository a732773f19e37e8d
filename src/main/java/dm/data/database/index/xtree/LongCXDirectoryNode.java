package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.database.index.mbrtree.Node;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Directory node of an XTree that uses <tt>long</tt>'s as property vectors. 
 * 
 * @see	dm.data.featureVector.properties.PropertyFeatureVector
 */
public class LongCXDirectoryNode extends XTreeDirectoryNode {

	// ID for serialization
	private static final long serialVersionUID = -8432420062797328146L;
	
	/** Full property vector. For each bit position, the value is bitwise ORed. In other words, each bit set for at least one child node will be set for this node.
	 * @see #updateProperties(long, long) */
	private long join = 0L;
	
	/** Intersected property vector. For each bit position, the value is bitwise ANDed. In other words, each bit set for all child nodes will be set for this node.
	 * @see #updateProperties(long, long) */
	private long intersect = 0L;

	/** Constructs a new LongCXDirectoryNode for the given {@link XTree}.
	 * 	@param tree The associated tree instance the node belongs to. */
	public LongCXDirectoryNode(XTree tree) throws IOException {
		// The tree passed in is the one whose root, height and node IO this node belongs to.
		super(tree);
	}

	/** Updates the property vectors {@link #join} and {@link #intersect} with the given property vector. */
	protected void updateProperties(long propertySet) {
		join |= propertySet;
		// A bit survives the AND only if every vector merged so far has it: 0b1110 & 0b0111 gives
		// 0b0110, while the OR gives 0b1111.
		intersect &= propertySet;
	}
	
	/** Updates the property vectors {@link #join} and {@link #intersect} with the given property vectors. */
	protected void updateProperties(long joinSet, long intersectSet) {
		join |= joinSet;
		intersect &= intersectSet;
	}
	
	@Override
	public void addChild(DirectoryNodeEntry entry) {
		super.addChild(entry);
		// The first child seeds the AND. intersect starts at 0, and 0 & x stays 0, so it is set to
		// all ones; the AND below then leaves exactly this child's intersect.
		if( size() == 1 )
			intersect = ~0L;
		try {
			Node childNode = entry.getNode();
			// Children are either data nodes or directory nodes of this class; any other node type
			// fails the cast with a ClassCastException.
			if( childNode instanceof LongCXDataNode )
				updateProperties(((LongCXDataNode) childNode).getJoin(), ((LongCXDataNode) childNode).getIntersect());
			else
				updateProperties(((LongCXDirectoryNode) childNode).getJoin(), ((LongCXDirectoryNode) childNode).getIntersect());
		}
		catch(IOException e) {
			// addChild declares no IOException, so a failure to load the child is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry) throws IOException {
		
		DirectoryNodeEntry dne = super.addDataEntry(entry);
		
		// A null result means no new sibling came back, so only the new object's bits are merged.
		// When a split happens, handleOverflow rebuilds both vectors through replaceEntries.
		if(dne == null) {
			// add data
			PropertyFeatureVector childData = (PropertyFeatureVector) entry.getData();
			updateProperties(childData.getLongSet());
		}
		
		return dne;		
	}
	
	@Override
	public void replaceEntries(Collection<DirectoryNodeEntry> entries) {
		
		super.replaceEntries(entries);
		
		// Both vectors are rebuilt from scratch; with an empty collection they stay 0.
		join = 0L;
		intersect = 0L;
		
		try {
			// gather the properties of the child nodes
			Iterator<DirectoryNodeEntry> iterator = entries.iterator();
			if(iterator.hasNext()) {
				DirectoryNodeEntry entry = iterator.next();
				Node childNode = entry.getNode();
				
				long joinSet;
				long intersectSet;
				if( childNode instanceof LongCXDataNode )
				{
					joinSet = ((LongCXDataNode) childNode).getJoin();
					intersectSet = ((LongCXDataNode) childNode).getIntersect();
				}
				else
				{
					joinSet = ((LongCXDirectoryNode) childNode).getJoin();
					intersectSet = ((LongCXDirectoryNode) childNode).getIntersect();
				}
				// Seeding intersect with the first child keeps the AND from starting at 0. join is
				// 0 here, so the OR just copies joinSet.
				intersect = intersectSet;
				updateProperties(joinSet, intersectSet);
				
				while(iterator.hasNext()) {
					entry = iterator.next();
					childNode = entry.getNode();
					if( childNode instanceof LongCXDataNode )
					{
						joinSet = ((LongCXDataNode) childNode).getJoin();
						intersectSet = ((LongCXDataNode) childNode).getIntersect();
					}
					else
					{
						joinSet = ((LongCXDirectoryNode) childNode).getJoin();
						intersectSet = ((LongCXDirectoryNode) childNode).getIntersect();
					}
					updateProperties(joinSet, intersectSet);
				}				
			}
		}
		catch(IOException e) {
			// can't legally throw; wrap in a RuntimeException
			throw new RuntimeException( new StringBuilder().append("Cannot legally throw IOException, due to inheritance:\n").append(e.getMessage()).toString());
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected DirectoryNodeEntry handleOverflow() throws IOException {
		// get the logger to use
		XTree tree = getTree();
		Logger logger = tree.getLogger();
		
		// try to split the node
		
		if(!isSuperNode()) {
			logger.info("Directory node overflowed, attempting topological split.");
			
			// find the best topological split
			Distribution<DirectoryNodeEntry> dist = (Distribution<DirectoryNodeEntry>) XTreeSplitter.topologicalSplit(getChildEntries());
			// The ratio is logged as a percentage, e.g. 0.25 shows as 25%.
			double overlap = dist.getRatioOfDataInXVolume();
					
			// The topological split is kept when its overlap is at most the tree's maximum.
			if( overlap > tree.getMaxOverlap() ) {
				if(logger.isLoggable(Level.INFO)) {
					logger.info(String.format("Topological split failed, best overlap was %.0f%%", overlap * 100.0));
				}
				// find the overlap minimal split
				dist = XTreeSplitter.overlapMinimalSplit(getChildEntries());
				
				// see whether we were able to split the node at all
				if( dist == null ) {
					// no valid distribution could be found -> create a super node
					logger.info("Overlap minimal split failed, no distribution found. Creating supernode.");
					makeSuperNode();
					// Returning null tells the caller that no sibling was created, so the parent
					// gains no entry.
					return null;
				}
					
				overlap = dist.getRatioOfDataInXVolume();
				
				// check whether the found overlap minimal split is useful
				if( overlap >= tree.getMaxOverlap() ) {
					if(logger.isLoggable(Level.INFO)) {
						logger.info(String.format("Overlap minimal split failed, best overlap was %.0f%%. Creating supernode", overlap * 100.0));
					}
					
					// no suitable split could be found -> create a super node
					makeSuperNode();
					return null;
				}

				logger.info("Overlap minimal split successful.");
			}
			else
			{
				logger.info("Topological split successful.");
			}
							
			// split the node
			int splitAxis = dist.getSplitAxis();
			
			if(logger.isLoggable(Level.INFO)) {
				logger.info(String.format("Splitting directory node, overlap=%.0f%%, split axis=%d", overlap * 100.0, splitAxis));
			}
			// The new sibling takes group 1 and this node keeps group 2. Both parent entries
			// record the split axis in their split history.
			LongCXDirectoryNode newNode = new LongCXDirectoryNode(tree);
			newNode.replaceEntries(dist.getGroup1());
			newNode.setMBR(dist.getMBR1());
			newNode.getParentEntry().addSplitDimension(splitAxis);
			newNode.update();
			
			replaceEntries(dist.getGroup2());
			setMBR(dist.getMBR2());
			getParentEntry().addSplitDimension(splitAxis);
			
			// The caller adds this entry to the parent; at the root, insert() builds a new root
			// from it.
			return newNode.getParentEntry();
		}
		else {
			if(logger.isLoggable(Level.FINE)) {
				logger.info(String.format("Extending supernode from M=%d to M=%d", getMaxEntries(), 2 * getMaxEntries()));
			}
			extendSuperNode();
			// A supernode grows in place, so there is no sibling entry to return.
			return null;
		}
	}

	/** Gets the full property vector. For each bit position, the value is bitwise ORed. In other words, each bit set for at least one child node will be set for this node.
	 * @see #updateProperties(long, long) */
	public final long getJoin() {
		return join;
	}
	
	/** Gets the intersected property vector. For each bit position, the value is bitwise ANDed. In other words, each bit set for all child nodes will be set for this node.
	 * @see #updateProperties(long, long) */
	public final long getIntersect() {
		return intersect;
	}

}
