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
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class XDataNode<T extends DataObject & MbrObject> implements XNode<T> {


	/* Class MetaData */
	final private static long serialVersionUID = Long.parseLong( "$Rev: 187 $".replaceAll( "\\D+", "" ) );


	/* Instance Variables */
	transient private XTree<T> tree;
	transient private XDirectoryNodeEntry<T> parentEntry;
	/**
	 * Better to store instances and serialize their state instead of
	 * serialized objects. The performance will be faster, except for a minimal
	 * overhead of reading and writing the objects when swapping in and out of the
	 * database.
	 */
	protected EntryCollection<XDataNodeEntry<T>> entries;
	transient private long recordID;


	/* Constructors */
	@SuppressWarnings("unchecked")
	public XDataNode(XTree<T> tree) throws IOException {
		this.tree = tree;
		this.entries = new EntryCollection<XDataNodeEntry<T>>(this, tree.getMaxEntries() + 1);

		if (tree.isSerialized()) this.recordID = tree.addObject(this);

		this.parentEntry = new XDirectoryNodeEntry<T>(tree, this);
	}


	public void deserialized(XTree<T> tree, XDirectoryNodeEntry<T> parentEntry, long recordID) throws IOException {
		this.tree = tree;
		this.parentEntry = parentEntry;
		this.recordID = recordID;
		this.entries.deserialized(this);
	}


	/* Accessors and Commands */
	public MBR getMBR() {
		return parentEntry.getMBR();
	}


	public boolean isRoot() {
		return tree.isRoot(this);
	}


	public void setMBR(MBR mbr) {
		parentEntry.setMBR(mbr);
	}


	public XDirectoryNodeEntry<T> getParentEntry() {
		return parentEntry;
	}


	public Collection<XDataNodeEntry<T>> getChildEntries() {
		return entries;
	}


	public int getDimensionality() {
		return tree.getDimensionality();
	}


	public void extendMBR(MBR mbr) {
		if (getMBR() == null) {
			setMBR(mbr.clone());
		} else {
			getMBR().mergeInto(mbr);
		}
	}


	public boolean isLeaf() {
		return true;
	}


	public long getRecordID() {
		return recordID;
	}


	public void update() throws IOException {
		if (tree.isSerialized()) {
			// Update parent entry
			parentEntry.update();
			
			// Update this node to the database
			tree.updateObject( this.recordID, this );
		}
	}

	public XTree<T> getTree() {
		return tree;
	}


	public void addChild(XDataNodeEntry<T> entry) {
		entry.setParentNode(this);
		this.entries.add(entry);
	}



	@SuppressWarnings("unchecked")
	public XDirectoryNodeEntry<T> addDataEntry(XDataNodeEntry<T> entry) throws IOException {
		assert entry.isReinsert() || entry.getParentNode() == null;

		XDirectoryNodeEntry<T> newEntry = null;

		// get the fields of the node
		XTree<T> tree = this.getTree();
		Logger logger = tree.getLogger();

		// extend mbr in order to fit the new dataEntry
		extendMBR(entry.getMBR());

		// add the new data Entry
		this.addChild(entry);

		// there is an overflow in the node
		if (this.size() > tree.getMaxEntries()) {
			// if not root and reinsert
			if (!this.isRoot() && tree.getReInsert() != 0 && !entry.isReinsert()) {
				// reinser the node
				this.reinsert();
				return newEntry;
			} else {
				// Calculate the split axis of the insert
				XDistribution<XDataNodeEntry<T>> distribution = XSplitter.topologicalSplit(this.getChildEntries());
				int splitAxis = distribution.getSplitAxis();
				logger.info(String.format("Data node overflowed, split axis=%d", splitAxis));

				// Update this node
				this.replaceEntries(distribution.getGroup1());
				this.setMBR(distribution.getMBR1());

				// Mark dimension as having been split
				this.getParentEntry().addSplitDimension(splitAxis);

				// Update new node
				XDataNode<T> newNode = new XDataNode<T>(tree);
				newNode.replaceEntries(distribution.getGroup2());
				newNode.setMBR(distribution.getMBR2());
				try {
					newNode.getParentEntry().setSplitHistory((SplitHistory)this.getParentEntry().getSplitHistory().clone());
				} catch (CloneNotSupportedException ex) {
					throw new Error("We should not receive any unsupported clone() operations here" + ex.toString());
				}

				// Update new node to the database
				newNode.update();

				newEntry = newNode.getParentEntry();
			}
		}

		// Update this node to the database
		update();

		assert newEntry == null || newEntry.getParentNode() == null;
		return newEntry;
	}


	public boolean delete(T obj, List<XNodeEntry<T>> reinserts) throws IOException {
		Iterator<XDataNodeEntry<T>> iterator = entries.iterator();

		while (iterator.hasNext()) { // Search all data entries
			XDataNodeEntry<T> entry = iterator.next();

			if (entry.getMBR().contains(obj.getMBR())) { // Found matching mbr
				tree.getLogger().finer("Found matching data entry");
				if (obj.getPrimaryKey() != null && !entry.getData().getPrimaryKey().equals(obj.getPrimaryKey())) continue;

				tree.getLogger().info("Deleted data entry '"+entry.getData().getPrimaryKey()+"'");
				tree.deleteKey( entry.getData().getPrimaryKey() );
				entry.delete();

				entries.remove( entry );
				if (entries.size() < tree.getMinEntries() && (!this.isRoot() || (this.isRoot() && entries.size() == 0))) {  // data node underflow
					tree.getLogger().info("Data node underflow; reinserting " + entries.size());
					reinserts.addAll( entries );
					entries = null;
					if (tree.isSerialized()) {
						tree.removeObject( this.recordID);
					}
					
					this.parentEntry.delete();
					this.parentEntry = null;
				} else {
					updateMBR();
					update();
				}
				return true;
			}
		}
		return false;
	}


	private void reinsert() throws IOException {
		assert this.size() > tree.getMaxEntries() && tree.getReInsert() != 0 && !this.isRoot();

		// Pull up max
		PriorityQueue<XDataNodeEntry<T>> entriesByCD = new PriorityQueue<XDataNodeEntry<T>>(true, tree.getReInsert());

		// Initialize surrounding MBR
		MBR mbr = this.getMBR();

		// Initialize replacement entries  		
		List<XDataNodeEntry<T>> toBKept = new ArrayList<XDataNodeEntry<T>>(this.entries.size() - tree.getReInsert());

		// Get the shells
		for (XDataNodeEntry<T> entry : entries) {
			// Compute distance between center of the MBRs
			double dist = mbr.getSquaredCenterDistance(entry.getMBR());

			// Add distance if there is room in collection for it
			if (entriesByCD.size() < tree.getReInsert()) {
				entriesByCD.add(dist, entry);
			} // Add distance to priority queue by swapping it out with lowest
			else {
				if (entriesByCD.firstPriority() < dist) {
					toBKept.add(entriesByCD.removeFirst());
					entriesByCD.add(dist, entry);
				} else {
					toBKept.add(entry);
				}
			}
		}

		// Keep nodes that are not reinserted
		this.replaceEntries(toBKept);

		// Update this node's MBR and reinsert
		List<XDataNodeEntry<T>> reinsertions = entriesByCD.asList();

		// Set in order to recognize the reinsert
		for (XDataNodeEntry<T> entry : reinsertions) {
			entry.setReinsert(true);
		}

		// Recursively update MBRs, starting from parent, with reinsertions to be
		// information propagated along MBR updates, starting from parent
		updateMBRAndInsert(reinsertions);
	}


	private void updateMBRAndInsert(List<XDataNodeEntry<T>> reinsertions) throws IOException {
		// Base case
		if (this.isRoot()) {
			throw new RuntimeException("Cannot update a re-insert for a root data node");
		}

		// Update MBR of this node
		this.updateMBR();
		this.update();

		// Recurse to parent
		XDirectoryNode<T> parent = (XDirectoryNode<T>) this.getParentEntry().getParentNode();
		parent.updateMBRAndInsert(reinsertions);
	}


	private void updateMBR() {
		Iterator<XDataNodeEntry<T>> entryIter = this.entries.iterator();
		MBR newMBR = entryIter.next().getMBR().clone();
		while (entryIter.hasNext()) {
			newMBR.mergeInto(entryIter.next().getMBR());
		}
		this.getParentEntry().setMBR(newMBR);
	}


	public void replaceEntries(Collection<XDataNodeEntry<T>> entries) {
		// Reset parents of all those entries to be kept
		for (XDataNodeEntry<T> entry : entries) {
			entry.setParentNode(this);
		}

		// Filter nodes from children which will be reinserted
		this.entries.clear();
		this.entries.addAll(entries);
	}


	public int size() {
		return entries.size();
	}


	public void serialize() throws IOException, UnsupportedOperationException {
		EntryCollection<XDataNodeEntry<T>> serializedEntries = new EntryCollection<XDataNodeEntry<T>>(this, tree.getMaxEntries() + 1);

		// Serialize the entries and store to a list
		Iterator<XDataNodeEntry<T>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			XDataNodeEntry<T> dne = iterator.next();

			// Serialize data node entry
			dne.serialize();

			// Add to list of referenced data node entries
			serializedEntries.add(dne);
		}

		// Serialize shallow representation of the objects
		this.entries = serializedEntries;

		// Add content into the database
		recordID = tree.addObject( this );
	}


	public void unserialize() throws IOException, UnsupportedOperationException {
		EntryCollection<XDataNodeEntry<T>> unserializedEntries = new EntryCollection<XDataNodeEntry<T>>(this, tree.getMaxEntries() + 1);

		// Unserialize the data node entries
		Iterator<XDataNodeEntry<T>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			XDataNodeEntry<T> dne = iterator.next();

			// Unserialize data node entry
			dne.unserialize();

			// Add to list of in-memory data node entries
			unserializedEntries.add(dne);
		}

		// Keep the in-memory representation of the objects
		this.entries = unserializedEntries;
	}
}
