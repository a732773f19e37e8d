/*
 * Static helpers over double arrays and value pairs: extremes and their indices, sums, mean and
 * population variance, in-place rescaling of weight vectors, logarithms to any base and cosine
 * similarity. The methods share no state. The normalizing methods overwrite the array passed in,
 * and lognormalize runs normalize first.
 */
package dm.util;

public class MathUtil {

	public static int argmax(double[] in) {
		
		double maxVal = Double.NEGATIVE_INFINITY;
		int    maxIndex = 0;
		// Strict comparison keeps the first index on ties; an empty array, or one holding only
		// negative infinity or NaN, yields 0.
		for (int x = 0; x < in.length; x++) {
			if(maxVal < in[x]) {
				maxVal   = in[x];
				maxIndex = x;
			}
		}
		return  maxIndex;
	}
	
	public static double min(double d1, double d2) {
		
		return (d1 < d2) ? d1 : d2;
	}
	
	public static double max(double d1, double d2) {
		
		return (d1 > d2) ? d1 : d2;
	}
	
	public static double min(double[] in) {
		
		// An empty array returns Double.MAX_VALUE, and positive infinity is never taken as the
		// minimum.
		double minVal = Double.MAX_VALUE;
		for (int x = 0; x < in.length; x++) {
			if(minVal > in[x]) {
				minVal = in[x];
			}
		}
		return minVal;
	}
	
	public static double max(double[] in) {
		
		double maxVal = Double.NEGATIVE_INFINITY;
		for (int x = 0; x < in.length; x++) {
			if(maxVal < in[x]) {
				maxVal = in[x];
			}
		}
		return maxVal;
	}
	
	public static double sum(double[] in) {
		
		double sum = 0;
		for (int x = 0; x < in.length; x++) {
			sum += in[x];
		}
		return sum;
	}
	
	public static double quadsum(double[] in) {
		
		double sum = 0;
		for (int x = 0; x < in.length; x++) {
			sum += in[x] * in[x];
		}
		return sum;
	}
	
	public static int argmin(double[] in) {
		
		double minVal = Double.MAX_VALUE;
		// Unlike argmax, this yields -1 for an empty array or when no element is below
		// Double.MAX_VALUE.
		int    minIndex = -1;
		for (int x = 0; x < in.length; x++) {
			if(minVal > in[x]) {
				minVal = in[x];
				minIndex = x;
			}
		}
		return minIndex;
	}
	
	public static double mean(double[] input) {
		
		double result = 0;
		
		for (int x = 0; x < input.length; x++) {
			result += input[x];
		}
		
		// An empty array gives 0/0, which is NaN.
		return result / input.length;
	}
	
	public static double variance(double[] input) {
		
		double result = 0;
		double mean   = mean(input);
		
		for (int x = 0; x < input.length; x++) {
			result += Math.pow(input[x] - mean, 2);
		}
		
		// Dividing by n gives the population variance: {1, 3} has mean 2, squared deviations 1 +
		// 1, result 1.
		return result / input.length;
	}
	
	public static void normalize(double[] nums) {
		
		//normalize the rough membership vectors
		double sum = 0;
				
		for (int x = 0; x < nums.length; x++) 
			sum += nums[x];
			
		// Positive and negative entries can cancel to a zero sum, which also leaves the array
		// unchanged.
		if (sum != 0) // to avoid division by 0 and no normalization if sum == 0
		{	
			for (int x = 0; x < nums.length; x++) {
				nums[x] /= sum; 
			}
		}
	}
	
	public static void quadnormalize(double[] nums) {
		
		//normalize the rough membership vectors
		double sum = 0;
				
		for (int x = 0; x < nums.length; x++) 
			sum += nums[x] * nums[x];
			
		// Each entry becomes its square's share of the sum of squares: {3, 4} becomes {9/25,
		// 16/25}.
		if (sum != 0) // to avoid division by 0 and no normalization if sum == 0
	    for (int x = 0; x < nums.length; x++) 
			nums[x] = (nums[x] * nums[x]) / sum; 
	}
	
	public static double log(double val, double base) {
		return Math.log(val) / Math.log(base);
	}
	
	public static void factorize(double[] weights, double factor) {
		
		int max = 0;
		
		// Only index 0 or 1 is boosted, so the array needs at least two entries: {0.3, 0.7} with
		// factor 0.8 gives 0.06 and 0.56, rescaled to about 0.097 and 0.903.
		if (weights[1] > 0.5) max = 1;
		
		double sum = 0;
		for (int x = 0; x < weights.length; x++) {
			if (max == x) {
				weights[x] = factor * weights[x];
			} else {
				weights[x] = (1 - factor) * weights[x];
			}
			
			sum += weights[x];
		}
		
		for (int x = 0; x < weights.length; x++) {
			weights[x] /= sum;
		}
	}
	
	public static void lognormalize(double[] nums) {
		
		double sum = 0;
		
		normalize(nums);
			
		for (int x = 0; x < nums.length; x++) {
			
			// Clamping keeps -log finite and positive; larger shares get smaller weights, and
			// {0.5, 0.5} stays {0.5, 0.5}.
			nums[x] = Math.min(0.9999999,  nums[x]);
			nums[x] = Math.max(0.0000001,  nums[x]);
			sum    += -Math.log(nums[x]);
		}
		
		for (int x = 0; x < nums.length; x++) {
			
			nums[x] = -Math.log(nums[x]) / sum;
		}
	}
	
	public static double cosinus(double[] a, double[] b) {
		
		double numerator = 0;
		double a2 = 0;
		double b2 = 0;
		
		for (int i = 0; i < a.length; i++) {
			numerator += a[i] * b[i];
			a2        += a[i] * a[i];
			b2        += b[i] * b[i]; 
		}
		
		// A zero vector gives 0/0, which is NaN; b must be at least as long as a.
		double denominator = Math.sqrt(a2) * Math.sqrt(b2);
			
		return numerator / denominator;
	}

}
