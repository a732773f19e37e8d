/*
 * Turns per-dimension differences into a normalised distance using a logistic model with two
 * parameters per dimension, taken from param_Sim[d][0] and [d][1].
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

/**
 * Determines a distance between two vectors from per-dimension logistic similarity parameters
 */
public class EstimateDistance implements DistanceMeasure {
	
	private double refaktor = 0;
	public double param_Sim[][];
	
	int count = 0;
	int allCount = 0;

	/**
	 * param_Sim is assigned first because distance reads it; refaktor is the value for a zero
	 * vector compared with itself, that is every difference 0, and explain uses it.
	 */
	public EstimateDistance(double[][]ps){
		param_Sim = ps;
		
		double[] nullVektor = new double[ps.length];
		FeatureVector n = new FeatureVector("", nullVektor);
		refaktor = distance(n,n);
	}
	
	public double distance(DataObject o, DataObject u) {
		FeatureVector o1 = (FeatureVector) o;
		FeatureVector o2 = (FeatureVector) u;
		double simdist = 0;
		double ddist = 0;
		for (int d=0;d<o1.values.length;d++){
			double distance = Math.abs(o1.values[d]-o2.values[d]);
			
			// Logistic value of the dimension's difference: with both parameters 0 it is 1/(1+1) =
			// 0.5 for any difference.
			double tmp = 1d / (1d+ Math.exp( param_Sim[d][0]*distance+param_Sim[d][1]) );
			// Both probabilities are clamped to Double.MIN_VALUE so the following logarithms never
			// become negative infinity.
			double l2 = Math.max(1-tmp, Double.MIN_VALUE);
			double l1 = Math.max(tmp, Double.MIN_VALUE);
			l1 = Math.log(l1);
			l2 = Math.log(l2);
			simdist += l1;
			ddist += l2;
		}
		// Both sums are non-positive logarithms, so the ratio is the share of the log-likelihood
		// coming from the first term; with every tmp at 0.5 the two sums are equal and the result
		// is 0.5.
		return simdist / (simdist+ddist);
	}
	
	public void explain(DataObject o, DataObject u) {
		FeatureVector o1 = (FeatureVector) o;
		FeatureVector o2 = (FeatureVector) u;
		double simdist = 0;
		String line = "";
		for (int d=0;d<o1.values.length;d++){
			double distance = Math.abs(o1.values[d]-o2.values[d]);
			double l1 = 1d / (1d + Math.exp( param_Sim[d][0]*distance+param_Sim[d][1]));
			// norm is the logistic value at difference 0, so norm-l1 is how much this dimension's
			// difference lowers it; dimensions lowered by less than 0.1 are listed.
			double norm = 1d / (1d + Math.exp(param_Sim[d][1]));
			simdist += l1;
			
			if (norm-l1<0.1){
				line += "d"+d+" "+(norm-l1)+"; ";
			}
				
		}
		// Prints the listed dimensions, the summed logistic values and the vector length minus
		// refaktor.
		System.out.println("Dist "+o.getPrimaryKey()+" - "+u.getPrimaryKey()+" = "+ line +" = "+(simdist)+" MaxSim "+(o1.values.length-refaktor));
	}

	public String getName() {
		return "Estimate Distance";
	}

}
