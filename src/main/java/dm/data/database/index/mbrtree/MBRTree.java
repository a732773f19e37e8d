package dm.data.database.index.mbrtree;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;

/**
 * Abstract data structure skeleton for a class using MBRs.
 *
 */
public abstract class MBRTree implements Serializable {

    private static final long serialVersionUID = Long
            .parseLong("$Rev: 187 $".replaceAll("\\D+", ""));

    /** Default filebase name. */
    private static final String dbFilenameBase = "db";

    /** The dimensionality of this MBR tree. */
    private int dimensionality;

    /**
     * Counts the number of disk and non-disk node accesses (read and writes).
     */
    protected transient int nodeAccessCounter = 0;

    /**
     * Counts the number of disk node accesses (read and writes).
     */
    protected transient int nodeDiskAccessCounter = 0;

    /** The node type of this tree, i.e., the type of the objects. */
    private NodeFactory nodeFactory;

    /** The record manager as a datastore. */
    private transient RecordManager recordManager = null;

    /** The tree root ID for JDBM. */
    private static final int treeRootID = 0;

    /** The RecordID of this tree object in the JDBM. */
    private transient long treeRecordID;

    /**
     * The entry pointing to the root in this R-Tree. Contains all metadata
     * about the root node.
     */
    private transient DirectoryNodeEntry rootEntry;

    /** RecordID of the rootEntry. */
    private long rootEntryRecordID;

    /**
     * Inits this tree.
     *
     * @param nodeFactory
     *            The NodeFactory to use.
     * @param dimensionality
     *            The dimensionality of this R-tree.
     */
    private void init(final NodeFactory nodeFactory, final int dimensionality)
            throws IOException {
        if (dimensionality < 1) {
            throw new IllegalArgumentException(
                    "The dimensionality must be > 0.");
        }
        this.dimensionality = dimensionality;
        this.nodeFactory = nodeFactory;

        // inform the nodeFactory what the MBRTree is going to use
        nodeFactory.setTree(this);
        // for root we only need metadata
        this.rootEntry = nodeFactory.createDataNode().getParentEntry();
    }

    /**
     * Sets up a filesystem direcotry to store the MBRTree in.
     *
     * @param path
     *            The base path.
     * @throws IOException
     *             if there were errors
     */
    private void setupRecordManager(final String path) throws IOException {
        final File pathFile = new File(path);
        if (pathFile.exists()) {
            throw new IOException(String.format(
                    "%s already exists.", pathFile.getAbsolutePath()));
        }
        if (!pathFile.mkdir()) {
            throw new IOException(String.format(
                    "Could not create the directory %s", pathFile.getAbsolutePath()));
        }
        this.recordManager = RecordManagerFactory
                .createRecordManager(new File(pathFile.getAbsolutePath(),
                        dbFilenameBase).getAbsolutePath());
        // test if there if the MBRTree already is in the database
        // using MBRTree treeID = 0
        if (this.recordManager.getRoot(treeRootID) != 0) {
            throw new IOException(String.format(
                    "%s already contains JDBM files.", pathFile.getAbsolutePath()));
        }
    }

    /**
     * Constructs an R-tree with no other dataStructure besides nodes to store
     * the data.
     *
     * @param path
     *            The path to store the MBRTree on disk or null to storte on
     *            heap.
     * @param nodeFactory
     *            The NodeFactory to use.
     * @param dimensionality
     *            The dimensionality of this RTree.
     * @throws IOException
     *             if ro re/storing to jdbm is possible.
     * @throws SecurityException
     *             if no new files could be stored.
     */
    protected MBRTree(final String path, final NodeFactory nodeFactory,
            final int dimensionality) throws IOException, SecurityException {
        // setup db
        if (path != null) {
            this.setupRecordManager(path);
            this.init(nodeFactory, dimensionality);

            // save rootEntry
            this.rootEntryRecordID = this.rootEntry.getRecordID();
            assert this.rootEntryRecordID != 0;

            // save empty tree
            this.treeRecordID = this.recordManager.insert(this);
            this.recordManager.setRoot(treeRootID, this.treeRecordID);
            this.recordManager.commit();
        } else {
            this.init(nodeFactory, dimensionality);
        }

    }

    /**
     * This contructor should be used by deserializing code.
     *
     * @param nodeFactory
     *            The NodeFactory to use.
     * @param dimensionality
     *            The dimensionality of this R-tree.
     */
    protected MBRTree(final NodeFactory nodeFactory, final int dimensionality) {
        try {
            this.init(nodeFactory, dimensionality);
        } catch (final IOException e) {
            throw new IllegalStateException(
                    "Caught an unexpected IOException");
        }
    }

    /**
     * Load a MBRTree from disk.
     *
     * @param path
     *            The path containing the filesystem to store the MBRTree in.
     * @return The regenerated MBRTree
     * @throws IOException
     *             on errors
     */
    public static MBRTree load(final String path) throws IOException {
        final File pathFile = new File(path);
        final RecordManager recordManager = RecordManagerFactory
                .createRecordManager(new File(pathFile.getAbsolutePath(),
                        dbFilenameBase).getAbsolutePath());

        // get the MBRTree from JDBM using treeId = 0
        final long treeRecordID = recordManager.getRoot(treeRootID);
        if (treeRecordID == 0) {
            throw new IOException(String.format(
                    "%s does not exist or is not a MBRTree DB.",
                    pathFile.getAbsolutePath()));
        }

        // load the tree
        final MBRTree tree = (MBRTree) recordManager.fetch(treeRecordID);
        tree.treeRecordID = treeRecordID;
        tree.recordManager = recordManager;

        // load the rootEntry
        // and recursively deserialize the whole tree
        tree.rootEntry = (DirectoryNodeEntry) recordManager
                .fetch(tree.rootEntryRecordID);
        tree.rootEntry.deserialized(tree, null, tree.rootEntryRecordID);

        return tree;
    }

    /**
     * Serializes the MBRTree to the filesystem.
     *
     * @throws IOException
     *             on io-errors
     * @throws UnsupportedOperationException
     *             on filesystem overwrite attempts.
     * @param path
     *            The path containing the filesystem to store the MBRTree in.
     */
    public void serialize(final String path) throws IOException,
    UnsupportedOperationException {
        this.setupRecordManager(path);

        // serialize all entries in the tree
        this.rootEntry.serialize();

        // save rootEntry
        this.rootEntryRecordID = this.rootEntry.getRecordID();
        assert this.rootEntryRecordID != 0;

        // save tree
        this.treeRecordID = this.recordManager.insert(this);
        this.recordManager.setRoot(treeRootID, this.treeRecordID);
        // and flush all dirty stuff to disk
        this.recordManager.commit();
    }

    /**
     * Releases the on-disk storage of the MBRTree and closes the record
     * manager.
     *
     * @throws IOException
     *             on io-errors
     * @throws UnsupportedOperationException
     *             if an entry could not be unserialized.
     */
    public void unserialize() throws IOException,
    UnsupportedOperationException {
        // free some memory
        this.rootEntry.unserialize();

        this.recordManager.close();
        this.recordManager = null;
    }

    /**
     * Just insert.
     *
     * @param obj
     *            The object to insert.
     */
    protected abstract void insert(final MbrObject obj) throws IOException;

    /**
     * Resets the counters for node accesses.
     */
    public void resetAccessCounters() {
        this.nodeAccessCounter = 0;
        this.nodeDiskAccessCounter = 0;
    }

    /**
     * @return int the nodeAccessCounter
     */
    public int getNodeAccesses() {
        return this.nodeAccessCounter;
    }

    /**
     * @return int the nodeDiskAccess Counter
     */
    public int getNodeDiskAccesses() {
        return this.nodeDiskAccessCounter;
    }

    /**
     * @return NodeFactory the nodeFactory
     */
    public NodeFactory getNodeFactory() {
        return this.nodeFactory;
    }

    /**
     * Returns the dimensionality of this MBR tree.
     */
    public int getDimensionality() {
        return this.dimensionality;
    }

    /**
     * Returns the (estimated) number of data objects contained in this
     * MBRTree.
     */
    public abstract int getEstNumberOfEntries();

    /**
     * Returns the rootEntry of this MBRTree.
     */
    public DirectoryNodeEntry getRootEntry() {
        return this.rootEntry;
    }

    /**
     * Sets the rootEntry of this MBRTree.
     *
     * @param entry
     *            MUST NOT BE NULL
     */
    protected void setRootEntry(final DirectoryNodeEntry entry) {
        this.rootEntry = entry;
        this.rootEntryRecordID = entry.getRecordID();
    }

    /**
     * Returns true, if the specified node is the root node of this RTree.
     */
    public boolean isRoot(final Node node) {
        if (this.rootEntry == node.getParentEntry()) {
            return true;
        }
        return false;
    }

    /**
     * Is this object stored on disk.
     *
     * @return true if yes.
     */
    public boolean isSerialized() {
        if (this.recordManager != null) {
            return true;
        }
        return false;
    }

    /**
     * @throws IllegalStateException
     *             if the tree is not stored on disk
     */
    private void assertSerialized() throws IllegalStateException {
        if (!this.isSerialized()) {
            throw new IllegalStateException(
                    "This method is only defined when the tree is stored on disk.");
        }
    }

    /**
     * Provides access to here stored objects.
     *
     * @return Object deserialized Object
     * @throws IOException
     *             if loading failed
     */
    protected Object loadObject(final long recordID)
            throws IOException {
        this.assertSerialized();
        return this.recordManager.fetch(recordID);
    }

    /**
     * Adds the object to disk stack.
     */
    protected long addObject(final Object o) throws IOException {
        this.assertSerialized();
        final long retOfRM = this.recordManager.insert(o);
        return retOfRM;
    }

    /**
     * Updates the record with the given recordID.
     *
     * @param recordID
     *            The recordID of the record to update
     * @param o
     *            The new content
     * @throws IOException
     *             on errors
     */
    protected void updateObject(final long recordID, final Object o)
            throws IOException {
        this.assertSerialized();
        this.recordManager.update(recordID, o);
    }

    /**
     * @see @code {@link Node}
     *
     * @throws IOException
     */
    protected void update() throws IOException {
        // TODO: this method should only be called when this tree is stored on
        // disk
        if (this.isSerialized()) {
            this.recordManager.update(this.treeRecordID, this);
        }
    }

    /**
     * Commits changes to JDBM.
     *
     * @throws IOException
     *             on occurrence of an commit error.
     */
    public void commit() throws IOException {
        if (this.isSerialized()) {
            this.recordManager.commit();
        }
    }

    /**
     * Returns the total size of all nodes in this tree.
     *
     */
    public abstract int size();

    /**
     * Returns the total size of all nodes in this tree.
     *
     */
    public abstract int getSize();

    /**
     * Returns the height of this MBRTree.
     */
    public abstract int getHeight();

}
