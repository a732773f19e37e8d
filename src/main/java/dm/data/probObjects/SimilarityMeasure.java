package dm.data.probObjects;

import dm.data.DistanceMeasure;

import java.util.List;

/**
	The SimilarityMeasure is supposed to compute a similarity value for two Objects of class T (subtype of GMM).
	@see MultiInstanceObject
	@see GMM
*/
public class SimilarityMeasure<T extends GMM> implements DistanceMeasure<T>{

	
	/**
	The distance value of the similarity measure between two of these objects
	<br><b>Careful:</b> This distance is only correct for mono-modal gaussians.
	*/
	@Override
	public double distance(T o, T u) {
		double dist = 0.0;
		
		List<ProbabilisticObject> gaussiansO =  o.getGaussians();
		List<ProbabilisticObject> gaussiansU =  u.getGaussians();
		
		for(int i=0; i<gaussiansO.size(); i++){
			for(int j=0; j< gaussiansU.size(); j++){
				double p = 1.0;
				for(int d=0; d<gaussiansO.get(0).expectation.length; d++)
					p*=singleDensity(
							gaussiansO.get(i).expectation[d],
							gaussiansO.get(i).variance[d]+gaussiansU.get(j).variance[d],
							gaussiansU.get(j).expectation[d]);
				dist+=gaussiansO.get(i).weight * gaussiansU.get(j).weight * p;
			}
		}
		return 1.0-dist;
	}

	/**
	Calculates the Probability of x for the Density function specified by the given parameters
	@param exp <b>double</b> approximating the expected-value of the PDF
	@param var <b>double</b> approximating the variance of the PDF
	@param x <b>double</b> specifying the event
	@return a <b>double</b> describing the probability of x for the given PDF 
	*/
	private double singleDensity(double exp, double var, double x){
		return  (1.0/(Math.sqrt(2.0*Math.PI*var)) * (
				Math.exp( (-0.5*(x-exp)*(x-exp)) / (var) )));
	}

	@Override
	public String getName() {
		return "GMM Similarity-Measure";
	}

}
