package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeEntry;
import dm.data.index.util.pq.KVPQEntry;
import dm.data.index.util.pq.KVPriorityQueue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A gmmtree implementation indexing the components of GMMs.
 */
public class GMMTree extends MBRTree {
    /**
     * Only the digits of the revision keyword are kept, so "$Rev: 178 $" yields 178.
     */
    private static final long serialVersionUID = Long.parseLong(

            "$Rev: 178 $".replaceAll("\\D+", ""));
    private int minEntries;
    private int maxEntries;
    private int size = 0;
    private int height = 0;
    private int numOfPFVs = 0;
    protected transient int numOfPFVAccesses = 0;
    private double pPH;
    public final static double defaultPPH = 0.5d;
    /**
     * Placeholder vector with infinite means and zero variances.
     */
    private double[] nsPlaceholder;
    /**
     * The logger object
     */
    private static final Logger logger = Logger.getLogger("dbs.index.gaussian.gmmtree");

    private void init(int m, int M, double pPH) {
        if (m < 2) {
            throw new java.lang.IllegalArgumentException("m must be >= 2");
        }
        if (M < m) {
            throw new java.lang.IllegalArgumentException("M must be >= m");
        }
        if (pPH < 0 || pPH > 1) {
            throw new java.lang.IllegalArgumentException("pPH must be between 0 and 1");
        }
        minEntries = m;
        maxEntries = M;
        this.pPH = pPH;

        // This reads the dimensionality the super constructor stored, so init must only run after
        // super(...). The first half of the placeholder gets infinite means and the second half
        // zero variances.
        int placeholderDimensionality = getDimensionality() - 1;
        nsPlaceholder = new double[placeholderDimensionality];
        final int dimensionality = placeholderDimensionality / 2;
        for (int d = 0; d < dimensionality; d++) {
            nsPlaceholder[d] = Double.POSITIVE_INFINITY;
            nsPlaceholder[dimensionality + d] = 0.0;
        }
    }

    /**
     * Creates a new <tt>GMMTree</tt> with given minimum and maximum number of entries.
     *
     * @param path
     *     The path to store the tree file. May be null.
     * @param m
     *     The minimum number of entries in each node, not including the root.
     * @param M
     *     The maximum number of entries in each node.
     * @param d
     *     The number of dimensions of the entries in the <tt>GMMTree</tt>
     * @throws java.io.IOException
     */
    public GMMTree(String path, int m, int M, int d, double pPH) throws IOException {
        // The dimensionality stored in the tree is 2 * d + 1. It holds d means, d variances and
        // one more value. For example, d = 3 gives 7, a placeholder of length 6 and query points
        // of length 3.
        super(path, new GMMNodeFactory(), 2 * d + 1);
        init(m, M, pPH);
        this.update();
    }

    /**
     * Creates a new <tt>GMMTree</tt> with given minimum and maximum number of entries and
     * <tt>defaultPPH</tt> as probability for the split-pointhandling.
     *
     * @param path
     *     The path to store the tree file. May be null.
     * @param m
     *     The minimum number of entries in each node, not including the root.
     * @param M
     *     The maximum number of entries in each node.
     * @param d
     *     The number of dimensions of the entries in the <tt>GMMTree</tt>
     * @throws java.io.IOException
     */
    public GMMTree(String path, int m, int M, int d) throws IOException {
        super(path, new GMMNodeFactory(), 2 * d + 1);
        init(m, M, defaultPPH);
        this.update();
    }

    /**
     * Creates a new temporary <tt>GMMTree</tt> with given minimum and maximum number of entries.
     *
     * @param m
     *     The minimum number of entries in each node, not including the root.
     * @param M
     *     The maximum number of entries in each node.
     * @param d
     *     The number of dimensions of the entries in the <tt>GMMTree</tt>
     */
    public GMMTree(int m, int M, int d, double pPH) {
        super(new GMMNodeFactory(), 2 * d + 1);
        init(m, M, pPH);
    }

    /**
     * Creates a new temporary <tt>GMMTree</tt> with given minimum and maximum number of entries
     * and <tt>defaultPPH</tt> as probability for the split-pointhandling.
     *
     * @param m
     *     The minimum number of entries in each node, not including the root.
     * @param M
     *     The maximum number of entries in each node.
     * @param d
     *     The number of dimensions of the entries in the <tt>GMMTree</tt>
     */
    public GMMTree(int m, int M, int d) {
        super(new GMMNodeFactory(), 2 * d + 1);
        init(m, M, defaultPPH);
    }

    /**
     * Loads a tree from a file.
     *
     * @param path
     *     The file to load from.
     * @return the tree loaded
     * @throws IOException
     */
    public static GMMTree load_2(String path) throws IOException {
        return (GMMTree) MBRTree.load(path);
    }

    /**
     * The estimate is the maximum node capacity M.
     */
    @Override
    public int getEstNumberOfEntries() {
        return maxEntries;
    }

    /*
     * Gets the maximum number of entries for each node.
    */
    public int getMaxEntries() {
        return maxEntries;
    }

    /*
     * Gets the minimum number of entries for each node.
    */
    public int getMinEntries() {
        return minEntries;
    }

    @Override
    public GMMNodeFactory getNodeFactory() {
        return (GMMNodeFactory) super.getNodeFactory();
    }

    /**
     * Inserts data into the GMMTree.
     *
     * @param data
     *     The data to insert
     * @throws IOException
     */
    public void insert(GMMData data) throws IOException {
        logger.fine("Inserting new data object.");
        // Access counters are per operation, so they are reset at the start of each insert and
        // query.
        resetAccessCounters();
        final GMM gmm = data.getGMM();
        final int gmmSize = gmm.size();
        // A serialized tree stores the whole GMMData once as a record. Each component refers to it
        // by record ID instead of holding the object.
        if (isSerialized()) {
            final long dataRecordID = addObject(data);
            for (int i = 0; i < gmmSize; i++) {
                insert(new GMMComponent(this, data, dataRecordID, i));
            }
        } else {
            for (int i = 0; i < gmmSize; i++) {
                insert(new GMMComponent(this, data, i));
            }
        }
        // size counts GMMs. Components are counted separately, one per insert(MbrObject) call.
        incSize();
    }

    @Override
    protected void insert(MbrObject data) throws IOException {
        final GMMNodeFactory nodeFactory = getNodeFactory();
        final DirectoryNodeEntry priorRootEntry = getRootEntry();
        final Node priorRootNode = priorRootEntry.getNode();
        // A non-null result means the root was split. The tree then grows by one level, with a new
        // directory root over the old root and its new sibling.
        final DirectoryNodeEntry newEntry = priorRootNode.addDataEntry(nodeFactory.createDataNodeEntry(data));
        if (newEntry != null) {
            logger.info("Root node overflowed, creating new directory node.");
            final GMMDirectoryNode rootNode = nodeFactory.createDirectoryNode();
            rootNode.addChild(priorRootEntry);
            rootNode.addChild(newEntry);
            final GMMDirectoryNodeEntry newRootEntry = rootNode.getParentEntry();
            // The new root has exactly the two children just added.
            newRootEntry.setSize(2);
            setRootEntry(newRootEntry);
            // All three touched nodes and the tree header are written back before height is
            // raised.
            priorRootNode.update();
            newEntry.getNode().update();
            rootNode.update();
            update();
            height++;
        }
        incNumOfPFVs();
    }

    private GMMResultItem buildResultItem(final double probability, final GMMDataNodeEntry entry) throws IOException {
        return new GMMResultItem() {

            @Override
            public MbrObject getData() throws IOException {
                return entry.getData();
            }

            @Override
            public double getProbability() {
                return probability;
            }
        };
    }

    /**
     * Finds the <tt>k</tt> GMMs with the highest probability density at the given point.
     *
     * @param queryPoint
     *     The query point
     * @param k
     *     The number of wanted results
     * @return the <tt>k</tt> best matches
     * @throws java.io.IOException
     */
    public List<GMMResultItem> probabilityRankingQuery(double[] queryPoint, int k) throws IOException {
        logger.log(Level.FINE,
                "Starting PRQ query k={0,number,integer}, #PFVs={1,number,integer}, #GMMs={2,number,integer}",
                new Object[]{k, numOfPFVs, size});
        resetAccessCounters();
        if (k < 1) {
            throw new IllegalArgumentException("k must be > 0");
        }
        // Query points carry only means, so their length must be d = (dimensionality - 1) / 2.
        if (queryPoint.length != (this.getDimensionality() - 1) / 2) {
            throw new IllegalArgumentException("The query point has the wrong dimensionality");
        }
        final KVPriorityQueue<Double, GMMDataNodeEntry> hits = new KVPriorityQueue<Double, GMMDataNodeEntry>(KVPriorityQueue.Sort.ASC);
        final Map<Long, GMMComponentCollection> candidates = new HashMap<Long, GMMComponentCollection>();
        final Map<Long, GMMDataNodeEntry> drops = new HashMap<Long, GMMDataNodeEntry>();

        final KVPriorityQueue<Double, GMMDirectoryNodeEntry> apl = new KVPriorityQueue<Double, GMMDirectoryNodeEntry>(KVPriorityQueue.Sort.DESC);
        // The root is seeded with a fixed priority of 1 - pPH rather than a computed bound. It is
        // the only entry, so it is always taken first.
        apl.add(1 - pPH, getRootEntry());
        do {
            final GMMDirectoryNodeEntry curEntry = apl.removeV();
            final Node curNode = curEntry.getNode();
            final int numOfHits = hits.size();
            // Until k hits exist the threshold is 0, so nothing is pruned. After that it is the
            // head of the ascending hits queue. That head is the weakest hit kept, and it can only
            // rise, because a new hit must reach it and the worst hit is then removed.
            final double minHitPD = numOfHits < k ? 0 : hits.elementK();
            final double curNodePD = GMMTools.maxProbabiltiyVsPoint(curEntry.getMBR(), queryPoint);
            // curNodePD is an upper bound of the density over the node's MBR. A node whose bound
            // is below the weakest hit cannot contain a better GMM. Equal bounds are still
            // visited.
            if (curNodePD >= minHitPD) { // add directory node or leaf data
                if (curNode.isLeaf()) { // Leaf
                    numOfPFVAccesses += curNode.size();
                    for (DataNodeEntry entry : ((GMMDataNode) curNode).getChildEntries()) {
                        final long dataID = ((GMMDataNodeEntry) entry).getCompDataID();
                        // A GMM dropped once stays dropped, because the threshold never falls. Its
                        // remaining components in later leaves are skipped without loading.
                        if (!drops.containsKey(dataID)) {
                            final GMMComponent curComp = (GMMComponent) entry.getData();
                            GMMComponentCollection components = candidates.get(dataID);
                            if (components == null) {
                                components = new GMMComponentCollection(curComp);
                                candidates.put(dataID, components);
                            } else {
                                components.add(curComp);
                            }
                            // The exact density is computed only after all components of a GMM are
                            // gathered. The candidate is removed whether or not it becomes a hit,
                            // so candidates holds only partial GMMs.
                            if (components.isComplete()) {
                                final GMM gmm = new GMM(components);
                                final double pD = GMMTools.probabilityDensity(gmm, queryPoint);
                                final boolean isHit = pD >= minHitPD;
                                logger.log(Level.FINEST,
                                        "GMM complete, ID={0,number,##########}, pD={1,number,##0E0}, minHitPD={2,number,##0E0} -> {3}",
                                        new Object[]{dataID, pD, minHitPD, isHit ? "hit" : "no hit"});
                                if (isHit) {
                                    assert (hits.size() <= k);
                                    hits.add(pD, (GMMDataNodeEntry) entry);
                                    // This keeps at most k hits by evicting the lowest density.
                                    if (hits.size() > k) {
                                        hits.remove();
                                        logger.finest("Worst hit removed.");
                                    }
                                }
                                candidates.remove(dataID);
                            } else { // try to drop unfinished gmm
                                // This bound comes from the components seen so far. If even that
                                // bound is below the threshold, the GMM is dropped early.
                                final double pD = GMMTools.maxProbabilityDensity(components, queryPoint);
                                if (pD < minHitPD) {
                                    logger.log(Level.FINEST,
                                            "GMM dropped, ID={0,number,##########}, pD={1,number,##0E0}, minHitPD={2,number,##0E0}",
                                            new Object[]{dataID, pD, minHitPD});
                                    drops.put(dataID, (GMMDataNodeEntry) entry);
                                    candidates.remove(dataID);
                                }
                            }
                        }
                    }
                } else {
                    // Directory node children
                    for (DirectoryNodeEntry entry : ((GMMDirectoryNode) curNode).getChildEntries()) {
                        apl.add(GMMTools.maxProbabiltiyVsPoint(entry.getMBR(), queryPoint), (GMMDirectoryNodeEntry) entry);
                    }
                }
            } else {
                logger.log(Level.FINEST, "Page discarded,  pD={0,number,##0E0}, minHitPD={1,number,##0E0}",
                        new Object[]{curNodePD, minHitPD});
            }
        } while (apl.size() > 0 &&
                (candidates.size() > 0 ||
                        hits.size() == 0 ||
                        (apl.elementK()
                                > hits.elementK())));

        final int numOfHits = hits.size();
        assert (k == 0 || numOfHits <= k);
        final GMMResultItem[] results = new GMMResultItem[numOfHits];

        Iterator<KVPQEntry<Double, GMMDataNodeEntry>> hitsIter = hits.iterator();
        // The hits iterate from lowest to highest density and are written from the back. So
        // results[0] is the best match, as the pMax in the log below assumes.
        for (int i = numOfHits - 1; i >= 0; i--) {
            final KVPQEntry<Double, GMMDataNodeEntry> entry = hitsIter.next();
            results[i] = buildResultItem(entry.getKey(), entry.getValue());
        }

        if (logger.isLoggable(Level.FINE)) {
            if (numOfHits > 0) {
                logger.log(Level.FINE,
                        "PRQ query done. |hits|={0,number,integer}, pMin={1,number,##0E0}, pMax={2,number,##0E0}, #PFVsLoaded={3,number,integer} ({4,number,.00%})",
                        new Object[]{numOfHits, results[numOfHits - 1].getProbability(),
                                results[0].getProbability(),
                                numOfPFVAccesses,
                                ((float) numOfPFVAccesses / numOfPFVs)});
            } else {
                logger.fine("PRQ query done. |hits|=0");
            }
        }

        return (Arrays.asList(results));
    }

    @Override
    public GMMDirectoryNodeEntry getRootEntry() {
        return (GMMDirectoryNodeEntry) super.getRootEntry();
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * The new value is used as the root priority from the next query on.
     */
    public void setPPH(double pPH) {
        this.pPH = pPH;
    }

    public double getPPH() {
        return pPH;
    }

    private void dumpTextToStream(Writer writer, Node node, int level) throws IOException {
        // Each tree level indents by one space.
        char[] padding = new char[level];
        for (int i = 0; i < level; i++) {
            padding[i] = ' ';
        }
        writer.write(padding);
        final int s = node.getChildEntries().size();
        if (!node.isLeaf()) {
            // Fill is shown relative to maxEntries; for example, s = 5 with M = 10 prints 50%.
            writer.write(String.format("Directory node,, s=%d (%.0f%%)\n", s, 100 * s / (double) maxEntries));
            for (NodeEntry entry : node.getChildEntries()) {
                dumpTextToStream(writer, ((DirectoryNodeEntry) entry).getNode(), level + 1);
            }
        } else {
            writer.write(String.format("Leaf node, s=%d (%.0f%%)\n", s, 100 * s / (double) maxEntries));
        }
    }

    public synchronized void dumpTextToStream(OutputStream stream) throws IOException {
        resetAccessCounters();
        // The writer is flushed but not closed, so the caller's stream stays open.
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream));
        dumpTextToStream(writer, getRootEntry().getNode(), 0);
        writer.flush();
    }

    @Override
    protected Object loadObject(long recordID) throws IOException {
        return super.loadObject(recordID);
    }

    @Override
    protected long addObject(Object o) throws IOException {
        return super.addObject(o);
    }

    @Override
    public int size() {
        return size;
    }

    public int componentSize() {
        return numOfPFVs;
    }

    protected void incSize() {
        size++;
    }

    protected void incSize(int num) {
        assert (num >= 0);
        size += num;
    }

    protected void incNumOfPFVs() {
        numOfPFVs++;
    }

    protected void incNumOfPFVs(int num) {
        assert (num >= 0);
        numOfPFVs += num;
    }

    public int getNumOfPFVAccesses() {
        return numOfPFVAccesses;
    }

    @Override
    public void resetAccessCounters() {
        super.resetAccessCounters();
        numOfPFVAccesses = 0;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * This hides MBRTree.load. The cast in load_2 throws ClassCastException if the file holds
     * another tree type.
     */
    public static MBRTree load(String s) throws IOException {
        return load_2(s);
    }
}
