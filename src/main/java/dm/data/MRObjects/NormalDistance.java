/*
 * Averages the per-representation distances of two multi-represented objects, each divided by its
 * own factor; a representation's distance comes from the first object's cache when present, else
 * from its measure.
 */
package dm.data.MRObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

public class NormalDistance<T extends DataObject> implements DistanceMeasure<T>{
	double[] param_norm;
	DistanceMeasure[] distMs;
	
	public NormalDistance(int dim, DistanceMeasure[] measures){
		param_norm= new double[dim];
		distMs=measures;
	}
	
	public NormalDistance(double[] ds, DistanceMeasure[] measures){
		param_norm= ds;
		distMs=measures;
	}
	
	public NormalDistance(DistanceMeasure[] measures){
		// All factors 1 make the result a plain average.
		param_norm= new double[measures.length];
		for(int r=0;r<param_norm.length;r++){
			param_norm[r]=1;
		}
		distMs=measures;
	}
	
	@Override
	public double distance(T O, T U) {
		MRDataObject o1,o2;
		try{
			o1=(MRDataObject)O;
			o2=(MRDataObject)U;
		}catch(ClassCastException e){
			// Non-multi-represented inputs count as maximally distant.
			return Double.MAX_VALUE;
		}
		double dist=0;
		int w=0;
		for(int r=0;r<o1.representations.length;r++){
			double distance=-1;
			if(o1.caches == null || o1.caches[r]==null){
				distance=distMs[r].distance(o1.representations[r],o2.representations[r]);
			}
			else{
				distance=o1.caches[r].distance(o1,o2);
			}
			if(distance !=0){
				w++;
			}
			dist+= distance/param_norm[r];
		}
		// Distances 2 and 4 with factors 1 and 2 give (2 + 2) / 2 = 2.
		dist=dist/o1.representations.length;
			
		return dist;
	}

	@Override
	public String getName() {
		return "NormedAVG";
	}

}
