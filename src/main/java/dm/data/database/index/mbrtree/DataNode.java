package dm.data.database.index.mbrtree;

import java.io.IOException;
import java.util.Collection;

/**
 * abstract basic node class for tree creation - it can be used with every data
 * type
 * 
 * 
 */
public abstract class DataNode implements Node {

	/**
	 * store a serial version hash as a constant for usage in serialization
	 * methods
	 */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 187 $".replaceAll("\\D+", ""));

	/**
	 * the tree holding all nodes
	 */
	private transient MBRTree tree;

	/**
	 * from this parent entry the MBR of the node can be retrieved
	 */
	private transient DirectoryNodeEntry parentEntry;

	/**
	 * all entries of this node
	 */
	protected EntryCollection<DataNodeEntry> entries;

	/**
	 * the recordId belonging to this Node in the tree's storage
	 */
	private transient long recordID;

	/**
	 * create a client DataNode
	 * 
	 * @param tree
	 * @throws IOException
	 */
	public DataNode(MBRTree tree) throws IOException {
		// init all variables
		this.tree = tree;
		this.entries = new EntryCollection<DataNodeEntry>(this, tree
				.getEstNumberOfEntries() + 1);
		if (tree.isSerialized()) {
			recordID = tree.addObject(this);
		}
		// add a dummy parent entry
		parentEntry = tree.getNodeFactory().createDirectoryNodeEntry(this);
	} // :~ DataNode()

	/**
	 * after deserialization, this node can set references to objects not
	 * available during normal deserialization of the tree, this method has to
	 * be called for every object that was not deserialized by the tree
	 * 
	 * @param tree
	 * @param parentEntry
	 * @param recordID
	 * @throws IOException
	 */
	@Override
	public void deserialized(MBRTree tree, DirectoryNodeEntry parentEntry,
			long recordID) throws IOException {
		this.tree = tree;
		this.parentEntry = parentEntry;
		this.recordID = recordID;
		this.entries.deserialized(this);
	} // :~ deserialized()

	@Override
	public MBR getMBR() {
		return parentEntry.getMBR();
	}

	@Override
	public boolean isRoot() {
		return tree.isRoot(this);
	}

	/**
	 * set the MBR by replacing it in the parent entry
	 * 
	 * @param mbr
	 */
	@Override
	public void setMBR(MBR mbr) {
		parentEntry.setMBR(mbr);
	} // :~ setMBR()

	@Override
	public DirectoryNodeEntry getParentEntry() {
		return parentEntry;
	}

	@Override
	public Collection<DataNodeEntry> getChildEntries() {
		return entries;
	}

	public int getDimensionality() {
		return tree.getDimensionality();
	}

	/**
	 * set the MBR if it is not available yet, else extend the current to cover
	 * a certain MBR
	 */
	@Override
	public void extendMBR(MBR mbr) {
		if (getMBR() == null) {
			setMBR(mbr.clone());
		} else {
			getMBR().mergeInto(mbr);
		}
	} // :~ extendMBR()

	@Override
	public boolean isLeaf() {
		return true;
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
	} // :~ update()

	@Override
	public MBRTree getTree() {
		return tree;
	}

	public void addChild(DataNodeEntry entry) {
		entry.setParentNode(this);
		entries.add(entry);
	} // :~ addChild()

	@SuppressWarnings("hiding")
	public void replaceEntries(Collection<DataNodeEntry> entries) {
		for (DataNodeEntry entry : entries) {
			entry.setParentNode(this);
		}
		this.entries.clear();
		this.entries.addAll(entries);
	} // :~ replaceEntries()

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public void serialize() throws IOException, UnsupportedOperationException {
		EntryCollection<DataNodeEntry> serializedEntries = new EntryCollection<DataNodeEntry>(
				this, tree.getEstNumberOfEntries() + 1);
		for (DataNodeEntry entry : entries)
			entry.serialize();
		serializedEntries.addAll(entries);
		entries = serializedEntries;
		recordID = tree.addObject(this);
	} // :~ serialize()

	@Override
	public void unserialize() throws IOException, UnsupportedOperationException {
		EntryCollection<DataNodeEntry> unserializedEntries = new EntryCollection<DataNodeEntry>(
				this, tree.getEstNumberOfEntries() + 1, false);
		for (DataNodeEntry entry : entries) {
			entry.unserialize();
			unserializedEntries.add(entry);
		}
		entries = unserializedEntries;
	} // :~ unserialize()
}
