/*
 * Groups objects around a center with a radius; the two-argument constructor sets the radius to
 * the largest Euclidean distance from any object to the center, and the other takes it as given.
 */
package ir.Seldenex.cluster;

import dm.data.DataObject;
import dm.data.featureVector.EuclidianDistance;

import java.util.List;

public class Cluster<T extends DataObject> {
	
	public List<T> objects;
	public T center;
	
	public double radius;
	public int saved;

	public Cluster(List<T> obj, T c) {
		center = c;
		objects = obj;
		for (T o : obj) {			
			radius = Math.max(radius, new EuclidianDistance().distance(o, c));
		}
	}
	
	public Cluster(List<T> obj, T c, double r) {
		center = c;
		objects = obj;
		this.radius = r;
	}
	
}
