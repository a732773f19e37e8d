/*
 * Holds a list of feature vectors with a public center and radius, which Converter reassigns after
 * building a ball. The constructors differ in what the caller supplies: a center from which the
 * radius is derived, both values, or only the members, with the mean as the center. The radius is
 * then the largest Euclidean distance from a member to the center.
 */
package dm.data.database.sstree.knnJoin;

import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.List;

public class DataBall {

	public List<FeatureVector> objects;
	
	public FeatureVector center;
	public double radius;

	
	public DataBall(List<FeatureVector> obj, FeatureVector c) {
		this.center = c;
		this.objects = obj;
		for(FeatureVector o: obj) {
			radius = Math.max(radius, new EuclidianDistance().distance(o, c));
		}
	}
	
	public DataBall(List<FeatureVector> obj, FeatureVector c, double r) {
		this.center = c;
		this.objects = obj;
		this.radius = r;
	}
	
	
	/**
	 * The first member fixes the dimension, so the list must be non-empty.
	 */
	public DataBall(List<FeatureVector> obj) {
		int dim = obj.get(0).values.length;
		double[] center = new double[dim];
		for(FeatureVector o: obj) {
			for(int d = 0; d < dim; d++)
				center[d] += o.values[d];
		}
		for(int d = 0; d < dim; d++) {
			center[d] /= obj.size();
		}
		
		this.center = new FeatureVector("", center);
		this.objects = obj; 

		for(FeatureVector o: obj) {
			radius = Math.max(radius, new EuclidianDistance().distance(o, this.center));
		}
	}
	
	
}
