/*
 * Loads a labelled dataset from an ARFF file, learns per-dimension estimates from a training part
 * with BayesDistanceWeight, and wraps them in an EstimateDistance. For that distance and for plain
 * Euclidean distance, main then prints a recall-precision table and the accuracy of a 1-NN
 * cross-validation. Other helpers build an X-Tree or SSTree by inserting vectors in the order of a
 * queue keyed on the Z-curve value of each discretised vector. They can also time kNN queries on
 * such a tree or check its answers against savekNNQuery. The static dimMaxValues is filled by
 * findMaxValues and read by discretise, so findMaxValues must run on the same data before any
 * vector is discretised.
 */
package dm.Experiments;

import dm.algorithms.BayesDistanceWeight;
import dm.algorithms.MBKNN;
import dm.algorithms.noModelMaker;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.ObjectDistributor;
import dm.data.database.SequDB;
import dm.data.database.SequDbDistributor;
import dm.data.database.mtree.MTree;
import dm.data.database.sstree.SSTree;
import dm.data.database.xtree.PriorityQueue;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.EstimateDistance;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SQRTEuclidian;
import dm.util.DebugOut;
import dm.util.ZCurve;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.LogManager;

public class ArtificialDistanceTuning {

    /**
     * Largest value seen in each dimension, indexed by dimension; discretise divides by these
     * entries.
     */
    private static double[] dimMaxValues;

    /**
     * Left-pads the decimal form of i with spaces up to digits characters, e.g. (7, 3) gives "
     * 7"; a number already that long or longer comes back unchanged.
     */
    private static String makeNDigits(int i, int digits) {
        String result = "" + i;
        while (result.length() < digits) {
            result = " " + result;
        }
        return result;
    }

    /**
     * Runs every query once with k neighbours and sums the nanoTime of each call. It also sums the
     * tree's own access counter after each query and compares the per-query average with the node
     * count read before the loop. For a database that is none of the three tree types, total stays
     * 0, so the printed ratio is not a finite number.
     */
    private static void testDatabaseKNN(FeatureVector[] testQueries, int k, int r, Database db) {
        long completeTime = 0;
        int total = 0;
        int accessed = 0;
        if (db instanceof XTree) {
            XTree tree = (XTree) db;
            try {
                // The three entries of getNumberOfNodes are added to give one node count for the
                // tree.
                total = tree.getNumberOfNodes()[0] + tree.getNumberOfNodes()[1] + tree.getNumberOfNodes()[2];
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (db instanceof SSTree) {
            SSTree tree = (SSTree) db;
            total = tree.totalNodes();
        }
        if (db instanceof MTree) {
            MTree tree = (MTree) db;
            total = tree.numInternalNodes;
            accessed += tree.lastVisited;
        }
        // Access counters are read right after each kNNQuery, so each value belongs to that single
        // query.
        for (int x = 0; x < testQueries.length; x++) {
            long time = System.nanoTime();
            db.kNNQuery(testQueries[x], k);
            time = System.nanoTime() - time;
            if (db instanceof XTree) {
                XTree tree = (XTree) db;
                accessed += tree.getNodeAccesses();

            }
            if (db instanceof SSTree) {
                SSTree tree = (SSTree) db;
                accessed += tree.pageAccesses;
            }
            if (db instanceof MTree) {
                MTree tree = (MTree) db;
                accessed += tree.lastVisited;
            }

            completeTime += time;
        }
        System.out.println("Repr\u00e4sentation " + r + ": Time for " + testQueries.length + " " + k + "NN-Qeuries: " + completeTime * 1.0E-8);
        // accessed / testQueries.length is integer division, so the first figure is truncated; the
        // ratio is computed in double.
        System.out.println(accessed / testQueries.length + " nodes of " + total + " accessed = " + (((double) accessed) / (total * testQueries.length)));
    }


    /**
     * Maps each value to a cell in 0..127 by its share of the dimension's maximum times 128, e.g.
     * 3 of max 4 gives 0.75 * 128 = 96. A value equal to the maximum would give 128, so one is
     * subtracted and it lands in 127. A ratio of 0 is replaced by 1.0E-5, which still truncates to
     * cell 0.
     */
    private static int[] discretise(double[] dimensions) {
        int[] ret = new int[dimensions.length];
        for (int i = 0; i < dimensions.length; i++) {
            double ratio = dimensions[i] / dimMaxValues[i];
            if (dimensions[i] == dimMaxValues[i]) {
                ret[i] = (int) ((ratio == 0 ? 1.0E-5 : ratio) * 128) - 1;
            } else {
                ret[i] = (int) ((ratio == 0 ? 1.0E-5 : ratio) * 128);
            }
        }
        return ret;
    }

    /**
     * Picks up to num distinct objects at random. It copies all keys into an array, then moves a
     * randomly chosen key from the front part into the current last free slot and shrinks that
     * part by one. With 5 keys and num 2, slots 4 and then 3 are filled, and keys[3] and keys[4]
     * are returned. Keys must be Strings, and the iterator must yield exactly getCount keys.
     */
    private static FeatureVector[] extractQueryObjects(Database xtree, int num) {
        num = Math.min(num, xtree.getCount());
        FeatureVector[] result = new FeatureVector[num];
        String[] keys = new String[xtree.getCount()];
        Iterator iter = xtree.keyIterator();
        int counter = 0;
        while (iter.hasNext()) {
            keys[counter++] = (String) iter.next();
        }
        int index;
        int maxIndex = keys.length - 1;

        // move num randomly chosen keys to the end of the array
        String tmp;
        for (int x = 0; x < num; x++) {
            index = (int) (Math.random() * maxIndex);
            tmp = keys[maxIndex];
            keys[maxIndex] = keys[index];
            keys[index] = tmp;
            maxIndex--;
        }
        counter = 0;
        for (int x = maxIndex + 1; x < keys.length; x++) {
            result[counter++] = (FeatureVector) xtree.getInstance(keys[x]);
        }
        return result;
    }

    /**
     * For each entry r, one training set is taken from the SequDbDistributor built with complete
     * and ratio; main passes 10 and 10.
     */
    private static Database[][] extractTrainSet(Database[][] testDB, int ratio, int complete) {
        Database[][] trainDB = new Database[testDB.length][];
        for (int r = 0; r < testDB.length; r++) {
            SequDbDistributor distributor = new SequDbDistributor(complete, ratio, testDB[r]);
            trainDB[r] = distributor.getTrainingSet();
        }
        return trainDB;
    }

    /**
     * Joins all class databases into one, builds an X-Tree over it with measure m, and checks 1000
     * random 10-NN queries against the database's own savekNNQuery.
     */
    private static void verifytree(Database[] testDB, DistanceMeasure m) {

        int num = 1000;
        int k = 10;
        Database dbe = uniteDBsWithoutClasses(testDB);
        XTree tree;
        System.out.println("Test SequScan with Euclidian Distance");
        dbe.setDistanceMeasure(m);
        tree = generateXtree((SequDB) dbe, m);
        verifyXtreeKNN(num, k, 0, tree, dbe);
    }

    /**
     * For each query, every key in the tree's result is searched linearly in the savekNNQuery
     * result. Only keys missing there are printed; keys that savekNNQuery returns but the tree
     * does not return go unreported.
     */
    private static void verifyXtreeKNN(int num, int k, int r, XTree sstree, Database dbe) {
        FeatureVector[] testQueries = extractQueryObjects(dbe, num);
        for (int x = 0; x < testQueries.length; x++) {
            System.out.println("Testing query " + testQueries[x].getPrimaryKey());
            List xresult = sstree.kNNQuery(testQueries[x], k);
            List sresult = dbe.savekNNQuery(testQueries[x], k);
            Iterator iter = xresult.iterator();
            while (iter.hasNext()) {
                String xkey = ((DataObject) iter.next()).getPrimaryKey();
                Iterator iter2 = sresult.iterator();
                boolean found = false;
                while (iter2.hasNext()) {
                    String skey = ((DataObject) iter2.next()).getPrimaryKey();
                    if (skey.equals(xkey)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    System.out.println(xkey + " not found in result of saveKNN ");

                }
            }
        }

    }


    /**
     * Recreates dimMaxValues and scans every object. Entries start at 0.0, so a maximum is never
     * below 0. A vector longer than dimensionality throws ArrayIndexOutOfBoundsException.
     */
    public static void findMaxValues(Database database, int dimensionality) {
        dimMaxValues = new double[dimensionality];
        Iterator iter = database.objectIterator();
        while (iter.hasNext()) {
            FeatureVector cur = (FeatureVector) iter.next();
            double[] vals = cur.values;
            for (int d = 0; d < vals.length; d++) {
                dimMaxValues[d] = Math.max(dimMaxValues[d], vals[d]);
            }
        }
    }


    private static SSTree generateSStree(SequDB database, DistanceMeasure distance) {
        // The dimensionality is taken from the first object, so all vectors are expected to have
        // that length.
        int dimensionality = ((FeatureVector) database.objectIterator().next()).values.length;
        PriorityQueue q = new PriorityQueue(1);
        long zvalue;
        FeatureVector akt;

        // Must come before discretise is called in the loop below, since discretise divides by
        // dimMaxValues.
        findMaxValues(database, dimensionality);
        Iterator iter = database.objectIterator();

        while (iter.hasNext()) {
            akt = (FeatureVector) iter.next();
            zvalue = ZCurve.getZValue(discretise(akt.values));
            // The priority is log(z + 1); the +1 keeps the logarithm finite when the Z value is 0.
            q.add(Math.log(zvalue + 1), akt);
        }
        System.out.println("Creating X-Tree for  " + dimensionality + " Dimensions. ");
        int counter = 0;
        SSTree sstree = new SSTree(10, 20, distance);
        // Vectors are inserted in the order the queue hands them out, and progress is printed
        // every 1000 insertions.
        while (q.hasNext()) {
            sstree.insert((FeatureVector) q.next().getObject());
            counter++;
            if (counter % 1000 == 0) {
                System.out.println("Inserted " + counter + " Vectors.");
            }

        }
        return sstree;
    }


    /**
     * Builds the tree in the same way as generateSStree, but as an XTree. If an IOException
     * occurs, its trace is printed and whatever was built so far is returned, which is null if the
     * constructor itself failed.
     */
    private static XTree generateXtree(SequDB database, DistanceMeasure distance) {
        int dimensionality = ((FeatureVector) database.objectIterator().next()).values.length;
        PriorityQueue q = new PriorityQueue(1);
        long zvalue;
        FeatureVector akt;

        findMaxValues(database, dimensionality);
        Iterator iter = database.objectIterator();

        while (iter.hasNext()) {
            akt = (FeatureVector) iter.next();
            zvalue = ZCurve.getZValue(discretise(akt.values));
            q.add(Math.log(zvalue + 1), akt);
        }
        System.out.println("Creating X-Tree for  " + dimensionality + " Dimensions. ");
        int counter = 0;
        XTree xtree = null;
        try {
            xtree = new XTree(10, 20, dimensionality, 0.2, 7, distance);

            while (q.hasNext()) {
                xtree.insert((FeatureVector) q.next().getObject());
                counter++;
                if (counter % 1000 == 0) {
                    System.out.println("Inserted " + counter + " Vectors.");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xtree;
    }

    /**
     * Inserts the objects of every given database into one new SequDB that uses the distance
     * measure of dbs[0]. Class membership is dropped, and an empty array throws at dbs[0].
     */
    public static Database uniteDBsWithoutClasses(Database[] dbs) {
        SequDB db = new SequDB(dbs[0].getDistanceMeasure());
        DataObject obj;
        for (int y = 0; y < dbs.length; y++) {
            Iterator iter = dbs[y].objectIterator();
            while (iter.hasNext()) {
                obj = (DataObject) iter.next();
                obj.setPrimaryKey(obj.getPrimaryKey());
                db.insert(obj);
            }
        }
        return db;
    }


    /**
     * Each key of each class database becomes a query against the union of all classes, with k
     * equal to the union's size, so the whole ranking is walked. A result counts as a hit when its
     * key belongs to the query's own class. Recall is hits divided by the class size minus one,
     * because the query itself is skipped.
     */
    public static void precisionRecallGraph(Database[] trdb, Database[] testdb, DistanceMeasure dist, String repName) {
        Database unionDB = uniteDBsWithoutClasses(testdb);
        unionDB.setDistanceMeasure(dist);

        double[] recallSteps = {0.05, 0.25, 0.5, 0.75, 1.0};
        int[] num = new int[recallSteps.length];
        double[] precision = new double[recallSteps.length];
        int counter = 0;

        for (int x = 0; x < testdb.length; x++) {
            Iterator qIter = testdb[x].keyIterator();
            int k = unionDB.getCount();
            while (qIter.hasNext()) {
                String query = (String) qIter.next();
                counter++;
                double hitCount = 0.0, allCount = 0.0;
                int[] numLoc = new int[recallSteps.length];
                double[] precisionLoc = new double[recallSteps.length];
                // The list holds result keys, and it is consumed from the front in ranking order.
                LinkedList result = (LinkedList) unionDB.savekNNQuery(query, k);
                while (!result.isEmpty()) {
                    String resultKey = (String) result.removeFirst();
                    if (resultKey.equals(query)) {
                        continue;
                    }
                    if (testdb[x].getInstance(resultKey) != null) {
                        hitCount += 1;
                    }
                    allCount += 1;
                    double rec = (hitCount / (testdb[x].getCount() - 1.0)),
                            prec = hitCount / allCount;
                    int intervalCount = 0;
                    // Finds the first recall step that is not below rec. In a class of 21 objects,
                    // 5 hits give rec 0.25 and step 1, while 6 hits give 0.3 and step 2.
                    while (recallSteps[intervalCount] < rec) {
                        intervalCount++;
                    }
                    numLoc[intervalCount]++;
                    precisionLoc[intervalCount] += prec;
                    // Once every other member of the class has been found, the rest of the ranking
                    // cannot change recall.
                    if (rec == 1.0) {
                        break;
                    }
                }
                // Precision is first averaged inside each step for this query, then summed over
                // the queries that reached that step. num[i] counts those queries for the final
                // mean.
                for (int i = 0; i < recallSteps.length; i++) {
                    if (numLoc[i] > 0) {
                        precisionLoc[i] /= numLoc[i];
                        precision[i] += precisionLoc[i];
                        num[i]++;
                    }
                }
            }
        }
        for (int i = 0; i < recallSteps.length; i++) {
            if (num[i] > 0) precision[i] /= num[i];
        }
        System.out.println("Recall - Precision for " + repName);
        for (int r = 0; r < recallSteps.length; r++) {
            System.out.println(recallSteps[r] + " ; " + precision[r]);
        }
        // Prints the precision at recall 0.25 and at recall 1.0.
        System.out.println("Sim;" + repName + ";" + precision[1] + "; " + precision[recallSteps.length - 1]);
    }

    /**
     * Counts all entries of the square confusion matrix as total and its diagonal as correct. It
     * prints the model size per fold and the ratio of model size to nodes times (folds - 1). With
     * an empty matrix, total is 0 and the accuracy is not a finite number.
     */
    public static void outputResult(int[][] conf, int nodes, int modelSize, double folds) {
        System.out.println(nodes + " Objekte wurden gelesen");
        System.out.println(" Model benutz " + (modelSize / folds)
                + " Prototypen ! Compression " + (((double) modelSize) /
                (nodes * (folds - 1.0))));
        int total = 0;
        int correct = 0;
        for (int x = 0; x < conf.length; x++) {
            for (int y = 0; y < conf.length; y++) {
                total += conf[x][y];
                if (y == x) {
                    correct += conf[x][y];
                }
            }
        }
        double accuracy = (((double) correct) / total);
        System.out.println(correct + " Objekte von " + total + " wurden erkannt. " + "Accuracy :" + (((double) correct) / total * 100) + " %");
    }


    /**
     * Sets dist on every class database, then splits them with SequDbDistributor(folds, folds - 2,
     * db). For each fold, an MBKNN(1) is trained on the complement and every object of the fold is
     * classified. Rows of the confusion matrix are the true class index c and columns the
     * predicted index, so predictions must lie in 0..db.length-1.
     */
    public static void crossValidation(int folds, Database[] db, DistanceMeasure dist) {
        for (int x = 0; x < db.length; x++) {
            db[x].setDistanceMeasure(dist);
        }
        ObjectDistributor OD = new SequDbDistributor(folds, folds - 2, db);
        DebugOut.trace("Object Distributor ready!");
        int[][] confusion;
        System.out.println("Examining problem with " + db.length + " classes.");
        // The loop body runs once, with k = 1.
        for (int k = 1; k < 2; k++) {
            confusion = new int[db.length][db.length];
            int instances = 0;
            for (int x = 0; x < folds; x++) {
                Database[] trainset = OD.getComplement(x);
                MBKNN cl = new MBKNN(1);
                cl.train(trainset, new noModelMaker(), 0.1);
                Database[] testset = OD.getFold(x);
                int c;
                int prediction;
                for (c = 0; c < testset.length; c++) {
                    Iterator iter = testset[c].objectIterator();
                    while (iter.hasNext()) {
                        DataObject obj = (DataObject) iter.next();
                        prediction = cl.classify(obj);
                        confusion[c][prediction]++;
                        instances++;
                    }
                }
            }
            int m = 0;
            System.out.println(" Final Result for k =  " + k + " and m = " + m);
            outputResult(confusion, instances, 0, folds);
            System.out.println("________________________________________________________________________________________");
        }
    }

    /**
     * Both trees are queried with the same random query set, so their times and access counts can
     * be compared directly.
     */
    private static void testTreePerformance(DistanceMeasure m, Database[] testDB) {

        int num = 1000;
        int k = 10;
        DistanceMeasure m1 = new SQRTEuclidian();
        Database dbe = uniteDBsWithoutClasses(testDB);
        XTree sstree;
        FeatureVector[] testQueries = extractQueryObjects(dbe, num);
        System.out.println("Test XTree with Estimate Distance");
        sstree = generateXtree((SequDB) dbe, m);
        testDatabaseKNN(testQueries, k, 0, sstree);
        System.out.println("Test XTree with Euclidian Distance");
        sstree = generateXtree((SequDB) dbe, m1);
        testDatabaseKNN(testQueries, k, 0, sstree);
    }

    public static void main(String[] args) throws Exception {
        LogManager.getLogManager().readConfiguration(new FileInputStream("logging.properties"));
        double st = 1.0;
        double[][] params = {{1, .4, 0, .1}, {0, .2, 1, .2}};
        double error = 0.5;
        Database[] db = DBLoader.loadDataFromFile(new File("C:\\Forschung\\Data\\MR-Testbase\\newTestbase\\colorhistogram_hsv.arff"));
        // The class databases are split per dimension, and the training parts taken from them feed
        // the estimate learning.
        Database[][] localDB = DBLoader.seperateDimensions(db);
        Database[][] trainDB = extractTrainSet(localDB, 10, 10);
        BayesDistanceWeight se = new BayesDistanceWeight(trainDB);
        se.learnEstimates();
        EstimateDistance prodDist = new EstimateDistance(se.simParam);
        DistanceMeasure[] distMs = new DistanceMeasure[localDB.length];
        for (int x = 0; x < distMs.length; x++) {
            // The distance measure of the first class database of each dimension entry is kept in
            // distMs.
            distMs[x] = localDB[x][0].getDistanceMeasure();
        }
        SequDB[] mrdb = new SequDB[localDB[0].length];
        DistanceMeasure[] testDist = new DistanceMeasure[]{prodDist, new EuclidianDistance()};
        for (int di = 0; di < testDist.length; di++) {
            System.out.println("**********************");
            System.out.println("DistanceType: " + testDist[di].getName());
            System.out.println("**********************");
            // The class databases serve both as query sets and as the union that is searched.
            precisionRecallGraph(db, db, testDist[di], "Combination");
            crossValidation(10, db, testDist[di]);
        }
        System.exit(0);
    }

    /**
     * Prints the query vector and calls explain for each result vector in turn. The list r is
     * emptied in the process.
     */
    private static void printKNNResut(EstimateDistance prodDist, FeatureVector aktVect, List<FeatureVector> r) {
        System.out.println("Result for :" + aktVect);
        while (!r.isEmpty()) {
            FeatureVector rAkt = r.remove(0);

            prodDist.explain(aktVect, rAkt);
        }
    }
}
