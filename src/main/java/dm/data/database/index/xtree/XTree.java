package dm.data.database.index.xtree;

import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;
import dm.data.database.index.mbrtree.DataNode;
import dm.data.database.index.mbrtree.DirectoryNode;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeEntry;
import dm.data.database.index.mbrtree.NodeFactory;
import dm.data.database.index.mbrtree.Queries;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An in-memory and on-disk X-Tree.
 *
 * In-memory XTree files will not be persisted on the disk.
 * The FileIO "happens behind the scenes", permitting to
 * operate on MBRTrees regardless of whether their tree
 * is in memory-only or on-disk.
 *
 * The class can be parameterised for the following:
 *
 * <ul>
 *    <li>The minimal number of entries in a tree node</li>
 *    <li>The maximal number of entries in a data tree node</li>
 *    <li>The dimensionality of the objects stored in the tree</li>
 *    <li>The maximal overlap between the MBRs of split nodes</li>
 *    <li>The minimal number of entries a node must have after splitting</li>
 * </ul>
 *
 */

public class XTree extends MBRTree {

    /**
     * Change of this value is only allowed with
     * incrementing the ID within the revision tags!
     */
    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll("\\D+",""));
    // ---------------------------------------------------------------------
    /** The minimum number of elements in a tree node. */
    private int minEntries;
    /** The maximum number of elements in a tree node. */
    protected int maxEntries;
    /** The maximum overlap of child nodes. */
    private double maxOverlap;
    /** The minimum number of elements in a node after splitting. */
    private int minFanout;
    /** The number of elements in this tree */
    private int size = 0;
    /** The height of this tree. */
    private int height = 0;
    private int reInsert = 0;

    /** Logger for debugging purposes. */
    protected transient Logger logger = Logger.getLogger(XTree.class.getName());
    /** The distance measure used by this tree. */
    protected DistanceMeasure<?> distMeasure;
    // ---------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param m the minimum number of elements in a tree node.
     * @param M the maximum number of elements in a data tree node.
     * @param d dimensionality of the MbrObjects stored in the tree
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     * @param nodeFactory factory that creates new nodes for the tree
     */

    protected XTree(int m, int M, int d, double maxOverlap, int minFanout, NodeFactory nodeFactory)
      throws java.io.IOException {
        super(nodeFactory, d);
        init(m, M, maxOverlap, minFanout);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("New in-memory X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,minFanout=%d created.",m,M,d,maxOverlap,minFanout));
        }
        update();
    }

    /**
     * Constructor, uses given path for tree file.
     *
     * @param path      path to store the tree file
     * @param m         minimum number of elements in a tree node
     * @param M         maximum number of elements in a tree node
     * @param d         dimensionality of the MbrObjects stored in the tree
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     * @param nodeFactory factory that creates new nodes for the tree
     */
    protected XTree(String path, int m, int M, int d, double maxOverlap, int minFanout, NodeFactory nodeFactory)
            throws java.io.IOException, java.lang.SecurityException {
        super(path, nodeFactory, d);
        init(m, M, maxOverlap, minFanout);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("New on-disk X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,minFanout=%d created.",m,M,d,maxOverlap,minFanout));
        }
        update();
    }

    /**
     * Constructor.
     *
     * Creates a new XTree that stores all tree nodes in the main memory.
     *
     * @param m the minimum number of elements in a tree node.
     * @param M the maximum number of elements in a data tree node.
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     */

    public XTree(int m, int M, int d, double maxOverlap, int minFanout) throws java.io.IOException {
        super(new XTreeNodeFactory(), d);
        init(m, M, maxOverlap, minFanout);

        if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("New in-memory X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,minFanout=%d created.",m,M,d,maxOverlap,minFanout));
        update();
    }

    /**
     * Constructor, uses given path for tree file.
     *
     * @param path      path to store the tree file
     * @param m         minimum number of elements in a tree node
     * @param M         maximum number of elements in a tree node
     * @param d         dimensionality of the MbrObjects stored in the tree
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     */
    public XTree(String path, int m, int M, int d, double maxOverlap, int minFanout)
            throws java.io.IOException {
        super(path, new XTreeNodeFactory(), d);
        init(m, M, maxOverlap, minFanout);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("New on-disk X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,minFanout=%d created.",m,M,d,maxOverlap,minFanout));
        }
        update();
    }

	/**
     * Constructor, uses given path for tree file.
     *
     * @param path      path to store the tree file
     * @param m         minimum number of elements in a tree node
     * @param M         maximum number of elements in a tree node
     * @param d         dimensionality of the MbrObjects stored in the tree
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     * @param distM the distance measure to use
     */
    public XTree(String path, int m, int M, int d, double maxOverlap, int minFanout, DistanceMeasure<?> distM)
            throws java.io.IOException {
        this(path,m,M,d,maxOverlap,minFanout);
		distMeasure = distM;
    }

	/**
     * Constructor.
	 *
     * Creates a new XTree that stores all tree nodes in the main memory.
     *
     * @param m the minimum number of elements in a tree node.
     * @param M the maximum number of elements in a data tree node.
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     * @param distM the distance measure to use
     */

    public XTree(int m, int M, int d, double maxOverlap, int minFanout, DistanceMeasure<?> distM)
            throws java.io.IOException {
        super(new XTreeNodeFactory(), d);
        init(m, M, maxOverlap, minFanout);
		distMeasure = distM;

        if (logger.isLoggable(Level.OFF))
            logger.fine(String.format("New in-memory X-tree with m=%d, M=%d, d=%d, maxOverlap=%f,minFanout=%d created.",m,M,d,maxOverlap,minFanout));
    }

    /**
     * Initialisation method, called by the constructor.
     *
     * @param m the minimum number of elements in a tree node.
     * @param M the maximum number of elements in a data tree node.
     * @param maxOverlap the maximal overlap of two tree nodes MBRs
     * @param minFanout the minimal number of entries a node must have after splitting
     */
    private void init(final int m, final int M,
            final double maxOverlap, final int minFanout) throws java.io.IOException {
        if (m < 2)
            throw new IllegalArgumentException("m must be >= 2");
        if (M < m)
            throw new IllegalArgumentException("M must be >= m");
        if (maxOverlap < 0 || maxOverlap > 1)
            throw new IllegalArgumentException("maxOverlap must be in [0,1]");
        if (minFanout < 0 || minFanout > m)
            throw new IllegalArgumentException("minFanout must be in [0,1]");
        this.minEntries = m;
        this.maxEntries = M;
        this.maxOverlap = maxOverlap;
        this.minFanout = minFanout;
    }

    /**
     * Adds the specified data object to the MBRTree.
     *
     * @param data the data object to insert.
     * @exception IOException if inserting the data object results in an IOException.
     */
    @Override
    public synchronized void insert(final MbrObject data)
        throws java.io.IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Inserting new data object");
        }
        resetAccessCounters();
        non = null;
		NodeFactory nodeFactory = getNodeFactory();
		DirectoryNodeEntry rootEntry = getRootEntry();
		Node priorRootNode = rootEntry.getNode();
        DirectoryNodeEntry newEntry =
			priorRootNode.addDataEntry(nodeFactory.createDataNodeEntry(data));
		if (newEntry != null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Root node overflowed, creating new directory node.");
			}

			DirectoryNode newRootNode = nodeFactory.createDirectoryNode();
			newRootNode.addChild(rootEntry);
			newRootNode.addChild(newEntry);

			setRootEntry(newRootNode.getParentEntry());
			newRootNode.update();
			priorRootNode.update();
			newEntry.getNode().update();
			update();
			height++;
        }
		size++;
    }

	/**
	 * Asserts that <code>mbr</code> has the same dimensionality as this tree.
	 *
	 * @param mbr MBR to test
	 * @throws IllegalArgumentException if the MBR's dimensionality is not equal
	 * to the tree's dimensionality.
	 */
    private void assertDimensionality(final MBR mbr) throws IllegalArgumentException {
        if (mbr.getDimensionality() != getDimensionality())
            throw new IllegalArgumentException("The query object must have the same dimensionality as the X-Tree.");
    }

    /**
     * Range query.
     */
    public synchronized Collection<MbrObject> rangeQuery(final MbrObject queryObject, final double epsilon)
		throws java.io.IOException {

        // for debug information
        resetAccessCounters();

        // minDist is the squared euclidean distance: a euclidean range is squared
        double epsilonFinal = distMeasure == null || distMeasure instanceof EuclidianDistance ? epsilon * epsilon : epsilon;
        MBR queryMBR = queryObject.getMBR();
		assertDimensionality(queryMBR);

		DirectoryNodeEntry rootEntry = getRootEntry();

        if (minDist(rootEntry.getMBR(), queryMBR) > epsilonFinal) {
            return new ArrayList<MbrObject>(0);
        } else {
		return Queries.<MbrObject>testBasedQuery(new XtreePropertyBoolProvider(this, queryMBR, epsilonFinal), getRootEntry());
        }
    }


    @Override
    public int getEstNumberOfEntries(){
	    return this.maxEntries;
    }

    /**
     * kNN query.
     */
    public synchronized Collection<MbrObject> kNNQuery(final MbrObject queryObject, final int k)
	throws java.io.IOException {

        resetAccessCounters();
        MBR queryMBR = queryObject.getMBR();
		assertDimensionality(queryMBR);
        return Queries.<MbrObject>rankBasedQuery(
				new XtreePropertyProvider(this, queryMBR),
				getRootEntry(), k);
    }

    /**
     * Returns the M of the tree.
     *
     * @return the M of the tree
     */
    public int getMaxEntries() {
        return maxEntries;
    }

    /**
     * Returns the m of the tree.
     *
     * @return the m of the tree
     */
    public int getMinEntries() {
        return minEntries;
    }

    /**
     * Returns the maximum overlap of the tree.
     *
     * @return the maximum overlap of the tree
     */
    public double getMaxOverlap() {
        return maxOverlap;
    }

    /**
     * Returns the minimum fanout of the tree.
     *
     * @return the minimum fanout of the tree
     */
    public int getMinFanout() {
        return minFanout;
    }

	@Override
	public XTreeNodeFactory getNodeFactory() {
		return (XTreeNodeFactory) super.getNodeFactory();
	}

    private void dumpTextToStream(final Writer writer, final Node node, final int level)
            throws java.io.IOException {
        char[] padding = new char[level];
        for (int i=0; i<level; ++i)
            padding[i] = ' ';
        writer.write(padding);

        int s = node.getChildEntries().size();
        if (!node.isLeaf()) {
            XTreeDirectoryNode n = (XTreeDirectoryNode) node;
            int M = n.getMaxEntries();
            writer.write(String.format("%s node, M=%d, s=%d (%.0f%%), history=%s\n",
                    (M > maxEntries?"Super":"Directory"),
                    M,s,100d*s/M,n.getParentEntry().getSplitHistory().toString()));
            for (NodeEntry entry : node.getChildEntries()) {
                dumpTextToStream(writer, ((DirectoryNodeEntry)entry).getNode(), level+1);
            }
        } else {
            XTreeDataNode n = (XTreeDataNode) node;
            writer.write(String.format("Leaf node, s=%d (%.0f%%), history=%s\n",
                    s,100d*s/maxEntries,n.getParentEntry().getSplitHistory().toString()));
        }
    }

    public synchronized void dumpTextToStream(final OutputStream stream)
	throws java.io.IOException {
		// This is a query method, reset access counters.
		resetAccessCounters();
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
        dumpTextToStream(writer, getRootEntry().getNode(), 0);
        writer.flush();
    }

    protected Logger getLogger() {
        return logger;
    }

    public double minDist(MBR a, MBR b) {
        int dimensionality = a.getDimensionality();
        assert b.getDimensionality() == dimensionality;
        double[] aLB = a.getLowerBound();
        double[] aUB = a.getUpperBound();
        double[] bLB = b.getLowerBound();
        double[] bUB = b.getUpperBound();

        double minDist = 0;
        for(int d = 0; d < dimensionality; ++d) {
            double tmp = 0;
            if (aLB[d] > bUB[d])
                tmp = aLB[d] - bUB[d];
            else if (bLB[d] > aUB[d])
                    tmp = bLB[d] - aUB[d];
            else continue;
            minDist += tmp * tmp;
        }

        return minDist;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int size() {
        return this.size;
    }

    public int getSize(){
	    return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    protected int[] non = null;

    // inner non super inner leaves
    public int[] getNumberOfNodes()
	throws java.io.IOException {
        if (non != null)
            return non;

        non = new int[3];
        Stack<DirectoryNodeEntry> stack = new Stack<DirectoryNodeEntry>();
        stack.add(getRootEntry());
        int tempSize = 0;
        
        while (!stack.isEmpty()){
            DirectoryNodeEntry curEntry = stack.pop();
            Node curNode = curEntry.getNode();

            if (curNode.isLeaf()){
                non[2]++;
                tempSize += ((DataNode)curNode).getChildEntries().size();
            } else {
                if(((XTreeDirectoryNode)curNode).isSuperNode())
                    non[1]++;
                else
                    non[0]++;

                for (DirectoryNodeEntry entry : ((DirectoryNode)curNode).getChildEntries())
                    stack.push(entry);
            }
        }
        size = tempSize;
        return non;
    }

	public DistanceMeasure getDistanceMeasure() {
		return distMeasure;
	}

	public static XTree load(String s) throws IOException {
        return XTree.load_2(s);
    }

    public static XTree load_2(String path) throws IOException{
        return (XTree)MBRTree.load(path);
    }
}
