/*
 * Tree node holding a value vector; normalize divides it and any four children by one value, and
 * aggregateDimensions sums runs of values into fewer bins.
 */
package ir.Seldenex.phog;

class QuadTreePyramid{
	double[] values;
	QuadTreePyramid[] subValues;
	int level;
	
	public QuadTreePyramid(int level){
		this.level = level;
	}
	public void normalize(double normValue){
		for(int d = 0; d<values.length;d++)
			values[d] = values[d]/normValue;
		if(subValues == null) return;
		for(int i=0;i<4;i++)
			subValues[i].normalize(normValue);
	}
	
	/**
	 * aggregates the specified number of dimensions
	 */
	public double[] aggregateDimensions(int number){
		double[] aggegatedHog = new double[number];
		
		if(values.length % number !=0)
			return null;
		// With 8 values and number 4, fac is 2, so values 0 and 1 sum into bin 0.
		int fac = values.length/number;
		for(int i = 0;i<values.length;i++)
			aggegatedHog[i/fac] += values[i];
		return aggegatedHog;
	}
}
