/*
 * Computes a weighted Euclidean distance between two multi-representation objects. For each pair
 * of representations at the same index, a shared EuclidianDistance helper gives the squared
 * distance, which is scaled by a weight and summed. The result is the square root of that sum.
 * Weights come from the constructor array when one is given, otherwise from each representation of
 * the first argument.
 */
package dm.data.MRObjects;

import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Calculates the Euclidian Distance.
 * 
 *
 */
public class MREuclidianDistance<T extends MRDataObject> extends MRDistanceMeasure<T> {
	
	private static final long serialVersionUID = 200904221L;
	/**
	 * Transient, so it is not serialized; readObject rebuilds it after deserialization.
	 */
	private transient EuclidianDistance eucl = new EuclidianDistance();
	public double[] weights;
	
	public MREuclidianDistance(){
		weights=null;
	}
	public MREuclidianDistance(double[] ws){
		weights=ws;
	}
	
	@Override
	public double distance(T o, T u) {
		double dist=0;
		// Objects with different representation counts cannot be paired index by index, so they
		// count as maximally distant.
		if(o.representations.length!=u.representations.length){
			return Double.MAX_VALUE;
		}
		for(int i=0;i<o.representations.length;i++){
			double weight=o.representations[i].getWeight();
			if(weights!=null){
				// Example: squared distances 4 and 9 with weights {1, 1} give sqrt(13).
				weight=weights[i];
			}
			dist+=weight*eucl.squareDistance(o.representations[i], u.representations[i]);
		}
		
		return Math.sqrt(dist);
	}

	@Override
	public String getName() {
		return "MREuclidianDistance";
	}
	
	@Override
	public DistanceMeasure<?> getInstanceDistance(int i) {
		return new EuclidianDistance();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		eucl = new EuclidianDistance();
	}

}
