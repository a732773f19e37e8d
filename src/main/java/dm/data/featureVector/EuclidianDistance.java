/*
 * Computes the Euclidean and squared Euclidean distance of feature vectors and builds a
 * weight-averaged centroid of a list of them.
 */
package dm.data.featureVector;

import dm.data.ConsolidateDistanceMeasure;
import dm.data.DataObject;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Determines the euclidian distance between two vectors 
 */
public class EuclidianDistance<T extends DataObject> implements ConsolidateDistanceMeasure<T> {
	private transient Logger log = Logger.getLogger(EuclidianDistance.class.getName());
	private static final long serialVersionUID = 650413919036770069L;
	/**
	 * Shared by every instance: when true, dimensions whose difference is NaN are skipped; when
	 * false, a NaN makes the whole sum NaN.
	 */
	public static boolean IGNORE_NANS = false;

	public double distance(T o, T u) {
		return Math.sqrt(squareDistance(o, u));
	}
	
	public double squareDistance(T o, T u) {
		FeatureVector euc1 = (FeatureVector) u, euc2 = (FeatureVector) o;
		// A length mismatch is only logged; the loop below still runs over u's length.
		if (euc1.values.length != euc2.values.length) {
			int a = euc1.values.length, b = euc2.values.length;
			log.warning("FeatureVectors have different dimensionality! "+a+"<->"+b);
		}

		double sum = 0;
		for (int x = 0; x < euc1.values.length; x++) {
			double factor = euc1.values[x] - euc2.values[x];
			if (!IGNORE_NANS || !Double.isNaN(factor)) {
				factor *= factor;
				sum += factor;
			}
		}
		return sum;		
	}

	public String getName() {
		return "EuclidianDistance";
	}
	/**Erzeugt aus den Objekten von cluster den Mittelwert*/
	@SuppressWarnings("rawtypes")
	public DataObject consolidate(List cluster){
		// An empty list has no centroid, so null is returned.
		if (cluster.size()==0)
			return null;
		FeatureVector first = (FeatureVector) cluster.get(0);
		
		
		// The dimension is taken from the first vector.
		double[] result = new double[first.values.length];
		double n = 0;
		
		 Iterator iter = cluster.iterator();
		 while(iter.hasNext()){
			 FeatureVector obj = (FeatureVector) iter.next();
			 for (int x = 0; x < result.length; x++) 
			     result[x] += obj.values[x]*obj.getWeight();
			 n+=obj.getWeight();
		 }
		 // A total weight of zero would divide by zero, so null is returned instead.
		 if (n==0)
			 return null;	
		 
		 for (int x = 0; x < result.length; x++) 
			 result[x] /= n;
		 FeatureVector centroid = new FeatureVector("Centroid",result);
		return centroid; 
	}
}
