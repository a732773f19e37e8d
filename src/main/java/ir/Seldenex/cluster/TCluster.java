package ir.Seldenex.cluster;

import dm.algorithms.Clusterer;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.beldelix.Miscellaneous;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the implementation of a t-clustering algorithm.<br>
 * The clustering is done so that each cluster lies within a given radius of
 * the cluster center.<br>
 * Each cluster starts from the closest pair of unprocessed points and grows by
 * adding the point nearest to the current center, as long as the approximate
 * smallest enclosing ball does not exceed the maximum radius.
 * 
 */
public class TCluster<T extends FeatureVector> implements Clusterer {

    /** The clusters made by the clustering function. */
    ArrayList<Cluster<FeatureVector>> clusters;

    /**
     * Radius constraint for the clusters. No cluster is allowed to exceed this
     * radius.
     */
    double maxRadius;

    /**
     * The density parameter given at construction.
     */
    double minDensity;

    /**
     * To keep track of objects that have been assigned to a cluster, the
     * dataset is converted to an ArrayList management for members.
     */
    ArrayList<T> database;

    /**
     * Again for convenience the dataset gets a DistanceMeasure so that
     * Clusterobjects can calculate it more easily
     */
    DistanceMeasure dm;

    /**
     * Constructor with database
     * 
     * @param d the database with all the objects to be clustered
     * @param maxRad the radius that is tolerated
     * @param minDens the density parameter
     */
    public TCluster(Database<T> d, double maxRad, double minDens) {
        // Points are copied into a list so that array positions in inCluster and processed refer
        // to fixed indices.
        database = new ArrayList<T>();
        Iterator<T> iter = d.objectIterator();
        while (iter.hasNext()) {
            database.add(iter.next());
        }
        clusters = new ArrayList<Cluster<FeatureVector>>();
        maxRadius = maxRad;
        minDensity = minDens;
        dm = d.getDistanceMeasure();
    }

    /**
     * Constructor using a ArrayList of FeatureVectors given by the user.
     * 
     * @param d the objects to be clustered
     * @param maxRad the radius that is tolerated
     * @param minDens the density parameter
     */
    public TCluster(ArrayList<T> d, double maxRad, double minDens) {
        // The caller's list is used directly, and distances are always Euclidean here, whatever
        // the vectors' own measure.
        database = d;
        clusters = new ArrayList<Cluster<FeatureVector>>();
        maxRadius = maxRad;
        minDensity = minDens;
        dm = new EuclidianDistance();
    }

    /**
     * This method does the clustering. Once it is called the clusters are
     * accessible through getClusters()
     */
    public void cluster() {

        // keep track of objects that are assigned to a cluster
        int[] inCluster = new int[database.size()];
        // keep track of objects that have been processed (assigned or rejected)
        int[] processed = new int[database.size()];
        int count = 0;

        // get the PriorityQueue containing the minimum neighbouring point pairs
        PriorityQueue minPairs = getNewMinPairs(processed, 200);
        // while there are still not processed points
        while (nullValues(processed) != 0) {
            // The cluster number is printed before count is incremented; each call to nullValues
            // scans the whole array.
            System.out.println("Cluster: " + (count++) + " processed: "
                    + (database.size() - nullValues(processed)) + "/"
                    + database.size());

            // get the two unprocessed points with minimal mutual distance
            TCluster<T>.Tuple minPair = null;
            do {
                minPair = null;

                // if the minPairs queue is empty, we have to get a new one
                if (minPairs.isEmpty())
                    minPairs = getNewMinPairs(processed, 200);

                // check if the new queue is not empty
                if (minPairs.isEmpty())
                    // if it is, we break
                    break;

                // it's not, so get the next minimal point pair
                minPair = (Tuple) minPairs.removeFirst();
            }
            // if one of the points of the pair is already processed, the pair
            // is ignored
            while (processed[minPair.a] != 0 || processed[minPair.b] != 0);

            // if there are no more point pairs in the queue, we break
            if (minPair == null) {
                break;
            }

            // create a new cluster with the two points of the pair
            List<Integer> indexOfPoints = new ArrayList<Integer>();
            indexOfPoints.add(minPair.a);
            indexOfPoints.add(minPair.b);
            // change the processed field on the points
            processed[indexOfPoints.get(0)] = 1;
            processed[indexOfPoints.get(1)] = 1;
            // collect the two initial points
            ArrayList<FeatureVector> pointsInCluster = new ArrayList<FeatureVector>();
            pointsInCluster.add(database.get(indexOfPoints.get(0)));
            pointsInCluster.add(database.get(indexOfPoints.get(1)));

            // The midpoint of the pair lies at half their distance from both, e.g. points 6 apart
            // give a start radius of 3.
            double radius = dm.distance(pointsInCluster.get(0), pointsInCluster
                    .get(1)) / 2.0;
            // check if we already violate the radius constraint
            if (radius > maxRadius)
                break;

            // the initial two points can be set to belong to a cluster without
            // hesitating
            inCluster[indexOfPoints.get(0)] = 1;
            inCluster[indexOfPoints.get(1)] = 1;

            // create a new cluster center as the average of the two min points
            FeatureVector currentCenter = Miscellaneous.average(
                    pointsInCluster.get(0), pointsInCluster.get(1));

            // Growth stops once the radius reaches maxRadius, even when it is exactly equal.
            while (radius < maxRadius) {

                // cycle through the database and search for the point with
                // minimal distance to the center
                int bestPointIndex = -1;
                double minDist = Double.MAX_VALUE; // initialize with maximum
                // value possible, so we
                // ensure that the comparison with this value is always
                // successful
                for (int i = 0; i < database.size(); i++)
                    if (inCluster[i] != 1) { // check if the point isn't
                                                // already assigned to a
                        // cluster
                        T pointToInsert = database.get(i);
                        double dist = dm.distance(pointToInsert, currentCenter);
                        // The strict comparison keeps the lowest index among equally distant
                        // points.
                        if (dist < minDist) {
                            minDist = dist;
                            bestPointIndex = i;
                        }
                    }

                // if every point of the database has been assigned to a
                // cluster. Then there are not suitable points to add, so we
                // break
                if (bestPointIndex == -1)
                    break;

                // add the new point tentatively to the list of points
                pointsInCluster.add(database.get(bestPointIndex));
                double isIn = dm.distance(database.get(bestPointIndex),
                        currentCenter);
                // A point within the current radius is added without recomputing the ball, so
                // center and radius stay unchanged.
                if (isIn > radius) { // this means that a new point lies far away
                                        // from the
                    // center, so we calc a new SEB for the cluster -> new
                    // Cluster is set
                    SEB seb = SEBcomputation.getApproximateSEB(pointsInCluster,
                            0.01);
                    // test if the new radius violates the radius constraint
                    if (seb.radius > maxRadius) {
                        // The rejected point stays unassigned and unprocessed, so it can seed or
                        // join a later cluster.
                        pointsInCluster.remove(pointsInCluster.size() - 1);
                        break; // the radius constraint would be violated if the
                        // newly introduced point would be added, therefore we
                        // break
                    } else {
                        // if not, the cluster can be accepted
                        currentCenter = seb.center;
                        radius = seb.radius;
                    }

                }

                // now set this new point to be assigned to the cluster
                indexOfPoints.add(bestPointIndex);
                inCluster[bestPointIndex] = 1;
            }
            // All members are marked processed so the pair search and the pair filter skip them
            // from now on.
            for (Iterator<Integer> iterator = indexOfPoints.iterator(); iterator
                    .hasNext();) {
                int index = iterator.next();
                processed[index] = 1;
            }

            // create this new cluster and add it to the list of clusters
            clusters.add(new Cluster(pointsInCluster, currentCenter));
        }
        // test for points which have not been assigned yet and assign them to a
        // cluster
        for (int i = 0; i < inCluster.length; i++) {
            // Any point left unassigned becomes its own cluster, centered on itself.
            if (inCluster[i] == 0) {
                ArrayList<FeatureVector> dummy = new ArrayList<FeatureVector>();
                FeatureVector fv = database.get(i);
                dummy.add(fv);
                clusters.add(new Cluster(dummy, fv));
                inCluster[i] = 1;

            }

        }

    }

    /**
     * getClusters returns the clusters created by the cluster method. If the
     * cluster method has not been called yet, the list is empty
     * 
     * @return the clusters created by public void cluster()
     */
    @Override
    public List<Cluster<FeatureVector>> getClusters() {
        // The live list is returned; cluster() never clears it, so a second call appends a new set
        // of clusters.
        return clusters;
    }

    /**
     * Returns the number of entries in an array equal to zero
     * 
     * @param toTest the array to be tested
     * @return the number of zeros found in that array
     */
    private int nullValues(int[] toTest) {
        // Counts zeros, which cluster() uses as the number of unprocessed points.
        int count = 0;
        for (int i = 0; i < toTest.length; i++)
            if (toTest[i] == 0)
                count++;
        return count;
    }

    /**
     * Returns a PriorityQueue containing up to <number> Tuples of point
     * indices, prioritized by the distance between the two points.
     * 
     * @param processed marks the points that are already processed
     * @param number the maximum number of pairs
     * @return the queue of closest pairs
     */
    private PriorityQueue getNewMinPairs(int[] processed, int number) {
        System.out.println("Calculating new minPoints");
        PriorityQueue pq = new PriorityQueue(false, number);
        int i = 0;
        int j = 0;
        for (T obj1 : database) {
            if (processed[i] == 1) {
                i++;
                continue;
            }
            // The inner loop stops when j reaches i, so only pairs with j < i are queued: each
            // unordered pair appears once and a point is never paired with itself.
            for (T obj2 : database) {
                if (i == j) {
                    break;
                }
                if (processed[j] == 1) {
                    j++;
                    continue;
                }
                double dist = dm.distance(obj1, obj2);
                // At most number pairs are kept, so one scan costs O(n²) distance calls but yields
                // only a bounded batch.
                pq.addSecure(dist, new Tuple(i, j), number);
                j++;
            }
            j = 0;
            i++;
        }
        // The kept pairs are moved with their distances into a second queue, from which cluster()
        // takes them one at a time with removeFirst.
        PriorityQueue result = new PriorityQueue(number);
        while (!pq.isEmpty()) {
            double prio = pq.firstPriority();
            result.add(prio, pq.removeFirst());
        }
        return result;
    }

    /**
     * Small inner class that holds two point indices.
     */
    class Tuple {
        public int a;

        public int b;

        public Tuple(int a, int b) {
            this.a = a;
            this.b = b;
        }
    }
}
