package dm.data.database.xtreeS;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.SequDB;
import dm.data.database.bintree.BinTreeUtil;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;

/**
 * An X-tree index over MBR objects, optionally persisted with JDBM.
 * 
 * @param <T>
 */
public class XTree<T extends DataObject & MbrObject> extends SequDB<T>
		implements Serializable {

	private static final long serialVersionUID = -4817611115289676345L;
	
	private static final String dbFilenameBase = "db"; 

	// The tree's dimensionality.
	private int dimensionality;

	/**
	 * An iterator class to iterate over all data queryObject contained in this
	 * X-tree.
	 */
	private class DataIterator implements Iterator<T> {

		// Stack of nodes still to be visited.
		private Stack<XDirectoryNodeEntry<T>> stack = new Stack<XDirectoryNodeEntry<T>>();

		// Current entry.
		private XDirectoryNodeEntry<T> curEntry;

		// Current node.
		private XNode<T> curNode;

		/**
		 * Constructor. Set the stack's bottom to the root entry if the tree is
		 * not empty.
		 */
		public DataIterator() {
			// The tree's own size counter decides, so an empty tree yields no elements.
			if (size() != 0)
				stack.add(rootEntry);
		}

		// Iterator vom aktuellen Knoten
		private Iterator<XDataNodeEntry<T>> iterator = null;

		/**
		 * @return false if the end of the tree has been reached, true otherwise.
		 */
		@Override
		public boolean hasNext() {
			if (stack.isEmpty() && (iterator == null || !iterator.hasNext()))
				return false;
			return true;
		}

		/**
		 * @return the next data queryObject in the tree.
		 */
		@Override
		public T next() {
			try {
				// The current leaf's entries are handed out before any further node is popped.
				if (iterator != null && iterator.hasNext())
					return iterator.next().getData();

				while (!stack.isEmpty()) {
					curEntry = stack.pop();
					curNode = curEntry.getNode();

					if (curNode.isLeaf()) {
						iterator = ((XDataNode<T>) curNode).getChildEntries()
								.iterator();
						// The recursive call returns the leaf's first entry; an empty leaf makes
						// it pop the next stack entry instead.
						return next();
					}
					// Put all of curNode's child entries onto stack.
					for (XDirectoryNodeEntry<T> entry : ((XDirectoryNode<T>) curNode)
							.getChildEntries())
						stack.push(entry);
				}
			} catch (IOException e) {
				// Iterator.next cannot throw a checked exception, so disk failures are wrapped.
				throw new RuntimeException(
						"IOException thrown at DataIterator", e);
			}
			throw new NoSuchElementException();
		}

		/**
		 * @throws {@link UnsupportedOperationException}
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Key-based Iterator
	 */
	private class KeyIterator implements Iterator<String> {
		/**
		 * Keys come out in the same order in which DataIterator visits the objects.
		 */
		XTree<T>.DataIterator dIt;

		private KeyIterator() {
			this.dIt = new DataIterator();
		}

		public boolean hasNext() {
			return dIt.hasNext();
		}

		public String next() {
			return dIt.next().getPrimaryKey();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	// Amount of distance computations, determined by the last query.
	private int numDistanceComputations = 0;

	/**
	 * Number of visits to tree nodes triggered by the last query.
	 */
	protected transient int nodeAccessCounter = 0;

	/**
	 * Number of actual node accesses (a.k.a. nodes ) triggered by the last
	 * query.
	 * 
	 */
	protected transient int nodeDiskAccessCounter = 0;

	/**
	 * The record manager used by JDBM for this tree.
	 */
	private transient RecordManager recordManager = null;

	/**
	 * The (fake) node ID by which the tree is identified within the record
	 * manager.
	 */
	private static final int treeRootID = 0;

	/**
	 * The JDBM ID of this tree object.
	 */
	private transient long treeRecordID;

	/**
	 * The root entry of the tree.
	 */
	private transient XDirectoryNodeEntry<T> rootEntry;

	/**
	 * The ID at which the root node's entry is be found.
	 */
	private long rootEntryRecordID;

	/**
	 * Minimum number of entries in nodes.
	 */
	private int minEntries;

	/**
	 * Maximum number of entries in non-super-nodes.
	 */
	protected int maxEntries;

	/**
	 * The maximum allowed overlap fraction before a supernode hast to be
	 * introduced.
	 */
	private double maxOverlap;

	/**
	 * The minimum total fanout required to make a split.
	 */
	private int minFanout;

	/**
	 * Number of objects in the tree.
	 */
	private int size = 0;

	/**
	 * Height of the root in the tree. Leaf nodes have a height of 1.
	 */
	private int height = 1;

	/**
	 * The amount of objects to be forcedly re-inserted upon each overflow. By
	 * default set to 0.
	 */
	private int reInsert = 0;

	/**
	 * Logger for logging or any computation.
	 */
	protected transient Logger logger = Logger.getLogger(XTree.class.getName());

	// STUFF for nearest neighbour search

	private PriorityQueue candidates = null;

	/**
	 * Initial size of PriorityQueue for nearest neighbour search
	 */
	public static final int QUEUE_INIT = 50;

	/**
	 * Store the number of nodes, need to be updated when changing the tree
	 * structure.
	 */
	protected int[] non = null;

	/**
	 * First saves the size of the tree and then sends an order to
	 * {@link RecordManager#commit()}
	 * 
	 * @throws IOException
	 */
	public void commit() throws IOException {
		// size is taken over from the count kept by SequDB before the tree record is written, so
		// the stored size matches that count.
		size = super.getCount();
		update();
		if (isSerialized())
			recordManager.commit();
	}

	/**
	 * 
	 * @return rootEntry
	 */
	public final XDirectoryNodeEntry<T> getRootEntry() {
		return rootEntry;
	}

	/**
	 * 
	 * @return dimensionality
	 */
	public final int getDimensionality() {
		return dimensionality;
	}

	/**
	 * 
	 * @return reInsert. The amount of objects to be forcedly re-inserted upon
	 *         each overflow.
	 */
	public int getReInsert() {
		return reInsert;
	}

	/**
	 * 
	 * @param reInsert
	 *            The amount of objects to be forcedly re-inserted upon each
	 *            overflow.
	 */
	public void setReInsert(int reInsert) {
		// The bound depends on maxEntries and minEntries, so it is meaningful only after
		// construction. With m = 2 and M = 6 the allowed values are 0 to 4.
		if (reInsert > maxEntries - minEntries || reInsert < 0)
			throw new IllegalArgumentException(
					"Can only allow re-inserts in {0, ..., "
							+ (maxEntries - minEntries) + "}");
		this.reInsert = reInsert;
	}

	/**
	 * Check whether the given node is the root node of this X-tree.
	 * 
	 * @param node
	 *            - the node to be checked
	 * @return true if the given node is the root node, false otherwise
	 */
	public final boolean isRoot(XNode<T> node) {
		// The root is recognised by the identity of its parent entry.
		if (rootEntry == node.getParentEntry())
			return true;
		else
			return false;
	}

	/**
	 * Whether the XTree was initialised with serialisation option
	 * 
	 * @return true if serialisation option is on, false off
	 */
	public final boolean isSerialized() {
		if (recordManager != null)
			return true;
		else
			return false;
	}

	/**
	 * Prepare the record manager required for serialization.
	 * 
	 * @param path
	 *            - pathname of the directory that the database files are to be
	 *            stored in
	 * @throws IOException
	 */
	private void setupRecordManager(String path) throws IOException {
		File pathFile = new File(path);
		// The directory must not exist yet. It is created here, and JDBM keeps its files under the
		// base name dbFilenameBase inside it. A store that already has a tree registered under
		// treeRootID is rejected as well.
		if (pathFile.exists())
			throw new IOException(String.format("%s already exists.",
					pathFile.getAbsolutePath()));

		// Create directory.
		if (!pathFile.mkdir())
			throw new IOException(String.format(
					"Could not create the directory %s",
					pathFile.getAbsolutePath()));

		recordManager = RecordManagerFactory.createRecordManager(new File(
				pathFile.getAbsolutePath(), dbFilenameBase).getAbsolutePath());

		// Test whether database files already exist in the given directory.
		if (recordManager.getRoot(treeRootID) != 0)
			throw new IOException(String.format(
					"%s already contains JDBM files.", pathFile
							.getAbsolutePath()));
	}

	/**
	 * Initialises a new X-tree with the given parameters
	 * 
	 * @param dimensionality
	 *            the tree's dimensionality
	 * @param m
	 *            minimum number of entries in tree nodes
	 * @param M
	 *            maximum number of entries in tree nodes
	 * @param maxOverlap
	 *            the maximum allowed overlap fraction before a supernode hast to
	 *            be introduced
	 * @param minFanout
	 *            the minimum total fanout required to make a split
	 * @throws IOException
	 */
	private void init(int dimensionality, int m, int M, double maxOverlap,
			int minFanout) throws IOException {
		// m >= 2 and M >= 2m leave room to split an overflowing node of M + 1 entries into two
		// parts of at least m each; m = 3 needs M of at least 6. minFanout cannot exceed m, and
		// maxOverlap is a fraction in [0, 1].
		if (m < 2)
			throw new IllegalArgumentException("m must be >= 2");
		if (M < (2 * m))
			throw new IllegalArgumentException("M must be >= " + (2 * m));
		if (maxOverlap < 0 || maxOverlap > 1)
			throw new IllegalArgumentException("maxOverlap must be in [0,1]");
		if (minFanout < 0 || minFanout > m)
			throw new IllegalArgumentException("minFanout must be in [0," + m
					+ "]");
		if (dimensionality < 1)
			throw new IllegalArgumentException(
					"The dimensionality must be > 0.");

		this.dimensionality = dimensionality;
		// Create a root node.
		rootEntry = new XDataNode<T>(this).getParentEntry();
		// set tree parameters.
		minEntries = m;
		maxEntries = M;
		this.maxOverlap = maxOverlap;
		this.minFanout = minFanout;
	}

	/**
	 * Creates a new, empty, in-memory X-tree with the given parameters.
	 * 
	 * @param m
	 *            minimum number of entries in tree nodes
	 * @param M
	 *            maximum number of entries in tree nodes
	 * @param dimensionality
	 *            the tree's dimensionality
	 * @param maxOverlap
	 *            the maximum allowed overlap fraction before a supernode hast to
	 *            be introduced
	 * @param minFanout
	 *            the minimum total fanout required to make a split
	 * @throws IOException
	 */
	protected XTree(int m, int M, int dimensionality, double maxOverlap,
			int minFanout) throws IOException {
		super(new SqEuclidianDistance());
		init(dimensionality, m, M, maxOverlap, minFanout);

		if (logger.isLoggable(Level.FINE))
			logger.fine(String
					.format(
							"New in-memory X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,"
									+ "minFanout=%d created.", m, M,
							dimensionality, maxOverlap, minFanout));
		update();
	}

	/**
	 * Initialises a new X-tree with the given parameters. If dbFileBaseName is
	 * not null, this tree will be serializable, ensuring that it can be saved
	 * and reloaded.
	 * 
	 * @param dbFileBaseName
	 *            the base path for all of the tree's database files (null for
	 *            a non-serializable in-memory tree).
	 * @param m
	 *            minimum number of entries in tree nodes
	 * @param M
	 *            maximum number of entries in tree nodes
	 * @param dimensionality
	 *            the tree's dimensionality
	 * @param maxOverlap
	 *            the maximum allowed overlap fraction before a supernode hast to
	 *            be introduced
	 * @param minFanout
	 *            the minimum total fanout required to make a split
	 * @throws IOException
	 */
	public XTree(String dbFileBaseName, int m, int M, int dimensionality,
			double maxOverlap, int minFanout) throws IOException {
		super(new SqEuclidianDistance());
		// The record manager is set up before init, so the root node created there already has a
		// record ID; the assertion below depends on this order.
		if (dbFileBaseName != null)
			setupRecordManager(dbFileBaseName);
		init(dimensionality, m, M, maxOverlap, minFanout);
		if (dbFileBaseName != null) {
			rootEntryRecordID = rootEntry.getRecordID();
			assert rootEntryRecordID != 0;

			// Assign a record ID for this tree object.
			treeRecordID = recordManager.insert(this);
			// The tree record is inserted only after rootEntryRecordID is set, so the stored copy
			// points to the root. Slot treeRootID then leads load() to that record.
			recordManager.setRoot(treeRootID, treeRecordID);
			recordManager.commit();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger
					.fine(String
							.format(
									"New on-disk X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,"
											+ "minFanout=%d created.", m, M,
									dimensionality, maxOverlap, minFanout));
		}
		update();
	}

	/**
	 * Initialises a new X-Tree. If dbFileBaseName is not null, this tree will
	 * be serializable, ensuring that it can be saved and reloaded.
	 * 
	 * @param dbFileBaseName
	 * 
	 * @param m
	 *            - minimum number of entries in tree nodes
	 * @param M
	 *            - maximum number of entries in tree nodes
	 * @param dimensionality
	 * @param maxOverlap
	 * @param minFanout
	 * @param distM
	 * @throws IOException
	 */
	public XTree(String dbFileBaseName, int m, int M, int dimensionality,
			double maxOverlap, int minFanout, DistanceMeasure<T> distM)
			throws IOException {
		this(dbFileBaseName, m, M, dimensionality, maxOverlap, minFanout);
		// The default SqEuclidianDistance is replaced only after the delegated constructor has
		// run.
		this.distanceM = distM;
	}

	/**
	 * Initialises a new in-memory X-Tree that cannot be serialized
	 * 
	 * @param m
	 * @param M
	 * @param dimensionality
	 * @param maxOverlap
	 * @param minFanout
	 * @param distM
	 * @throws IOException
	 */
	public XTree(int m, int M, int dimensionality, double maxOverlap,
			int minFanout, DistanceMeasure<T> distM) throws IOException {
		this(m, M, dimensionality, maxOverlap, minFanout);
		this.distanceM = distM;
	}

	/**
	 * Load a serialized X-tree with basename dbpath
	 * 
	 * @param dbpath
	 *            - the basename of the database files
	 * @return a X-Tree loaded from the serialized files
	 * @throws java.io.IOException
	 *             - if the files could not be loaded
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DataObject & MbrObject> XTree<T> load(String dbpath)
			throws IOException {

		// Create record manager from file.
		File pathFile = new File(dbpath);
		// The store is opened at dbFilenameBase inside dbpath, the same place setupRecordManager
		// uses. A slot value of 0 means no tree was registered there.
		jdbm.RecordManager recordMgr = RecordManagerFactory
				.createRecordManager(new java.io.File(pathFile
						.getAbsolutePath(), dbFilenameBase)
						.getAbsolutePath());

		long treeRecordID = recordMgr.getRoot(treeRootID);
		if (treeRecordID == 0)
			throw new IOException(String.format(
					"%s does not exist or is not a XTree DB.", pathFile
							.getAbsolutePath()));

		XTree<T> tree = (XTree<T>) recordMgr
				.fetch(treeRecordID);
		// These transient fields are absent from the stored record and must be restored here. The
		// root entry is then fetched by its persisted record ID and re-attached to this tree with
		// no parent.
		tree.treeRecordID = treeRecordID;
		tree.recordManager = recordMgr;

		tree.rootEntry = (XDirectoryNodeEntry<T>) recordMgr
				.fetch(tree.rootEntryRecordID);
		tree.rootEntry.deserialized(tree, null, tree.rootEntryRecordID);

		return tree;
	}

	/**
	 * Insert a new data queryObject.
	 * 
	 * @param data
	 *            - the data queryObject to be inserted
	 * 
	 */
	@Override
	public synchronized String insert(T data) {

		logger.fine("Inserting new data object");
		// super.insert records the object and returns its primary key before the tree is touched.
		String pK = super.insert(data);

		// Start new query.
		resetAccessCounters();
		// Cached node counts are dropped because the insert may split nodes.
		non = null;

		try {

			XNode<T> priorRootNode = rootEntry.getNode();

			// A non-null result means the root split, and it carries the entry of the new sibling
			// node.
			XDirectoryNodeEntry<T> newEntry = priorRootNode
					.addDataEntry(new XDataNodeEntry<T>(this, data));
			if (newEntry != null) {
				// Root node overflow occured. Create new directory node.
				logger.info("Root node overflowed, creating new directory node.");
				// The old root and its new sibling become the two children of a new directory
				// root, which raises the height by one. setRootEntry records the new root's record
				// ID, and update() then stores it in the tree record.
				XDirectoryNode<T> newRootNode = new XDirectoryNode<T>(this);
				// Add the entries to the new directory node.
				newRootNode.addChild(rootEntry);
				newRootNode.addChild(newEntry);

				// Update the root entry.
				setRootEntry(newRootNode.getParentEntry());
				getRootEntry().setHeight(height + 1);

				// All three affected nodes are written back before the tree record.
				newRootNode.update();
				priorRootNode.update();
				newEntry.getNode().update();

				update();
				height++;
			}

			// size counts only inserts that finished without an IOException.
			size++;

		} catch (IOException ex) { /*
									 * There is currently no way to recover at
									 * this point.
									 */
			Logger.getLogger(XTree.class.getName()).log(Level.SEVERE, null, ex);
		}
		// After an IOException the key is still returned and the object stays recorded by
		// super.insert, while size is left unchanged.
		return pK;
	}

	/**
	 * Re-Insert or insert a data queryObject or a directory node.
	 * 
	 * @param entry
	 *            the data entry or directory entry to be re-inserted/ inserted
	 * @return the resulting directory entry after the insertion is finished
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	protected synchronized <EntryType extends XNodeEntry<T>> XDirectoryNodeEntry<T> insert(
			EntryType entry) throws IOException {

		// This variant places an existing entry and is used for re-insertion after a delete. It
		// changes neither size nor the key map. A directory entry needs a directory root, so it
		// throws on a tree that is a single leaf.
		logger
				.fine("(Re-)Inserting "
						+ (entry instanceof XDataNodeEntry ? "data"
								: "directory") + " node entry");

		non = null;
		// Add the new node.
		XNode<T> priorRootNode = rootEntry.getNode();

		XDirectoryNodeEntry<T> newEntry;
		if (entry instanceof XDataNodeEntry) {
			newEntry = priorRootNode
					.addDataEntry((XDataNodeEntry<T>) entry);
		} else if (priorRootNode instanceof XDirectoryNode) {
			newEntry = ((XDirectoryNode<T>) priorRootNode)
					.addDirectoryEntry((XDirectoryNodeEntry<T>) entry);
		} else {
			throw new IllegalArgumentException(
					"Cannot insert a Directory into an XTree consisting of one data node only");
		}

		if (newEntry != null) {
			// Root node overflow occured. Create new directory node.
			logger.info("Root node overflowed, creating new directory node.");
			XDirectoryNode<T> newRootNode = new XDirectoryNode<T>(this);

			// Add the entries to the new directory node.
			newRootNode.addChild(rootEntry);
			newRootNode.addChild(newEntry);

			// Update the root entry.
			setRootEntry(newRootNode.getParentEntry());
			getRootEntry().setHeight(height + 1);

			newRootNode.update();
			priorRootNode.update();
			newEntry.getNode().update();

			update();
			height++;
		}
		// The result is null unless the root split; in that case it is the new sibling's entry.
		return newEntry;
	}

	/**
	 * Deletes a data queryObject from this tree with a specific id as given.
	 * 
	 * @param key
	 * @return <b>true</b> when successful, <b>false</b> otherwise
	 */
	@Override
	public boolean delete(String key) {
		// Only the tree is changed here. The key stays in the map inherited from SequDB; deleteKey
		// removes it there. An absent key returns false without touching the tree.
		if (data.containsKey(key)) {
			T obj = data.get(key);
			try {
				boolean deleted = deleteFromTree(obj);
				if (deleted)
					return true;
				else {
					logger.info("Failed at deleting object '" + key + "'");
					return false;
				}
			} catch (IOException e) {
				throw new RuntimeException("IOException thrown at delete", e);
			}
		}
		return false;
	}

	/**
	 * Deletes a data queryObject from this tree. This method will only work if we
	 * either use queryObjects with unique primary key as returned by
	 * {@link DataObject#getPrimaryKey()} or an exact duplicate of the queryObject
	 * exists.
	 * <dl>
	 * <dt>pre</dt>
	 * <dd>There must be a unique {@link DataObject#getPrimaryKey()} implemented.
	 * </dl>
	 * 
	 * @param obj
	 * @return <b>true</b> when successful, <b>false</b> otherwise
	 */
	// Only works if we either use queryObjects with unique identifier numbers or
	// an exact duplicate of each queryObject exists.
	// In the latter case, it is unpredictable which queryObject will be deleted
	// from the tree.
	public boolean delete(T obj) {

		// With a null primary key the map check is skipped, and the tree search alone decides.
		if (obj.getPrimaryKey() != null) {
			if (!data.containsKey(obj.getPrimaryKey())) {
				logger.warning("Cannot delete object with id '"
						+ obj.getPrimaryKey()
						+ "'; no such element in this tree");
				return false;
			}
		}
		try {
			boolean deleted = deleteFromTree(obj);
			return deleted;
		} catch (IOException e) {
			throw new RuntimeException("IOException thrown at delete", e);
		}
	}

	/**
	 * Only deletes the given key from the internal hashtable
	 * 
	 * @param key
	 *            - id of the queryObject to delete
	 * @return the result of the superclass deletion
	 */
	protected boolean deleteKey(String key) {
		return super.delete(key);
	}

	/**
	 * @param obj
	 *            - queryObject to be removed from the tree
	 * @return true if the queryObject is removed false otherwise
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private boolean deleteFromTree(T obj) throws IOException {

		List<XNodeEntry<T>> toReinsert = new ArrayList<XNodeEntry<T>>();
		boolean deleted = getRootEntry().getNode().delete(obj, toReinsert);

		// A miss on an object with a primary key throws NoSuchElementException instead of
		// returning false. Only objects without a key can come back false.
		if (!deleted && (obj.getPrimaryKey() != null))
			throw new NoSuchElementException("Data object '"
					+ obj.toString() + "' could not be deleted.");

		// When the root itself was emptied, the tree loses a level. If nothing needs re-inserting,
		// the tree is now empty: the height falls to 0 and is set back to 1 with a fresh leaf
		// root. Otherwise the last collected entry must be a directory entry. It becomes the new
		// root, and its height must equal the decremented tree height.
		if (getRootEntry().isDeleted()) {
			// الروت اصلا پاک شده.
			// الروت نود خالی شده. پس" نود" الان پدر نداره و ریشه شده
			// ارتفاع درخت کم شد.
			logger.info("Root node empty; decreasing height");
			height--;

			if (toReinsert.size() == 0) {
				// هیچ نودی واسه رفرش ندارم . د هیچ نودی نداشتم. n =>درخت خالی شد.
				assert height == 0;
				height = 1;
				rootEntry = new XDataNode<T>(this).getParentEntry();
				if (isSerialized())
					rootEntryRecordID = rootEntry.getRecordID();
			} else {
				logger.info(toReinsert.size() + " entries to be re-inserted");
				// There must be a directory node entry here in order not to
				// violate the X-Tree structure.
				XNodeEntry<T> lastReinsert = toReinsert
						.remove(toReinsert.size() - 1);
				if (lastReinsert instanceof XDataNodeEntry)
					throw new ClassCastException(
							"After a delete causing a root underflow, there should be no "
									+ "entries remaining to be re-inserted or at least one directory "
									+ "node entry.");
				else
					rootEntry = ((XDirectoryNodeEntry<T>) lastReinsert);

				assert rootEntry.getHeight() == height : "newRootHeight: "
						+ rootEntry.getHeight() + ", actualheight: " + height;
				if (isSerialized())
					rootEntryRecordID = rootEntry.getRecordID();
				// The new root must keep no link to the removed node above it.
				rootEntry.setParentNode(null);
			}
		}

		// همه ی نودهای که باید مفرشون رو فرش میکنیم.
		if (!toReinsert.isEmpty()) {
			logger.info(toReinsert.size() + " re-insertions after delete");
			// Re-insert all entries.
			// Proceed in reverse order in order to re-insert data entries
			// before higher-order directory entries.
			for (ListIterator<XNodeEntry<T>> iterator = toReinsert
					.listIterator(toReinsert.size()); iterator.hasPrevious();) {
				XNodeEntry<T> nodeEntry = iterator.previous();
				// Each entry is detached before it goes back in. The protected insert used here
				// changes neither size nor the key map, so re-inserted objects are not counted
				// twice.
				nodeEntry.setParentNode(null);
				insert(nodeEntry);
			}
		}

		// The tree record is written even when the root did not change, so a replaced
		// rootEntryRecordID reaches the store.
		update();

		logger.info("Object "
				+ (obj.getPrimaryKey() == null ? "" : "'" + obj.getPrimaryKey()
						+ "' ") + (deleted ? "" : "not ") + "deleted");
		// size falls only after re-insertion has finished, and only when the object was found.
		if (deleted)
			size--;
		return deleted;
	}

	/**
	 * Asserts that the given MBR (which may describe a query range or a query
	 * queryObject) have the same dimensionality as this tree.
	 * 
	 * @param mbr
	 *            - the MBR to be checked
	 * @throws IllegalArgumentException
	 *             if the MBR does not have the same dimensionality as the tree.
	 */
	private void assertDimensionality(MBR mbr) throws IllegalArgumentException {
		if (mbr.getDimensionality() != getDimensionality())
			throw new IllegalArgumentException(
					"The query object must have the same dimensionality as the X-Tree.");
	}

	/**
	 * Returns a List of Objects that lie within epsilon environment.
	 * 
	 * @param query
	 *            - the query queryObject
	 * @param range
	 *            the maximum distance of result queryObject from query
	 * @return all objects at distance up to &#949;
	 */
	@Override
	public List<T> epsRange(DataObject query, double range) {
		// minDist is the squared euclidean distance: a euclidean range is squared
		if (BinTreeUtil.minDist(rootEntry.getMBR(), ((MbrObject) query)
				.getMBR()) > (distanceM instanceof EuclidianDistance ? range * range : range))
			return new LinkedList<T>();

		try {
			// The range goes in unsquared because rangeQuery squares it itself for
			// EuclidianDistance, and passing the squared value would square it twice. The check
			// above has already returned an empty list without visiting a node when even the root
			// MBR lies beyond the range; a Euclidean range of 3 is tested there against 9.
			return rangeQuery((T) query, range, rootEntry);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException("IOException thrown: " + ex.toString());
		}
	}

	@Override
	public List<String> epsRange(String query, double range) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the queryObjects whose MBRs lie within minimum distance epsilon of
	 * the query object's MBR.
	 * 
	 * @param queryObject
	 *            - the description the queryObjects need to match in order to be
	 *            returned (the queryObject's MBR is interpreted as a query range)
	 * @param epsilon
	 *            - a range by which the given range is extended
	 * @param entry
	 *            - the directory node entry from which to start searching
	 * @return a {@link java.util.List} of query results
	 * @throws java.io.IOException
	 *             if a disk access fails
	 */
	public synchronized List<T> rangeQuery(T queryObject,
			double epsilon, XDirectoryNodeEntry<T> entry) throws IOException {
		resetAccessCounters();

		// Only EuclidianDistance gets its range squared to match minDist. Any other measure,
		// including the default SqEuclidianDistance, is compared as given. Recursive calls pass
		// the original epsilon, so each level squares the same value once. Matching uses the MBR
		// minimum distance with an inclusive bound, not distanceM.
		double epsilonFinal = distanceM instanceof EuclidianDistance ? epsilon * epsilon : epsilon;
		MBR queryMBR = queryObject.getMBR();
		assertDimensionality(queryMBR);
		List<T> resultList = new LinkedList<T>();

		XNode<T> node = entry.getNode();
		Collection<? extends XNodeEntry<T>> entries = node.getChildEntries();
		for (XNodeEntry<T> e : entries) {
			if (BinTreeUtil.minDist(queryMBR, e.getMBR()) <= epsilonFinal) {
				if (node.isLeaf())
					resultList.add(((XDataNodeEntry<T>) e).getData());
				else
					resultList.addAll(rangeQuery(queryObject, epsilon,
							(XDirectoryNodeEntry<T>) e));
			}
		}
		return resultList;
	}

	@Override
	public List kNNQuery(String query, int k) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the k <b>nearest neighbours</b> of query as a
	 * {@link java.util.List}. The list size will be bounded by k at maximum and
	 * may be empty.
	 * 
	 * @param query
	 *            - the description the results need to match in order to be
	 *            returned
	 * @param k
	 *            the maximum amount of nearest neighbours to result
	 * @return the k nearest neighbours
	 */
	@Override
	public List<T> kNNQuery(DataObject query, int k) {

		resetAccessCounters();

		// The query must be of type T. Distances below are MBR minimum distances, not distanceM,
		// and k is checked only after the cast.
		T qO = (T) query;
		MBR queryMBR = qO.getMBR();

		if (k <= 0)
			throw new IllegalArgumentException("k must be > 0");

		// Reset amount of distance computations.
		numDistanceComputations = 0;
		// Priority queue for directory entries and data entries.
		PriorityQueue result = new PriorityQueue(false, k);
		// This local queue shadows the candidates field, so kNNQuery leaves the traversal state of
		// getNext alone. The loop relies on result's first element being the largest kept distance
		// and on candidates' first element being the smallest.
		PriorityQueue candidates = new PriorityQueue(true, QUEUE_INIT);

		try {

			for (XNodeEntry<T> e : rootEntry.getNode().getChildEntries()) {
				if (candidates.size() == candidates.getCapacity())
					candidates.doubleQueue();

				numDistanceComputations++;
				candidates.add(BinTreeUtil.minDist(queryMBR, e.getMBR()), e);
			}

			double curMinDist;
			XNodeEntry<T> curEntry;

			while (!candidates.isEmpty()) {
				// Once k results are held and the largest of them lies below the nearest remaining
				// candidate, no later candidate can improve the result, so the search stops. On a
				// tie it goes on.
				if (result.size() == k && result.firstPriority() < (candidates.firstPriority()))
					break;

				curMinDist = candidates.firstPriority();
				curEntry = (XNodeEntry) candidates.removeFirst();

				if (curEntry instanceof XDataNodeEntry) {
					if (result.size() < k)
						result.add(curMinDist, curEntry);
					else if (curMinDist < result.firstPriority()) {
						result.removeFirst();
						result.add(curMinDist, curEntry);
					}
				} else {
					Collection<? extends XNodeEntry<T>> childEntries =
							((XDirectoryNodeEntry<T>) curEntry).getNode()
									.getChildEntries();

					for (XNodeEntry<T> e : childEntries) {
						if (candidates.size() == candidates.getCapacity())
							candidates.doubleQueue(); // For unusual
						// situations.
						numDistanceComputations++;
						candidates.add(BinTreeUtil.minDist(queryMBR, e.getMBR()), e);
					}
				}
			}

			// create the list of result queryObject
			LinkedList<T> resultCol = new LinkedList<T>();

			// result hands out the largest distance first, so addFirst leaves the list in
			// ascending order. Removals of 4, 2 and 1 give the list 1, 2, 4.
			while (!result.isEmpty())
				resultCol
						.addFirst(((XDataNodeEntry<T>) result.removeFirst())
								.getData());

			return resultCol;

		} catch (IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException("IOException thrown: ", ex);
		}
	}

	/**
	 * Get the next of the k nearest neighbour
	 * 
	 * @param query
	 *            - the query queryObject
	 * @param maxDist
	 *            - maximum distance from query result
	 * @param distance
	 *            - array of double with length 1; gives back the distance
	 *            between query and the result
	 * @return the next close (r-free) queryObject
	 */
	@Override
	public T getNext(T query, double maxDist, double[] distance) {

		try {
			return getNextExc(query, maxDist, distance);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException: " + e.getMessage());
		}
	}

	/**
	 * Returns the next nearest object from the candidate queue kept between
	 * calls, or null if none lies within maxDist.
	 * 
	 * @param query
	 * @param maxDist
	 * @param distance
	 * @return the next nearest object or null
	 * @throws IOException
	 */
	private T getNextExc(T query, double maxDist, double[] distance)
			throws IOException {

		MBR queryMBR = query.getMBR();
		XDirectoryNodeEntry<T> entry = rootEntry;

		// candidates lives in a field, so successive calls continue one best-first traversal from
		// where the previous call stopped. The query itself is not stored, so reset() must be
		// called before switching to a different query.
		if (candidates == null) { // First time probably
			candidates = new PriorityQueue(true, QUEUE_INIT);

			for (XNodeEntry<T> e : entry.getNode().getChildEntries()) {
				if (candidates.size() == candidates.getCapacity())
					candidates.doubleQueue(); // For unusual situations.
				candidates.add(BinTreeUtil.minDist(queryMBR, e.getMBR()), e);
			}
		}

		// An empty queue means every object has been handed out. The queue is dropped so the next
		// call starts a new traversal, and distance[0] reports Double.MAX_VALUE.
		if (candidates.isEmpty()) {
			// reset the Queue
			candidates = null;
			if (distance != null)
				distance[0] = Double.MAX_VALUE;
			return null;
		}

		// Candidates farther than maxDist stay in the queue, so a later call with a larger maxDist
		// can still return them. A candidate exactly at maxDist is processed.
		while (!candidates.isEmpty() && !(maxDist < candidates.firstPriority())) {
			double curMinDist = candidates.firstPriority();
			XNodeEntry<T> curEntry = (XNodeEntry<T>) candidates
					.removeFirst();

			if (curEntry instanceof XDataNodeEntry) {
				// distance[0] gets the minDist value the queue was ordered by, not a distanceM
				// result.
				if (distance != null)
					distance[0] = curMinDist;

				return (T) ((XDataNodeEntry<T>) curEntry).getData();

			} else { // curEntry is XDirectoryNodeEntryBasic
				for (XNodeEntry<T> e : ((XDirectoryNodeEntry<T>) curEntry)
						.getNode().getChildEntries()) {
					if (candidates.size() == candidates.getCapacity())
						candidates.doubleQueue(); // For unusual situations.
					candidates.add(BinTreeUtil.minDist(queryMBR, e.getMBR()), e);
				}
			}
		}

		if (distance != null)
			distance[0] = Double.MAX_VALUE;
		return null;

	}

	/**
	 * Resets the candidate queue used by getNext and the access counters.
	 */
	@Override
	public void reset() {
		candidates = null;
		resetAccessCounters();
	}

	/**
	 * Find <b>all</b> data queryObject contained and intersecting the given range.
	 * 
	 * @param range
	 *            - the range to be queried
	 * @return an array of two lists; the first one is the list of queryObjects
	 *         contained withing the query range, the second one is the list
	 *         of queryObjects intersecting the given query range
	 * @throws IOException
	 *             if a disk operation fails
	 */
	public List<T>[] rangeQuery(MBR range) throws IOException {
		// Collection all results found.
		List<T> contained = new ArrayList<T>();
		// Collection all results found.
		List<T> intersecting = new ArrayList<T>();

		// Subtrees whose MBR lies wholly inside the range go on contains_stack, and all their
		// objects are taken without further tests. Subtrees that only intersect are tested entry
		// by entry. intersects_contains reports intersection at index 0 and containment at index
		// 1. If the root MBR does not touch the range, both lists stay empty.
		XDirectoryNodeEntry<T> entry = getRootEntry();

		// to diffrenciate between just intersecting blocks of MBRs
		Stack<XDirectoryNodeEntry<T>> contains_stack = new Stack<XDirectoryNodeEntry<T>>();
		Stack<XDirectoryNodeEntry<T>> intersects_stack = new Stack<XDirectoryNodeEntry<T>>();

		boolean[] ic = range.intersects_contains(entry.getMBR());
		if (ic[1])
			contains_stack.push(entry);
		else if (ic[0])
			intersects_stack.push(entry);

		while (!contains_stack.isEmpty() || !intersects_stack.isEmpty()) {
			// Each loop pass handles at most one entry from each stack.
			if (!contains_stack.isEmpty()) {
				entry = contains_stack.pop();
				XNode<T> node = entry.getNode();

				if (node instanceof XDataNode) { // handle the data queryObject
					Iterator<XDataNodeEntry<T>> iterator = ((XDataNode<T>) node)
							.getChildEntries().iterator();
					while (iterator.hasNext()) {
						XDataNodeEntry<T> dataEntry = iterator.next();
						// Every contained object is also counted as intersecting.
						contained.add(dataEntry.getData());
						intersecting.add(dataEntry.getData());
					}
				} else {
					Iterator<XDirectoryNodeEntry<T>> iterator = ((XDirectoryNode<T>) node)
							.getChildEntries().iterator();
					while (iterator.hasNext()) {
						XDirectoryNodeEntry<T> dirEntry = iterator.next();
						contains_stack.push(dirEntry);
					}
				}
			}
			if (!intersects_stack.isEmpty()) {
				entry = intersects_stack.pop();
				XNode<T> node = entry.getNode();

				if (node instanceof XDataNode) { // handle the data queryObject
					Iterator<XDataNodeEntry<T>> iterator = ((XDataNode<T>) node)
							.getChildEntries().iterator();
					while (iterator.hasNext()) {
						XDataNodeEntry<T> dataEntry = iterator.next();
						ic = range.intersects_contains(dataEntry.getMBR());
						if (ic[0])
							intersecting.add(dataEntry.getData());
						if (ic[1])
							contained.add(dataEntry.getData());
					}
				} else {
					Iterator<XDirectoryNodeEntry<T>> iterator = ((XDirectoryNode<T>) node)
							.getChildEntries().iterator();
					while (iterator.hasNext()) {
						XDirectoryNodeEntry<T> dirEntry = iterator.next();
						ic = range.intersects_contains(dirEntry.getMBR());
						if (ic[1])
							contains_stack.push(dirEntry);
						else if (ic[0])
							intersects_stack.push(dirEntry);
					}
				}
			}
		}

		return new List[] { contained, intersecting };
	}

	/**
	 * Returs a Koredistance of query received by kNearestNeighbour
	 * 
	 * @param query
	 *            the query queryObject
	 * @param range
	 *            the range to query
	 * @param minpoints
	 *            the minimum amount of Points 'k' for computation
	 * @param erg
	 *            out parameter: array of a list of strings (index 0) and
	 *            distances (index 1), note that these are only a part of the
	 *            resultset
	 * @return the distance of the minpoints-th nearest object, or -1 if fewer
	 *         were found
	 */
	@Override
	public double CoreDistance(String query, double range, int minpoints,
			List[] erg) {

		// The query is looked up by key, so it must already be stored. Distances are minDist
		// values compared to range as given, with a strict bound. numDistanceComputations is not
		// reset here, so it adds to the previous count.
		MBR qmbr = getInstance(query).getMBR();
		PriorityQueue res = new PriorityQueue(false, minpoints);
		PriorityQueue cand = new PriorityQueue(true, QUEUE_INIT);

		double mindist = BinTreeUtil.minDist(rootEntry.getMBR(), qmbr);
		++numDistanceComputations;
		if (mindist < range)
			cand.add(mindist, rootEntry);

		try {
			while (!cand.isEmpty()) {
				double curMinDist = cand.firstPriority();
				XNodeEntry<T> curEntry = (XNodeEntry<T>) cand
						.removeFirst();

				if (curEntry instanceof XDataNodeEntry) {
					// erg[0] and erg[1] must be lists supplied by the caller. Every data entry
					// below range is appended, nearest first, in the order the queue hands them
					// out.
					erg[0].add(((XDataNodeEntry<T>) curEntry).getData()
							.getPrimaryKey());
					erg[1].add(curMinDist);

					// res keeps the minpoints smallest distances, with its largest one first.
					if (res.size() < minpoints)
						res.add(curMinDist, curEntry);
					else if (curMinDist < res.firstPriority()) {
						res.removeFirst();
						res.add(curMinDist, curEntry);
					}
				} else { // curEntry is XDirectoryNodeEntryBasic
					Collection<? extends XNodeEntry<T>> childEntries = ((XDirectoryNodeEntry<T>) curEntry)
							.getNode().getChildEntries();
					for (XNodeEntry<T> e : childEntries) {
						if (cand.size() == cand.getCapacity())
							cand.doubleQueue(); // For unusual situations.
						++numDistanceComputations;
						mindist = BinTreeUtil.minDist(qmbr, e.getMBR());
						if (mindist < range)
							cand.add(mindist, e);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("IOException at CoreDistance", e);
		}

		// With minpoints = 3 and distances 0.5, 1, 2 and 4 found, the result is 2.
		return res.size() == minpoints ? res.firstPriority() : -1;
	}

	/**
	 * Returns true if query could be found in the tree.
	 * <dl>
	 * <dt>pre</dt>
	 * <dd>query is of Type MbrObject
	 * </dl>
	 * 
	 * @param query
	 *            - the query queryObject to search for (as its MBR is equivalent to
	 *            the queryObject itself)
	 * @return true if query exists in the tree, false otherwise
	 */
	@Override
	public boolean isIN(DataObject query) {

		if (!(query instanceof MbrObject))
			throw new IllegalArgumentException(
					"Cannot test the containment of a non-MBR-object ("
							+ query.getClass().getName() + ")");

		// The search follows only directory entries whose MBR contains the query MBR, and a leaf
		// entry matches by equal MBR. Any stored object with the same MBR therefore gives true.
		MBR queryMBR = ((MbrObject) query).getMBR();
		XDirectoryNodeEntry<T> entry = getRootEntry();

		Stack<XDirectoryNodeEntry<T>> stack = new Stack<XDirectoryNodeEntry<T>>();

		stack.push(entry);

		try {
			while (!stack.isEmpty()) {
				entry = stack.pop();
				XNode<T> node = entry.getNode();

				if (node instanceof XDataNode) {
					Iterator<XDataNodeEntry<T>> iterator = ((XDataNode<T>) node)
							.getChildEntries().iterator();
					while (iterator.hasNext()) {
						XDataNodeEntry<T> dataEntry = iterator.next();
						if (dataEntry.getMBR().equals(queryMBR))
							return true;
					}
					continue;
				} else {
					Iterator<XDirectoryNodeEntry<T>> iterator = ((XDirectoryNode<T>) node)
							.getChildEntries().iterator();
					while (iterator.hasNext()) {
						XDirectoryNodeEntry<T> dirEntry = iterator.next();
						if (dirEntry.getMBR().contains(queryMBR))
							stack.push(dirEntry);
					}
				}
			}
			return false;

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException thrown at isIN-test", e);
		}
	}

	@Override
	public Iterator<T> objectIterator() {
		return new DataIterator();
	}

	@Override
	public Iterator<String> keyIterator() {
		return new KeyIterator();
	}

	/**
	 * Returns the maximum amount of entries within one node at non-super-nodes
	 * 
	 * @return the maximum number of entries
	 */
	public int getMaxEntries() {
		return this.maxEntries;
	}

	/**
	 * Returns the minimum amount of entries within one node
	 * 
	 * @return the minimum number of entries
	 */
	public int getMinEntries() {
		return this.minEntries;
	}

	/**
	 * 
	 * @return the maximum allowed overlap fraction
	 */
	public double getMaxOverlap() {
		return this.maxOverlap;
	}

	/**
	 * 
	 * @return the minimum total fanout required to make a split
	 */
	public int getMinFanout() {
		return this.minFanout;
	}

	/**
	 * Writes the given node and its children (recursively) to the given
	 * writer.
	 * 
	 * @param writer
	 *            the writer to write the tree into
	 * @param node
	 *            the node to write
	 * @param level
	 *            the depth of the node in the tree (the root node has a level
	 *            of zero)
	 * @throws java.io.IOException
	 *             if a disk operation fails
	 */
	private void dumpTextToStream(Writer writer, XNode<T> node,
			int level) throws IOException {
		char[] padding = new char[level];
		for (int i = 0; i < level; i++)
			padding[i] = ' ';
		writer.write(padding);

		int s = node.getChildEntries().size();
		// Stop on leaf entries.
		if (node.isLeaf()) {
			XDataNode<T> n = (XDataNode<T>) node;
			// Leaf fill is measured against maxEntries, so 3 entries with M = 6 print as 50%.
			writer.write(String.format("Leaf node, s=%d (%.0f%%), history=%s\n",
					s, 100.0 * s / (double) maxEntries, (n.getParentEntry())
							.getSplitHistory().toString()));
			// Print data queryObject entry.
			String space = new String(padding) + ' ';
			for (Iterator<XDataNodeEntry<T>> iterator = n
					.getChildEntries().iterator(); iterator.hasNext();) {
				writer.write(String.format(Locale.ENGLISH, "%s%s\n", space,
						((XDataNodeEntry<T>) iterator.next()).getData()
								.toString()));
			}
			return;
		}

		XDirectoryNode<T> n = (XDirectoryNode<T>) node;
		int M = n.getMaxEntries();
		// A directory node whose own limit exceeds the tree's maxEntries is printed as a
		// supernode.
		writer.write(String.format("%s node, M=%d, s=%d (%.0f%%), history=%s\n",
				(M > maxEntries ? "Super" : "Directory"), M, s, 100.0 * s
						/ (double) M, (n.getParentEntry()).getSplitHistory()
						.toString()));
		// Recursively print all children.
		for (XNodeEntry<T> entry : node.getChildEntries())
			dumpTextToStream(writer,
					((XDirectoryNodeEntry<T>) entry).getNode(), level + 1);
	}

	/**
	 * Writes this tree to the given stream.
	 * 
	 * @param stream
	 *            - the stream to write the tree into
	 * @throws java.io.IOException
	 *             if a disk operation fails
	 */
	public synchronized void dumpTextToStream(OutputStream stream)
			throws IOException {
		resetAccessCounters();
		Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
		dumpTextToStream(writer, rootEntry.getNode(), 0);
		// The writer is flushed but not closed, so the caller's stream stays open.
		writer.flush();
	}

	/**
	 * Returns the string representation of this tree. Note that this requires a
	 * complete traversal of the tree and is thus of time complexity d*O(n)
	 */
	@Override
	public String toString() {
		resetAccessCounters();

		try {
			// Node counts are cached in non and are recomputed only after an insert has cleared
			// them.
			if (non == null)
				getNumberOfNodes();
			// The node counts only size the initial buffer; the text may grow beyond it.
			StringWriter writer = new StringWriter(

					non[0] * (this.minEntries + 4 * dimensionality)
							+ non[1] * (2 * (this.minEntries + 4 * dimensionality))
							+ non[2] * (this.minEntries * 2 * dimensionality));

			dumpTextToStream(writer, rootEntry.getNode(), 0);
			writer.flush();
			return writer.toString();

		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Get a logger for the X-tree in order to log information about operations
	 * and execution in the tree.
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Get the tree's height.
	 * 
	 * @return the height of the tree, leaf nodes having the height 1.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Set the tree's height.
	 * 
	 * @param height
	 *            - the new hight of the tree, leaf nodes having the height 1.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 
	 * @return the number of objects in the tree
	 */
	public int size() {
		return size;
	}

	@Override
	public int getCount() {
		return size;
	}

	/**
	 * 
	 * @param size
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * 
	 * @return the node access counter
	 */
	public int getNodeAccesses() {
		return nodeAccessCounter;
	}

	/**
	 * 
	 * @return the node disk access counter
	 */
	public int getNodeDiskAccesses() {
		return nodeDiskAccessCounter;
	}

	/**
	 * Set the amount of Distance Computations {@code
	 * numDistanceComputations} to the given value
	 * 
	 * @param value
	 */
	public void setNumDistanceComputations(int value) {
		numDistanceComputations = value;
	}

	/**
	 * 
	 * @return the number of distance computations that were counted in the last
	 *         query
	 */
	public int getNumDistanceComputations() {
		return numDistanceComputations;
	}

	/**
	 * The first 3 digits index to (in order) - the amount of - regular
	 * directory nodes - super nodes - data nodes
	 * 
	 * @return the number of nodes of the X-Tree
	 * @throws java.io.IOException
	 */
	public int[] getNumberOfNodes() throws IOException {
		// Counts stay cached until an insert clears non. Index 0 holds directory nodes, 1
		// supernodes and 2 leaves.
		if (non != null)
			return non;

		non = new int[3];
		Stack<XDirectoryNodeEntry<T>> stack = new Stack<XDirectoryNodeEntry<T>>();

		stack.add(rootEntry);
		XDirectoryNodeEntry<T> curEntry;
		XNode<T> curNode;
		int tempSize = 0; // total size of tree (according to the number of
		// query objects)

		while (!stack.isEmpty()) {
			curEntry = stack.pop();
			curNode = curEntry.getNode();

			// Count leaf nodes and their entries.
			if (curNode.isLeaf()) {
				non[2]++;
				tempSize += ((XDataNode<T>) curNode).getChildEntries().size();
			} else {
				if (((XDirectoryNode<T>) curNode).isSuperNode())
					non[1]++;
				else
					non[0]++;

				// Put all of curNode's child entries onto stack.
				for (XDirectoryNodeEntry<T> entry : ((XDirectoryNode<T>) curNode)
						.getChildEntries())
					stack.push(entry);
			}
		}

		// With assertions on, the number of leaf entries must match size.
		assert (size == tempSize) : "size: " + size + ", actual size: "
				+ tempSize;

		return non;
	}

	/**
	 * Compute the average leaf node area by summing up all leaf node areas and
	 * dividing by the number of leaf nodes in the X-tree.
	 * 
	 * @return the average leaf node area in this X-tree
	 * @see #getAverageLeafDiameter()
	 * @throws java.io.IOException
	 */
	public double getAverageLeafSize() throws IOException {

		double avgLeafArea = 0;
		// Stack of nodes still to be visited.
		Stack<XDirectoryNodeEntry<T>> stack = new Stack<XDirectoryNodeEntry<T>>();

		// Start at the root entry.
		stack.add(rootEntry);
		XDirectoryNodeEntry<T> curEntry;
		XNode<T> curNode;
		double vol;
		int numLeaves = 0;

		while (!stack.isEmpty()) {
			curEntry = stack.pop();
			curNode = curEntry.getNode();

			// Stop on leaf entries or collect volume.
			if (curNode.isLeaf()) {
				vol = curNode.getMBR().getVolume();
				numLeaves++;
				// A negative running sum is taken as overflow of the accumulated volume.
				if (vol + avgLeafArea < 0)
					throw new RuntimeException(
							"Sorry, numbers are too large: volume overflow at data node #"
									+ numLeaves);
				avgLeafArea += vol;
			} else {
				// Put all of curNode's child entries onto stack.
				for (XDirectoryNodeEntry<T> entry : ((XDirectoryNode<T>) curNode)
						.getChildEntries())
					stack.push(entry);
			}
		}
		System.out.println(numLeaves + " leaves");
		// The root is always counted, so numLeaves is at least 1 and the division is defined even
		// for an empty tree.
		return avgLeafArea / numLeaves;
	}

	/**
	 * Compute the average leaf node diameter by summing up all leaf node
	 * diameters and dividing by the number of leaf nodes in the X-tree.
	 * 
	 * @return the average leaf node diameter in this X-tree
	 * @see #getAverageLeafSize()
	 * @throws java.io.IOException
	 */
	public double getAverageLeafDiameter() throws IOException {

		double avgLeafDiameter = 0;
		// Stack of nodes still to be visited.
		Stack<XDirectoryNodeEntry<T>> stack = new Stack<XDirectoryNodeEntry<T>>();

		// Start at the root entry.
		stack.add(rootEntry);
		XDirectoryNodeEntry<T> curEntry;
		XNode<T> curNode;
		double diam;
		int numLeaves = 0;

		while (!stack.isEmpty()) {
			curEntry = stack.pop();
			curNode = curEntry.getNode();

			// Stop on leaf entries or collect diameter.
			if (curNode.isLeaf()) {
				diam = curNode.getMBR().getDiameter();
				numLeaves++;
				if (diam + avgLeafDiameter < 0)
					throw new RuntimeException(
							"Sorry, numbers are too large: volume overflow at data node #"
									+ numLeaves);
				avgLeafDiameter += diam;
			} else {
				// Put all of curNode's child entries onto stack.
				for (XDirectoryNodeEntry<T> entry : ((XDirectoryNode<T>) curNode)
						.getChildEntries())
					stack.push(entry);
			}
		}
		return avgLeafDiameter / numLeaves;
	}

	/**
	 * Reset {@code nodeAccessCounter} and {@code nodeDiskAccessCounter} to 0.
	 */
	public void resetAccessCounters() {
		nodeAccessCounter = 0;
		nodeDiskAccessCounter = 0;
	}

	/**
	 * Set the root entry of the tree and remember its record ID, however do
	 * not call <code>update</code>.
	 * 
	 * @param entry
	 *            - the new root entry
	 */
	protected void setRootEntry(XDirectoryNodeEntry<T> entry) {
		rootEntry = entry;
		// The caller still has to call update() to persist the new ID.
		rootEntryRecordID = entry.getRecordID();
	}

	/**
	 * Updates the given object under the given record ID in the tree database.
	 * 
	 * 
	 * @param recordID
	 * @param o
	 * @throws java.io.IOException
	 */
	protected void updateObject(long recordID, Object o) throws IOException {
		// These record-manager helpers need a serialized tree, because recordManager is null for
		// an in-memory one.
		recordManager.update(recordID, o);
	}

	protected void update() throws IOException {
		// The tree record is written only for a serialized tree; otherwise nothing happens.
		if (isSerialized())
			recordManager.update(treeRecordID, this);
	}

	/**
	 * Loads an object from the tree's database with the given record ID.
	 * 
	 * @param recordID
	 *            the record ID
	 * @return the loaded object
	 * @throws java.io.IOException
	 */
	protected Object loadObject(long recordID) throws IOException {
		return recordManager.fetch(recordID);
	}

	/**
	 * Adds an object to the tree's database.
	 * 
	 * @param o
	 *            the object to be added
	 * @return the record ID for the object
	 * @throws java.io.IOException
	 */
	protected long addObject(Object o) throws IOException {
		long retOfRM = recordManager.insert(o);
		return retOfRM;
	}

	/**
	 * Removes the object specified by the given record ID from the tree's
	 * database.
	 * 
	 * @param recordID
	 *            the record ID in question
	 * @throws java.io.IOException
	 *             if a disk operation fails
	 */
	protected void removeObject(long recordID) throws IOException {
		recordManager.delete(recordID);
	}

	/**
	 * Save this tree's content to disk. Write all data queryObject to their own
	 * record entries in the database file; write all nodes to their own record
	 * entries, writing out their data queryObject and children's node IDs.
	 * 
	 * @param path
	 *            - the directory to store the database files in
	 * @throws IOException
	 *             if a disk operation fails
	 */
	public void serialize(String path) throws IOException {
		// Setup record manager.
		setupRecordManager(path);

		// Save all nodes recursively from the root node.
		rootEntry.serialize();
		// Nodes are written before the tree record, so the stored copy carries a non-zero root
		// record ID. From here on the tree counts as serialized.
		rootEntryRecordID = rootEntry.getRecordID();
		assert rootEntryRecordID != 0;

		// Assign a record ID for this tree object.
		treeRecordID = recordManager.insert(this);
		recordManager.setRoot(treeRootID, treeRecordID);
		recordManager.commit();
	}
}
