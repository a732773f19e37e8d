package dm.data;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.Iterator;

/**
 * a dataset generator for linear regression
 * can be initialised with a given linear equation and random offset (errors)
 */

public class RegressionDataGenerator {

    public Database db = new SequDB<FeatureVector>(new EuclidianDistance());

    /**
     * returns a new dataSet which has all its dimensions except
     * the last one (those, containing the labels)
     */
     public Database removeLabels() {
	 SequDB r = new SequDB<FeatureVector>(new EuclidianDistance());
	 Iterator iter = db.objectIterator();
	 while (iter.hasNext()) {
		 FeatureVector v = (FeatureVector) iter.next();
	     double[] n = new double[v.values.length-1];
	     int d;
	     for (d=0;d<n.length;d++) {
		 n[d] = v.values[d];
	     }
	     r.insert(new FeatureVector(v.getPrimaryKey(), n));
	 }
	 return r;
     }

    /**
     * generates an n-linear regression set
     * @param weights an array of length n which stores how intense
     *        the label is affected by a dimension
     * @param error the limits within the (random) offset is
     * @param number how many points are generated
     */
    public RegressionDataGenerator(double[] weights, double error, int number) {

	int o,x;

	for (o=0; o<number; o++) {

	    double[] vector = new double[weights.length+1];
	    double temp = 0;
	    for (x=0;x<weights.length;x++) {
		vector[x] = Math.random();
		temp = temp + weights[x] * vector[x];
	    }
	    vector[weights.length] = temp + (Math.random() - 0.5) * error;

	    if (vector[weights.length] < 0) {
		o--;
	    } else {
			db.insert(new FeatureVector("id:"+o, vector));
	   }
	}
    }
}
