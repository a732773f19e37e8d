package dm.algorithms;

import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class implements the K-Means Algorithm.
 */
public class KMeans implements Clusterer {

    // The Database which contains the items to cluster.
    private Database data;
    // The distance measure.
    private DistanceMeasure distM;
    // This list will contain the resulting clusters.
    private LinkedList clusters;

    private FeatureVector[] centroids;
    private FeatureVector[] sumVectors;
    private int dim;
    int numCluster;

    /**
     * Erzeugt KMeans Clusterer, wobei die Daten aus der uebergebenen Datenbank geclustert
     * werden sollen.
     *
     * @param d   Die zu clusternde Datenbank
     * @param k   Gewuenschte Cluster
     * @param cdm Das Distanzmass, welches verwendet werden soll
     */
    public KMeans(Database d, int k, DistanceMeasure cdm) {
        data = d;
        distM = cdm;
        numCluster = k;

        // get the dimensions of the feature vectors
        Iterator i = d.objectIterator();
        if (i.hasNext()) {
            FeatureVector vector = (FeatureVector) i.next();
            dim = vector.values.length;
        }
    }



    /**
     * Implementiert die Initialisierung der Clustering Prozedur im Sinne von
     * "Wahl der Clusterzentren" und weist damit jedes Objekt der Datenbank
     * einem Cluster zu
     *
     * @return Gibt eine HashMap zurueck, die jedem Objektschluessel einem Cluster zuweist
     */
    private HashMap<String, Integer> initClustering() {
        HashMap<String, Integer> init = new HashMap<String, Integer>();
        Iterator i = data.keyIterator();

        int mod = 0;

        // assign the objects to the clusters in turn
        while (i.hasNext()) {
            init.put((String) i.next(), new Integer(mod));
            mod = (mod + 1) % numCluster;
        }

        return init;
    }

    
    /**
     * calc sum vectors and additionally the number of vectors per cluster
     * 
     * @param cl cluster index for each object key
     * @param num receives the number of objects per cluster
     * @return the sum vector of each cluster
     */
    private FeatureVector[] calcSumVectors(HashMap<String, Integer> cl, int[] num) {
        FeatureVector[] result = new FeatureVector[numCluster];
        double[][] sumVect = new double[numCluster][dim];

        Iterator<Map.Entry<String, Integer>> iter = cl.entrySet().iterator();

        // for all objects in the database
        while (iter.hasNext()) {
            Map.Entry<String, Integer> me = iter.next();

            String key = me.getKey();
            FeatureVector vect = (FeatureVector) data.getInstance(key);
            int clust = ((Integer) me.getValue()).intValue();

            // add object's values to corresponding sumVector of a cluster
            for (int d = 0; d < dim; d++)
                sumVect[clust][d] += vect.values[d];

            // cluster i has vector
            num[clust]++;
        }

        // create feature vectors from all sum vectors
        for (int c = 0; c < numCluster; c++)
            result[c] = new FeatureVector("SumVector" + c, sumVect[c]);

        return result;
    }

    
    /**
     * Implementiert die Clustering Prozedur
     */
    public void cluster() {
        HashMap<String, Integer> currentCluster = initClustering();
        
        // final list of objects per cluster
        LinkedList[] cd = new LinkedList[numCluster];
        
        
        // number of objects per cluster
        int[] norm = new int[numCluster];
        
        // for each cluster the sum vector of its objects
        sumVectors = calcSumVectors(currentCluster, norm); 

        // for each cluster calculate the center as the sum_i(objects_i) / n_ci
        centroids = new FeatureVector[numCluster];
        for (int c = 0; c < numCluster; c++){
            centroids[c] = buildCentroid(sumVectors[c], norm[c]);
        }
                

        /*
         * try to eliminate the most distant object from the neighbourhood of
         * each cluster so that the destination function of a cluster(sum of the
         * squares of the distances to all associated objects) can be smaller
         */
        int counter = 0;
        Iterator iter = data.objectIterator();
        
        // repeat until no object is closer to any cluster center
        // than to their own
        for (int lastChange = 0; lastChange < data.getCount(); lastChange++) {
            
            // if all objects have been seen: reset iterator
            if (!iter.hasNext()) {
                iter = data.objectIterator();
                System.out.println("Iteration " + counter / data.getCount());
            }
            
            FeatureVector akt = (FeatureVector) iter.next();

            /*
             * calculate: what is the cluster with the closest center
             */
            // currently objects primary cluster
            int x = (currentCluster.get(akt.getPrimaryKey())).intValue();
            int minarg = x;
            
            // distance to its primary cluster center
            double distx = distM.distance(akt, centroids[x]);
            double min = distx;
            
            // compare with distance to other center
            for (int y = 0; y < centroids.length; y++) {
                if (x != y) { // not the one with the primary cluster
                    double dist = distM.distance(akt, centroids[y]);
                    
                    if (dist < min) {
                        min = dist;          // new minimum
                        minarg = y;          // other cluster asigned to object
                    }
                    
                }
            }

            // if any distance to other cluster < distx change assigned cluster
            if (minarg != x) {
                lastChange = 0;
                
                /*
                 * update sumVectors
                 */
                for (int d = 0; d < akt.values.length; d++) {
                    sumVectors[x].values[d] -= akt.values[d];
                    sumVectors[minarg].values[d] += akt.values[d];
                }

                // update number of objects stored in the clusters
                norm[x]--;
                norm[minarg]++;
                // recompute the centers of both changed clusters
                centroids[x] = buildCentroid(sumVectors[x], norm[x]);
                centroids[minarg] = buildCentroid(sumVectors[minarg], norm[minarg]);

                // update current and new cluster for the current object
                currentCluster.put(akt.getPrimaryKey(), new Integer(minarg));
            }
            counter++;
        }

        
        /*
         * final step: build up a list of object keys for each cluster
         */
        List[] clusterArray = new LinkedList[numCluster];
        
        for (int i = 0; i < numCluster; i++)
            clusterArray[i] = new LinkedList<String>();
        
        // Summary
        Iterator<Map.Entry<String, Integer>> clustIter = currentCluster.entrySet().iterator();
        
        // for each object in the database
        while (clustIter.hasNext()) {
            Map.Entry<String, Integer> me = clustIter.next();
            String key = me.getKey();
            FeatureVector vect = (FeatureVector) data.getInstance(key);
            int clust = ((Integer) me.getValue()).intValue();

            clusterArray[clust].add(key);
        }

        // write back clusters into list
        clusters = new LinkedList<LinkedList>();
        for (int c = 0; c < numCluster; c++) {
            centroids[c] = buildCentroid(sumVectors[c], norm[c]);
            clusters.add(clusterArray[c]);
        }
    }

    
    public FeatureVector[] getCentroids() {
        return centroids;
    }

    
    /**
     * get the centroid by dividing each summed component
     * by the number of elements summarized in the sumVector
     * 
     * @param sumV the sum vector of a cluster
     * @param i the number of objects in the cluster
     * @return the centroid
     */
    private FeatureVector buildCentroid(FeatureVector sumV, int i) {
        double[] val = new double[sumV.values.length];

        /*
         *  i is 0 for an empty cluster, the centroid then stays the zero vector
         */
        if(i != 0) {
            for (int d = 0; d < val.length; d++)
                val[d] = (sumV.values[d]) / i;
        }
        
        return new FeatureVector("", val);
    }
    
    
    /**
     * Gibt die Cluster zurueck.
     */
    public List getClusters() {
        return clusters;
    }
    
    

    // unites several databases of feature vectors into a single one
    public static Database uniteDBsWithoutClasses(Database[] dbs) {
        SequDB db = new SequDB(dbs[0].getDistanceMeasure());
        
        for(int y=0; y<dbs.length; y++) {
            Iterator iter = dbs[y].objectIterator();
            
            while (iter.hasNext()) {
                DataObject obj = (DataObject)iter.next();
                obj.setPrimaryKey(obj.getPrimaryKey());
                db.insert(obj);
            }
            
        }
        
        return db;
    }
    
    
    public static void main(String[] args) throws Exception {
        Database[] db = DBLoader.loadDataFromFile(new File("C:\\Forschung\\Data\\MR-Testbase\\allImageFeatures\\Conf_Images\\conf_sift_oID.arff"));
        Database union = uniteDBsWithoutClasses(db);
        
        // Bsp-DB, cLuster#, distance measure
        KMeans km = new KMeans(union, 2, new EuclidianDistance());

        km.cluster();
        System.out.println("KMeans Result");
        int counter = 1;
        
        Iterator iter = km.clusters.iterator();
        
        while (iter.hasNext()) {
            LinkedList cl = (LinkedList) iter.next();
            System.out.println("Cluster" + counter);
            
            Iterator iter2 = cl.iterator();
            while (iter2.hasNext()) {
                String vect = (String) iter2.next();
                System.out.println(union.getInstance(vect));
            }
            
            counter++;
        }
    }
}
