/*
 * Applies SMD with Euclidean instance distance to each representation, which must be a
 * multi-instance object, and returns the root of the weighted sum.
 */
package dm.data.MRObjects;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.featureVector.EuclidianDistance;

/**
 * Calculates a weighted combination of the SMD distances of the representations.
 * 
 *
 */
public class MRSMD<T extends MRDataObject> extends MRDistanceMeasure<T> {
	
	private static final long serialVersionUID = 6155270861705801688L;
	
	public double[] weights;
	
	public MRSMD(){
		weights=null;
	}
	public MRSMD(double[] ws){
		weights=ws;
	}
	
	@Override
	public double distance(T o, T u) {
		double dist=0;
		// Objects with different representation counts are treated as maximally distant.
		if(o.representations.length!=u.representations.length){
			return Double.MAX_VALUE;
		}
		SMD smd=new SMD(new EuclidianDistance());
		for(int i=0;i<o.representations.length;i++){
			// Uses the first object's representation weight unless weights is set; weights 1 and 2
			// with SMD values 2 and 1 give sqrt(4) = 2.
			double weight=o.representations[i].getWeight();
			if(weights!=null){
				weight=weights[i];
			}
			dist+=weight*smd.distance((MultiInstanceObject)o.representations[i], 
					(MultiInstanceObject)u.representations[i]);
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

}
