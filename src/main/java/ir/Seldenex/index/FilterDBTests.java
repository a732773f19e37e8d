/*
 * Runs k-nearest-neighbour accuracy and speed tests on a FilterDB that wraps an index (XtreeDB,
 * SequDB or XForest), plus static builders for the feature-index groups the filters use. Each test
 * reads the data section of an ARFF file, turns every line into a FeatureVector, and inserts it
 * into the FilterDB. It then uses every stored object as a query, times the indexed kNNQuery (and
 * incrementalKNNQuery where present) against savekNNQuery, and counts indexed results missing from
 * the savekNNQuery result. The builders write the static filter or groupFilter arrays and return
 * them. fDBTest and incrementalXDBTest size their XtreeDB from filter, or from groupFilter when
 * filter is null, so a builder must run before those tests, as main does.
 */
package ir.Seldenex.index;

import dm.data.MRObjects.MRDataObject;
import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.filterDBs.DataObjectFilter;
import dm.data.database.filterDBs.FeatureVectorFilter;
import dm.data.database.filterDBs.FilterDB;
import dm.data.database.filterDBs.MRDataFilter;
import dm.data.database.xforest.XForest;
import dm.data.featureVector.CosinusDistance;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * classe, die verschiedene Tests mit der <code>fdb.FilterDB</code> durchführt
 */
public class FilterDBTests {

    /**
     * die Dimensionen, die berücksichtigt werden sollen, in der Reihenfolge, wie sie berücksichtigt werden sollen
     */
    public static int[] filter = null;

    /**
     * Each row is one group of feature indices (0 to 127 for 128 features); every group builder
     * below overwrites it, and fDBTest and incrementalXDBTest use its row count as the index
     * dimension whenever filter is null, e.g. 32 after build4Groups(null).
     */
    public static int[][] groupFilter = null;

    /**
     * testet die <code>FilterDB</code> (mit <code>XTree</code>)
     * 
     * @param arffFile
     *            die Datei
     * @param numFeatures
     *            die Anzahl Features
     * @param k
     *            k für <code>kNNQuery</code>
     * @param dof
     *            der Datafilter
     * @throws IOException
     *             wenn was nicht klappt...
     */
    public static void fDBTest(String arffFile, int numFeatures, int k, DataObjectFilter<FeatureVector> dof) throws IOException {
        // The third argument is the index dimension: the length of filter if set, else the number
        // of groups in groupFilter, so it matches what the filter produces rather than
        // numFeatures.
        XtreeDB<FeatureVector> xt = new XtreeDB<FeatureVector>(64, 128, filter == null ? groupFilter.length : filter.length,
                .2, 20, new EuclidianDistance());

        BufferedReader in = null;
        int numInstances = 0, instCount = 0;
        in = new BufferedReader(new FileReader(arffFile));
        String str;
        String[] entry;
        double[] values;
        // Object ID of the previous data line; together with instCount it numbers consecutive
        // lines of one object as "id-0", "id-1", and so on.
        String prevObjectID = "";
        boolean data = false;
        int instancesStop = 12300;
        // Parsed vectors are buffered here keyed by their running line number and only inserted
        // after the whole file is read, in the order removeFirst yields them.
        PriorityQueue pq = new PriorityQueue(true, instancesStop);
        Date jetzt = new Date();
        while ((str = in.readLine()) != null) {
            // Only non-blank lines after the @data marker are parsed; header lines never reach
            // this branch because data is still false.
            if (data && str.trim().length() > 0) {
                numInstances++;
                if (numInstances % 100 == 0) System.out.println("inst " + numInstances);
                // The check runs before parsing, so the line that makes the count 12300 is dropped
                // and at most 12299 vectors are stored, while the printed count reads 12300.
                if (numInstances == instancesStop) break;
                entry = str.split(" ");
                values = new double[numFeatures];
                // Features start at token 5; the loop stops at whichever ends first, so with
                // numFeatures 128 it reads tokens 5 to 132, and a shorter line leaves the
                // remaining values at 0.
                for (int i = 5; i < entry.length && i < numFeatures + 5; i++) {
                    values[i - 5] = Double.parseDouble(entry[i]);
                }
                // Counting restarts whenever the ID differs from the previous line only, so lines
                // a, a, b give a-0, a-1, b-0, and an ID that reappears later starts again at 0.
                if (!prevObjectID.equals(entry[0])) {
                    prevObjectID = entry[0];
                    instCount = 0;
                }
                // The last token of the line is parsed as the integer class label.
                FeatureVector fv = new FeatureVector(entry[0] + "-" + instCount++, values, Integer.parseInt(entry[entry.length - 1]));
                pq.add(numInstances, fv);
            }
            // Tested after the data branch, so the marker line itself is never parsed; only the
            // three spellings shown are recognised.
            if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
                data = true;
            }
        }
        in.close();
        FilterDB<FeatureVector, XtreeDB<FeatureVector>, FeatureVector> fdb = new FilterDB<FeatureVector, XtreeDB<FeatureVector>, FeatureVector>(
                xt, dof);
        // Set before any insert, unlike the other tests, which set EXTEND_K_BY to 50 after
        // loading.
        fdb.EXTEND_K_BY = 1;
        while (!pq.isEmpty()) {
            fdb.insert((FeatureVector) (pq.removeFirst()));
        }
        // The elapsed time runs from before the file was opened, so it covers parsing as well as
        // building the index.
        System.out.println("\n#instances: " + numInstances + "; height: " + xt.getXTree().getHeight() + ", root.s()="
                + xt.getXTree().getRootEntry().getNode().size() + "; took " + Zeit.wieLange(jetzt));
        // The three counts are printed as directory, super and data nodes, in that order.
        int[] numberOfNodes = xt.getXTree().getNumberOfNodes();
        System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + numberOfNodes[2]
                + " data nodes");

        // queries
        Iterator<FeatureVector> iterator = fdb.objectIterator();
        FeatureVector fv;
        List xL, sL;
        Iterator xObs, sObs;
        FeatureVector xobj, sobj;
        boolean found;
        int numAccessed = 0, instances = 0, numMissed = 0;
        long timeX = 0, timeS = 0, timeNow;
        // Every stored object is used as a query, so each query object is also part of its own
        // answer set.
        while (iterator.hasNext()) {
            fv = iterator.next();
            timeNow = System.nanoTime();
            xL = fdb.kNNQuery(fv, k);
            timeX += System.nanoTime() - timeNow;
            instances++;
            if (instances % 100 == 0) System.out.println("i " + instances);
            timeNow = System.nanoTime();
            // The savekNNQuery result sL is the reference list against which the kNNQuery result
            // xL is checked.
            sL = fdb.savekNNQuery(fv, k);
            timeS += System.nanoTime() - timeNow;
            // The node-access counter is read once per query object, after both queries have run.
            numAccessed += xt.getXTree().getNodeAccesses();
            // comparing xL and sL
            xObs = xL.iterator();
            // Each element of xL is searched linearly in sL with equal(), k·k comparisons per
            // query; a hit ends the inner scan early. If xL holds fewer than k objects, the
            // shortfall is not counted here, unlike the incremental tests.
            while (xObs.hasNext()) {
                xobj = (FeatureVector) xObs.next();
                found = false;
                sObs = sL.iterator();
                while (sObs.hasNext()) {
                    sobj = (FeatureVector) sObs.next();
                    if (sobj.equal(xobj)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    numMissed++;
                }
            }
        }
        System.out.println(k + "-NN queries took " + (timeX / 1000000000d) + " s for the XTree and " + (timeS / 1000000000d)
                + " s for the sequential scan");
        // Average page accesses = total node accesses divided by the number of objects in the
        // XtreeDB, i.e. per query object.
        System.out.println("had " + ((double) numAccessed / xt.getCount()) + " page acesses per query object");
        // Miss rate = misses / (objects · k) · 100; e.g. 50 misses over 12299 objects with k = 10
        // gives 50 / 122990 · 100 ≈ 0.041 %.
        System.out.println("missed " + numMissed + " kNNs (= " + ((((double) numMissed) / (fdb.getCount() * k) * 100)) + "%)");
    }

    /**
     * testet eine <code>FilterDB</code>, die auf iterativen kNN-Anfragen baut
     * 
     * @param arffFile
     *            die Datei
     * @param numFeatures
     *            die Anzahl Features
     * @param k
     *            k für <code>kNNQuery</code>
     * @param dof
     *            der DataFilter
     * @throws IOException
     *             wenn was nicht klappt...
     */
    public static void incrementalFDBTest(String arffFile, int numFeatures, int k, DataObjectFilter<FeatureVector> dof)
            throws IOException {
        // Sequential database with squared Euclidean distance; the FilterDB below is built with
        // the same distance measure.
        SequDB<FeatureVector> seq = new SequDB<FeatureVector>(new SqEuclidianDistance());

        BufferedReader in = null;
        int numInstances = 0, instCount = 0;
        in = new BufferedReader(new FileReader(arffFile));
        String str;
        String[] entry;
        double[] values;
        String prevObjectID = "";
        boolean data = false;
        int instancesStop = 12300;
        // Created before reading, so vectors are inserted directly as they are parsed instead of
        // being buffered in a queue.
        FilterDB<FeatureVector, SequDB<FeatureVector>, FeatureVector> fdb = new FilterDB<FeatureVector, SequDB<FeatureVector>, FeatureVector>(
                seq, dof, seq.getDistanceMeasure());
        Date jetzt = new Date();
        while ((str = in.readLine()) != null) {
            if (data && str.trim().length() > 0) {
                numInstances++;
                if (numInstances % 100 == 0) System.out.println("inst " + numInstances);
                if (numInstances == instancesStop) break;
                entry = str.split(" ");
                values = new double[numFeatures];
                // normalize
                double sum = 0;
                // Sums the squares while parsing so the vector can be scaled to Euclidean length 1
                // below.
                for (int i = 5; i < entry.length && i < numFeatures + 5; i++) {
                    values[i - 5] = Double.parseDouble(entry[i]);
                    sum += values[i - 5] * values[i - 5];
                }
                // An all-zero vector cannot be normalised; it is skipped and the counter
                // decremented, so the 12300 stop counts only non-zero vectors.
                if (sum == 0) {
                    numInstances--;
                    continue;
                }
                // Dividing by the root of the sum gives unit length; e.g. (3, 4) has sum 25, root
                // 5, and becomes (0.6, 0.8).
                sum = Math.sqrt(sum);
                for (int i = 0; i < values.length; i++) {
                    values[i] /= sum;
                }
                if (!prevObjectID.equals(entry[0])) {
                    prevObjectID = entry[0];
                    instCount = 0;
                }
                FeatureVector fv = new FeatureVector(entry[0] + "-" + instCount++, values, Integer.parseInt(entry[entry.length - 1]));
                fdb.insert(fv);
            }
            if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
                data = true;
            }
        }
        in.close();
        // Set after all inserts and before the queries; it also feeds the fixed access estimate
        // computed below.
        fdb.EXTEND_K_BY = 50;
        System.out.println("\n#instances: " + numInstances + "; took " + Zeit.wieLange(jetzt));

        // queries
        Iterator<FeatureVector> iterator = fdb.objectIterator();
        FeatureVector fv;
        List xL, sL;
        Iterator xObs, sObs;
        FeatureVector xobj, sobj;
        boolean found;
        long timeNow;
        // numAccessed is not measured but fixed at EXTEND_K_BY · k · objects; with 50, k = 10 and
        // 12299 objects that is 6,149,500, which reports as 500 accesses per query.
        int numAccessed = fdb.EXTEND_K_BY * k * fdb.getCount(), instances = 0, numMissed = 0, numAccessedI = 0, numMissedI = 0;
        long timeX = 0, timeS = 0, timeI = 0;
        while (iterator.hasNext()) {
            fv = iterator.next();
            timeNow = System.nanoTime();
            xL = fdb.kNNQuery(fv, k);
            timeX += System.nanoTime() - timeNow;
            instances++;
            if (instances % 100 == 0) System.out.println("i " + instances);
            timeNow = System.nanoTime();
            sL = fdb.savekNNQuery(fv, k);
            timeS += System.nanoTime() - timeNow;
            // comparing xL and sL
            if (xL.size() < k) numMissed += k - xL.size();
            xObs = xL.iterator();
            while (xObs.hasNext()) {
                xobj = (FeatureVector) xObs.next();
                found = false;
                sObs = sL.iterator();
                while (sObs.hasNext()) {
                    sobj = (FeatureVector) sObs.next();
                    if (sobj.equal(xobj)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    numMissed++;
                }
            }
            timeNow = System.nanoTime();
            // The incremental query is checked against the same savekNNQuery list sL, so both miss
            // counts share one reference.
            xL = fdb.incrementalKNNQuery(fv, k);
            timeI += System.nanoTime() - timeNow;
            // getNumTested is summed per query and reported as the incremental variant's access
            // count.
            numAccessedI += fdb.getNumTested();
            // comparing xL and sL
            if (xL.size() < k) numMissedI += k - xL.size();
            xObs = xL.iterator();
            while (xObs.hasNext()) {
                xobj = (FeatureVector) xObs.next();
                found = false;
                sObs = sL.iterator();
                while (sObs.hasNext()) {
                    sobj = (FeatureVector) sObs.next();
                    if (sobj.equal(xobj)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    numMissedI++;
                }
            }
        }
        System.out.println(k + "-NN queries took " + (timeX / 1000000000d) + " s for the seqDB, " + (timeI / 1000000000d)
                + " s for the incremental seqDB and " + (timeS / 1000000000d) + " s for the save sequential scan");
        // Both averages divide by the number of stored objects; the first therefore always equals
        // EXTEND_K_BY · k.
        System.out.println("had " + ((double) numAccessed / fdb.getCount()) + " & " + ((double) numAccessedI / fdb.getCount())
                + " page acesses per query object");
        // Two miss rates, each misses / (objects · k) · 100, for kNNQuery and incrementalKNNQuery
        // respectively.
        System.out.println("missed " + numMissed + " & " + numMissedI + " kNNs (= " + (((double) numMissed / (fdb.getCount() * k) * 100))
                + "% & " + (((double) numMissedI / (fdb.getCount() * k) * 100)) + "%)");
    }

    /**
     * testet eine <code>FilterDB</code> (mit <code>XTree</code>), die auf iterativen kNN-Anfragen baut
     * 
     * @param arffFile
     *            die Datei
     * @param numFeatures
     *            die Anzahl Features
     * @param k
     *            k für <code>kNNQuery</code>
     * @param dof
     *            der DataFilter
     * @throws IOException
     *             wenn was nicht klappt...
     */
    public static void incrementalXDBTest(String arffFile, int numFeatures, int k, DataObjectFilter<FeatureVector> dof)
            throws IOException {
        // Same dimension rule as in fDBTest, but with other node parameters and cosine distance on
        // the unit-length vectors built below.
        XtreeDB<FeatureVector> xt = new XtreeDB<FeatureVector>(32, 64, filter == null ? groupFilter.length : filter.length,
                .2, 22, new CosinusDistance());

        BufferedReader in = null;
        int numInstances = 0, instCount = 0;
        in = new BufferedReader(new FileReader(arffFile));
        String str;
        String[] entry;
        double[] values;
        String prevObjectID = "";
        boolean data = false;
        int instancesStop = 12300;
        // The FilterDB takes the XtreeDB's own distance measure, so filtering and the index use
        // cosine distance alike.
        FilterDB<FeatureVector, XtreeDB<FeatureVector>, FeatureVector> fdb = new FilterDB<FeatureVector, XtreeDB<FeatureVector>, FeatureVector>(
                xt, dof, xt.getDistanceMeasure());
        Date jetzt = new Date();
        while ((str = in.readLine()) != null) {
            if (data && str.trim().length() > 0) {
                numInstances++;
                if (numInstances % 100 == 0) System.out.println("inst " + numInstances);
                if (numInstances == instancesStop) break;
                entry = str.split(" ");
                values = new double[numFeatures];
                // normalize
                double sum = 0;
                for (int i = 5; i < entry.length && i < numFeatures + 5; i++) {
                    values[i - 5] = Double.parseDouble(entry[i]);
                    sum += values[i - 5] * values[i - 5];
                }
                // As in incrementalFDBTest, zero vectors are skipped without counting towards the
                // stop at 12300.
                if (sum == 0) {
                    numInstances--;
                    continue;
                }
                sum = Math.sqrt(sum);
                for (int i = 0; i < values.length; i++) {
                    values[i] /= sum;
                }
                if (!prevObjectID.equals(entry[0])) {
                    prevObjectID = entry[0];
                    instCount = 0;
                }
                FeatureVector fv = new FeatureVector(entry[0] + "-" + instCount++, values, Integer.parseInt(entry[entry.length - 1]));
                fdb.insert(fv);
            }
            if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
                data = true;
            }
        }
        in.close();
        // Set only after loading, so inserts run with whatever value the field held before.
        fdb.EXTEND_K_BY = 50;
        System.out.println("\n#instances: " + numInstances + "; height: " + xt.getXTree().getHeight() + ", root.s()="
                + xt.getXTree().getRootEntry().getNode().size() + "; took " + Zeit.wieLange(jetzt));
        int[] numberOfNodes = xt.getXTree().getNumberOfNodes();
        System.out.println(numberOfNodes[0] + " directory-, " + numberOfNodes[1] + " super- and " + numberOfNodes[2]
                + " data nodes");

        // queries
        Iterator<FeatureVector> iterator = fdb.objectIterator();
        FeatureVector fv;
        List xL, sL;
        Iterator xObs, sObs;
        FeatureVector xobj, sobj;
        boolean found;
        long timeNow;
        int numAccessed = 0, instances = 0, numMissed = 0, numAccessedI = 0, numTestedI = 0, numMissedI = 0;
        long timeX = 0, timeS = 0, timeI = 0;
        while (iterator.hasNext()) {
            fv = iterator.next();
            timeNow = System.nanoTime();
            xL = fdb.kNNQuery(fv, k);
            timeX += System.nanoTime() - timeNow;
            // Node accesses for the plain query are read straight after kNNQuery, before
            // savekNNQuery runs.
            numAccessed += xt.getXTree().getNodeAccesses();
            instances++;
            if (instances % 100 == 0) System.out.println("i " + instances);
            timeNow = System.nanoTime();
            sL = fdb.savekNNQuery(fv, k);
            timeS += System.nanoTime() - timeNow;
            // comparing xL and sL
            if (xL.size() < k) numMissed += k - xL.size();
            xObs = xL.iterator();
            while (xObs.hasNext()) {
                xobj = (FeatureVector) xObs.next();
                found = false;
                sObs = sL.iterator();
                while (sObs.hasNext()) {
                    sobj = (FeatureVector) sObs.next();
                    if (sobj.equal(xobj)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    numMissed++;
                }
            }
            timeNow = System.nanoTime();
            xL = fdb.incrementalKNNQuery(fv, k);
            timeI += System.nanoTime() - timeNow;
            // Read straight after incrementalKNNQuery so this total belongs to the incremental
            // query alone.
            numAccessedI += xt.getXTree().getNodeAccesses();
            // getNumTested is summed separately and reported as the average number of neighbours
            // fetched per query.
            numTestedI += fdb.getNumTested();
            // comparing xL and sL
            if (xL.size() < k) numMissedI += k - xL.size();
            xObs = xL.iterator();
            while (xObs.hasNext()) {
                xobj = (FeatureVector) xObs.next();
                found = false;
                sObs = sL.iterator();
                while (sObs.hasNext()) {
                    sobj = (FeatureVector) sObs.next();
                    if (sobj.equal(xobj)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    numMissedI++;
                }
            }
        }
        System.out.println(k + "-NN queries took " + (timeX / 1000000000d) + " s for the XTree, " + (timeI / 1000000000d)
                + " s for the incremental XtreeDB and " + (timeS / 1000000000d) + " s for the save sequential scan");
        // The last average uses integer division and is truncated; e.g. 1,234,567 tested over
        // 12299 objects prints 100, not 100.38.
        System.out.println("had " + ((double) numAccessed / fdb.getCount()) + " & " + ((double) numAccessedI / fdb.getCount())
                + " page acesses per query object (and " + (numTestedI / fdb.getCount()) + "-NN queries)");
        System.out.println("missed " + numMissed + " & " + numMissedI + " kNNs (= " + (((double) numMissed / (fdb.getCount() * k) * 100))
                + "% & " + (((double) numMissedI / (fdb.getCount() * k) * 100)) + "%)");
    }

    /**
     * testet die <code>FilterDB</code> (mit <code>XForest</code>)
     * 
     * @param arffFile
     *            die Datei
     * @param numFeatures
     *            die Anzahl Features
     * @param k
     *            k für <code>kNNQuery</code>
     * @param dof
     *            der Datafilter
     * @throws IOException
     *             wenn was nicht klappt...
     */
    public static void fDBTestXForest(String arffFile, int numFeatures, int k, MRDataFilter<MRDataObject> dof) throws IOException {
        // These are static settings, so they must be assigned before the XForest is constructed
        // and they stay in force for every later XForest.
        XForest.MAX_ENTRIES = 128;
        XForest.MIN_ENTRIES = 64;
        XForest.MAX_OVERLAP = .2;
        XForest.MIN_FANOUT = 20;
        XForest<MRDataObject> xf = new XForest<MRDataObject>(4, 8, null);

        BufferedReader in = null;
        int numInstances = 0, instCount = 0;
        in = new BufferedReader(new FileReader(arffFile));
        String str;
        String[] entry;
        double[] values;
        String prevObjectID = "";
        boolean data = false;
        int instancesStop = 12300;
        // Vectors are buffered as in fDBTest and inserted only after the file has been read.
        PriorityQueue pq = new PriorityQueue(true, instancesStop);
        MRDataObject mro = null;
        Date jetzt = new Date();
        while ((str = in.readLine()) != null) {
            if (data && str.trim().length() > 0) {
                numInstances++;
                if (numInstances % 100 == 0) System.out.println("inst " + numInstances);
                if (numInstances == instancesStop) break;
                entry = str.split(" ");
                values = new double[numFeatures];
                for (int i = 5; i < entry.length && i < numFeatures + 5; i++) {
                    // Each raw value x becomes ln(x + 1), so 0 stays 0 and 9 becomes about 2.303;
                    // no unit-length normalisation is applied here.
                    values[i - 5] = Math.log(Double.parseDouble(entry[i]) + 1);
                }
                if (!prevObjectID.equals(entry[0])) {
                    prevObjectID = entry[0];
                    instCount = 0;
                }
                FeatureVector fv = new FeatureVector(entry[0] + "-" + instCount++, values, Integer.parseInt(entry[entry.length - 1]));
                pq.add(numInstances, fv);
            }
            if (str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
                data = true;
            }
        }
        in.close();
        FilterDB<FeatureVector, XForest<MRDataObject>, MRDataObject> fdb = new FilterDB<FeatureVector, XForest<MRDataObject>, MRDataObject>(
                xf, dof);
        // Set before the inserts, with the same value the incremental tests use.
        fdb.EXTEND_K_BY = 50;
        while (!pq.isEmpty()) {
            fdb.insert((FeatureVector) (pq.removeFirst()));
        }
        System.out.println("\n#instances: " + numInstances + "; " + xf.getXtrees().length + " xtrees:");
        System.out.println(String.format("%11s %11s %11s %11s %11s", "height", "root.s()", "directory-", "super-", "data nodes"));
        // One row per tree of the forest: height, root size, and directory, super and data node
        // counts.
        for (int i = 0; i < xf.getXtrees().length; i++) {
            int[] numberOfNodes = xf.getXtrees()[i].getNumberOfNodes();
            System.out.println(String.format("%11d %11d %11d %11d %11d", xf.getXtrees()[i].getHeight(), xf.getXtrees()[i]
                    .getRootEntry().getNode().size(), numberOfNodes[0], numberOfNodes[1], numberOfNodes[2]));
        }
        System.out.println("took " + Zeit.wieLange(jetzt));

        // queries
        Iterator<FeatureVector> iterator = fdb.objectIterator();
        FeatureVector fv;
        List xL, sL;
        Iterator xObs, sObs;
        FeatureVector xobj, sobj;
        boolean found;
        int numAccessed = 0, instances = 0, numMissed = 0;
        long timeX = 0, timeS = 0, timeNow;
        while (iterator.hasNext()) {
            fv = iterator.next();
            timeNow = System.nanoTime();
            xL = fdb.kNNQuery(fv, k);
            timeX += System.nanoTime() - timeNow;
            instances++;
            if (instances % 100 == 0) System.out.println("i " + instances);
            timeNow = System.nanoTime();
            sL = fdb.savekNNQuery(fv, k);
            timeS += System.nanoTime() - timeNow;
            // Node accesses are summed over all trees of the forest for each query object.
            for (int i = 0; i < xf.getXtrees().length; i++) {
                numAccessed += xf.getXtrees()[i].getNodeAccesses();
            }
            // comparing xL and sL
            xObs = xL.iterator();
            while (xObs.hasNext()) {
                xobj = (FeatureVector) xObs.next();
                found = false;
                sObs = sL.iterator();
                while (sObs.hasNext()) {
                    sobj = (FeatureVector) sObs.next();
                    if (sobj.equal(xobj)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    numMissed++;
                }
            }
        }
        System.out.println(k + "-NN queries took " + (timeX / 1000000000d) + " s for the XForest and " + (timeS / 1000000000d)
                + " s for the sequential scan");
        // Divides the total accesses by the forest's object count plus its number of trees, not by
        // the object count alone.
        System.out.println("had " + ((double) numAccessed / (xf.getCount() + xf.getXtrees().length)) + " page acesses per query object");
        // Miss rate as in fDBTest; results shorter than k are not counted as misses.
        System.out.println("missed " + numMissed + " kNNs (= " + ((((double) numMissed) / (fdb.getCount() * k) * 100)) + "%)");
    }

    /**
     * @see DataObjectFilter
     * 
     * @return die Dimensionen 40-55 und 72-87
     */
    public static int[] centerBins() {
        // 32 single dimensions; assigning filter makes the XtreeDB tests use its length instead of
        // groupFilter.
        filter = new int[2 * 16];
        int j = 0;
        // 5·2·2·2 = 40 and the range is 16 wide, so indices 40 to 55 fill filter[0..15].
        for (int i = 5 * 2 * 2 * 2; i < 5 * 2 * 2 * 2 + 2 * 4 * 2; i++) {
            filter[j++] = i;
        }
        // 9·2·2·2 = 72, so indices 72 to 87 fill filter[16..31].
        for (int i = 9 * 2 * 2 * 2; i < 9 * 2 * 2 * 2 + 2 * 4 * 2; i++) {
            filter[j++] = i;
        }
        return filter;
    }

    /**
     * @see MRDataFilter
     * 
     * @param orientationsPerBin
     *            die Orientierungen pro Bin, die gruppiert werden sollen
     * 
     * @return die Dimensionen 40-55 und 72-87, je orientationsPerBin aufeinanderfolgende in einer Gruppe
     */
    public static int[][] centerBinHistogram(int orientationsPerBin) {
        // Only 1, 2, 4 and 8 are accepted; windowSize = 8 / orientationsPerBin, so every group
        // holds orientationsPerBin consecutive indices.
        int windowSize = 0;
        if (orientationsPerBin == 1) {
            windowSize = 8;
        } else if (orientationsPerBin == 2) {
            windowSize = 4;
        } else if (orientationsPerBin == 4) {
            windowSize = 2;
        } else if (orientationsPerBin == 8) {
            windowSize = 1;
        } else {
            throw new IllegalArgumentException("orientations per bin must be a divisor of 8; is '" + orientationsPerBin + "'");
        }
        // Rows = windowSize · 4 = 32 / orientationsPerBin; e.g. 2 gives 16 groups of 2.
        groupFilter = new int[windowSize * 2 * 2][orientationsPerBin];
        int j = 0;
        // Here j advances in the loop header while i advances inside the body; with 2 per group
        // the rows become {40,41} … {54,55}, rows 0 to 7.
        for (int i = 5 * 2 * 2 * 2; i < 5 * 2 * 2 * 2 + 2 * 4 * 2; j++) {
            for (int k = 0; k < orientationsPerBin; k++) {
                groupFilter[j][k] = i++;
            }
            // Checks that one group never runs past index 55; it only fires when assertions are
            // enabled.
            assert i <= 5 * 2 * 2 * 2 + 2 * 4 * 2;
        }
        // Continues with the same j, so groups over 72 to 87 follow directly, e.g. rows 8 to 15
        // for 2 per group.
        for (int i = 9 * 2 * 2 * 2; i < 9 * 2 * 2 * 2 + 2 * 4 * 2;) {
            for (int k = 0; k < orientationsPerBin; k++) {
                groupFilter[j][k] = i++;
            }
            j++;
            assert i <= 9 * 2 * 2 * 2 + 2 * 4 * 2;
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @return 40-47, 48-55, 72-79 und 80-87
     */
    public static int[][] groupedCenterBins() {
        // Four groups of eight consecutive indices each.
        groupFilter = new int[2 * 2][2 * 4];
        int j = 0;
        // One pass fills two rows at once, since i + 8 addresses the second block of eight: row 0
        // gets 40 to 47 and row 1 gets 48 to 55.
        for (int i = 5 * 2 * 2 * 2; i < 5 * 2 * 2 * 2 + 2 * 4; i++) {
            groupFilter[0][j] = i;
            groupFilter[1][j++] = i + 8;
        }
        j = 0;
        for (int i = 9 * 2 * 2 * 2; i < 9 * 2 * 2 * 2 + 2 * 4; i++) {
            groupFilter[2][j] = i;
            groupFilter[3][j++] = i + 8;
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @return Gruppe j: j, j+8, j+16, ... (alle 8er)
     */
    public static int[][] groupAllBins() {
        // Eight groups of 16; together they cover indices 0 to 127 exactly once.
        groupFilter = new int[8][2 * 8];
        for (int i = 0; i < 2 * 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Group j takes index j from every block of eight, e.g. group 3 is 3, 11, 19, …,
                // 123.
                groupFilter[j][i] = i * 8 + j;
            }
        }
        return groupFilter;
    }

    /**
     * @see DataObjectFilter
     * 
     * @return Bin 0: 0-(k-1), Bin 1: 8-(8+k-1),...
     */
    public static int[][] firstKAll(int k) {
        // 16 groups, one per block of eight indices, each holding its first k indices.
        groupFilter = new int[2 * 8][k];
        for (int i = 0; i < 2 * 8; i++) {
            for (int j = 0; j < k; j++) {
                // Row i starts at i·8; for k from 1 to 8 the groups are disjoint, e.g. k = 3 gives
                // row 2 = {16, 17, 18}.
                groupFilter[i][j] = i * 8 + j;
            }
        }
        return groupFilter;
    }

    /**
     * @see DataObjectFilter
     * 
     * @return MaxBin 1: 8-(8+k-1), MaxBin 2: 16-(16+k-1),...
     */
    public static int[][] firstKOfMAxBins(int k) {
        // One group for each of the eight block numbers listed in maxBins.
        groupFilter = new int[8][k];
        int[] maxBins = new int[] { 1, 2, 5, 6, 9, 10, 13, 14 };
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < k; j++) {
                // Block b starts at b·8, so row 0 holds 8 to 8 + k − 1 and row 7 holds 112 to 112
                // + k − 1.
                groupFilter[i][j] = maxBins[i] * 8 + j;
            }
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @param select
     *            die zu berücksichtigenden Dimensionen (Orientierungen) der MaxBins
     * 
     * @return je MaxBin eine Gruppe mit den ausgewählten Orientierungen
     */
    public static int[][] selectFromMAxBins(int[] select) {
        // Eight groups, one per listed block, each as wide as select.
        groupFilter = new int[8][select.length];
        int[] maxBins = new int[] { 1, 2, 5, 6, 9, 10, 13, 14 };
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < select.length; j++) {
                // Each chosen offset is added to the block start; e.g. select {0, 4} makes row 1
                // (block 2) = {16, 20}.
                groupFilter[i][j] = maxBins[i] * 8 + select[j];
            }
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @param select
     *            die zu berücksichtigenden Dimensionen (Orientierungen) aller Bins
     * 
     * @return je Bin eine Gruppe mit den ausgewählten Orientierungen
     */
    public static int[][] selectFromAll(int[] select) {
        // 16 groups, one per block of eight; an empty select yields 16 empty groups.
        groupFilter = new int[16][select.length];
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < select.length; j++) {
                // Row i holds i·8 + select[j]; e.g. select {0, 4} makes row 3 = {24, 28}.
                groupFilter[i][j] = i * 8 + select[j];
            }
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @param fourGroups
     *            true, wenn je MaxBin 4 Gruppen zu je 2 Orientierungen, sonst 2 Gruppen zu je 4 Orientierungen gebildet
     *            werden sollen
     * 
     * @return Histogramme der MaxBins, benachbarte Orientierungen jeweils in einer Gruppe
     */
    public static int[][] histMaxBins(boolean fourGroups) {
        // Either 32 groups of 2 or 16 groups of 4; both together cover all eight indices of each
        // listed block.
        groupFilter = new int[8 * (fourGroups ? 4 : 2)][fourGroups ? 2 : 4];
        int[] maxBins = new int[] { 1, 2, 5, 6, 9, 10, 13, 14 };
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (fourGroups ? 4 : 2); j++) {
                // With four per group, block i fills rows 2i and 2i + 1; e.g. block 5 (i = 2)
                // yields {40..43} in row 4 and {44..47} in row 5.
                if (!fourGroups) {
                    // je 4 benachbarte in eine Gruppe
                    for (int k = 0; k < 4; k++) {
                        groupFilter[i * 2 + j][k] = maxBins[i] * 8 + 4 * j + k;
                    }
                } else {
                    // With two per group, block i fills rows 4i to 4i + 3 with adjacent pairs; for
                    // block 5 these are {40,41}, {42,43}, {44,45}, {46,47}.
                    groupFilter[i * 4 + j][0] = maxBins[i] * 8 + 2 * j;
                    groupFilter[i * 4 + j][1] = maxBins[i] * 8 + 2 * j + 1;
                }
            }
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @param select
     *            die zu berücksichtigenden Dimensionen (Orientierungen) aller Bins
     * 
     * @return gruppiert jeweils dieselbe Orientierung aus vier benachbarten Bins (2x2) in einer Gruppe
     */
    public static int[][] build4Groups(int[] select) {
        // A null select stands for all eight offsets 0 to 7.
        if (select == null) {
            select = new int[8];
            for (int i = 0; i < select.length; i++) {
                select[i] = i;
            }
        }
        // One group per quarter and chosen offset, each with four members, so null select gives 32
        // groups.
        groupFilter = new int[4 * select.length][4];
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < select.length; j++) {
                    // Quarter k adds (k % 2)·16 plus 64 when k ≥ 2, columns 2 and 3 add a further
                    // 32, and i adds 8; with offset 0 the quarters yield {0,8,32,40},
                    // {16,24,48,56}, {64,72,96,104} and {80,88,112,120}, i.e. blocks 0, 1, 4 and 5
                    // for k = 0.
                    groupFilter[select.length * k + j][i] = k % 2 * 2 * 8 + (k < 2 ? 0 : 1) * 8 * 8 + i * 8 + select[j];
                    groupFilter[select.length * k + j][i + 2] = 4 * 8 + k % 2 * 2 * 8 + (k < 2 ? 0 : 1) * 8 * 8 + i * 8 + select[j];
                }
            }
        }
        return groupFilter;
    }

    /**
     * @see MRDataFilter
     * 
     * @param orientationsPerBin
     *            die Orientierungen pro Bin, die gruppiert werden sollen
     * @return berücksichtigt alle acht Orientierungen; eine Gruppe enthält je orientationsPerBin benachbarte
     *         Orientierungen aus vier benachbarten Bins (2x2)
     */
    public static int[][] build4Groups(int orientationsPerBin) {
        // Same divisor check as centerBinHistogram; windowSize is the number of groups per
        // quarter.
        int windowSize = 0;
        if (orientationsPerBin == 1) {
            windowSize = 8;
        } else if (orientationsPerBin == 2) {
            windowSize = 4;
        } else if (orientationsPerBin == 4) {
            windowSize = 2;
        } else if (orientationsPerBin == 8) {
            windowSize = 1;
        } else {
            throw new IllegalArgumentException("orientations per bin must be a divisor of 8; is '" + orientationsPerBin + "'");
        }
        // 4 · windowSize groups with 4 · orientationsPerBin members each, together covering
        // indices 0 to 127 once.
        groupFilter = new int[4 * windowSize][4 * orientationsPerBin];
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < windowSize; j++) {
                    for (int l = 0; l < orientationsPerBin; l++) {
                        // Uses the same quarter offsets as the other build4Groups, adding j ·
                        // orientationsPerBin + l inside each block; e.g. 2 per group, k = 0, j = 1
                        // gives row 1 = {2, 3, 10, 11, 34, 35, 42, 43}.
                        groupFilter[windowSize * k + j][i * orientationsPerBin + l] = k % 2 * 2 * 8 + (k < 2 ? 0 : 1) * 8 * 8
                                + i * 8 + j * orientationsPerBin + l;
                        groupFilter[windowSize * k + j][(i + 2) * orientationsPerBin + l] = 4 * 8 + k % 2 * 2 * 8 + (k < 2 ? 0 : 1) * 8 * 8 + i * 8
                                + j * orientationsPerBin + l;
                    }
                }
            }
        }
        return groupFilter;
    }

    /**
     * Prints one line per row, the row index and a colon followed by its entries, e.g. "0: 0 8 32
     * 40" after build4Groups(null).
     */
    public static void printArray(int[][] array) {
        for (int i = 0; i < array.length; i++) {
            System.out.print(i + ":");
            for (int j = 0; j < array[i].length; j++) {
                System.out.print(" " + array[i][j]);
            }
            System.out.println();
        }
    }

    /**
     * Builds the grouped filter first, because fDBTest reads groupFilter to size its XtreeDB, and
     * then runs the XTree test once.
     */
    public static void main(String[] args) throws IOException {
        String arffFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
        // Leaves filter null and sets groupFilter to 32 groups of four, so the XtreeDB below gets
        // 32 dimensions.
        build4Groups(null);
        // The filter receives the same groupFilter array that fDBTest measures, so both agree on
        // the group count.
        DataObjectFilter<FeatureVector> dof = new FeatureVectorFilter<FeatureVector>(groupFilter, false, false);

        // Reads 128 features per line and runs 10-nearest-neighbour queries.
        fDBTest(arffFile, 128, 10, dof);
    }
}
