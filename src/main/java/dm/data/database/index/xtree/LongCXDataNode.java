package dm.data.database.index.xtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An extension of {@link XTreeDataNode} for a {@link CXTree}.
 * <p>
 * The {@link #join} and {@link #intersect} properties are stored as {@link Long
 * longs}.
 * </p>
 * 
 */
public class LongCXDataNode extends XTreeDataNode {

	private static final long serialVersionUID = -2756506916314794060L;

	/**
	 * The combination of the properties of every child node.
	 * <p>
	 * A bit of join has the value 1 iff at least one bit at this position in
	 * the children is set.
	 * </p>
	 * 
	 * @see #intersect
	 */
	private long join = 0;

	/**
	 * The combination of the properties of every child node.
	 * <p>
	 * A bit of intersect has the value 1 iff all bits at this position in the
	 * children are set.
	 * </p>
	 * 
	 * @see #join
	 */
	private long intersect = 0;

	/**
	 * Creates a new node for the given tree.
	 * 
	 * @param tree
	 *            the tree for which the node is created.
	 * @throws IOException
	 */
	public LongCXDataNode(XTree tree) throws IOException {
		super(tree);
	}

	/**
	 * Example: sets 1010 and 0110 give join 1110, and intersect seeded with 1010 becomes 0010.
	 */
	protected void updateProperties(long propertySet) {
		join |= propertySet;
		intersect &= propertySet;
	}

	/**
	 * Sets the specified entries as the list of children for this node.
	 * 
	 * @param entries
	 *            the entries to be set as the list of children for this
	 *            node.
	 */
	public void replaceEntries(Collection<DataNodeEntry> entries) {
		super.replaceEntries(entries);

		// Both values are rebuilt from scratch. An empty collection leaves them at 0.
		join = 0L;
		intersect = 0L;
		// Recalculate the properties; the IOException cannot be declared
		// here due to the overridden signature.
		try {
			Iterator<DataNodeEntry> iterator = entries.iterator();
			if (iterator.hasNext()) {
				DataNodeEntry entry = iterator.next();
				long propertySet = ((PropertyFeatureVector) entry.getData())
						.getLongSet();
				updateProperties(propertySet);
				// Overrides the 0 that updateProperties just produced for intersect, seeding it
				// with the first child's set.
				intersect = propertySet;

				while (iterator.hasNext()) {
					entry = iterator.next();
					propertySet = ((PropertyFeatureVector) entry.getData())
							.getLongSet();
					updateProperties(propertySet);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(
					"Cannot legally throw IOException, due to inheritance:\n"
							+ e.getMessage());
		}
	}

	/**
	 * Adds a child to this node.
	 * <p>
	 * Do <b>not</b> call method {@link Node#update()} explicitly after calling
	 * this method. Otherwise you may run into severe problems.
	 * </p>
	 * 
	 * @param entry
	 *            the entry to be added.
	 * @return the parent entry of a newly split-off node or <code>null</code>
	 * @throws IOException
	 *             if an I/O error has occurred
	 */
	public DirectoryNodeEntry addDataEntry(DataNodeEntry entry)
			throws IOException {
		assert entry.getParentNode() == null;

		// Update the intersect/join properties of this node:
		PropertyFeatureVector childData = (PropertyFeatureVector) entry
				.getData();
		// Checked before addChild, so the first child seeds intersect instead of being ANDed with
		// 0.
		if (size() == 0) {
			intersect = childData.getLongSet();
		}
		// Updated before the overflow check. On a split, replaceEntries recomputes both values
		// from the group kept here.
		updateProperties(childData.getLongSet());

		DirectoryNodeEntry newEntry = null;
		XTree tree = getTree();
		Logger logger = tree.getLogger();

		// Update the MBR.
		extendMBR(entry.getMBR());

		// Add the children entry.
		addChild(entry);

		// Overflow?
		if (size() > tree.getMaxEntries()) {
			Distribution<DataNodeEntry> distribution = (Distribution<DataNodeEntry>) XTreeSplitter
					.topologicalSplit(getChildEntries());

			int splitAxis = distribution.getSplitAxis();
			if (logger.isLoggable(Level.INFO)) {
				logger.info(String.format("Data node overflowed, "
						+ "split axis=%d", splitAxis));
			}

			// Add all elements from the first group to the current node
			// and set the new MBR.
			replaceEntries(distribution.getGroup1());
			setMBR(distribution.getMBR1());
			getParentEntry().addSplitDimension(splitAxis);

			// Create new Node, as a sibling of this, and add elements to it.
			LongCXDataNode newNode = new LongCXDataNode(tree);
			// The new sibling derives its own join and intersect from the second group.
			newNode.replaceEntries(distribution.getGroup2());
			newNode.setMBR(distribution.getMBR2());
			newNode.getParentEntry().addSplitDimension(splitAxis);

			// Update and sync new Node.
			newNode.update();
			newEntry = newNode.getParentEntry();
		}

		// Runs on every path, after any split has already replaced entries and MBR.
		update();
		assert newEntry == null || newEntry.getParentNode() == null;
		assert parentReferencesOfChildrenOk();
		return newEntry;
	}

	public final long getJoin() {
		return join;
	}

	public final long getIntersect() {
		return intersect;
	}

}
