/*
 * Reduces feature vectors to fewer dimensions by repeatedly summing two dimensions into one and
 * recording each merge as a Tuple in foldPlan. transform(db, newDim) picks each pair by the
 * largest Pearson correlation from getCorrelationMatrix, while foldDatabase picks the two
 * dimensions of lowest variance; both apply fold to every vector and end by computing
 * per-dimension weights. transform(FeatureVector) replays foldPlan on a single vector, so it must
 * run after a database transform, and getDistanceMeasure hands the weights to WEuclidian.
 * foldDatabase reads database and newDimension, which only transform assigns here.
 */
package experiments.te.filter;

import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.WEuclidian;

import java.util.ArrayList;

/**
 * This class implement a new kind of dimension reduction. Given a new
 * dimensionality the similarity matrix is calculated. Than the two most
 * similar dimensions are folded into one by adding their values.
 *
 */
public class DimensionFolding implements DataTransformator {

    /**
     * Merges in the order made; each Tuple holds indices into the vector as it is at that step,
     * not original indices, with first < second.
     */
    ArrayList<Tuple> foldPlan = new ArrayList<Tuple>();
    int newDimension;
    ArrayList<FeatureVector> database;

    int oldDimension;
    double[] dimensionWeight = new double[newDimension];

    public DimensionFolding() {
        for (int i = 0; i < dimensionWeight.length; i++) {
            dimensionWeight[i] = 1;
        }
    }

    public ArrayList<FeatureVector> foldDatabase() {
        oldDimension = database.get(0).values.length;
        int dimension = oldDimension;
        int size = database.size();

        // statistic parameters
        double[] exp = new double[dimension];
        double[] var = new double[dimension];
        double[] exp_quad = new double[dimension];

        for (FeatureVector fv : database) {
            for (int d = 0; d < dimension; d++) {
                exp[d] += fv.values[d];
                exp_quad[d] += fv.values[d] * fv.values[d];
            }
        }
        for (int d = 0; d < dimension; d++) {
            exp[d] /= size;
            var[d] = (exp_quad[d] / size) - exp[d] * exp[d];
        }

        // foldedDB is the same list as database, so the input list's entries are replaced in
        // place, unlike transform, which works on a clone.
        ArrayList<FeatureVector> foldedDB = database;
        while (dimension > newDimension) {
            // find dimensions with lowest variance

            Tuple dimsToFold = minVarDimensions(var);
            foldPlan.add(dimsToFold);
            double ex = 0, ex_quad = 0;
            for (int i = 0; i < foldedDB.size(); i++) {
                FeatureVector fv = fold(foldedDB.get(i), dimsToFold);
                foldedDB.set(i, fv);

                ex += fv.values[dimsToFold.first];
                ex_quad += fv.values[dimsToFold.first] * fv.values[dimsToFold.first];
            }
            dimension--;
            // Recomputes the merged dimension's variance, then drops the entry at second so var
            // stays aligned with the shortened vectors.
            var[dimsToFold.first] = ex_quad / size - (ex / size) * (ex / size);

            double[] newVar = new double[var.length - 1];
            int newD = 0;
            for (int d = 0; d < var.length; d++) {
                if (d != dimsToFold.second) {
                    newVar[newD] = var[d];
                    newD++;
                }
            }
            var = newVar;
        }
        dimensionWeight = dimensionWeight();
        return foldedDB;
    }

    public ArrayList<FeatureVector> transform(ArrayList<FeatureVector> db, int newDim) {
        this.database = db;
        this.oldDimension = database.get(0).values.length;
        this.newDimension = newDim;

        int dimension = oldDimension;

        ArrayList<FeatureVector> foldedDB = (ArrayList<FeatureVector>) database.clone();
        ArrayList<Integer> foldedDims = new ArrayList<Integer>();


        double[][] correlationMatrix = getCorrelationMatrix(database);

        // Each pass consumes two original dimensions not folded before, so merged dimensions are
        // never folded again and a pair is found only while newDim is at least half of
        // oldDimension; otherwise maxI stays -1.
        while (dimension > newDimension) {
            // find dimensions with most correlation
            int maxI = -1, maxJ = -1;
            for (int i = 0; i < oldDimension; i++) {
                if (!foldedDims.contains(i)) {
                    for (int j = i + 1; j < oldDimension; j++) {
                        if (!foldedDims.contains(j)) {
                            // Keeps the pair with the largest correlation; NaN entries never
                            // compare greater, so one is kept only if it belongs to the first pair
                            // checked.
                            if (maxI < 0 || correlationMatrix[i][j] > correlationMatrix[maxI][maxJ]) {
                                maxI = i;
                                maxJ = j;
                            }
                        }
                    }
                }
            }
            foldedDims.add(maxI);
            foldedDims.add(maxJ);
            // map the original indices onto the already folded dimensions
            for (Tuple t : foldPlan) {
                if (t.second <= maxI) {
                    maxI--;
                }
                if (t.second <= maxJ) {
                    maxJ--;
                }
            }
            Tuple dimsToFold = new Tuple(maxI, maxJ);

            foldPlan.add(dimsToFold);
            for (int i = 0; i < foldedDB.size(); i++) {
                foldedDB.set(i, fold(foldedDB.get(i), dimsToFold));
            }
            dimension--;

        }
        dimensionWeight = dimensionWeight();
        return foldedDB;
    }

    /**
     * One pass keeps the two smallest variances; var [5, 1, 3, 0.5] yields d1 = 3, d2 = 1 and the
     * Tuple (1, 3), ordered so fold's first < second holds. With fewer than two entries d2 stays
     * -1.
     */
    private Tuple minVarDimensions(double[] var) {
        int d1 = -1, d2 = -1;
        double min1 = Double.MAX_VALUE, min2 = Double.MAX_VALUE;
        for (int d = 0; d < var.length; d++) {
            if (var[d] < min1) {
                d2 = d1;
                min2 = min1;

                d1 = d;
                min1 = var[d];
            } else if (var[d] < min2) {
                d2 = d;
                min2 = var[d];
            }
        }
        return new Tuple(Math.min(d1, d2), Math.max(d1, d2));
    }

    public FeatureVector transform(FeatureVector fv) {
        FeatureVector res = fv;
        for (Tuple dimsToFold : foldPlan) {
            res = fold(res, dimsToFold);
        }
        return res;
    }

    /**
     * Writes the sum at position first and skips position second, shifting later values down: [1,
     * 2, 3, 4] folded by (1, 3) gives [1, 6, 3]. Relies on first < second, since newD equals d up
     * to first.
     */
    private FeatureVector fold(FeatureVector fv, Tuple dimsToFold) {
        double[] newValues = new double[fv.values.length - 1];
        int newD = 0;
        for (int d = 0; d < fv.values.length; d++) {
            if (d == dimsToFold.first) {
                newValues[dimsToFold.first] = fv.values[dimsToFold.first] + fv.values[dimsToFold.second];
                newD++;
            } else if (d != dimsToFold.second) {
                newValues[newD] = fv.values[d];
                newD++;
            }
        }
        return new FeatureVector(fv.getPrimaryKey(), newValues);
    }

    /**
     * Replays foldPlan to count how many original dimensions each current dimension sums, and
     * returns the reciprocals: four dimensions with plan (1, 3) give counts [1, 2, 1] and weights
     * [1, 0.5, 1]. count.remove gets an int, so it removes by index.
     */
    private double[] dimensionWeight() {
        double[] dimWeight = new double[newDimension];
        ArrayList<Integer> count = new ArrayList<Integer>();
        for (int i = 0; i < this.oldDimension; i++) {
            count.add(1);
        }

        for (Tuple t : foldPlan) {
            count.set(t.first, count.get(t.first) + count.get(t.second));
            count.remove(t.second);
        }

        for (int i = 0; i < newDimension; i++) {
            dimWeight[i] = 1d / count.get(i);
        }
        return dimWeight;
    }

    public DistanceMeasure getDistanceMeasure() {
        return new WEuclidian(dimensionWeight);
    }

    class Tuple {

        public Tuple(int first, int second) {
            this.first = first;
            this.second = second;
        }
        public int first;
        public int second;
    }

    /**
     * Pearson correlation from single-pass sums: covariance E[xy] − E[x]E[y] divided by the
     * product of standard deviations, in O(n·d²) time.
     */
    public static double[][] getCorrelationMatrix(ArrayList<FeatureVector> database) {
        int dimension = database.get(0).values.length;
        double exp[] = new double[dimension];
        double exp_quad[] = new double[dimension];
        double var[] = new double[dimension];

        double[][] correlationMatrix = new double[dimension][dimension];

        for (FeatureVector fv : database) {
            for (int d1 = 0; d1 < dimension; d1++) {
                exp[d1] += fv.values[d1];
                exp_quad[d1] += fv.values[d1] * fv.values[d1];

                for (int d2 = 0; d2 < dimension; d2++) {
                    correlationMatrix[d1][d2] += fv.values[d1] * fv.values[d2];
                }
            }
        }
        for (int d = 0; d < dimension; d++) {
            exp[d] /= database.size();
            exp_quad[d] /= database.size();
            var[d] = exp_quad[d] - exp[d] * exp[d];
        }

        for (int d1 = 0; d1 < dimension; d1++) {
            for (int d2 = 0; d2 < dimension; d2++) {
                correlationMatrix[d1][d2] = correlationMatrix[d1][d2] / database.size() - exp[d1] * exp[d2];

                double div = Math.sqrt(var[d1]) * Math.sqrt(var[d2]);
                // A variance made slightly negative by rounding gives a NaN square root; div then
                // becomes 0, so that entry turns into an infinity or NaN, as does a pair involving
                // a constant dimension.
                if (Double.isNaN(div)) {
                    div = 0;
                }
                correlationMatrix[d1][d2] /= div;

            }
        }
        return correlationMatrix;
    }
}
