package dm.data;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.Iterator;
import java.util.Random;

/**
 * this class generates different Datasets.
 * - simple: a n dimensional space is divided into x parts, within the parts
 *   points are created randomly if dimension i is smaller than r
 *   such that the classes are seperated
 */

public class Generator {

    /**
     * tries to create n DataSets with m objects in a d dimensional space
     * everyone of the DataSets represents a class so that when this class is
     * assigned to the DataObjects it becomes trivial.
     * The classes are seperated by parallel lines of the form
     *    x_i = j * 1/n for i=1..d-1 and j=1..n-1
     * the values for the first d-1 parameters are chosen according to the
     * steinhaus-teilungs-problem
     */

    public static Database[] generate(int n, int m, int d) {

	int i,k,numberOfClass;
	
	SequDB[] r = new SequDB[n];
	Database[] result = r;
	
	for (i=0;i<n;i++) {
	    result[i] = new SequDB<FeatureVector>(new EuclidianDistance());
	}
	
	double intervalSize = 1.0 / n; //how large is one interval
	double epsilon = intervalSize / 4.0;
	int simDims = 1;
	
	for (i=0;i<m;i++) { // make m objects

	    numberOfClass = (int) (Math.random() * n);
	    double[] vals = new double[d];
	    for (k=0; k<simDims;k++) {
		vals[k] = Math.random() / n * 1.10 - intervalSize * 0.05
		    + numberOfClass * intervalSize;
		// the class value for the first simDims dimensions is
		// predefined
		
	    }
	    for (k=simDims; k<d; k++) {
		vals[k] = Math.random();
		// the value for the rest is choosen randomly
	    }
	    String key = "id:" + i;
		FeatureVector v = new FeatureVector(key, vals);

	    result[numberOfClass].insert(v);
		
	}
	
	return result;

    }

    /**
     * this is a generator in which simDims=2 and in which the points in each
     * class lies with a random variable of deviation $error around a line
     * specified by $params[class][0] (slope) and $params[class][1] (intercept)
     * needs to specify number of classes within the params
     * @param params array with size [numberOfClasses][2], containing the slope
     * and intercepts for each of the classes
     * @param error the deviation of the random variable
     * @return an array of datasets, each entry representing one of the sets
     * as described above
     */

    public static Database[] generateCorrelated(int m, double[][] params,
						double error) {
	int i,numberOfClass;
	int n = params.length;
	
	SequDB[] r = new SequDB[n];
	Database[] result = r;
	
	for (i=0;i<n;i++) {
	    result[i] = new SequDB<FeatureVector>(new EuclidianDistance());
	}
	
	Random rand = new Random();
	
	for (i=0;i<m;i++) { // make m objects

	    numberOfClass = (int) (Math.random() * n);
	    double[] vals = new double[2];
	    vals[0] = Math.random() * 5;
	    vals[1] = params[numberOfClass][0] * vals[0] +
		params[numberOfClass][1] + rand.nextGaussian() * error;
	    String key = "id:" + i;
		FeatureVector v = new FeatureVector(key, vals);

	    result[numberOfClass].insert(v);
		
	}
	
	return result;

    }

     /**
     * this is a generator in which simDims=2 and in which the points in each
     * class lies with a random variable around a function
     * specified by $params[class][0] (instances) $params[class][1] (slope)
     * $params[class][2] (intercept) and $params[class][3] (standard deviation)
     * needs to specify number of classes within the params
     * @param params array with size [numberOfClasses][4], containing the
     * instances, slope, intercept and deviation for each of the classes
     * @return an array of datasets, each entry representing one of the sets
     * as described above
     */

    public static Database[] generateCorrelated(double[][] params) {
	int i,c,number;
	int n = params.length;

	SequDB[] r = new SequDB[n];
	Database[] result = r;

	for (i=0;i<n;i++) {
	    result[i] = new SequDB<FeatureVector>(new EuclidianDistance());
	}

	Random rand = new Random();

	for (c=0,i=0;c<params.length;c++) {
	    number = (int) params[c][0];
	    while (number > 0) {

		double[] vals = new double[2];
		vals[0] = Math.random() * 5;
		vals[1] = params[c][1] * vals[0] +
		    params[c][2] + rand.nextGaussian() * params[c][3];
		String key = "id:" + i;
		FeatureVector v = new FeatureVector(key, vals);

		result[c].insert(v);

		i++;
		number--;
	    }
	}

	return result;

    }
    
    public static void main(String args [ ]){
    double [][] params= {{0,1},{0,2}};
    double error=1.25;
    Database[] db=generateCorrelated(200,params,error);
    for (int x=0;x<db.length;x++){
	System.out.println("Class "+x);
	Iterator iter=db[x].objectIterator();
	while (iter.hasNext()){
		FeatureVector v=(FeatureVector)iter.next();
	    String line=v.getPrimaryKey();
	    for (int i=0;i<2;i++)
		line=line+"; "+v.values[i];
	    System.out.println(line);

	}
    }

}
}
