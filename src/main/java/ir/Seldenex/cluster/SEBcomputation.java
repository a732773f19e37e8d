/*
 * Extracts SIFT descriptors from one image and clusters them with k-means into 400 groups. For
 * each cluster of two or more points, it compares the radius around the k-means centroid with the
 * radius of an approximate smallest enclosing ball, then prints the mean ratio. getApproximateSEB
 * and getRadius take plain FeatureVector lists, so convert widens each cluster list before those
 * calls.
 */
package ir.Seldenex.cluster;

import dm.algorithms.KMeansVrianceMinim;
import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.sift.SiftUtils;
import ir.beldelix.Miscellaneous;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class SEBcomputation {

    public static void main(String[] args) throws Exception {
        int k = 400;

        String img = "../data/conf_data/white_house/IMG_0872.JPG";

        SiftUtils su = new SiftUtils("./SiftWin32.exe");

        ArrayList<SiftFeatureVector> list = su.extract(ImageIO.read(new File(
                img)));

        Database<SiftFeatureVector> imgDB = new SequDB<SiftFeatureVector>(
                new EuclidianDistance());

        // Primary keys are the descriptor's index in extraction order.
        for (int key = 0; key < list.size(); key++) {
            SiftFeatureVector sfv = list.get(key);
            sfv.setPrimaryKey(Integer.toString(key));
            imgDB.insert(sfv);
        }

        System.out.println("Clustering (DB)");
        KMeansVrianceMinim<SiftFeatureVector> kMeans = new KMeansVrianceMinim<SiftFeatureVector>(
                imgDB, k, new EuclidianDistance<SiftFeatureVector>());

        kMeans.cluster();

        List<? extends List<SiftFeatureVector>> dbCluster = kMeans.getClusters();
        DataObject[] dbClusterCenters = kMeans.getCentroids();

        System.out.println("Jetzt vergleichen");

        double ratio = 0;
        int count = 0;

        for (int cl = 0; cl < dbCluster.size(); cl++) {
            List<SiftFeatureVector> clusterPoints = dbCluster.get(cl);
            // Only clusters with two or more points are compared and counted toward the mean.
            if (clusterPoints.size() > 1) {
                count++;
                double clusterRadius = getRadius(convert(clusterPoints),
                        (FeatureVector) dbClusterCenters[cl]);
                SEB betterBound = getApproximateSEB(convert(clusterPoints), 0.01);
                System.out.println("K-Means: " + clusterRadius + " ASEB: "
                        + betterBound.radius + " clusterSize: "
                        + clusterPoints.size());
                // A ratio below 1 means the approximate ball is tighter than the ball around the
                // k-means centroid.
                ratio += betterBound.radius / clusterRadius;
            }
        }

        // If no cluster qualified, count is 0 and this double division prints NaN.
        System.out.println(ratio / count);

    }

    /**
     * Approximates the smallest enclosing ball by repeatedly moving the center
     * towards the farthest point.
     */
    public static SEB getApproximateSEB(List<FeatureVector> points,
            double epsilon) {
        ArrayList<FeatureVector> centerSequence = new ArrayList<FeatureVector>();
        // The sequence starts at the first point, so an empty list throws here.
        centerSequence.add(points.get(0));

        // With epsilon 0.01 the bound 1/epsilon² allows about 10,000 iterations, each scanning
        // every point, so the cost grows with the point count divided by epsilon squared.
        for (int i = 1; i <= 1 / (epsilon * epsilon); i++) {

            FeatureVector q = null;
            double maxDist = 0;

            for (FeatureVector fv : points) {
                double dist = (new EuclidianDistance<FeatureVector>()).distance(
                        fv, centerSequence.get(i - 1));
                // Because maxDist starts at 0 and the test is >=, q is always set for a non-empty
                // list, and on ties the later point wins.
                if (dist >= maxDist) {
                    maxDist = dist;
                    q = fv;
                }
            }

            // Adds (q minus the previous center) scaled by 1/i to the previous center, so the step
            // shrinks as i grows; at i = 1 the scale is 1.
            centerSequence.add(Miscellaneous.plus(centerSequence.get(i - 1),
                    Miscellaneous.scalar(Miscellaneous.minus(q, centerSequence
                            .get(i - 1)), 1 / (double) i)));
        }

        // Only the final center is kept, and the radius is measured over all points rather than
        // taken from the iteration.
        FeatureVector center = centerSequence.get(centerSequence.size() - 1);
        return new SEB(center, getRadius(points, center));
    }

    /**
     * Builds a new list because a List<SiftFeatureVector> cannot be passed where a
     * List<FeatureVector> is required.
     */
    public static List<FeatureVector> convert(List<SiftFeatureVector> scheiss) {
        ArrayList<FeatureVector> result = new ArrayList<FeatureVector>();
        for (FeatureVector fv : scheiss)
            result.add(fv);
        return result;
    }

    public static double getRadius(List<FeatureVector> points,
            FeatureVector center) {
        // Starting at 0 means an empty list yields radius 0.
        double maxDist = 0;
        for (FeatureVector fv : points) {
            maxDist = Math.max(maxDist, (new EuclidianDistance()).distance(fv,
                    center));
        }
        return maxDist;
    }

}
