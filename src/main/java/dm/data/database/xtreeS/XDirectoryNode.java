package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.util.PriorityQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class XDirectoryNode<T extends DataObject & MbrObject> implements XNode<T> {

	/**
	 * Unique id for serialization
	 */
	private static final long serialVersionUID = Long.parseLong("$Rev: 187 $".replaceAll("\\D+", ""));

	/**
	 * The tree that contains the node entries
	 */
	private transient XTree<T> tree;

	/**
	 * The parent node entry of this node
	 */
	private transient XDirectoryNodeEntry<T> parentEntry;

	/**
	 * The entries in this node
	 */
	protected EntryCollection<XDirectoryNodeEntry<T>> entries;

	/**
	 * The record id of this node
	 */
	private transient long recordID;

	/**
	 * Maximum amount of entries in the node Initialized to original M, but grows when supernodes are created
	 * 
	 */
	private int maxEntries;

	/**
	 * Creates a new DirectoryNode in a given tree
	 * 
	 * @param tree
	 *          The tree to create this DirectoryNode in
	 * @throws IOException
	 */
	public XDirectoryNode(XTree<T> tree) throws IOException {
		this.tree = tree;
		this.maxEntries = tree.getMaxEntries();
		this.entries = new EntryCollection<>(this, tree.getMaxEntries() + 1);
		if (tree.isSerialized()) { // if we are not serializing we don't need to set anything in the tree...
			recordID = tree.addObject(this);
		}
		parentEntry = new XDirectoryNodeEntry<>(tree, this);
	}

	/**
	 * Adds a DirectoryNodeEntry entry into this node
	 * 
	 * @param entry
	 *          The entry to be added
	 * @return the split result, i.e. null if no split occured
	 * @throws IOException
	 */
	public XDirectoryNodeEntry<T> addDirectoryEntry(XDirectoryNodeEntry<T> entry) throws IOException {
		if (entry.getHeight() < getParentEntry().getHeight() - 1) {
			XDirectoryNodeEntry<T> newEntry = ((XDirectoryNode<T>) chooseSubtree(entry).getNode()).addDirectoryEntry(entry);
			if (newEntry == null)
				return newEntry;
			newEntry.setReinsert(entry.isReinsert());
			newEntry.update();
			assert newEntry.getHeight() == getParentEntry().getHeight() - 1;
			return addDirectoryEntry(newEntry);
		} else {
			assert entry.getHeight() == getParentEntry().getHeight() - 1;
			addChild(entry);
		}
		XDirectoryNodeEntry<T> result = null;
		if (size() > maxEntries) {
			if (!isRoot() && tree.getReInsert() != 0 && !isSuperNode() && !entry.isReinsert())
				reinsert();
			else {
				entry.setReinsert(false); // A insertion which was unsuccessful, will not be retried in other nodess
				result = handleOverflow();
				update();
			}
		} else
			this.update();
		assert result == null || result.getParentNode() == null;
		return result;
	}

	/**
	 * Adds an DataNodeEntry into this node
	 * 
	 * @param entry
	 *          The DataNodeEntry to be added into this node
	 * @return the split result, i.e. null if no split occured
	 * @throws IOException
	 */
	@Override
	public XDirectoryNodeEntry<T> addDataEntry(XDataNodeEntry<T> entry) throws IOException {
		assert entry != null && (entry.getParentNode() == null || entry.isReinsert()) : "null: entry: " + (entry == null)
		    + ", pN: " + (entry.getParentNode() == null);
		this.extendMBR(entry.getMBR());

		XDirectoryNodeEntry<T> result = null;
		XDirectoryNodeEntry<T> newEntry = chooseSubtree(entry).getNode().addDataEntry(entry);
		if (newEntry != null) {
			assert parentEntry.getHeight() >= 1;
			result = addDirectoryEntry(newEntry);
		}
		this.update();

		assert result == null || result.getParentNode() == null;
		return result;
	}

	/**
	 * Deletes an object from this subtree
	 * 
	 * @param obj
	 *          The object to delete
	 * @param reinserts
	 *          any reinserts that need to take place
	 * @return whether the object was deleted from this subtree
	 * @throws IOException
	 */
	@Override
	public boolean delete(T obj, List<XNodeEntry<T>> reinserts) throws IOException {
		Iterator<XDirectoryNodeEntry<T>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			XDirectoryNodeEntry<T> entry = iterator.next();
			if (entry.getMBR().contains(((MbrObject) obj).getMBR())) {
				tree.getLogger().finer("Testing candidate child");
				if (entry.getNode().delete(obj, reinserts)) {
					tree.getLogger().finer("Found and deleted entry in child");
					if (entry.isDeleted()) {
						entries.remove(entry);
						if (entries.size() < tree.getMinEntries() && (!isRoot() || entries.size() == 1)) {
							reinserts.addAll(entries);
							tree.getLogger().info("Directory underflowed; reinserting " + entries.size());
							entries = null;
							if (tree.isSerialized())
								tree.removeObject(recordID);
							parentEntry.delete();
							parentEntry = null;
							assert isSuperNode() == false;
						} else {
							if (this.isSuperNode() && entries.size() <= tree.getMaxEntries()) { // supernode turns into
								// normal node
								tree.getLogger().info("Supernode underflowed. Convert into normal directory node.");
								maxEntries = tree.getMaxEntries();

							} else if (this.isSuperNode() && entries.size() <= maxEntries - tree.getMaxEntries()) {
								tree.getLogger().info(
								    String.format(Locale.ENGLISH, "Supernode underflowed. Shrink from %d to %d.", maxEntries,
								        maxEntries - tree.getMaxEntries()));
								maxEntries -= tree.getMaxEntries();
							}
							updateMBR();
							update();
						}
					} else {
						updateMBR();
						update();
					}
					return true;
				}
			}
		}
		return false;
	}

	int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * Calculates the result of <calculateOverlapIncrease ei=<how overlap increases in MBR ei when extending it to contain
	 * newMbr>>
	 * 
	 * @param entries
	 *          all entries in the set
	 * @param ei
	 *          ei in overlap
	 * @param testMBR
	 *          MBR to test against
	 * @return multiOverlapInc i.e <overlapNew-overlapOld> for the MBR against the collection of targetMBRs
	 */
	private double calculateOverlapIncrease(Collection<XDirectoryNodeEntry<T>> entries, XNodeEntry<T> ei, MBR testMBR) {

		final MBR eiMBR = ei.getMBR();
		final double[] lb = eiMBR.getLowerBound();
		final double[] ub = eiMBR.getUpperBound();
		final double[] lbT = testMBR.getLowerBound();
		final double[] ubT = testMBR.getUpperBound();

		double[] lbNext = (double[]) null;
		double[] ubNext = (double[]) null;
		final boolean[] dimensionChanged = new boolean[lb.length];
		for (int i = 0; i < dimensionChanged.length; i++)
			if (lb[i] > lbT[i] || ub[i] < ubT[i])
				dimensionChanged[i] = true;

		double multiOverlapInc = 0.;
		double multiOverlapMult = 1.;
		double mOOld = 1.;
		double mONew = 1.;
		for (XDirectoryNodeEntry<T> ej : entries) {
			if (!ej.equals(ei)) { // skip ei itself
				multiOverlapMult = 1.;
				mOOld = 1.;
				mONew = 1.;

				final MBR ejMBR = ej.getMBR();
				lbNext = ejMBR.getLowerBound();
				ubNext = ejMBR.getUpperBound();
				for (int i = 0; i < dimensionChanged.length; i++) {

					if (dimensionChanged[i]) {
						// the dimension changed for the potentially overlapping MBR
						if (lbT[i] > ubNext[i] || ubT[i] < lbNext[i]) {
							multiOverlapMult = 0.;
							break; // no overlap
						} else {
							// if the extended dimension overlaps calculate overlap (else 0.)
							// the extended dimension is testMBR dim
							// new overlap dimension
							double olT = (ubT[i] > ubNext[i] ? ubNext[i] : ubT[i]) - (lbT[i] < lbNext[i] ? lbNext[i] : lbT[i]);
							mONew *= olT;
							// old dimension
							if (mOOld == 0.)
								continue;

							double ol = (ub[i] > ubNext[i] ? ubNext[i] : ub[i]) - (lb[i] < lbNext[i] ? lbNext[i] : lb[i]);
							if (ol < 0)
								ol = 0.;
							mOOld *= ol;
						}
					} else {
						// the dimension isn't changed with the MBR
						if (lb[i] > ubNext[i] || ub[i] < lbNext[i]) {
							multiOverlapMult = 0.;
							break;
						} else {
							// if the dimension overlaps, calculate overla[i] or break: no overlap
							double ol = (ub[i] > ubNext[i] ? ubNext[i] : ub[i]) - (lb[i] < lbNext[i] ? lbNext[i] : lb[i]);
							multiOverlapMult *= ol;
						}
					}

				}
				if (multiOverlapMult != 0)
					multiOverlapInc += multiOverlapMult * (mONew - mOOld);
			}
		}
		return multiOverlapInc;
	}

	/**
	 * Selects a leaf node to insert an Entry (choose subtree)
	 * 
	 * @param newEntry
	 *          The newEntry to be inserted into a leaf in this subtree
	 * @return The DirectoryNodeEntry in this subtree whose subtree entry is the bet insertion candidate
	 * @throws IOException
	 */
	protected XDirectoryNodeEntry<T> chooseSubtree(XNodeEntry<T> newEntry) throws IOException {
		assert size() > 0;

		XNodeEntry<T> optEntry = null;
		double optMultiOverlapInc = Double.POSITIVE_INFINITY;
		if (!isLeaf())
			optMultiOverlapInc = 0.;
		double optVolume = Double.POSITIVE_INFINITY;
		double optVolumeInc = Double.POSITIVE_INFINITY;

		// special case: the new entry is totally contained in another entry
		XNodeEntry<T> containingEntry = containedTest(newEntry);
		if (containingEntry != null)
			return (XDirectoryNodeEntry<T>) containingEntry;

		for (XNodeEntry<T> ei : entries) { // test all candidate entries
			final MBR eiMBR = ei.getMBR();

			// calculate the enlargement, so can be compared to the overlap
			MBR testMBR = eiMBR.clone();
			testMBR.mergeInto(newEntry.getMBR());
			// calculate overlap increase
			double multiOverlapInc;

			if (isLeaf())
				multiOverlapInc = calculateOverlapIncrease(entries, ei, testMBR);
			else
				multiOverlapInc = 0.;

			// choose if the overlap increases less than the others
			// choose if the overlap increases equal and the enlargement is smaller
			// choose if enlargement is 0 to test if we should choose on area
			if (multiOverlapInc <= optMultiOverlapInc) {

				if (optMultiOverlapInc == 0) {
					double volume = eiMBR.getVolume();
					double volumeInc = testMBR.getVolume() - volume;

					if (volumeInc < optVolumeInc) {
						optVolumeInc = volumeInc;
						optVolume = volume;

						optEntry = ei;
					} else if (volumeInc == 0) { // if an entry needs no enlargement

						if (volume < optVolume) {
							optVolume = volume;
							optEntry = ei;
						}
					}
				} else { // optMultiOverlapInc is still set to something != 0.
					optMultiOverlapInc = multiOverlapInc;
					if (multiOverlapInc == 0) { // compare volumeincrease
						optVolume = eiMBR.getVolume();
						optVolumeInc = testMBR.getVolume() - optVolume;
					}
					optEntry = ei;
				}
			}
		}
		return (XDirectoryNodeEntry<T>) optEntry;
	}

	/**
	 * A test for a node entry like chooseSubtree, but only returns the XNodeEntry that is most suitable to host an entry
	 * in whos MBR the new entry is totally included
	 * 
	 * @param newEntry
	 *          the new entry
	 * @return a host XNodeEntry or null if newEntry is not totally included in any other entry
	 */
	private XNodeEntry<T> containedTest(XNodeEntry<T> newEntry) {
		XNodeEntry<T> containingEntry = null;
		double cEVol = Double.MAX_VALUE;
		for (XNodeEntry<T> ei : entries) {
			if (ei.getMBR().contains(newEntry.getMBR())) {
				double tempVol = ei.getMBR().getVolume();
				if (tempVol < cEVol) {
					cEVol = tempVol;
					containingEntry = ei;
				}
			}
		}
		return containingEntry;
	}

	/**
	 * Handles an overflow treatment in this node
	 * 
	 * @return The DirectoryNodeEntry representing the newly created node (SplitResult)
	 * @throws IOException
	 */
	protected XDirectoryNodeEntry<T> handleOverflow() throws IOException {
		final XTree<T> tree = getTree();
		final Logger logger = tree.getLogger();

		if (!isSuperNode()) {
			logger.info("Directory node overflowed, attempting topological split.");
			XDistribution<XDirectoryNodeEntry<T>> dist = XSplitter.topologicalSplit(getChildEntries());
			double overlap = dist.getRatioOfDataInXVolume();

			if (overlap > tree.getMaxOverlap()) { // Topological split failed, attempt overlap-minimalSplit

				logger.info(String.format("Topological split failed, best overlap was %.0f%%", overlap * 100));

				dist = XSplitter.overlapMinimalSplit(getChildEntries());
				if (dist == null) { // No split possible: create super node
					logger.info("Overlap minimal split failed, no distribution found. Creating supernode.");
					makeSuperNode();
					return null;
				}

				overlap = dist.getRatioOfDataInXVolume();
				if (overlap >= tree.getMaxOverlap()) {
					logger.info(String.format("Overlap minimal split failed, best overlap was %.0f%%. Creating supernode",
					    overlap * 100));
					makeSuperNode();
					return null;
				}
				logger.info("Overlap minimal split successful.");
			} else
				logger.info("Topological split successful.");
			final int splitAxis = dist.getSplitAxis();
			logger.info(String.format("Splitting directory node, overlap=%.0f%%, split axis=%d", overlap * 100, splitAxis));

			XDirectoryNode<T> newNode = new XDirectoryNode<>(getTree());
			newNode.replaceEntries(dist.getGroup1());
			newNode.setMBR(dist.getMBR1());
			newNode.getParentEntry().addSplitDimension(splitAxis);
			newNode.getParentEntry().setHeight(getParentEntry().getHeight());
			newNode.update();

			replaceEntries(dist.getGroup2());
			setMBR(dist.getMBR2());
			getParentEntry().addSplitDimension(splitAxis);

			return newNode.getParentEntry();
		} else {
			tree.getLogger().info(String.format("Extending supernode from M=%d to M=%d", entries.size(),
			    entries.size() + getTree().getMaxEntries()));
			extendSuperNode();
			return null;
		}
	}

	/**
	 * Reinserts entries that are far away from the center of this node. See R*Tree
	 */
	private void reinsert() throws IOException {
		assert size() > tree.getMaxEntries() && tree.getReInsert() != 0 && !isRoot();

		final PriorityQueue entriesByCD = new PriorityQueue<>(true, tree.getReInsert());
		final MBR mbr = this.getMBR();
		List<XDirectoryNodeEntry<T>> toBKept = new ArrayList<>(entries.size() - tree.getReInsert());

		for (XDirectoryNodeEntry<T> entry : entries) {
			assert entry.getHeight() > 0;
			double dist = mbr.getSquaredCenterDistance(entry.getMBR());
			if (entriesByCD.size() < tree.getReInsert()) { // add until tree.getReInsert() farthest from center entries are found
				entriesByCD.add(dist, entry);
			} else {
				// do not add to best queue anymore: best entries have highest dist
				if (entriesByCD.firstPriority() < dist) {
					// send the nearer member back as it is part of the best
					toBKept.add((XDirectoryNodeEntry<T>) entriesByCD.removeFirst());
					entriesByCD.add(dist, entry);
				} else { // just keep the entry
					toBKept.add(entry);
				}
			}
		}

		replaceEntries(toBKept);
		List<XDirectoryNodeEntry<T>> reinsertions = entriesByCD.asList();

		// reinsert entries by travelling up the tree
		for (XNodeEntry<T> entry : reinsertions)
			entry.setReinsert(true);
		updateMBRAndInsert(reinsertions);
	}

	/**
	 * Updates the MBRs of this node and its ancestors up to the root and then reinserts the given entries from the
	 * root.
	 * 
	 * @param reinsertions
	 *          the list of entries to be inserted in the tree
	 */
	public <EntryType extends XNodeEntry<T>> void updateMBRAndInsert(List<EntryType> reinsertions) throws IOException {
		// reinsert children
		if (isRoot()) { // might change root!
			Iterator<EntryType> iterator = reinsertions.iterator();
			while (iterator.hasNext()) {
				EntryType toBInserted = iterator.next();
				getTree().insert(toBInserted);

			}
			return;
		}

		updateMBR(); // set the new MBR for this node
		update(); // update it ont disk

		((XDirectoryNode<T>) getParentEntry().getParentNode()).updateMBRAndInsert(reinsertions);
	}

	private void updateMBR() {
		Iterator<XDirectoryNodeEntry<T>> entryIter = entries.iterator();
		MBR newMBR = entryIter.next().getMBR().clone();
		while (entryIter.hasNext()) {
			newMBR.mergeInto(entryIter.next().getMBR());
		}
		getParentEntry().setMBR(newMBR);
	}

	/********************* Getters & Setters ****************************/

	/**
	 * Returns the mbr of this node
	 * 
	 * @return the mbr of this node
	 */
	@Override
	public MBR getMBR() {
		return parentEntry.getMBR();
	}

	/**
	 * Returns whether this entry is the root of the tree
	 * 
	 * @return whether this entry is the root of the tree
	 */
	@Override
	public boolean isRoot() {
		return tree.isRoot(this);
	}

	/**
	 * Sets the mbr of this node
	 * 
	 * @param mbr
	 *          the mbr of this node
	 */
	@Override
	public void setMBR(MBR mbr) {
		parentEntry.setMBR(mbr);
	}

	/**
	 * Returns the parent entry of this node
	 * 
	 * @return the parent entry of this node
	 */
	@Override
	public XDirectoryNodeEntry<T> getParentEntry() {
		return parentEntry;
	}

	/**
	 * @return the entries
	 */
	@Override
	public Collection<XDirectoryNodeEntry<T>> getChildEntries() {
		return entries;
	}

	/**
	 * @return the dimensionality of the tree
	 */
	public int getDimensionality() {
		return tree.getDimensionality();
	}

	/**
	 * Enlarges the MBR of this node, so to contain the given mbr
	 * 
	 * @param mbr
	 *          The mbr that is to be contained after extension
	 */
	@Override
	public void extendMBR(MBR mbr) {
		if (getMBR() == null)
			setMBR(mbr.clone());
		else
			getMBR().mergeInto(mbr);
	}

	/**
	 * Returns whether this node is a leaf node
	 * 
	 * @return <tt>false</tt> (a directory node is never a leaf)
	 */
	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public long getRecordID() {
		return recordID;
	}

	@Override
	public void update() throws IOException {
		if (tree.isSerialized()) {
			parentEntry.update();
			tree.updateObject(recordID, this);
		}
	}

	@Override
	public void deserialized(XTree<T> tree, XDirectoryNodeEntry<T> parentEntry, long recordID) throws IOException {
		this.tree = tree;
		this.parentEntry = parentEntry;
		this.recordID = recordID;
		entries.deserialized(this);
	}

	@Override
	public XTree<T> getTree() {
		return tree;
	}

	@Override
	public int size() {
		return entries.size();
	}

	public void addChild(XDirectoryNodeEntry<T> entry) {
		entry.setParentNode(this);
		this.extendMBR(entry.getMBR());
		entries.add(entry);
	}

	public void replaceEntries(Collection<XDirectoryNodeEntry<T>> entries) {
		for (XDirectoryNodeEntry<T> entry : entries) {
			entry.setParentNode(this);
		}
		this.entries.clear();
		this.entries.addAll(entries);
	}

	@Override
	public void serialize() throws IOException, UnsupportedOperationException {
		EntryCollection<XDirectoryNodeEntry<T>> serializedEntries = new EntryCollection<>(this, tree.getMaxEntries() + 1);
		Iterator<XDirectoryNodeEntry<T>> iterator = entries.iterator();

		while (iterator.hasNext()) {
			XDirectoryNodeEntry<T> dne = iterator.next();
			dne.serialize();
			serializedEntries.add(dne);
		}
		entries = serializedEntries;
		recordID = tree.addObject(this);
	}

	@Override
	public void unserialize() throws IOException, UnsupportedOperationException {
		EntryCollection<XDirectoryNodeEntry<T>> unserializedEntries = new EntryCollection<>(this, tree.getMaxEntries() + 1);
		Iterator<XDirectoryNodeEntry<T>> iterator = entries.iterator();

		while (iterator.hasNext()) {
			XDirectoryNodeEntry<T> dne = iterator.next();
			dne.unserialize();
			unserializedEntries.add(dne);
		}
		entries = unserializedEntries;
	}

	/**
	 * Returns whether this node is a super node
	 * 
	 * @return <tt>true</tt> if this node is a super node
	 */
	public boolean isSuperNode() {
		if (maxEntries == getTree().getMaxEntries())
			return false;
		else
			return true;
	}

	/**
	 * Makes this node a super node by doubling its capacity
	 */
	public void makeSuperNode() {
		assert !this.isSuperNode();
		maxEntries += maxEntries;
	}

	/**
	 * Increases the capacity of this node
	 */
	public void extendSuperNode() {
		assert this.isSuperNode();
		maxEntries += getTree().getMaxEntries();
	}

}
