package ir.beldelix;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.lorronia.SiftFeatureVector;
import ir.beldelix.statistics.TieRank;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DataConverter {

    public static Database<MultiInstanceObject<SiftFeatureVector>>[] genericToSift(
            Database<MultiInstanceObject<FeatureVector>> miDB[]) {
        Database<MultiInstanceObject<SiftFeatureVector>>[] resultDB = new Database[miDB.length];
        for (int classNr = 0; classNr < miDB.length; classNr++) {
            Database<MultiInstanceObject<SiftFeatureVector>> classDB = new SequDB<MultiInstanceObject<SiftFeatureVector>>(
                    miDB[classNr].getDistanceMeasure());
            Iterator<MultiInstanceObject<FeatureVector>> miObjectIter = miDB[classNr].objectIterator();
            while (miObjectIter.hasNext()) {
                MultiInstanceObject<FeatureVector> mio = miObjectIter.next();
                String newKey = mio.getPrimaryKey().substring(mio.getPrimaryKey().indexOf(";") + 1);
                Vector<SiftFeatureVector> sifts = new Vector<SiftFeatureVector>();
                for (FeatureVector instance : mio.instances()) {
                    sifts.add(genericVectorToSiftVector(instance));
                }
                classDB.insert(new MultiInstanceObject<SiftFeatureVector>(sifts, newKey, classNr));
            }
            resultDB[classNr] = classDB;
            miDB[classNr] = null;
        }

        return resultDB;
    }

    public static SiftFeatureVector genericVectorToSiftVector(FeatureVector fv) {
        return genericVectorToSiftVector(fv, fv.getClassNr());
    }

    public static SiftFeatureVector genericVectorToSiftVector(FeatureVector fv, int classNr) {
        if (fv instanceof SiftFeatureVector) {
            throw new IllegalArgumentException("source vector is already a sift featurevector!");
        }

        if (fv.values.length < 132) {
            throw new IllegalArgumentException("Featurevector's data length must be >= 4+128 but was "
                    + fv.values.length + ". " + fv.toString());
        }

        double newValues[] = new double[128];
        System.arraycopy(fv.values, 4, newValues, 0, 128);
        return new SiftFeatureVector(fv.getPrimaryKey(), fv.getClassNr(), fv.values[0], fv.values[1], fv.values[2],
                fv.values[3], newValues);
    }

    /**
     * Calculates the ranks of the query object, treating objects with equal priority as ties.
     * Key <code>self</code> is excluded to prevent the query to get re-ranked by counting itself.
     *
     * @param q       sorted priority queue holding the "k" nearest neighbours to be examined and
     *                / or the whole sorted database.
     * @param self    the primary key of the query object, preventing the query itself to get
     *                re-ranked
     * @param classID the classID of the query object. used to find relevant elements (which
     *                share the same classID).
     * @return the tie ranks, or null if the queue holds objects that are no RankingObjects
     */
    public static <T extends PriorityObject> List<TieRank> getRanks_treatTies(UpdatablePriorityQueue<T> q, String self,
                                                                              int classID) {
        List<TieRank> ranks = new ArrayList<TieRank>();
        int hits = 0, misses = 0, total = 0;

        double previousKey = Double.MAX_VALUE;
        if (q.getOrder())
            previousKey = Double.MIN_VALUE;
        while (!q.isEmpty()) {
            try {
                RankingObject ro = (RankingObject) q.removeFirst();
                // Skip the query object, thus its key is equal to self
                if (self != null && ro.getKey().equals(self))
                    continue;
                // Distance of current element is different from previous one
                if (previousKey != ro.getPriority() && total != 0) {
                    // At least one relevant image within the previous tie
                    if (hits > 0)
                        ranks.add(new TieRank(total - ((hits + misses - 1) / 2.0), hits, misses));
                    // Discard previously counted hits and misses
                    hits = 0;
                    misses = 0;
                }
                previousKey = ro.getPriority();
                total++;
                // Relevant Image found
                if (ro.getClassNr() == classID) {
                    hits++;
                } else { // non-relevant image
                    misses++;
                }
            } catch (ClassCastException e) {
                System.err.println("warning: cannot get Ranking of non-rankingObject");
                return null;
            }

        }
        if (hits > 0) {
            ranks.add(new TieRank(total - ((hits + misses - 1) / 2.0), hits, misses));
        }
        return ranks;
    }

    /**
     * Calculates the ranks of the query object. Key <code>self</code> is excluded
     * to prevent the query to get re-ranked by counting itself.
     *
     * @param q       sorted priority queue holding the "k" nearest neighbours to be examined and
     *                / or the whole sorted database.
     * @param self    the primary key of the query object, preventing the query itself to get
     *                re-ranked
     * @param classID the classID of the query object. used to find relevant elements (which
     *                share the same classID).
     */
    public static <T extends RankingObject> int[] getRanks(UpdatablePriorityQueue<T> q, String self, int classID) {
        List<Integer> ranks = new ArrayList<Integer>(q.size());
        int total = 0;
        while (!q.isEmpty()) {
            RankingObject ro = q.removeFirst();
            // Skip the query object, thus its key is equal to self
            if (ro.getKey().equals(self))
                continue;
            total++;
            // Relevant Image found
            if (ro.getClassNr() == classID)
                ranks.add(total);
        }
        int ret[] = new int[ranks.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = ranks.get(i);
        return ret;
    }

    /**
     * Calculates the ranks of the query object. Key <code>self</code> is excluded
     * to prevent the query to get re-ranked by counting itself.
     *
     * @param ranking sorted list of all objects of the whole database.
     * @param self    the primary key of the query object, preventing it to get re-ranked.
     * @return null on error.
     */
    public static <T extends DataObject> int[] getRanks(List<T> ranking, String self, int classID) {
        List<Integer> ranks = new ArrayList<Integer>();
        int total = 0;
        for (T entry : ranking) {
            try {
                // Skip the query object, thus its key is equal to self
                if (!(self == null) && entry.getPrimaryKey().equalsIgnoreCase(self))
                    continue;
                // Increase counter (starting by 0) for current Object
                if (entry.getClassNr() == classID) {
                    total++;
                    ranks.add(total);
                } else {
                    total++;
                }
            } catch (ClassCastException e) {
                return null;
            }
        }
        int ret[] = new int[ranks.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = ranks.get(i);
        return ret;
    }

    public static List<TieRank> getRanks(PriorityQueue q, String self, int classID) {
        List<TieRank> ranks = new ArrayList<TieRank>();
        int hits = 0, misses = 0, total = 0;
        double previousKey = Double.MAX_VALUE;
        if (q.isAscending())
            previousKey = Double.NEGATIVE_INFINITY;
        while (!q.isEmpty()) {
            double currentKey = q.firstPriority();
            DataObject obj = (DataObject) q.removeFirst();
            // Skip the query object, thus its key is equal to self
            if (!(self == null) && obj.getPrimaryKey().equalsIgnoreCase(self))
                continue;
            // Distance of current element is different from previous one
            if (previousKey != currentKey && total != 0) {
                // At least one relevant image within the previous tie
                if (hits > 0) {
                    double rank = total - ((hits + misses - 1) / 2.0);
                    ranks.add(new TieRank(rank, hits, misses));
                }
                // Discard previously counted hits and misses
                hits = 0;
                misses = 0;
            }
            previousKey = currentKey;
            total++;
            // Relevant Image found
            if (obj.getClassNr() == classID) {
                hits++;
            } else { // non-relevant image
                misses++;
            }

        }
        if (hits > 0) {
            ranks.add(new TieRank(total - ((hits + misses - 1) / 2.0), hits, misses));
        }
        return ranks;
    }

    /**
     * Calculates the ranks of the query object for the given classid.
     * Key <code>self</code> is not excluded.
     */
    public static List<TieRank> getRanks(PriorityQueue q, int classID) {
        return getRanks(q, null, classID);
    }
}
