package ir.Seldenex.cluster;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;

import ir.talnovel.PartDist;
import ir.brarezo.RankingView;
import ir.beldelix.DataConverter;
import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;
import ir.beldelix.statistics.StatisticalQueryResult;
import ir.beldelix.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * This is the implementation of the (high quality) ranking mechanism for MIOs.
 * It is based on a self-learning approach. If the first x (user decidable)
 * objects are matching, everything else will be accepted automatically since
 * the probability for two instances (first x + 1) in the multi-instance are
 * matching becomes very high AND the probability that they belong to different
 * classes becomes high (=> then it is an advantage if they match!)!
 * 
 */
public class MISelfEnergizingRanking {

    /** the query object. */
    MultiInstanceObject queryObject;

    /** the mi-database storing the multi-instance objects. */
    Database miDB;

    /** the resulting ranking. */
    UpdatablePriorityQueue<RankingObject> resultRanking;

    /**
     * Initialises the ranking.
     * 
     * @param queryObject the query object.
     * @param miDB the mi-database storing the multiinstance objects.
     */
    public MISelfEnergizingRanking(MultiInstanceObject queryObject,
            Database miDB) {
        this.queryObject = queryObject;
        this.miDB = miDB;
        resultRanking = new UpdatablePriorityQueue<RankingObject>(true);
    }

    /**
     * Calculates the local ranking.
     * 
     * @return the ranking.
     */
    public UpdatablePriorityQueue<RankingObject> getRanking() {
        // TODO: Make parameter !!
        int top = 10;

        UpdatablePriorityQueue<MiRankingObject> firstRanking = getLocalRanking(queryObject);
        boolean show = false;

        int i = 0;

        while (!firstRanking.isEmpty() && i < top) {
            MiRankingObject t = firstRanking.removeFirst();

            resultRanking.insertAdditive(new RankingObject(t.getKey(), 2 * t
                    .getPriority(), t.getClassNr()));

            MultiInstanceObject newQuery = t.getMIObject();

            UpdatablePriorityQueue<MiRankingObject> innerRanking = getLocalRanking(newQuery);

            int j = 0;
            while (!innerRanking.isEmpty()) {
                MiRankingObject inner = innerRanking.removeFirst();
                resultRanking.insertAdditive(new RankingObject(inner.getKey(),
                        inner.getPriority(), inner.getClassNr()));
                j++;
            }
            i++;
        }

        if (show) {
            new RankingView("../data/101_ObjectCategories/", queryObject
                    .getPrimaryKey(), resultRanking.duplicate(), 200);
        }

        return resultRanking;
    }

    /**
     * Calculates the local ranking.
     * 
     * @return the ranking.
     */
    public UpdatablePriorityQueue<RankingObject> getRanking2() {
        // TODO: Make parameter !!
        int top = 10;

        UpdatablePriorityQueue<MiRankingObject> firstRanking = getLocalRanking(queryObject);
        boolean show = false;

        new RankingView("../data/101_ObjectCategories/", queryObject
                .getPrimaryKey(), firstRanking.duplicate(), 200);

        int i = 0;

        while (!firstRanking.isEmpty()) {
            MiRankingObject t = firstRanking.removeFirst();

            resultRanking.insertAdditive(new RankingObject(t.getKey(), i, t
                    .getClassNr()));

            MultiInstanceObject newQuery = t.getMIObject();

            UpdatablePriorityQueue<MiRankingObject> innerRanking = getLocalRanking(newQuery);

            int j = 0;
            while (!innerRanking.isEmpty()) {
                MiRankingObject inner = innerRanking.removeFirst();

                if (inner.getKey().equalsIgnoreCase(queryObject.getPrimaryKey())) {
                    resultRanking.insertAdditive(new RankingObject(newQuery
                            .getPrimaryKey(), j, inner.getClassNr()));
                }

                j++;
            }
            i++;
        }

        new RankingView("../data/101_ObjectCategories/", queryObject
                .getPrimaryKey(), resultRanking.duplicate(), 200);

        return resultRanking;
    }

    /**
     * Calculates the distance ranking of all database objects for a query.
     * 
     * @param query the query object.
     * @return the ranking.
     */
    private UpdatablePriorityQueue<MiRankingObject> getLocalRanking(
            MultiInstanceObject query) {
        DistanceMeasure<MultiInstanceObject> distanceM = miDB
                .getDistanceMeasure();
        Iterator mioIterator = miDB.objectIterator();
        UpdatablePriorityQueue<MiRankingObject> ranking = new UpdatablePriorityQueue<MiRankingObject>(
                true);

        while (mioIterator.hasNext()) {
            MultiInstanceObject dbmio = (MultiInstanceObject) mioIterator
                    .next();
            ranking.insertIfBetter(new MiRankingObject(dbmio, distanceM
                    .distance(query, dbmio)));
        }
        return ranking;
    }

    /**
     * 
     * The ranking object for MIO search.
     * 
     */
    class MiRankingObject extends RankingObject {

        /** the multiinstance object. */
        MultiInstanceObject mio;

        /**
         * Creates a new ranking object.
         * 
         * @param mio the multiinstance object.
         * @param value the distance.
         */
        public MiRankingObject(MultiInstanceObject mio, double value) {
            super(mio.getPrimaryKey(), value, mio.getClassNr());
            this.mio = mio;
        }

        /**
         * Returns the multiinstance object.
         * 
         * @return the multiinstance.
         */
        public MultiInstanceObject getMIObject() {
            return mio;
        }
    }

    /**
     * Returns the size of a class.
     * 
     * @param classNr the class number.
     * @param r the ranking.
     * @return the number.
     */
    private static int getClassSize(int classNr,
            UpdatablePriorityQueue<MiRankingObject> r) {
        int count = 0;
        while (!r.isEmpty()) {
            MiRankingObject m = r.removeFirst();
            if (m.getClassNr() == classNr) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the size of a class.
     * 
     * @param classNr the class number.
     * @param db the db.
     * @return the number.
     */
    private static int getClassSize(int classNr, Database db) {
        int count = 0;
        Iterator iter = db.objectIterator();
        while (iter.hasNext()) {
            MultiInstanceObject m = (MultiInstanceObject) iter.next();
            if (m.getClassNr() == classNr) {
                count++;
            }
        }
        return count;
    }

    public static void main(String[] args) throws Exception {
        Database cdb = DBLoader.uniteDBs(DBLoader.loadMIDataFromFile(new File(
                "../data/arff/easy_caltech.arff"), "class", "id", false));
        cdb.setDistanceMeasure(new PartDist(150.0));

        double[] recallSteps = new double[] { 0.25, 0.5, 0.75, 1 };
        int[] num = new int[recallSteps.length];
        double[] precision = new double[recallSteps.length];

        int objectCounter = 0;
        Iterator iter = cdb.objectIterator();
        while (iter.hasNext()) {
            System.out.println("Processing Object " + (objectCounter++));
            MultiInstanceObject query = (MultiInstanceObject) iter.next();
            if (getClassSize(query.getClassNr(), cdb) > 1) {

                MISelfEnergizingRanking ser = new MISelfEnergizingRanking(
                        query, cdb);
                Statistics stats = new Statistics();
                ArrayList<StatisticalQueryResult.PRTuple> localRecallPrecisionGraph = new StatisticalQueryResult(
                        query.getPrimaryKey(), recallSteps).calcHitArray(DataConverter.getRanks(
                        ser.getRanking(), query.getPrimaryKey(), query.getClassNr())).pRFixBins;
                for (int i = 0; i < recallSteps.length; i++) {
                    if (localRecallPrecisionGraph.get(i).precision > 0) {
                        precision[i] += localRecallPrecisionGraph.get(i).precision;
                        num[i]++;
                    }
                }
            }
        }

        for (int i = 0; i < recallSteps.length; i++) {
            if (num[i] > 0) {
                precision[i] /= (double) num[i];
            }
        }

        for (int r = 0; r < recallSteps.length; r++) {
            System.out.println(recallSteps[r] + " ; " + precision[r]);
        }

    }
}
