/*
 * Performs canonical correlation analysis between two representations of the same objects, matched
 * by primary key, and projects both onto their most strongly correlated directions. The
 * constructor does all the work in order: dimensions from the first vector of each database,
 * per-feature means, covariance blocks via CalcCov, one eigen decomposition per side, the base
 * matrices w_x and w_y, and finally the transformed databases returned by
 * getReducedRepresentation. Only databases 0 and 1 enter the covariances and the projection.
 */
package dm.algorithms;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.util.Iterator;

public class CCA {

	/**
	 * Projected databases; only entries 0 and 1 are filled.
	 */
	Database[] targetData;

	/**
	 * Column k holds the eigenvector of the k-th eigenvalue taken from the queue, so w_x has
	 * dimensionality[0] rows and targetDim columns.
	 */
	Matrix w_x;
	Matrix w_y;

	double[][] mean;
	int[] dimensionality;

	Database[] data;

	public CCA(Database[] db) {
		this.data = db;

		//determine dimensionality of each representation
		int targetDim = Integer.MAX_VALUE;
		dimensionality = new int[db.length];
		int allDim = 0;
		for(int r=0; r<db.length; r++) {
			Iterator iter = db[r].objectIterator();
			FeatureVector v = null;
			if(iter.hasNext()) v = (FeatureVector) iter.next();
			// The length of the first vector is taken as the dimension of the whole
			// representation.
			dimensionality[r] = v.values.length;
			targetDim = Math.min(targetDim, dimensionality[r]);
			allDim += dimensionality[r];
			System.out.println("Rep "+r+" has "+dimensionality[r]+" Dimensionens!");
		}


		//      Mittelwerte der einzelnen Features berechnen:
		mean = new double[db.length][];
		for (int r=0; r<mean.length; r++) {
			mean[r] = new double[dimensionality[r]];
		}

		for(int r=0; r<db.length; r++) {
			Iterator iter = db[r].objectIterator();
			while(iter.hasNext()) {
				FeatureVector v = (FeatureVector) iter.next();
				for(int d=0; d < dimensionality[r]; d++) {
					mean[r][d] += v.values[d];
				}

			}
			for(int d=0; d < dimensionality[r]; d++) {
				mean[r][d] /= db[r].getCount();
			}
		}


		Matrix C_xx = CalcCov(0,0);
		System.out.println("C_XX");
		printMatrix(C_xx);
		C_xx = C_xx.inverse();
		Matrix C_yy = CalcCov(1,1);
		System.out.println("C_YY");
		printMatrix(C_yy);
		C_yy = C_yy.inverse();
		Matrix C_xy = CalcCov(0,1);
		Matrix C_yx = C_xy.transpose();

		// Cxx⁻¹·Cxy·Cyy⁻¹·Cyx: its eigenvalues are the squared canonical correlations and its
		// eigenvectors the directions on the x side.
		Matrix mixed = C_xx.times(C_xy).times(C_yy.times(C_yx));

		EigenvalueDecomposition base_x = mixed.eig();

		double[] r = base_x.getRealEigenvalues();
		PriorityQueue queue = new PriorityQueue(false, r.length);
		for(int x = 0; x < r.length; x++) {
			// Only eigenvalues above 0.5 are kept, that is canonical correlations above about
			// 0.71.
			if(r[x] > 0.5){
				queue.add(r[x], new Integer(x));
			}
		}
		
		// Example: dimensions 10 and 4 with three eigenvalues above 0.5 give targetDim 3.
		targetDim = Math.min(targetDim, queue.size());
		
		w_x = new Matrix(dimensionality[0], targetDim);
		Matrix eig = base_x.getV();
		int counter = 0;
		for(int x = 0; x < targetDim ; x++) {
			double eigW = queue.firstPriority();
			System.out.println("Eigenwert "+counter+" "+eigW);
			// The queue yields eigenvalue indices in its priority order; each index selects a
			// column of V, which is copied into the next column of w_x.
			int akt = ((Integer) queue.removeFirst()).intValue();
			for(int d = 0; d < dimensionality[0]; d++) {
				w_x.set(d, counter, eig.get(d, akt));
			}

			counter++;
		}

		// Same procedure for the y side with the blocks swapped; targetDim can shrink again here,
		// so w_y may have fewer columns than w_x.
		mixed = C_yy.times(C_yx).times(C_xx.times(C_xy));

		EigenvalueDecomposition base_y = mixed.eig();

		r = base_y.getRealEigenvalues();
		queue = new PriorityQueue(false, r.length);
		for(int x = 0; x < r.length; x++) {
			if(r[x] > 0.5){
				queue.add(r[x], new Integer(x));
			}
		}
		
		targetDim = Math.min(targetDim, queue.size());
		
		w_y = new Matrix(dimensionality[1], targetDim);
		eig = base_y.getV();
		counter = 0;
		for(int x = 0; x < targetDim; x++) {
			double eigW = queue.firstPriority();
			System.out.println("Eigenwert "+counter+" "+eigW);
			int akt = ((Integer) queue.removeFirst()).intValue();
			for(int d = 0; d < dimensionality[1]; d++) {
				w_y.set(d, counter, eig.get(d, akt));
			}

			counter++;
		}

		System.out.println("1st Rep "+w_x.getRowDimension()+" x "+w_x.getColumnDimension());
		System.out.println("2nd Rep"+w_y.getRowDimension()+" x "+w_y.getColumnDimension());
		
		
		System.out.println("After Normalization");
		System.out.println("1st Rep "+w_x.getRowDimension()+" x "+w_x.getColumnDimension());
		printMatrix(w_x);
		System.out.println("2nd Rep"+w_y.getRowDimension()+" x "+w_y.getColumnDimension());
		printMatrix(w_y);
		
		targetData = new Database[data.length];
		
		targetData[0] = transformDataset(data[0], w_x);
		targetData[1] = transformDataset(data[1], w_y);

	}

	/*
	 * normalize each column of a base to unit length
	 */
	private void normalizeBase(Matrix w){
		// Divides each column by its Euclidean length; an all-zero column becomes NaN.
		for(int c = 0; c < w.getColumnDimension(); c++){
			double sum = 0;
			for(int r = 0; r < w.getRowDimension(); r++){
				sum += (w.get(r, c)*w.get(r, c));
			}
			sum = Math.sqrt(sum);
			for(int r = 0; r < w.getRowDimension(); r++){
				w.set(r,c,w.get(r,c)/sum);
			}
		}
	}

	
	/**
	 * Each vector becomes a 1×d row that is multiplied by w (d×k) into a 1×k row, stored under the
	 * same key with the source distance measure.
	 */
	private Database transformDataset(Database database, Matrix w){
		SequDB result = new SequDB(database.getDistanceMeasure());

		Iterator iter = database.objectIterator();
		while(iter.hasNext()){
			FeatureVector oldVec = (FeatureVector) iter.next();
			Matrix old = transFVtoMat(oldVec);
			Matrix newVec = old.times(w);

			result.insert(mToFV(oldVec.getPrimaryKey(), newVec));
		}
		return result;


	}

	public Database[] getReducedRepresentation(){
		return targetData;
	}
	
	private DataObject mToFV(String primaryKey, Matrix newVec) {
		double[] val = new double[newVec.getColumnDimension()];
		for(int d = 0; d < val.length; d++) {
			// The product built in transformDataset has a single row, so only row 0 is read.
			val[d] = newVec.get(0, d);
		}
		return new FeatureVector(primaryKey, val);
	}


	private Matrix transFVtoMat(FeatureVector oldVec){
		Matrix result = new Matrix(1, oldVec.values.length);
		for(int d = 0; d < oldVec.values.length; d++) {
			result.set(0,d,oldVec.values[d]);
		}
		return result;
	}

	private void printMatrix(Matrix matrix){
		// Prints a copy of the matrix row by row, each entry followed by " |".
		double[][] p1 = matrix.getArrayCopy();

		for(int x = 0; x < p1.length; x++){
			String line = "";
			for(int y = 0; y < p1[x].length; y++){
				line += p1[x][y]+" |";
			} 
			System.out.println(line);
		}
	}

	/**
	 * Covariance block between representations i and j: sums the products of centered features
	 * over the keys of data[i], looks up the same key in data[j], then divides by the object count
	 * rather than count minus one.
	 */
	private Matrix CalcCov(int i, int j) {
		Matrix result = new Matrix(dimensionality[i], dimensionality[j]);

		Iterator iter = data[i].keyIterator();		
		int counter = 0;
		while(iter.hasNext()){		
			String key = (String) iter.next();
			FeatureVector v1 = (FeatureVector) data[i].getInstance(key);
			FeatureVector v2 = (FeatureVector) data[j].getInstance(key);

			for(int a = 0; a <dimensionality[i] ; a++) {
				for(int b = 0; b< dimensionality[j]; b++) {							
					double tmp = (v1.values[a] - mean[i][a]) * (v2.values[b] - mean[j][b]);
					result.set(a, b, tmp + result.get(a,b));
				}
			}
			counter++;
		}

		for(int a = 0; a < dimensionality[i]; a++) {
			for(int b = 0; b< dimensionality[j]; b++) {
				double tmp = result.get(a,b) / counter;
				// On the diagonal of an auto-covariance, adds 1e-9 so that a constant feature does
				// not leave a zero variance before the constructor inverts the matrix.
				if(i == j && a == b) {
					tmp += 0.000000001;
				}
				result.set(a, b, tmp);
			}
		}


		return result;
	}

}
