/*
 * Counts how many distance calculations two pruning strategies would need for k-nearest-neighbour
 * search, and compares them with a sequential scan. pruningTest takes disjoint slices of one
 * loaded dataset through getData. For each query vector it ranks every database vector by
 * Euclidean distance. A plain distance bound then prunes the tail of that ranking. An angle-based
 * test, canBePruned, prunes further, with getMinAngle deciding which surviving vectors become
 * pruning references. Each object read is charged pageSize calculations, and the totals are
 * printed as counts and ratios.
 */
package ir.Seldenex.cluster;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestClass {
    /**
     * Number of source objects getData has already handed out; because it is static, successive
     * getData calls return consecutive, non-overlapping slices.
     */
    public static int fvCounter = 0;

    public static void main(String[] args) throws Exception {
        int dimension=60;

        // With dimension 60 this is ceil(7.746/11.314*180) = ceil(123.24) = 124, so pruningTest
        // receives radius 184.
        double radius= Math.ceil(Math.sqrt(dimension)/Math.sqrt(128)*180);
        pruningTest(dimension,2000,100,radius+60,1,100,2.199114857512855);
    }

    public static void pruningTest(int dimension, int instancesInDB, int queryInstances, double radius, int k, int pageSize, double minAngle) throws Exception {
        System.out.println("Reading input data");
        File dbFile = new File("../data/arff/caltech_5_of_each_class_o.arff");
        Database dbAll = DBLoader.uniteDBs(DBLoader.resolveDB(DBLoader.loadMIDataFromFile(dbFile, "class", "id", false)));
        List<FeatureVector> db = getData(instancesInDB, dimension, dbAll);
        // This call resumes where the previous getData call stopped, so the query vectors come
        // from the objects after the database slice.
        List<FeatureVector> queryDB = getData(queryInstances, dimension, dbAll);
        DistanceMeasure<FeatureVector> dm1 = new EuclidianDistance<FeatureVector>();
        int prunedByMaxDist=0,prunedByCosPrun=0,distCalcMaxDistPruning=0,distCalcCosPruning=0;
        double averageCandidates=0;
        System.out.println("PruningTest");

        for (int qfv = 0; qfv < queryDB.size(); qfv++) {
            PriorityQueue pq1 = new PriorityQueue();
            int dbfv;

            for (dbfv = 0; dbfv < db.size(); dbfv++) {
                // Each database vector's distance to the query is charged once to both strategies
                // as the cost of ranking it.
                pq1.add(dm1.distance(db.get(dbfv), queryDB.get(qfv)), db.get(dbfv));
                distCalcMaxDistPruning++;
                distCalcCosPruning++;
            }

            // pq2 keeps the full ranking for the angle-based pass, since the loops below empty
            // pq1.
            PriorityQueue pq2 = pq1.copy();
            double pruningDist = Double.MAX_VALUE;
            // After k removals pruningDist is the k-th entry's priority plus twice the radius;
            // e.g. k=1, first entry at 50, radius 184 gives 418.
            for (int i = 0; i < k && !pq1.isEmpty(); i++) {
                pruningDist = pq1.firstPriority() + 2 * radius;
                pq1.removeFirst();
            }

            while (!pq1.isEmpty()) {
                double dist = pq1.firstPriority();
                pq1.removeFirst();
                // Entries are taken in queue order, so the first one over the bound is counted as
                // pruned together with every entry still queued; each entry before it is charged a
                // full page.
                if (dist > pruningDist) {
                    prunedByMaxDist += pq1.size()+1;
                    break;
                }
                distCalcMaxDistPruning += pageSize;
            }

            ArrayList<FeatureVector> candidates = new ArrayList<FeatureVector>();
            // The first ranked entry is always kept as a candidate and seeds the reference set for
            // angle pruning; it is never charged pageSize.
            candidates.add((FeatureVector) pq2.removeFirst());
            ArrayList<FeatureVector> pruningElements = new ArrayList<FeatureVector>();
            pruningElements.add((FeatureVector) candidates.get(0));

            while (!pq2.isEmpty()) {
                boolean gotPruned = false;
                double dist = pq2.firstPriority();
                // Entries beyond the distance bound count as pruned without any angle test,
                // because the reference loop breaks on its first pass.
                if (dist > pruningDist) {
                    gotPruned=true;
                }
                FeatureVector fv = (FeatureVector) pq2.removeFirst();
                averageCandidates += pruningElements.size();
                int betterCandidates=0;
                for (FeatureVector pruningElement : pruningElements) {
                    if(gotPruned)break;
                    // fv is pruned once k references are at least as close as fv to every tested
                    // point within radius of the query; each test is charged one calculation.
                    if(canBePruned(fv,pruningElement,queryDB.get(qfv),radius)){
                        betterCandidates++;
                    }
                    distCalcCosPruning++;
                    if(betterCandidates>=k)
                        gotPruned=true;
                }
                if(gotPruned){
                    prunedByCosPrun++;
                }
                else{
                    candidates.add(fv);
                    distCalcCosPruning+=pageSize;
                    // A surviving vector costs a page, and becomes a new reference only if its
                    // angle at the query to its nearest reference exceeds minAngle.
                    double angle = getMinAngle(fv,pruningElements,queryDB.get(qfv));
                    if(angle>minAngle)
                        pruningElements.add(fv);
                    distCalcCosPruning+=pruningElements.size()-1;
                }
            }

        }
        // The baseline charges a full page for every query–database pair: 2000*100*100 =
        // 20,000,000 with main's values.
        int seqScanCalc=instancesInDB*queryInstances*pageSize;
        System.out.println("Query-Clusters: "+queryInstances+" DB-FeatureVectors: "+instancesInDB + " k: "+k+" Dimension: "+dimension+" radius: "+radius+" pageSize:"+pageSize);
        System.out.println("Sequential Scan: "+seqScanCalc);
        System.out.println("Normal Pruned: "+prunedByMaxDist+" = "+(double)(100*prunedByMaxDist)/(instancesInDB*queryInstances)+" DistCalc: "+distCalcMaxDistPruning+" Percentage: "+((double)distCalcMaxDistPruning)/(seqScanCalc));
        System.out.println("Better Pruned: "+prunedByCosPrun+" = "+(double)(100*prunedByCosPrun)/(instancesInDB*queryInstances)+" DistCalc: "+distCalcCosPruning+" Percentage: "+((double)distCalcCosPruning)/(seqScanCalc));
        // averageCandidates summed the reference-set size at each examined entry, here averaged
        // over all query–database pairs.
        System.out.println("Average Candidates: "+(double)(averageCandidates)/(instancesInDB*queryInstances));
    }

    // Checks at both extreme angles whether candidate stays closer than fv for any point within radius of center
    public static boolean canBePruned(FeatureVector fv,FeatureVector candidate,FeatureVector center,double radius){
        DistanceMeasure<FeatureVector> dm1 = new EuclidianDistance<FeatureVector>();
        double candidateDist=dm1.distance(candidate,center);
        double fvDist=dm1.distance(fv, center);
        double fvCaDist=dm1.distance(fv,candidate);
        // Law of cosines gives delta, the angle at center between candidate and fv.
        double delta=Math.acos((fvCaDist*fvCaDist-fvDist*fvDist-candidateDist*candidateDist)/(-2*fvDist*candidateDist));
        // Only points on a circle of the given radius around center, in the plane of the three
        // vectors, are tested. The difference of their squared distances to candidate and fv is a
        // sinusoid in alpha, whose extremes lie where tan(alpha) equals temp, at alpha and
        // alpha+PI.
        double temp=-(fvDist*Math.sin(delta)/(candidateDist-fvDist*Math.cos(delta)));
        double alpha=Math.atan(temp);
        // d1 and d2 are the squared distances from that point to candidate and to fv, each minus
        // radius squared, which cancels in the comparison.
        double d1=candidateDist*candidateDist-2*candidateDist*radius*Math.cos(alpha);
        double d2=fvDist*fvDist-2*fvDist*radius*Math.cos(alpha-delta);
        // If fv is strictly closer at either extreme, it beats candidate somewhere on the circle;
        // ties leave fv prunable.
        if(d2<d1)
            return false;
        alpha=alpha+Math.PI;
        d1=candidateDist*candidateDist-2*candidateDist*radius*Math.cos(alpha);
        d2=fvDist*fvDist-2*fvDist*radius*Math.cos(alpha-delta);
        if(d2<d1)
            return false;
        return true;
    }

    public static List<FeatureVector> getData(int number, int dimension, Database db) {
        ArrayList<FeatureVector> result = new ArrayList<FeatureVector>();
        Iterator<FeatureVector> iter = db.objectIterator();
        // Skips the objects that earlier calls already consumed.
        for (int i = 0; iter.hasNext() && i < fvCounter; i++)
            iter.next();
        for (int i = 0; iter.hasNext()
                && i < number
                ; i++) {
            FeatureVector fv = iter.next();
            fvCounter++;
            double[] newValues = new double[dimension];
            // Keeps only the first dimension values; each source vector needs at least that many,
            // or arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(fv.values, 0, newValues, 0, dimension);
            FeatureVector newFv = new FeatureVector(fv.getPrimaryKey(), newValues);
            result.add(newFv);
        }
        // May hold fewer than number vectors if the source runs out.
        return result;
    }

    // Angle at center between fv and its nearest candidate
    public static double getMinAngle(FeatureVector fv, List<FeatureVector> candidates, FeatureVector center){
        double minDist=Double.MAX_VALUE;
        FeatureVector nearestCandidate=null;
        // The nearest reference is chosen by direct distance to fv, not by angle, so the returned
        // angle need not be the smallest over all references; the caller always passes at least
        // one reference.
        for (FeatureVector candidate : candidates) {
            double betweenDist = (new EuclidianDistance<FeatureVector>()).distance(candidate,fv);
            if(betweenDist<minDist){
                minDist=betweenDist;
                nearestCandidate=candidate;
            }
        }
        double centerCandidateDist=(new EuclidianDistance<FeatureVector>()).distance(nearestCandidate,center);
        double centerFvDist=(new EuclidianDistance<FeatureVector>()).distance(fv,center);
        // Result is in radians, between 0 and PI.
        return Math.acos((minDist*minDist-centerFvDist*centerFvDist-centerCandidateDist*centerCandidateDist)/(-2*centerFvDist*centerCandidateDist));
    }
}
