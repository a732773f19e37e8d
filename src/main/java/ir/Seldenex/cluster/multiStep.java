/*
 * Benchmarks nearest-neighbour search over feature vectors, taken either from a truncated slice of
 * a loaded dataset or from SIFT features extracted from two images. test2 times sequential 1-NN
 * queries against plain list accesses. testLowerDimension and test build a database and a query
 * set and pass both to query. query clusters each set with TCluster, then compares a sequential
 * scan, per-query ClusterSearch kNN and a cluster-to-cluster nearest-neighbour join by runtime and
 * distance-calculation counts. tes2 only clusters two SIFT sets and prints the pair count a
 * sequential scan would compute.
 */
package ir.Seldenex.cluster;

import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.sift.SiftUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class multiStep {


    public static void main(String[] args) throws Exception {
        // With 5000 + 5000, the pair count 25,000,000 that test2 divides by still fits in an int.
        test2(100,5000,5000);
    }

    public static void test2(int dimension, int instancesInDB, int queryInstances) throws Exception{
        System.out.println("Reading input data");
        File dbFile = new File("../data/arff/caltech_5_of_each_class_o.arff");
        Database dbAll = DBLoader.uniteDBs(DBLoader.resolveDB(DBLoader.loadMIDataFromFile(dbFile, "class", "id", false)));
        Database db = new SequDB(new EuclidianDistance());
        Database queryDB = new SequDB(new EuclidianDistance());
        System.out.println("Generating data");
        Iterator<FeatureVector> iter = dbAll.objectIterator();
        // The first instancesInDB source objects go to db and the next queryInstances go to
        // queryDB, each cut to its first dimension values; fewer are taken if the source runs out.
        for(int i=0; iter.hasNext() && i<instancesInDB+queryInstances; i++){
            FeatureVector fv=iter.next();
            double[] newValues = new double[dimension];
            System.arraycopy(fv.values, 0, newValues, 0, dimension);
            FeatureVector newFv = new FeatureVector(fv.getPrimaryKey(), newValues);
            if(i<instancesInDB)
                db.insert(newFv);
            else queryDB.insert(newFv);
        }
        System.out.println("Generated : db="+db.getCount() + " queryDB="+queryDB.getCount());
        ArrayList<FeatureVector> list2 = new ArrayList<FeatureVector>();
        Iterator<FeatureVector> iter2 = queryDB.objectIterator();
        while(iter2.hasNext()){
        list2.add(iter2.next());
        }
        // Times one 1-NN query per query vector; the resulting distance is computed but not kept.
        long time1=System.nanoTime();
        for(int qInstance=0;qInstance<list2.size();qInstance++){
            new EuclidianDistance().distance((FeatureVector) db.kNNQuery(list2.get(qInstance),1).get(0),list2.get(qInstance));
        }
        long time2=System.nanoTime();
        // Runs one list lookup per query–database pair, so mem measures list access alone over the
        // same number of steps.
        for(int qInstance=0;qInstance<instancesInDB*queryInstances;qInstance++){
            FeatureVector vector=list2.get(qInstance%list2.size());
        }
        long time3=System.nanoTime();
        long dc=time2-time1;
        long mem=time3-time2;

        // Both times are divided by the pair count using long division, giving nanoseconds per
        // pair rounded down; e.g. 50,000,000 ns over 25,000,000 pairs prints 2.
        System.out.println("DC: "+dc/(instancesInDB*queryInstances)+" mem:"+mem/(instancesInDB*queryInstances));
    }

    public static void testLowerDimension(int dimension, int instancesInDB, int queryInstances) throws Exception{
        System.out.println("Reading input data");
        File dbFile = new File("../data/arff/caltech_5_of_each_class_o.arff");
        Database dbAll = DBLoader.uniteDBs(DBLoader.resolveDB(DBLoader.loadMIDataFromFile(dbFile, "class", "id", false)));
        Database db = new SequDB(new EuclidianDistance());
        Database queryDB = new SequDB(new EuclidianDistance());
        System.out.println("Generating data");
        Iterator<FeatureVector> iter = dbAll.objectIterator();
        for(int i=0; iter.hasNext() && i<instancesInDB+queryInstances; i++){
            FeatureVector fv=iter.next();
            double[] newValues = new double[dimension];
            System.arraycopy(fv.values, 0, newValues, 0, dimension);
            FeatureVector newFv = new FeatureVector(fv.getPrimaryKey(), newValues);
            if(i<instancesInDB)
                db.insert(newFv);
            else queryDB.insert(newFv);
        }
        System.out.println("Generated : db="+db.getCount() + " queryDB="+queryDB.getCount());
        // Same split as test2, followed by the full comparison in query.
        query(db,queryDB);
    }

    public static void test() throws Exception {
        String query = "../data/conf_data/white_house/IMG_0874.JPG";
        String img = "../data/conf_data/white_house/IMG_0872.JPG";
        SiftUtils su = new SiftUtils("./SiftWin32.exe");

        // Both images go through the same SiftUtils instance, which is built with the path of an
        // external executable.
        ArrayList<SiftFeatureVector> list1 = su.extract(ImageIO.read(new File(img)));

        ArrayList<SiftFeatureVector> list2 = su.extract(ImageIO.read(new File(query)));

        Database<FeatureVector> imgDB = new SequDB<FeatureVector>(new EuclidianDistance());
        for (int key=0;key<list1.size();key++){
            SiftFeatureVector sfv = list1.get(key);
            // Keys are positions in each image's own list, so the same key strings appear in both
            // databases.
            sfv.setPrimaryKey(Integer.toString(key));
            imgDB.insert(sfv);
        }
        Database<FeatureVector> queryDB = new SequDB<FeatureVector>(new EuclidianDistance());
        for (int key=0;key<list2.size();key++){
            SiftFeatureVector sfv = list2.get(key);
            sfv.setPrimaryKey(Integer.toString(key));
            queryDB.insert(sfv);
        }
        query(imgDB,queryDB);
    }

    public static void query(Database<FeatureVector> imgDB, Database queryDB) throws Exception {
        // Clustering radius shared by the database and the query clustering.
        double maxRad=210;
        ArrayList<FeatureVector> list2 = new ArrayList<FeatureVector>();
        Iterator<FeatureVector> iter2 = queryDB.objectIterator();
        while(iter2.hasNext()){
        list2.add(iter2.next());
        }
        System.out.println("Clustering (DB-TCluster)");
        TCluster<FeatureVector> tcluster1 = new TCluster<FeatureVector>(imgDB, maxRad, 0);
        // cluster() has to run before getClusters() below reads the result.
        tcluster1.cluster();

        System.out.println("Clustering (Query-TCluster)");
        TCluster<FeatureVector> tcluster2 = new TCluster<FeatureVector>(queryDB, maxRad, 0);
        tcluster2.cluster();
        List<Cluster<FeatureVector>> tc = tcluster1.getClusters();
        List<Cluster<FeatureVector>> tcQuery = tcluster2.getClusters();
        System.out.println("Number of Instances (DB): "+imgDB.getCount());
        System.out.println("Number of Instances (query): "+list2.size());
        ClusterSearch tcsearch=new ClusterSearch(tc);
        // tcsearch and tcsearch2 wrap the same database clusters but are separate objects, so the
        // per-query run and the join each keep their own distCalculations.
        ClusterSearch tcsearch2=new ClusterSearch(tc);
        ClusterSearch tcsearchQuery=new ClusterSearch(tcQuery);
        System.out.println("Total Objects: "+ tcsearch.totalSize());



        // Timestamps are taken in the order time2, time1, time3, time4. The sequential scan spans
        // time2 to time1, per-query cluster search spans time1 to time3, and the join spans time3
        // to time4.
        long time2=System.currentTimeMillis();
        double compDist1=0;
        double compDist2=0;
        for(int qInstance=0;qInstance<list2.size();qInstance++){
            double dist3=new EuclidianDistance().distance((DataObject) imgDB.kNNQuery(list2.get(qInstance),1).get(0),list2.get(qInstance));
            // compDist1 sums each query's nearest-neighbour distance from the sequential scan.
            compDist1+=dist3;
        }
        long time1=System.currentTimeMillis();
        for(int qInstance=0;qInstance<list2.size();qInstance++){
            double dist3=new EuclidianDistance().distance((DataObject) tcsearch.getKNN(list2.get(qInstance),1).get(0),list2.get(qInstance));
        }
        long time3=System.currentTimeMillis();


        // Joins the database clusters with the query clusters in one call instead of one search
        // per query.
        KnnJoinResult res = tcsearch2.getNnJoin(tcsearchQuery);

        long time4=System.currentTimeMillis();


        for (KnnJoinResult.Entry e : res){
            // Sums each query's distance to its first join neighbour; it is printed next to
            // compDist1 so the two totals can be compared.
            compDist2+=new EuclidianDistance().distance(e.queryInstance,e.knns.get(0));
        }

        // The sequential-scan count is one calculation per database–query pair; e.g. 5000 database
        // and 5000 query vectors give 25,000,000.
        int all=imgDB.getCount()*list2.size();
        System.out.println("---SeqScan---");
        System.out.println("Distance Calculations:"+all);
        System.out.println("Runtime(ms): "+(time1-time2));
        System.out.println("---ClusterSearch (Omni-Direction)---");
        System.out.println("Distance Calculations:"+tcsearch.distCalculations);
        System.out.println("Dist-Calc-Ratio:"+((double)tcsearch.distCalculations)/all);
        System.out.println("Runtime(ms): "+(time3-time1));
        System.out.println("---ClusterSearch (Bi-Direction)---");
        System.out.println("Distance Calculations:"+tcsearch2.distCalculations);
        System.out.println("Dist-Calc-Ratio:"+((double)tcsearch2.distCalculations)/all);
        System.out.println("Runtime(ms): "+(time4-time3));
        System.out.println("CompDist1: "+compDist1+" CompDist2: "+compDist2);
    }


   public static void tes2() throws Exception {
        String query = "../data/conf_data/white_house/IMG_0874.JPG";
        String img = "../data/conf_data/white_house/IMG_0872.JPG";
        SiftUtils su = new SiftUtils("./SiftWin32.exe");

        ArrayList<SiftFeatureVector> list1 = su.extract(ImageIO.read(new File(img)));

        ArrayList<SiftFeatureVector> list2 = su.extract(ImageIO.read(new File(query)));

        Database<SiftFeatureVector> imgDB = new SequDB<SiftFeatureVector>(new EuclidianDistance());
        for (int key=0;key<list1.size();key++){
            SiftFeatureVector sfv = list1.get(key);
            sfv.setPrimaryKey(Integer.toString(key));
            imgDB.insert(sfv);
        }

        Database<SiftFeatureVector> queryDB = new SequDB<SiftFeatureVector>(new EuclidianDistance());
        for (int key=0;key<list2.size();key++){
            SiftFeatureVector sfv = list2.get(key);
            sfv.setPrimaryKey(Integer.toString(key));
            queryDB.insert(sfv);
        }
        System.out.println("Clustering (DB-TCluster)");
        // Both sets are clustered here with radius 180 rather than the 210 that query uses.
        TCluster<SiftFeatureVector> tcluster1 = new TCluster<SiftFeatureVector>(imgDB, 180, 0);
        TCluster<SiftFeatureVector> tcluster2 = new TCluster<SiftFeatureVector>(queryDB, 180, 0);
        tcluster1.cluster();
        tcluster2.cluster();
        List<Cluster<FeatureVector>> tc1 = tcluster1.getClusters();
        List<Cluster<FeatureVector>> tc2 = tcluster1.getClusters();
        System.out.println("Number of Instances (DB): "+list1.size());
        System.out.println("Number of Instances (query): "+list2.size());
        for(Cluster cluster : tcluster2.getClusters()){

        }
        // Prints the number of distance calculations a sequential scan over all image pairs would
        // need.
        int all=list1.size()*list2.size();
        System.out.println("SeqScan: "+all);
    }
}
