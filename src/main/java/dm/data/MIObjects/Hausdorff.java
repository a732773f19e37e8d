/*
 * Measures how far one multi-instance object's instances lie from another's: for each instance of
 * the first, it finds the nearest instance of the second using the wrapped instance distance, then
 * returns the largest of those nearest distances.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Iterator;

/**
 * A Hausdorff distance for <code>MultiInstanceObjects</code>. 
 * 
 * <p>Based on an given Distance Measure.</p>
 */
public class Hausdorff 
	implements MIDistanceMeasure<MultiInstanceObject<DataObject>>{

	private static final long serialVersionUID = -4347368014562175958L;

	DistanceMeasure<DataObject> distM;
	
	public Hausdorff(DistanceMeasure<DataObject> dist){
		this.distM = dist;
	}
	
	
	
	
	@Override
	public double distance(MultiInstanceObject o1, MultiInstanceObject o2) {
		
		
		// Double.MIN_VALUE is the smallest positive double, so an empty o1 returns that value, not
		// zero.
		double result = Double.MIN_VALUE;
		
		Iterator<DataObject> othiter = o1.instances.iterator();
		while(othiter.hasNext()){
			DataObject aktObj1 = othiter.next();
		
			
			Iterator<DataObject> iter = o2.instances.iterator();
			// Holds the nearest distance found so far for aktObj1. If o2 is empty it stays
			// Double.MAX_VALUE, which then becomes the result.
			double max = Double.MAX_VALUE;
			while(iter.hasNext()){
				DataObject aktObj2 = iter.next();
				double dist = distM.distance(aktObj2, aktObj1); 
				
				max = Math.min(max, dist);
			}
			result = Math.max(max,result);
		}
		
        return result;
	}




	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() {
		
		return "HausdorffDistance";
	}




	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getInstanceDistance()
	 */
	@Override
	public DistanceMeasure getInstanceDistance() {
		return distM;
	}
	

}
