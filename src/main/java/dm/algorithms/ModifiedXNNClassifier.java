package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;

import java.util.Set;

/**
 * A modification of the KNN classifier, using xNN rule: k is the max num. of
 * neighbors to consider, but only those classes are returned that have at least
 * minNumMatches hits. If not such a class exists, return the class occurring
 * first in the ranked list of neighbors. It learns a simple model like the
 * KNNClassfier.
 */
@SuppressWarnings("unchecked")
public class ModifiedXNNClassifier<T extends DataObject> extends
        KNNClassifier<T> {

    private int minNumMatches = 2;

    public ModifiedXNNClassifier(Database<T> db, int k) {
        super(db, k);
    }

    public ModifiedXNNClassifier(Database<T> db, int k, int minNumMatches) {
        this(db, k);
        this.minNumMatches = minNumMatches;
    }

    @Override
    public int classify(T o, Set<String> excludeSet) {
        double[] numHits = new double[db.getNumClasses()];
        db.reset();
        int numAccepted = 0; // the number of accepted objects
        DistanceMeasure<T> saveDM = null;
        if (dm_2 != null) {
            saveDM = db.getDistanceMeasure();
            db.setDistanceMeasure((DistanceMeasure<T>) dm_2);
        }
        double[] distances = { Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY };
        int winnerClass = -1;
        int firstClass = -1;
        T t;
        while (numAccepted < k
                && ((t = db.getNext(o, Double.MAX_VALUE, distances)) != null)) {
            if (excludeSet != null && excludeSet.contains(t.getPrimaryKey())) {
                continue;
            }
            numAccepted++;
            if (firstClass == -1) {
                firstClass = t.getClassNr();
            }
            int tempClassIndex = class2Index.get(t.getClassNr()).intValue();
            numHits[tempClassIndex] += 1.0;
            if (numHits[tempClassIndex] == minNumMatches) {
                winnerClass = classes[tempClassIndex];
                certainty = 1.0 / numAccepted;
                break;
            }
        }
        if (saveDM != null) {
            db.setDistanceMeasure(saveDM);
        }
        if (winnerClass == -1) { // no class got enough hits -> return first
                                 // class
            winnerClass = firstClass;
            certainty = 1.0 / (k + 1); // low certainty if none matched
            assert (winnerClass != -1);
        }
        return winnerClass;
    }

    @Override
    public int classify(T o) {
        return classify(o, null);
    }

    @Override
    public double[] getDistribution(T o) {
        return getDistribution(o, null);
    }

    /**
     * get the number of hits per class among the k nearest neighbors. This
     * differs from the KNNClassifier, since only k ints are distributed over
     * the classes, not k doubles.
     * 
     * Classes, for which no objects are in the training db, will not be
     * contained in the result, i.e., result.length means the number of training
     * classes.
     * 
     * @param o the object to classify
     * @param excludeSet primary keys of objects to skip, may be null
     * @return the hit counts per class index
     */
    @Override
    public double[] getDistribution(T o, Set<String> excludeSet) {
        double[] numHits = new double[db.getNumClasses()];
        db.reset();
        int numAccepted = 0; // the number of accepted objects
        DistanceMeasure<T> saveDM = null;
        if (dm_2 != null) {
            saveDM = db.getDistanceMeasure();
            db.setDistanceMeasure((DistanceMeasure<T>) dm_2);
        }
        T t;
        while (numAccepted < k
                && ((t = db.getNext(o, Double.MAX_VALUE, null)) != null)) {
            if (excludeSet != null && excludeSet.contains(t.getPrimaryKey())) {
                continue;
            }
            numHits[class2Index.get(t.getClassNr())]++;
            numAccepted++;
        }
        if (saveDM != null) {
            db.setDistanceMeasure(saveDM);
        }
        if (numAccepted < k) {
            throw new IllegalArgumentException("Only " + numAccepted
                    + " objects included in DB of size" + db.getCount()
                    + " (k=" + k + ")");
        }
        return numHits;
    }

}
