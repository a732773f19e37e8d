/*
 * Reduces feature vectors by principal component analysis. The list form of transform builds the
 * population covariance matrix, takes its eigen decomposition with Jama, and stores eigenvectors,
 * eigenvalues, target size and unit weights in fields. The single-vector methods project onto
 * those stored eigenvectors, reverse the coordinates and truncate, so a list transform or the
 * fitting constructor must run first. fold merges leading coordinates into one and reweights it,
 * and getDistanceMeasure turns the weights into a weighted Euclidean measure.
 */
package experiments.te.filter;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.WEuclidian;

import ir.beldelix.ArffWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PCA implements DataTransformator {

    Matrix eigenVectors;
    double[] eigenValues;
    int newDim;
    /**
     * Weight per output coordinate: all 1 after a list transform, then shortened and with its
     * first entry lowered by fold.
     */
    double[] dimensionWeight;

    public PCA() {
    }

    public PCA(ArrayList<FeatureVector> database, int dims) {
        transform(database, dims);
    }

    /**
     * dims must not exceed the input vector length, or subArray throws while copying the reduced
     * coordinates.
     */
    public ArrayList<FeatureVector> transform(ArrayList<FeatureVector> database, int dims) {
        dimensionWeight = new double[dims];
        for (int i = 0; i < dimensionWeight.length; i++) {
            dimensionWeight[i] = 1;
        }

        ArrayList<FeatureVector> transformed = new ArrayList<FeatureVector>();

        // Needs at least one vector, since the dimension is read from the first one.
        Matrix covarianceMatrix = new Matrix(getCovarianceMatrix(database));
        EigenvalueDecomposition evd = covarianceMatrix.eig();
        eigenVectors = evd.getV();

        eigenValues = evd.getRealEigenvalues();


        newDim = dims;

        for (int i = 0; i < database.size(); i++) {
            FeatureVector fv = database.get(i);
            transformed.add(this.transform(fv, dims));
        }
        return transformed;
    }

    public FeatureVector transformWithoutLoss(FeatureVector fv) {
        double[][] m = new double[1][fv.values.length];
        m[0] = fv.values;

        Matrix featureVector = new Matrix(m);
        Matrix transformed = featureVector.times(eigenVectors);

        return new FeatureVector(fv.getPrimaryKey(), reverse(transformed.getArray()[0]));
    }

    @Override
    public FeatureVector transform(FeatureVector fv) {
        return transform(fv, newDim);
    }

    public FeatureVector transform(FeatureVector fv, int dims) {
        double[][] m = new double[1][fv.values.length];
        // The row is replaced by the vector's own array, giving a 1×n matrix whose product with
        // the eigenvector columns is its coordinates along each eigenvector.
        m[0] = fv.values;

        Matrix featureVector = new Matrix(m);
        Matrix transformed = featureVector.times(eigenVectors);


        // reverse puts the coordinate of the last eigenvector column first, the same end
        // cummulativeInformation starts from; the first dims coordinates are then kept with the
        // class number.
        return new FeatureVector(fv.getPrimaryKey(), subArray(reverse(transformed.getArray()[0]), 0, dims), fv.getClassNr());
    }

    /**
     * With n input values, the first n−dims+1 are summed into slot 0 and the rest shift down; for
     * n=5, dims=3 values 0–2 sum into slot 0, value 3 goes to slot 1, value 4 to slot 2.
     */
    public ArrayList<FeatureVector> fold(ArrayList<FeatureVector> dat, int dims) {
        ArrayList<FeatureVector> folded = new ArrayList<FeatureVector>();
        for (FeatureVector fv : dat) {
            double[] newValues = new double[dims];
            for (int d = 0; d < fv.values.length; d++) {
                if (d < fv.values.length - dims + 1) {
                    newValues[0] += fv.values[d];
                } else {
                    newValues[d - (fv.values.length - dims)] = fv.values[d];
                }
            }
            folded.add(new FeatureVector(fv.getPrimaryKey(), newValues));
        }
        dimensionWeight = subArray(dimensionWeight, 0, dims);
        // Slot 0 holds a sum of n−dims+1 values, so its weight becomes their reciprocal, 1/3 in
        // the example above; the weights must already hold at least dims entries.
        dimensionWeight[0] = 1d / (dat.get(0).values.length - dims + 1);


        return folded;
    }

    public FeatureVector fold(FeatureVector fv, int dims) {
        ArrayList<FeatureVector> folded = new ArrayList<FeatureVector>();
        folded.add(fv);
        return this.fold(folded, dims).get(0);
    }

    private double[][] getCovarianceMatrix(ArrayList<FeatureVector> database) {
        int dimension = database.get(0).values.length;
        double expectation[] = new double[dimension];
        double covarianceMatrix[][] = new double[dimension][dimension];

        for (FeatureVector fv : database) {
            for (int d1 = 0; d1 < dimension; d1++) {
                expectation[d1] += fv.values[d1];

                for (int d2 = 0; d2 < dimension; d2++) {
                    covarianceMatrix[d1][d2] += fv.values[d1] * fv.values[d2];
                }
            }
        }
        for (int d = 0; d < dimension; d++) {
            expectation[d] /= database.size();
        }

        for (int d1 = 0; d1 < dimension; d1++) {
            for (int d2 = 0; d2 < dimension; d2++) {
                // Population covariance, E[xy] minus E[x]E[y], dividing by the vector count rather
                // than count minus one.
                covarianceMatrix[d1][d2] = covarianceMatrix[d1][d2] / database.size() - expectation[d1] * expectation[d2];
            }
        }
        return covarianceMatrix;
    }

    /**
     * Prints the running share of the eigenvalue total, starting from the last eigenvalue; for
     * eigenvalues {1, 3} it prints 0.75 for dim 1 and 1.0 for dim 2.
     */
    public void cummulativeInformation() {
        double sum = 0;
        for (int i = eigenValues.length - 1; i >= 0; i--) {
            sum += eigenValues[i];
        }
        double info = 0;
        for (int i = eigenValues.length - 1; i >= 0; i--) {
            info += eigenValues[i] / sum;
            System.out.println("dim " + (eigenValues.length - i) + ": " + info);
        }

    }

    private double[] subArray(double[] array, int s, int length) {
        double[] res = new double[length];
        System.arraycopy(array, s, res, 0, length);
        return res;
    }

    private double[] reverse(double[] array) {
        double[] res = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = array[array.length - i - 1];
        }
        return res;
    }

    public DistanceMeasure getDistanceMeasure() {
        return new WEuclidian(dimensionWeight);
    }

    public static void main(String[] args) throws Exception {
        String file = "../data/arff/caltech_5_of_each_class_o.arff";
        int dimension = 20;

        System.out.println("Read Database");


        Database db = DBLoader.uniteDBs(DBLoader.loadMIDataFromFile(new File(file), "class", "id", false));

        System.out.println("transforming");

        // Each instance of every multi-instance object becomes its own vector, keyed by the
        // object's key and keeping the instance's class number.
        Iterator<MultiInstanceObject> iter = db.objectIterator();
        ArrayList<FeatureVector> l = new ArrayList<FeatureVector>();
        while (iter.hasNext()) {
            MultiInstanceObject<FeatureVector> mio = iter.next();
            for (FeatureVector fv : mio.instances()) {
                l.add(new FeatureVector(mio.getPrimaryKey(), fv.values, fv.getClassNr()));
            }
        }

        DataTransformator dt = new PCA();
        ArrayList<FeatureVector> t = dt.transform(l, dimension);

        ((PCA) dt).cummulativeInformation();

        ArffWriter.wirteDBToArff(t, dimension, "../data/arff/caltech_5_pca.arff");
    }
}
