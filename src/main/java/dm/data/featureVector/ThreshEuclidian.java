package dm.data.featureVector;

import dm.data.DistanceMeasure;

import java.util.Arrays;

/**
 * Computes a thresholded Euclidian distance of two objects, weighting each component by its threshold
 * 
 * 
 */
public class ThreshEuclidian<T extends FeatureVector> implements DistanceMeasure<T> {

	private static final long serialVersionUID = -4692005083019649019L;

	int dim;

	public double[] thresholds;
	
	public boolean upperThreshold = false;
	
	//says, if it should take the square root of the sum or return the plain sum
	public boolean sqrt = false;
	
	public int defaultDistance = 0;
	public double[] defaultDistances = null;
	
	
	public ThreshEuclidian(double[] thresholds) {
		this.thresholds = thresholds;

		this.dim = thresholds.length;
	}

	public ThreshEuclidian(double threshold, int dim) {
		this.thresholds = new double[dim];
		Arrays.fill(thresholds, threshold);

		this.dim = dim;
	}

	public double distance(T o, T u) {
		if (o == null || u == null)
			return Double.MAX_VALUE;
		
		double sum = 0;
		for (int x = 0; x < o.values.length; x++) {
		
			//check the component against its threshold
			int numMatches = 0;
			if((upperThreshold && (o.values[x] <= thresholds[x])) || ((!upperThreshold && (o.values[x] >= thresholds[x])))) {
				//good match
				numMatches++;
			}
			
			//vector 2
			if((upperThreshold && (u.values[x] <= thresholds[x])) || ((!upperThreshold && (u.values[x] >= thresholds[x])))) {
				//good match
				numMatches++;
			}
			
			if(numMatches==2) {
				double factor = o.values[x] - u.values[x];
				factor = factor * factor * thresholds[x];
				sum += factor;
			}else {
				
				if(numMatches==1) {
					// one component is matching, one not! -> use the default distance on that component
					if(defaultDistances==null) {
						sum += defaultDistance;
					}else {
						sum += defaultDistances[x];
					}				
				}
			}
		}
		
		return (sqrt?Math.sqrt(sum):sum);
	}

	public String getName() {
		return "WeightedEuclidianDistance";
	}

	@Override
	public String toString() {
		String out = "";
		for (int w = 0; w < this.thresholds.length; w++) {
			out += this.thresholds[w] + " ";
		}
		out += "\n";
		return out;
	}
}
