/*
 * Builds X-tree indexes and in-memory sequential databases from ARFF feature data, then runs
 * all-k-nearest-neighbour joins between an outer set and an inner set and prints each run's
 * TestRun summary. The public static settings below act as shared state. initXT and the drivers
 * read them, and testMe, testTAC and main assign them before calling, so the order of assignments
 * decides which configuration a run uses. Most drivers split the loaded objects by iterating: the
 * first outerSet objects form the outer set and the following ones form the inner set. Block-join
 * drivers first cluster the outer set into MBRLists and pass clusters, inner tree and k through a
 * TestRun to AKNNQueries.bKNNJoin. When VALIDATE is set, aKNNTest compares each reported neighbour
 * list with an exact kNN query on the inner database and counts misses.
 */
package ir.Seldenex.index;

import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.sstree.knnJoin.Converter;
import dm.data.database.sstree.test.TestRun;
import dm.data.database.xtreeS.XTree;
import dm.data.database.xtreeS.aknn.AKNNQueries;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import ir.Seldenex.cluster.HilbertClusterer;
import ir.Seldenex.cluster.HilbertDiagonalClusterer;
import ir.beldelix.tools.Zeit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

public class NewXTreeAKNNTest {
    /**
     * When true, aKNNTest skips result checking and instead times sequential-scan kNN queries on
     * the inner database and then kNN queries on the inner tree.
     */
    public static boolean RUN_TIME_TEST = false;

    /**
     * When true, the ExecuteTest drivers call aKNNTest after every join to check the join's lists
     * against exact kNN queries.
     */
    public static boolean VALIDATE = false;

    /**
     * The value -1 makes initXT use half of maxPageSize (integer division). The AvgLeafArea and
     * DBLoader paths pass this value on without that substitution.
     */
    public static int MIN_PAGE_SIZE = -1;
    /**
     * Passed as the maximum-overlap argument to every XTree built here and to AvgLeafArea.initXT.
     */
    public static double MAX_OVERLAP = .1;
    /**
     * Chooses the distance variant of AKNNQueries.kNNJoin. Several drivers overwrite it (false,
     * then true), so after they return it is true.
     */
    public static boolean USE_NXNDIST = true;
    /**
     * Controls only the tree statistics printed at the end of initXT.
     */
    public static boolean VERBOSE = true;
    /**
     * Passed to setReInsert on trees built by initXT, to AvgLeafArea.initXT, and to two of the
     * DBLoader-built trees.
     */
    public static int RE_INSERT = 0;
    /**
     * When true, the minimum-fanout argument is maxPageSize / 6 with integer division, for example
     * 50 / 6 = 8. When false it is 0.
     */
    public static boolean MIN_FANOUT = true;

    /**
     * When non-null, initXT derives a file name from it and the database, loads the tree from that
     * file if the file exists, and commits the tree after building it.
     */
    public static String SAVE_XTS = null;

    /**
     * Prepended to the data file paths in testMe and main.
     */
    public static String WIN_PREFIX = "";

    /**
     * Overwritten with the inner tree's average leaf size just before each Hilbert clustering
     * shown here, and then used as the clusterer's area limit.
     */
    public static double maxArea = 10000000000.0d;

    /**
     * Scales the cluster capacity handed to the Hilbert clusterers, truncated to int; for example,
     * 1.5 with maxPageSize 50 gives 75.
     */
    public static double maxQueryPageSizeFactor = 1;

    public static double maxDimValue = 255d;

    /**
     * Returns an X-tree holding every object of db, or a tree loaded from the SAVE_XTS file if
     * that file already exists, in which case db is not inserted at all. The minimum page size
     * comes from MIN_PAGE_SIZE, or is maxPageSize / 2 when MIN_PAGE_SIZE is -1, and it may not
     * exceed maxPageSize / 2. The distance measure is taken from db.
     */
    public static <T extends DataObject & MbrObject> XTree<T> initXT(int numFeatures, int maxPageSize, Database<T> db) throws IOException {
        boolean mustStillInsert = true;
        Date jetzt = new Date();
        int minPages = MIN_PAGE_SIZE;
        // Integer division: maxPageSize 50 gives 25, and 51 also gives 25.
        if (minPages == -1) minPages = maxPageSize / 2;
        // With maxPageSize 50, a MIN_PAGE_SIZE of 30 is rejected because 30 > 25, while 25 passes.
        if (minPages > maxPageSize / 2)
            throw new IllegalArgumentException("\"minPages\" must not be larger than \"" + maxPageSize / 2 + "\"");

        // Computed before the tree so that both the load check and the file-backed constructor use
        // the same name.
        String saveAs = SAVE_XTS == null ? null : XTreeAKNNTest.saveFileOf(SAVE_XTS, db);
        XTree<T> xt;
        if (SAVE_XTS == null)
            xt = new XTree<T>(minPages, maxPageSize, numFeatures, MAX_OVERLAP, MIN_FANOUT ? maxPageSize / 6 : 0, db.getDistanceMeasure());
        else {
            // A loaded tree keeps its own stored overlap, page size, fanout and dimensionality,
            // and the values computed above are ignored. That is why the loaded tree's parameters
            // are printed.
            if (new File(saveAs).exists()) {
                xt = XTree.load(saveAs);
                mustStillInsert = false;
                System.out.println("loaded Tree: mO=" + xt.getMaxOverlap() + ", M=" + xt.getMaxEntries() + ", fO=" + xt.getMinFanout() + ", d=" + xt.getDimensionality());
            } else
                xt = new XTree<T>(saveAs, minPages, maxPageSize, numFeatures, MAX_OVERLAP, MIN_FANOUT ? maxPageSize / 6 : 0, db.getDistanceMeasure());
        }
        // Applied to both loaded and newly built trees.
        xt.setReInsert(RE_INSERT);
        // Starting at -1 and incrementing before the test prints 0, 1000, 2000, and so on, once
        // per thousand insertions.
        int  j = -1;
        Iterator<T> inst = db.objectIterator();
        // load
        while (mustStillInsert && inst.hasNext()) {
            j++;
            if (j % 1000 == 0)
                System.out.println(j);
            T fv = inst.next();
            xt.insert(fv);
        }
        if (VERBOSE) {
            // From the labels printed below, index 0 counts directory nodes, 1 supernodes and 2
            // data nodes.
            int[] dirDat = xt.getNumberOfNodes();
            System.out.println("#instances: " + xt.size() + "; height: " + xt.getHeight() + ", dim: " + xt.getDimensionality() + ", maxE: " + maxPageSize + "; took " + Zeit.wieLange(jetzt));
            System.out.println("#directory nodes: " + dirDat[0] + ", #supernodes: " + dirDat[1] + ", #data nodes: " + dirDat[2]);
        }
        // Commits only in file-backed mode, after all insertions are done.
        if (SAVE_XTS != null)
            xt.commit();
        return xt;
    }

    /**
     * Each repetition takes the next two multi-instance objects, puts the feature vectors of each
     * into its own database, builds one tree per database, and joins the first tree (outer)
     * against the second (inner). The iterator is never reset, so the loaded database must hold at
     * least 2 × repetitions objects. At most 50000 multi-instance objects are read.
     */
    public static void xTreeAKNNExecuteTest(String arffFile, int numFeatures, int maxPageSize, int repetitions, int k) throws IOException {
        SequDB<MultiInstanceObject<FeatureVector>> dbMI = MIArffReader.loadMISeqDB(arffFile, 50000, numFeatures, new SMD<FeatureVector>(new SqEuclidianDistance()));
        Iterator<MultiInstanceObject<FeatureVector>> miIt = dbMI.objectIterator();
        for (int i = 0; i < repetitions; i++) {
            MultiInstanceObject<FeatureVector> mio1 = miIt.next();
            MultiInstanceObject<FeatureVector> mio2 = miIt.next();
            SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            for (Iterator<FeatureVector> iterator = mio1.instances().iterator(); iterator.hasNext(); )
                db1.insert(iterator.next());
            for (Iterator<FeatureVector> iterator = mio2.instances().iterator(); iterator.hasNext(); )
                db2.insert(iterator.next());
            // The TestRun carries both databases, k, the file name, a description and a label
            // naming the two objects' primary keys; the join fills its result map.
            TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String, PriorityQueue>> tr =
                    new TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String, PriorityQueue>>(db1, db2, k, arffFile, "a-k-NN join on two multi-instance objects on an XTree", mio1.getPrimaryKey() + " vs. " + mio2.getPrimaryKey());
            // The map is keyed by string; aKNNTest resolves each key back to the outer object with
            // db1.getInstance.
            tr.setResult(new HashMap<String, PriorityQueue>());
            XTree<FeatureVector> xt1 = initXT(numFeatures, maxPageSize, db1);
            XTree<FeatureVector> xt2 = initXT(numFeatures, maxPageSize, db2);
            // Both trees are built just above, so the time spent on initXT is paid in every
            // repetition.
            AKNNQueries.kNNJoin(xt1, xt2, k, tr, USE_NXNDIST);
            System.out.println(tr.toString());
            if (VALIDATE)
                aKNNTest(tr.getResult(), db1, xt2, db2, k);
        }
    }

    /**
     * Flattens the multi-instance objects into single feature vectors and fills two databases of
     * subsetSize vectors each per repetition. The load limit is (int)(3.5 × subsetSize)
     * multi-instance objects; for example, 1000 gives 3500.
     */
    public static void xTreeAKNNExecuteTest(String arffFile, int numFeatures, int maxPageSize, int repetitions, int k, int subsetSize) throws IOException {
        SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, (int) (3.5 * subsetSize), numFeatures, new SMD<FeatureVector>(new SqEuclidianDistance())));
        Iterator<FeatureVector> it = db.objectIterator();
        for (int i = 0; i < repetitions; i++) {
            SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            for (int j = 0; j < subsetSize; j++) {
                // When the vectors run out, the iterator restarts at the start of the database. If
                // the database holds fewer vectors than are consumed, sets repeat vectors across
                // repetitions, and a set can repeat vectors within itself when the database is
                // smaller than subsetSize.
                if (!it.hasNext()) it = db.objectIterator();
                db1.insert(it.next());
            }
            for (int j = 0; j < subsetSize; j++) {
                if (!it.hasNext()) it = db.objectIterator();
                db2.insert(it.next());
            }
            TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String, PriorityQueue>> tr =
                    new TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String, PriorityQueue>>(db1, db2, k, arffFile, "a-k-NN join on two multi-instance objects on an XTree", "subset size " + subsetSize);
            tr.setResult(new HashMap<String, PriorityQueue>());
            XTree<FeatureVector> xt1 = initXT(numFeatures, maxPageSize, db1);
            XTree<FeatureVector> xt2 = initXT(numFeatures, maxPageSize, db2);
            AKNNQueries.kNNJoin(xt1, xt2, k, tr, USE_NXNDIST);
            System.out.println(tr.toString());
            if (VALIDATE)
                aKNNTest(tr.getResult(), db1, xt2, db2, k);
        }
    }

    /**
     * @param outerSet    the size of the outer set of the k-NN join
     * @param innerSet    the size of the inner set of the k-NN join
     * @throws IOException
     */
    public static void xTreeAKNNExecuteTest(String arffFile, int numFeatures, int maxPageSize, int repetitions, int k, int outerSet, int innerSet) throws IOException {
        SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, outerSet + innerSet + outerSet, numFeatures, new SMD<FeatureVector>(new SqEuclidianDistance())));
        Iterator<FeatureVector> it = db.objectIterator();
        // Prints the number of flattened feature vectors, which can differ from the multi-instance
        // load limit.
        System.out.println("DBSIZE: " + db.getCount());
        for (int i = 0; i < repetitions; i++) {
            SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            int j;
            for (j = 0; j < outerSet; j++) {
                if (!it.hasNext()) it = db.objectIterator();
                db1.insert(it.next());
            }
            for (j = 0; j < innerSet; j++) {
                if (!it.hasNext()) it = db.objectIterator();
                db2.insert(it.next());
            }
            TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String, PriorityQueue>> tr =
                    new TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String, PriorityQueue>>(db1, db2, k, arffFile, USE_NXNDIST ? "NXN-XTree" : "MaxMaxDist-XTree", "outer set " + db1.getCount() + ", inner set " + db2.getCount());
            tr.setResult(new HashMap<String, PriorityQueue>());
            XTree<FeatureVector> xt1 = initXT(numFeatures, maxPageSize, db1);
            XTree<FeatureVector> xt2 = initXT(numFeatures, maxPageSize, db2);
            AKNNQueries.kNNJoin(xt1, xt2, k, tr, USE_NXNDIST);
            System.out.println(tr.toString());
            if (VALIDATE)
                aKNNTest(tr.getResult(), db1, xt2, db2, k);
        }
    }

    /**
     * Block join: only the inner set is indexed. The outer set is grouped into Hilbert-order
     * clusters whose area limit is the inner tree's average leaf size and whose capacity is
     * maxPageSize, and bKNNJoin reads the clusters, tree and k from the TestRun.
     */
    public static void xTreeBAKNNExecuteTest(String arffFile, int numFeatures, int maxPageSize, int repetitions, int k, int outerSet, int innerSet) throws IOException {
        // If innerSet is Integer.MAX_VALUE, the sum outerSet + innerSet + outerSet would overflow
        // to a negative int, so MAX_VALUE is passed as the load limit instead.
        SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, innerSet == Integer.MAX_VALUE ? Integer.MAX_VALUE : outerSet + innerSet + outerSet, numFeatures, new SMD<FeatureVector>(new SqEuclidianDistance())));
        Iterator<FeatureVector> it = db.objectIterator();

        for (int i = 0; i < repetitions; i++) {
            SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
            int j;
            for (j = 0; j < outerSet; j++) {
                if (!it.hasNext()) it = db.objectIterator();
                db1.insert(it.next());
            }
            for (j = 0; j < innerSet; j++) {
                if (!it.hasNext()) it = db.objectIterator();
                db2.insert(it.next());
            }
            // The inner tree has to exist before clustering, because its average leaf size becomes
            // the clusters' area limit.
            XTree<FeatureVector> xt2 = initXT(numFeatures, maxPageSize, db2);
            // This overwrites the static maxArea on every repetition.
            maxArea = xt2.getAverageLeafSize();
            System.out.println("forming Hilbert clusters, maxArea=" + maxArea + ", maxPageSize=" + maxPageSize);
            List<MBRList<FeatureVector>> cl1 = new HilbertClusterer<FeatureVector>(db1, maxArea, maxPageSize, 3).getClusters();
            System.out.println("formed " + cl1.size() + " clusters");
            // The inner tree gets a fresh squared Euclidean measure after it is built and before
            // the join uses it.
            xt2.setDistanceMeasure(new SqEuclidianDistance<>());
            TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
                    new TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>>(cl1, xt2, k, arffFile, "BKNN-XTree", "outer set " + db1.getCount() + ", inner set " + db2.getCount());
            tr.setResult(new HashMap<String, PriorityQueue>());
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());
            if (VALIDATE)
                aKNNTest(tr.getResult(), db1, xt2, db2, k);
        }
    }

    /**
     * Runs four methods on one outer/inner split read from the file: block join over Hilbert
     * clusters, mKNN over the outer sequential database, and tree-to-tree kNNJoin with USE_NXNDIST
     * false and then true. A negative k runs each method twice, with k = 10 and then k = 1. The
     * inner tree is serialized between the block join and the remaining methods.
     */
    public static void xTreeAll_AKNNTests_ViaAvgLeafArea(String arffFile, int numFeatures, int maxPageSize, int k,
                                                         int outerSet, int innerSet) throws IOException {
        // The AvgLeafArea static fields are read by AvgLeafArea.initXT and initSeqDB, so each must
        // be set before the call that should use it.
        AvgLeafArea.noClassLabel = MIArffReader.NO_CLASS_LABEL;
        // For the inner tree, skip is set to outerSet and instancesStop to outerSet + innerSet;
        // just below they become 0 and outerSet for the outer set.
        AvgLeafArea.skip = outerSet;
        AvgLeafArea.instancesStop = outerSet + innerSet;
        XTree<FeatureVector> xt2 = AvgLeafArea.initXT(numFeatures, maxPageSize, MIN_PAGE_SIZE, MAX_OVERLAP, RE_INSERT, arffFile);
        xt2.setDistanceMeasure(new SqEuclidianDistance<>());
        AvgLeafArea.skip = 0;
        AvgLeafArea.instancesStop = outerSet;
        SequDB<FeatureVector> db1 = AvgLeafArea.initSeqDB(numFeatures, arffFile);
        maxArea = xt2.getAverageLeafSize();
        System.out.println("forming Hilbert clusters, maxArea=" + maxArea + ", maxPageSize=" + maxPageSize);
        // Cluster capacity is maxQueryPageSizeFactor × maxPageSize truncated to int, so with a
        // factor of 1 and maxPageSize 50 the capacity is 50.
        List<MBRList<FeatureVector>> cl1 = new HilbertClusterer<>(db1, maxArea, (int) (maxQueryPageSizeFactor * maxPageSize), 3).getClusters();
        System.out.println("formed " + cl1.size() + " clusters");
        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
                new TestRun<>(cl1, xt2, k, arffFile, "BKNN-XTree", "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        tr.setResult(new HashMap<String, PriorityQueue>());
        // The TestRun was built with the negative k, so it has to be replaced before the join
        // runs; main calls this method with k = -1.
        if (k < 0) tr.setK(10);
        AKNNQueries.bKNNJoin(tr);
        System.out.println(tr.toString());
        if (k < 0) {
            tr.setK(1);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());
        }
        try {
            // The file name encodes the settings. For example, maxPageSize 50, MIN_PAGE_SIZE 20,
            // MAX_OVERLAP 0.9, RE_INSERT 15 and outerSet 250000 give
            // xt_FC_M50m20o0.9r15_outer250000.
            xt2.serialize("xt_FC_M" + maxPageSize + "m" + MIN_PAGE_SIZE + "o" + MAX_OVERLAP + "r" + RE_INSERT + "_outer" + outerSet);
            xt2.commit();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Could not serialize XTree, too bad.");
        }
        // Reset to the outer range, because the calls above left skip and instancesStop pointing
        // at the outer range already; the outer tree is built only after the block join.
        AvgLeafArea.skip = 0;
        AvgLeafArea.instancesStop = outerSet;
        XTree<FeatureVector> xt1 = AvgLeafArea.initXT(numFeatures, maxPageSize, MIN_PAGE_SIZE, MAX_OVERLAP, RE_INSERT, arffFile);
        xt1.setDistanceMeasure(new SqEuclidianDistance<>());
        // Dropping the cluster list and the block-join TestRun before requesting garbage
        // collection lets them be reclaimed before the next runs build their own data.
        tr = null;
        cl1 = null;
        System.gc();
        // mKNN uses a result map of lists rather than priority queues and takes the outer set as a
        // sequential database rather than a tree.
        TestRun<SequDB<FeatureVector>, XTree<FeatureVector>, Map<String, List>> tr0 =
                new TestRun<>(db1, xt2, k, arffFile, "MNN-XTree", "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        tr0.setResult(new HashMap<String, List>());
        if (k < 0) tr0.setK(10);
        AKNNQueries.mKNN(tr0);
        System.out.println(tr0.toString());
        if (k < 0) {
            tr0.setK(1);
            AKNNQueries.mKNN(tr0);
            System.out.println(tr0.toString());
        }
        tr0 = null;
        System.gc();
        TestRun<XTree<FeatureVector>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr1 =
                new TestRun<>(xt1, xt2, k, arffFile, "MaxMaxDist-XTree", "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        // The static flag is changed here and left true at the end, so later callers see true.
        USE_NXNDIST = false;
        if (k < 0) tr1.setK(10);
        AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
        System.out.println(tr1.toString());
        if (k < 0) {
            tr1.setK(1);
            AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
            System.out.println(tr1.toString());
        }
        USE_NXNDIST = true;
        // The same TestRun is reused, with its label changed and its k reset to 10 when k is
        // negative.
        tr1.setMethodName("NXN-XTree");
        if (k < 0) tr1.setK(10);
        AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
        System.out.println(tr1.toString());
        if (k < 0) {
            tr1.setK(1);
            AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
            System.out.println(tr1.toString());
        }
    }

    /**
     * Same split as the AvgLeafArea driver, but the outer set is grouped by Converter.makeDataMBRs
     * with the given maxRadius, and one block join is run and printed per entry of ks. The TestRun
     * starts with k 0, and each loop step sets the next k.
     */
    public static void xTreeBAKNNTests_ViaBIRCH(String arffFile, int numFeatures, int maxPageSize, int[] ks,
                                                int outerSet, int innerSet, double maxRadius) throws IOException {
        AvgLeafArea.noClassLabel = MIArffReader.NO_CLASS_LABEL;
        AvgLeafArea.skip = outerSet;
        AvgLeafArea.instancesStop = outerSet + innerSet;
        XTree<FeatureVector> xt2 = AvgLeafArea.initXT(numFeatures, maxPageSize, MIN_PAGE_SIZE, MAX_OVERLAP, RE_INSERT, arffFile);
        xt2.setDistanceMeasure(new SqEuclidianDistance<>());
        AvgLeafArea.skip = 0;
        AvgLeafArea.instancesStop = outerSet;
        SequDB<FeatureVector> db1 = AvgLeafArea.initSeqDB(numFeatures, arffFile);
        System.out.println("forming BIRCH clusters, maxRadius=" + maxRadius);
        List<MBRList<FeatureVector>> cl1 = Converter.makeDataMBRs(db1, maxRadius);
        System.out.println("formed " + cl1.size() + " clusters");
        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
                new TestRun<>(cl1, xt2, 0, arffFile, "BKNN-XTree_BIRCH", "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        tr.setResult(new HashMap<String, PriorityQueue>());
        for (int i = 0; i < ks.length; i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());

        }

    }

    /**
     * Same split as the BIRCH driver, but the outer set is grouped by HilbertDiagonalClusterer
     * with a diameter limit taken from the inner tree's average leaf diameter. One block join is
     * run and printed per entry of ks.
     */
    public static void xTreeBAKNNTests_ViaHilbertDiameter(String arffFile, int numFeatures, int maxPageSize, int[] ks,
                                                          int outerSet, int innerSet) throws IOException {
        AvgLeafArea.noClassLabel = MIArffReader.NO_CLASS_LABEL;
        AvgLeafArea.skip = outerSet;
        AvgLeafArea.instancesStop = outerSet + innerSet;
        XTree<FeatureVector> xt2 = AvgLeafArea.initXT(numFeatures, maxPageSize, MIN_PAGE_SIZE, MAX_OVERLAP, RE_INSERT, arffFile);
        xt2.setDistanceMeasure(new SqEuclidianDistance<>());
        AvgLeafArea.skip = 0;
        AvgLeafArea.instancesStop = outerSet;
        SequDB<FeatureVector> db1 = AvgLeafArea.initSeqDB(numFeatures, arffFile);
        double maxDiameter = xt2.getAverageLeafDiameter();
        System.out.println("forming Hilbert clusters, maxDiameter=" + maxDiameter);
        List<MBRList<FeatureVector>> cl1 = new HilbertDiagonalClusterer<>(
                db1, maxDiameter, (int) (maxQueryPageSizeFactor * maxPageSize), 3).getClusters();
        System.out.println("formed " + cl1.size() + " clusters");
        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
                new TestRun<>(cl1, xt2, 0, arffFile, "BKNN-XTree_HilbertD", "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        tr.setResult(new HashMap<String, PriorityQueue>());
        for (int i = 0; i < ks.length; i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());

        }

    }

    /**
     * Loads the whole file through DBLoader and merges the result into one database. The first
     * outerSet objects become the outer set and all remaining objects go into the inner tree; the
     * outer set is then grouped by BIRCH-style MBRs and one block join runs per k. next() is
     * called without a hasNext check, so outerSet must not exceed the number of loaded objects.
     */
    public static void xTreeBAKNNTests_ViaBIRCH_DBLOADER(String arffFile, int maxPageSize, int[] ks,
                                                         int outerSet, double maxRadius) throws IOException {
        Database<FeatureVector> dbAll;
        try {
            // Any loader exception is wrapped in a RuntimeException, so this method fails
            // unchecked.
            dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "[artificial id]", false));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("some exception thrown by DBLoader", e);
        }
        // The dimensionality is read from the first object's values array, so an empty file makes
        // this call fail.
        int dim = dbAll.objectIterator().next().values.length;
        System.out.println("Dim=" + dim);
        // MIN_PAGE_SIZE is passed unchanged here, without the -1 default applied by initXT.
        XTree<FeatureVector> xt2 = new XTree<FeatureVector>(MIN_PAGE_SIZE, maxPageSize, dim, MAX_OVERLAP, MIN_FANOUT ? maxPageSize / 6 : 0, new SqEuclidianDistance<FeatureVector>());
        xt2.setReInsert(RE_INSERT);
        SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
        Iterator<FeatureVector> it = dbAll.objectIterator();
        for (int outerCount = 0; outerCount < outerSet; outerCount++)
            db1.insert(it.next());
        // The timing printed below covers only the inner-tree insertions.
        Date jetzt = new Date();
        while (it.hasNext())
            xt2.insert(it.next());
        int[] dirDat = xt2.getNumberOfNodes();
        System.out.println("#instances: " + xt2.size() + "; height: " + xt2.getHeight() + ", dim: " + xt2.getDimensionality() + ", maxE: " + maxPageSize + "; took " + Zeit.wieLange(jetzt));
        System.out.println("#directory nodes: " + dirDat[0] + ", #supernodes: " + dirDat[1] + ", #data nodes: " + dirDat[2]);
        System.out.println("forming BIRCH clusters for outer set of size '" + db1.getCount() + "', maxRadius=" + maxRadius);
        List<MBRList<FeatureVector>> cl1 = Converter.makeDataMBRs(db1, maxRadius);
        System.out.println("formed " + cl1.size() + " clusters");
        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
                new TestRun<>(cl1, xt2, 0, arffFile, "BKNN-XTree_BIRCH",
                        "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        tr.setResult(new HashMap<String, PriorityQueue>());
        for (int i = 0; i < ks.length; i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());
        }
    }

    /**
     * Same DBLoader split as the BIRCH variant, but the outer set is grouped by
     * HilbertDiagonalClusterer with a caller-given maxDiameter and a capacity of
     * maxQueryPageSizeFactor × maxPageSize. The outer set takes the first outerSet objects and the
     * inner tree takes the rest.
     */
    public static void xTreeBAKNNTests_ViaHilbertDiameter_DBLOADER(String arffFile, int maxPageSize, int[] ks,
                                                                   int outerSet, double maxDiameter) throws IOException {
        Database<FeatureVector> dbAll;
        try {
            dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "[artificial id]", false));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("some exception thrown by DBLoader", e);
        }
        // As in the BIRCH variant, the dimension comes from the first loaded object.
        int dim = dbAll.objectIterator().next().values.length;
        System.out.println("Dim=" + dim);
        XTree<FeatureVector> xt2 = new XTree<FeatureVector>(MIN_PAGE_SIZE, maxPageSize, dim, MAX_OVERLAP, MIN_FANOUT ? maxPageSize / 6 : 0, new SqEuclidianDistance<FeatureVector>());
        SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
        Iterator<FeatureVector> it = dbAll.objectIterator();
        for (int outerCount = 0; outerCount < outerSet; outerCount++)
            db1.insert(it.next());
        Date jetzt = new Date();
        while (it.hasNext())
            xt2.insert(it.next());
        int[] dirDat = xt2.getNumberOfNodes();
        System.out.println("#instances: " + xt2.size() + "; height: " + xt2.getHeight() + ", dim: " + xt2.getDimensionality() + ", maxE: " + maxPageSize + "; took " + Zeit.wieLange(jetzt));
        System.out.println("#directory nodes: " + dirDat[0] + ", #supernodes: " + dirDat[1] + ", #data nodes: " + dirDat[2]);
        System.out.println("forming Hilbert clusters, maxDiameter=" + maxDiameter);
        List<MBRList<FeatureVector>> cl1 = new HilbertDiagonalClusterer<>(
                db1, maxDiameter, (int) (maxQueryPageSizeFactor * maxPageSize), 3).getClusters();
        System.out.println("formed " + cl1.size() + " clusters");
        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
                new TestRun<>(cl1, xt2, 0, arffFile, "BKNN-XTree_HilbertD",
                        "outer set " + db1.getCount() + ", inner set " + xt2.getCount());
        tr.setResult(new HashMap<String, PriorityQueue>());
        for (int i = 0; i < ks.length; i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());

        }

    }

    /**
     * Builds an inner tree and an outer tree from the file ranges selected through AvgLeafArea,
     * then runs tree-to-tree kNNJoin with USE_NXNDIST false and then true. A negative k runs each
     * variant with k = 10 and then k = 1.
     */
    public static void xTree_MBATests(String arffFile, int numFeatures, int maxPageSize, int k,
                                      int outerSet, int innerSet) throws IOException {
        AvgLeafArea.noClassLabel = MIArffReader.NO_CLASS_LABEL;
        AvgLeafArea.skip = outerSet;
        AvgLeafArea.instancesStop = outerSet + innerSet;
        XTree<FeatureVector> xt2 = AvgLeafArea.initXT(numFeatures, maxPageSize, MIN_PAGE_SIZE, MAX_OVERLAP, RE_INSERT, arffFile);
        // The inner tree is built first, so the statics are switched to the outer range only after
        // it is done.
        AvgLeafArea.skip = 0;
        AvgLeafArea.instancesStop = outerSet;
        XTree<FeatureVector> xt1 = AvgLeafArea.initXT(numFeatures, maxPageSize, MIN_PAGE_SIZE, MAX_OVERLAP, RE_INSERT, arffFile);

        xt1.setDistanceMeasure(new SqEuclidianDistance<>());
        TestRun<XTree<FeatureVector>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr1 =
                new TestRun<>(xt1, xt2, k, arffFile, "MaxMaxDist-XTree", "outer set " + xt1.getCount() + ", inner set " + xt2.getCount());
        // The static flag is left true when this method returns.
        USE_NXNDIST = false;
        if (k < 0) tr1.setK(10);
        AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
        System.out.println(tr1.toString());
        if (k < 0) {
            tr1.setK(1);
            AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
            System.out.println(tr1.toString());
        }
        USE_NXNDIST = true;
        tr1.setMethodName("NXN-XTree");
        if (k < 0) tr1.setK(10);
        AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
        System.out.println(tr1.toString());
        if (k < 0) {
            tr1.setK(1);
            AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
            System.out.println(tr1.toString());
        }
    }

    /**
     * The first outerSet objects loaded by DBLoader go into the outer tree and all remaining ones
     * into the inner tree. One NXNDist kNNJoin is then run and printed per entry of ks.
     */
    public static void xTree_MBATests_viaDBLoader(String arffFile, int maxPageSize, int[] ks,
                                                  int outerSet) throws IOException {
        Database<FeatureVector> dbAll;
        try {
            dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "[artificial id]", false));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("some exception thrown by DBLoader", e);
        }
        int dim = dbAll.objectIterator().next().values.length;
        System.out.println("Dim=" + dim);
        XTree<FeatureVector> xt1 = new XTree<FeatureVector>(MIN_PAGE_SIZE, maxPageSize, dim, MAX_OVERLAP, MIN_FANOUT ? maxPageSize / 6 : 0, new SqEuclidianDistance<FeatureVector>());
        xt1.setReInsert(RE_INSERT);
        XTree<FeatureVector> xt2 = new XTree<FeatureVector>(MIN_PAGE_SIZE, maxPageSize, dim, MAX_OVERLAP, MIN_FANOUT ? maxPageSize / 6 : 0, new SqEuclidianDistance<FeatureVector>());
        xt2.setReInsert(RE_INSERT);
        Iterator<FeatureVector> it = dbAll.objectIterator();
        Date jetzt = new Date();
        for (int outerCount = 0; outerCount < outerSet; outerCount++)
            xt1.insert(it.next());
        int[] dirDat = xt1.getNumberOfNodes();
        System.out.println("#instances: " + xt1.size() + "; height: " + xt1.getHeight() + ", dim: " + xt1.getDimensionality() + ", maxE: " + maxPageSize + "; took " + Zeit.wieLange(jetzt));
        System.out.println("#directory nodes: " + dirDat[0] + ", #supernodes: " + dirDat[1] + ", #data nodes: " + dirDat[2]);
        // The timer is restarted, so each tree's printed time covers only its own insertions.
        jetzt = new Date();
        while (it.hasNext())
            xt2.insert(it.next());
        dirDat = xt2.getNumberOfNodes();
        System.out.println("#instances: " + xt2.size() + "; height: " + xt2.getHeight() + ", dim: " + xt2.getDimensionality() + ", maxE: " + maxPageSize + "; took " + Zeit.wieLange(jetzt));
        System.out.println("#directory nodes: " + dirDat[0] + ", #supernodes: " + dirDat[1] + ", #data nodes: " + dirDat[2]);
        TestRun<XTree<FeatureVector>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr1 =
                new TestRun<>(xt1, xt2, 0, arffFile, "NXNDist-XTree", "outer set " + xt1.getCount() + ", inner set " + xt2.getCount());
        // The flag is forced true here because the label above names this variant.
        USE_NXNDIST = true;
        for (int i = 0; i < ks.length; i++) {
            tr1.setK(ks[i]);
            AKNNQueries.kNNJoin(xt1, xt2, tr1.getK(), tr1, USE_NXNDIST);
            System.out.println(tr1.toString());
        }
    }

    /**
     * Counts neighbours reported by the join that do not appear in an exact kNN query on db2 for
     * the same outer object, and prints diagnostics for each miss. It returns true whenever it
     * finishes; the checks done with assert run only when JVM assertions are enabled. In
     * RUN_TIME_TEST mode it does no checking and only times the two kinds of query.
     */
    public static boolean aKNNTest(Map<String, PriorityQueue> aKNNs, SequDB<FeatureVector> db1, XTree xt2, SequDB<FeatureVector> db2, int k) throws IOException {
        long numMissed = 0;
        long time = 0;
        // Each outer object with no list counts as k misses; for example, 1000 outer objects, 990
        // lists and k = 10 add 100.
        if (aKNNs.size() < db1.getCount()) {
            numMissed += (db1.getCount() - aKNNs.size()) * k;
        }
        for (Iterator<Map.Entry<String, PriorityQueue>> iterator = aKNNs.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, PriorityQueue> entry = iterator.next();
            List<FeatureVector> knns = entry.getValue().asList();
            // In timing mode each list is skipped after its scan query is timed, so neither misses
            // nor the per-neighbour checks are evaluated.
            if (RUN_TIME_TEST) {
                long from = System.currentTimeMillis();
                List<FeatureVector> kNNs = db2.kNNQuery(db1.getInstance(entry.getKey()), k);
                time += System.currentTimeMillis() - from;
                kNNs.clear();
                continue;
            }
            // This is the exact reference list of k neighbours in the inner database. Each
            // reported neighbour is matched against it with equal.
            List<FeatureVector> kNNs = db2.savekNNQuery(db1.getInstance(entry.getKey()), k);
            int i = 0;
            for (Iterator<FeatureVector> iterator2 = knns.iterator(); iterator2.hasNext(); ) {
                FeatureVector fv = iterator2.next();
                assert db2.isIN(fv) : "not in db2, in db1? : " + db1.isIN(fv) + "\nak-nn: " + toDOString(knns) + "\n\tbetter: " + toDOString(kNNs);
                boolean found = false;
                for (Iterator<FeatureVector> sObs = kNNs.iterator(); sObs.hasNext(); ) {
                    FeatureVector sobj = sObs.next();
                    assert db2.isIN(sobj);
                    if (sobj.equal(fv)) {
                        found = true;
                        break;
                    }
                }
                // A miss prints the reported object, its distance, the exact list with distances
                // and the reported list. It also prints the exact 2k list so the maintainer can
                // see how far down the reported object ranks.
                if (!found) {
                    numMissed++;
                    System.out.println("NF" + (i) + ": " + fv.toString() + "\nfor" + db1.getInstance(entry.getKey()).toString() + "; d=" + db2.getDistanceMeasure().distance(db1.getInstance(entry.getKey()), fv) + "\n\tbetter: " + toDOString(kNNs, db1.getInstance(entry.getKey()), db2.getDistanceMeasure()) + "\nak-nns: " + toDOString(knns));
                    List<FeatureVector> kNNs2 = db2.savekNNQuery(db1.getInstance(entry.getKey()), k * 2);
                    System.out.println("k=" + (2 * k) + ": " + toDOString(kNNs2, db1.getInstance(entry.getKey()), db2.getDistanceMeasure()));
                }
                i++;
            }
        }
        if (RUN_TIME_TEST) {
            System.out.println("n-knn-SequScan took " + Zeit.toTimeDiffString(time));
            Date jetzt = new Date();
            // The one-element array accumulates node accesses over all outer queries.
            long[] accessAndDist = new long[1];
            for (Iterator<FeatureVector> os1 = db1.iterator(); os1.hasNext(); ) {
                FeatureVector fv = os1.next();
                // One tree kNN query runs per outer object, and getNodeAccesses is read right
                // after it, so the sum covers every query.
                xt2.kNNQuery(fv, k);
                accessAndDist[0] += xt2.getNodeAccesses();
            }
            System.out.println("n-knn-XTreeScan took " + Zeit.wieLange(jetzt) + " #pages: " + accessAndDist[0]);
        } else System.out.println("missed " + numMissed + " objects");
        // This requires exactly one neighbour list per outer object.
        assert aKNNs.size() == db1.getCount() :
                "found " + aKNNs.size() + " kNN-Lists for a DB of size " + db1.getCount();
        return true;
    }

    /**
     * Joins each object's toString with a newline after each one; an empty collection gives an
     * empty string.
     */
    public static <T extends DataObject> String toDOString(Collection<T> obj) {
        String str = "";
        for (Iterator<T> iterator = obj.iterator(); iterator.hasNext(); ) {
            T t = iterator.next();
            str += t.toString() + "\n";
        }
        return str;
    }

    public static <T extends DataObject> String toPKString(Collection<T> obj) {
        String str = "";
        for (Iterator<T> iterator = obj.iterator(); iterator.hasNext(); ) {
            T t = iterator.next();
            str += t.getPrimaryKey() + "\n";
        }
        return str;
    }

    /**
     * Prints each object's primary key followed by its distance to o2, computed as dm1.distance(t,
     * o2), one per line.
     */
    public static <T extends DataObject> String toPKString(Collection<T> obj, T o2, DistanceMeasure<T> dm1) {
        String str = "";
        for (Iterator<T> iterator = obj.iterator(); iterator.hasNext(); ) {
            T t = iterator.next();
            str += t.getPrimaryKey() + ": " + dm1.distance(t, o2) + "\n";
        }
        return str;
    }

    /**
     * Prints each object's toString followed by its distance to o2, one per line; aKNNTest uses it
     * for the exact neighbour lists.
     */
    public static <T extends DataObject> String toDOString(Collection<T> obj, T o2, DistanceMeasure<T> dm1) {
        String str = "";
        for (Iterator<T> iterator = obj.iterator(); iterator.hasNext(); ) {
            T t = iterator.next();
            str += t.toString() + ": " + dm1.distance(t, o2) + "\n";
        }
        return str;
    }

    /**
     * Sets validation on, configures the ARFF reader for space-separated features with class
     * labels starting at offset 5, and sets tree parameters. It then runs one block-join driver
     * with 128 features, page size 50, 10 repetitions, k = 10, an outer set of 1000 and an inner
     * set of 50000.
     */
    public static void testMe() throws IOException {
        VALIDATE = true;
        RUN_TIME_TEST = false;
        MIArffReader.ARFF_FEATURE_OFFSET = 5;
        MIArffReader.NO_CLASS_LABEL = false;
        MIArffReader.ARFF_FEATURE_SEP = " ";
        // This static switch of AKNNQueries stays set for every later query in the same JVM.
        AKNNQueries.PRUNE_S_DIRECTORIES = true;
        MIN_PAGE_SIZE = 20;
        MAX_OVERLAP = 0.9;
        RE_INSERT = 15;

        xTreeBAKNNExecuteTest(WIN_PREFIX + "/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff", 128, 50, 10, 10, 1000, 50000);
    }

    /**
     * Configures the reader for comma-separated features with no class label and then runs the
     * block-join driver with 2 features, page size 50, 10 repetitions, k = 10, an outer set of
     * 10000 and an inner set of 400000. The load limit is therefore 10000 + 400000 + 10000 =
     * 420000.
     */
    public static void testTAC() throws IOException {
        VALIDATE = true;
        RUN_TIME_TEST = false;
        MIArffReader.ARFF_FEATURE_OFFSET = 0;
        MIArffReader.NO_CLASS_LABEL = true;
        MIArffReader.ARFF_FEATURE_SEP = ",";
        MIN_PAGE_SIZE = 20;
        MAX_OVERLAP = 0.9;
        RE_INSERT = 15;
        xTreeBAKNNExecuteTest("P:/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff", 2, 50, 10, 10, 10000, 400000);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        // The logging configuration is read from a file in the working directory, and the
        // FileInputStream throws if that file does not exist.
        LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
        // After testTAC returns, System.exit ends the JVM.
        testTAC();
        System.exit(0);
        RUN_TIME_TEST = false;
        VALIDATE = false;
        USE_NXNDIST = true;
        String arffFile = WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/forest10.arff";
        MIArffReader.ARFF_FEATURE_OFFSET = 0;
        MIArffReader.NO_CLASS_LABEL = true;
        MIArffReader.ARFF_FEATURE_SEP = ",";
        AvgLeafArea.offset = 0;
        MIN_PAGE_SIZE = 20;
        MAX_OVERLAP = 0.9;
        if (args.length != 0) {
            try {
                MAX_OVERLAP = Double.parseDouble(args[0]);
            } catch (Exception e) {
                MAX_OVERLAP = 0.9;
            }
        }
        RE_INSERT = 15;
        xTreeAll_AKNNTests_ViaAvgLeafArea(arffFile, 10, 50, -1, 250000, 331012);
        System.exit(0);
        xTreeBAKNNExecuteTest(WIN_PREFIX + "/nfs/infdbs/WissProj/Theseus/Data/TAC/tac.arff", 2, 50, 1, 10, 250000, 455099);
        System.exit(0);
        MIArffReader.ARFF_FEATURE_OFFSET = 5;
        MIArffReader.NO_CLASS_LABEL = false;
        MIArffReader.ARFF_FEATURE_SEP = " ";
        AKNNQueries.PRUNE_S_DIRECTORIES = true;
        xTreeBAKNNExecuteTest(WIN_PREFIX + "/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff", 10, 50, 10, 10, 1000, 50000);
        System.exit(0);
        MIN_PAGE_SIZE = 10;
        RE_INSERT = 7;
        xTreeBAKNNExecuteTest("P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff", 2, 25, 1, 1, 5000, 20000);
        USE_NXNDIST = false;
        System.out.println("DONE");
    }
}
