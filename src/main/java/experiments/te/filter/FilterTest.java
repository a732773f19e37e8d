/*
 * Measures a filter-and-refine k-nearest-neighbour search against a sequential scan. The
 * constructor takes the first q objects as queries and the rest as the database, indexed by
 * primary key in lookup. run reduces the database with the DataTransformator, inserts the reduced
 * vectors into an SSTree under the transformer's distance measure, and for each query compares the
 * exact scan result with tree candidates refined by exact Euclidean distance.
 */
package experiments.te.filter;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class FilterTest {

    DataTransformator dt;
    ArrayList<FeatureVector> queries = new ArrayList<FeatureVector>();
    ArrayList<FeatureVector> database = new ArrayList<FeatureVector>();
    TreeMap<String, FeatureVector> lookup = new TreeMap<String, FeatureVector>();
    int k;
    int newDim;

    public static void main(String[] args) throws Exception {
        String file = "../data/arff/caltech_5_of_each_class_o.arff";

        Database db = DBLoader.uniteDBs(DBLoader.resolveDB(DBLoader.loadMIDataFromFile(new File(file), "class", "id", false)));
        System.out.println("Read Database");
        DataTransformator dt = new PCA();
        FilterTest ft = new FilterTest(db, dt, 1, 50, 20);
        ft.run();
    }

    public FilterTest(Database db, DataTransformator dt, int k, int q, int newDim) {
        Iterator<FeatureVector> iter = db.objectIterator();
        for (int i = 0; iter.hasNext() && i < q; i++) {
            queries.add(iter.next());
        }

        // A later object with an existing primary key replaces the earlier one in lookup.
        while (iter.hasNext()) {
            FeatureVector fv = iter.next();
            database.add(fv);
            lookup.put(fv.getPrimaryKey(), fv);
        }
        this.dt = dt;
        this.k = k;
        this.newDim = newDim;
    }

    public void run() {
        // run needs a PCA instance, since the next line casts dt to PCA.
        ArrayList<FeatureVector> filterDB = dt.transform(database, newDim);
        ((PCA) dt).cummulativeInformation();

        DistanceMeasure dmF = dt.getDistanceMeasure();
        DistanceMeasure dmE = new EuclidianDistance();

        // Integer division: newDim 20 gives 2 and 6.
        SSTree sstree = new SSTree(50 / newDim, 128 / newDim, dmF);

        for (FeatureVector fv : filterDB) {
            sstree.insert(fv);
        }

        System.out.println("Database has size: " + database.size());
        int refinements = 0;

        long tSeq = 0;
        long tFilter = 0;
        for (FeatureVector query : queries) {

            long t = System.currentTimeMillis();
            PriorityQueue realResult = new PriorityQueue(false, k);
            for (int d = 0; d < database.size(); d++) {
                double dist = dmE.distance(database.get(d), query);
                realResult.addSecure(dist, database.get(d), k);
            }
            tSeq += System.currentTimeMillis() - t;

            t = System.currentTimeMillis();
            PriorityQueue result = new PriorityQueue(false, k);

            FeatureVector filterQuery = dt.transform(query);

            sstree.reset();
            // The first k candidates are refined unconditionally, filling result before the
            // stopping test below can apply.
            for (int i = 0; i < database.size() && i < k; i++) {
                FeatureVector fv = sstree.getNext(filterQuery);
                FeatureVector exact = lookup.get(fv.getPrimaryKey());
                // Counts each exact distance computed, summed over all queries.
                refinements++;
                result.addSecure(dmE.distance(exact, query), fv, k);
            }
            for (int i = k; i < database.size(); i++) {
                FeatureVector fv = sstree.getNext(filterQuery);
                double filterDist = dmF.distance(fv, filterQuery);


                // Once k exact results are held, a candidate whose filter distance exceeds
                // result.firstPriority() ends this query's search, so later candidates are never
                // refined.
                if (result.size() == k && filterDist > result.firstPriority()) {
                    break;
                }

                FeatureVector exact = lookup.get(fv.getPrimaryKey());
                refinements++;
                double exactDist = dmE.distance(exact, query);
                result.addSecure(exactDist, exact, k);

            }
            tFilter += System.currentTimeMillis() - t;

            // Compares only the firstPriority values, with exact double equality, and prints a
            // message when they differ.
            if (realResult.firstPriority() != result.firstPriority()) {
                System.out.println("Fehler");
            }
        }
        // The averages use integer division, so q = 0 throws an ArithmeticException; the times are
        // totals over all queries, not averages.
        System.out.println("Refined: " + (refinements / queries.size()) + " of " + database.size());
        System.out.println("Page Accesses: " + (sstree.pageAccesses / queries.size()));
        System.out.println(sstree.toString());
        System.out.println("Time: Seq: " + tSeq + " ms -  Filter: " + tFilter + " ms");
    }
}
