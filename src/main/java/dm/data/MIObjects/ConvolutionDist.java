package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;
import dm.data.database.Database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Distance measure for multi-insatnce holding the convolution integral between the 
 * two sets. For thus the kernel must be a vector kernel i.e. an vector is transformed to
 * a point in a higher dimensional space and the convolution integral is calculated in this space.
 *
 * @param <T> instance type
 */

public class ConvolutionDist<T extends DataObject> 
implements MIDistanceMeasure<MultiInstanceObject<T>>{

	
	private static final long serialVersionUID = 1L;

	
	/**The kernel function to be used with this (used vector objects).*/
	private Kernel<T> kernel;
	
	/**Original distance measure, for things like getName.*/
	private DistanceMeasure<T> dm = null;
	
	/**
	 * A map with pre-calculated normalization factors.
	 */
	private Map<String,Double> normalizationTable = null;
	
	
	public ConvolutionDist(Kernel<T> dist){
		kernel = dist;
	}

	public ConvolutionDist(Kernel<T> dist,DistanceMeasure<T> distanceMeasure){
		kernel = dist;
		this.dm = distanceMeasure;
	}
	
	
	
	
	@Override
	public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2) {
		
		
		double sum = 0.0;
		double normalize = 0.0;
		
		Iterator<T> othiter = o1.instances.iterator();
		while(othiter.hasNext()){
			T aktObj1 = othiter.next();
		
			
			Iterator<T> iter = o2.instances.iterator();
			while(iter.hasNext()){
				T aktObj2 = iter.next();
			
				sum += kernel.kernel(aktObj2, aktObj1) * aktObj1.getWeight() * aktObj2.getWeight();
			}
			
		}

		if(normalizationTable == null){
			normalize = o1.getWeight() * o2.getWeight();
		}else{
			// use cache of normalization factors
			Double w1 = normalizationTable.get(o1.getPrimaryKey()),
						w2 =	normalizationTable.get(o2.getPrimaryKey());
			if(w1 == null || w2 == null) throw
				new IllegalArgumentException(
						"No pre-calculated weights for object "+((w1 == null)?1:2));
			normalize = w1 * w2;
		}
		double result = (1 - (sum*sum)/(normalize));
		
		return result;
		
	}


	
	/**
	 * Calculates the weights of a database with a specified kernel as distance 
	 * measure. The homogeneity weight of an object is then 
	 * the convolution integral (= matrix of similarities) of the elements in 
	 * the MI object.
	 * 
	 * @param database
	 * @param kernel
	 */
	public static <T extends DataObject> 
			void calcNormalization(Database<MultiInstanceObject<T>> database, Kernel<T> kernel){
		
		Iterator<MultiInstanceObject<T>> iter = database.objectIterator();
		while(iter.hasNext()){
			MultiInstanceObject<T> mi = iter.next();
		
			double norm = 0.0;
			
			Iterator<T> othiter = mi.instances.iterator();
			while(othiter.hasNext()){
				T aktObj1 = othiter.next();
			
				
				Iterator<T> oiter = mi.instances.iterator();
				while(oiter.hasNext()){
					T aktObj2 = oiter.next();
					
					norm = norm + kernel.kernel(aktObj2, aktObj1)
						* aktObj2.getWeight() * aktObj1.getWeight();
				}
				
			}
				
			mi.setWeight(norm);
				
		}
	}
	
	
	/**
	 * Less runtime than {@link #calcNormalization(Database, Kernel)} 
	 * 
	 * @param <T>
	 * @param database
	 * @param kernel
	 */

	public static <T extends DataObject> 
			void calcNormalizationFaster(Database<MultiInstanceObject<T>> database, Kernel<T> kernel){
		
		Iterator<MultiInstanceObject<T>> iter = database.objectIterator();
		while(iter.hasNext()){
			MultiInstanceObject<T> mi = iter.next();
		
			normalizeMiObject(mi, kernel);
		}
	}
		
		
	public static <T extends DataObject> 
			void normalizeMiObject(MultiInstanceObject<T> mi, Kernel<T> kernel) {
		double norm = 0.0;
		List<T> v = mi.instances;
		for (int i = 0; i < v.size(); i++) {
			T s1 = v.get(i);
			norm +=	(kernel.kernel(s1,s1) * s1.getWeight() * s1.getWeight()); 
			for (int j = i + 1; j < v.size(); j++) {
				T s2 = v.get(j);
				norm += 2 * kernel.kernel(s1, s2) * s1.getWeight() * s2.getWeight();
			}
		}
		mi.setWeight(norm);
	}
	
	/**
	 * Calculates the weights of a database with a specified kernel as distance 
	 * measure. The homogeneity weight of an object is then 
	 * the convolution integral (= matrix of similarities) of the elements in 
	 * the MI object. This Method excludes objects in an exclusion set.
	 * 
	 * @param database
	 * @param excludeObjects
	 * @param kernel
	 */
	public static <T extends DataObject> 
			void calcNormalization(Database<MultiInstanceObject<T>> database, 
					Set<String> excludeObjects,
					Kernel<T> kernel){
		
		if(excludeObjects == null){
			calcNormalizationFaster(database, kernel);
			return;
		}
		Iterator<MultiInstanceObject<T>> iter = database.objectIterator();
		while(iter.hasNext()){
			MultiInstanceObject<T> mi = iter.next();
		
			// check if the object has its normalization weight defined
			if(excludeObjects.contains(mi.getPrimaryKey()))
				continue;
			double norm = 0.0;
			List<T> v = mi.instances;
			for (int i = 0; i < v.size(); i++) {
				T s1 = v.get(i);
				norm +=	(kernel.kernel(s1,s1) * s1.getWeight() * s1.getWeight()); 
				for (int j = i + 1; j < v.size(); j++) {
					T s2 = v.get(j);
					norm += 2 * kernel.kernel(s1, s2) * s1.getWeight() * s2.getWeight();
				}
			}
				
			mi.setWeight(norm);
				
		}	

	}
	
	/**
	 * Instead of calculating the weight of an MI object and writing it as 
	 * attribute, to advoid recalculation, in this method the calculated <code>Map</code>
	 * is held internally.
	 * 
	 * Method excludes objects in an exclusion set.
	 * 
	 * @param database
	 * @param excludeObjects
	 * @param kernel
	 */
	public void calcInternalNormalization(Database<MultiInstanceObject<T>> database, 
					Set<String> excludeObjects,
					Kernel<T> kernel){
		
		normalizationTable = new HashMap<String,Double>();

			
		Iterator<MultiInstanceObject<T>> iter = database.objectIterator();
		while(iter.hasNext()){
			MultiInstanceObject<T> mi = iter.next();
		
			// check if the object has its normalization weight defined
			if(excludeObjects != null)
				if(excludeObjects.contains(mi.getPrimaryKey())) continue;
				
			double norm = 0.0;
			List<T> v = mi.instances;
			for (int i = 0; i < v.size(); i++) {
				T s1 = v.get(i);
				norm +=	(kernel.kernel(s1,s1) * s1.getWeight() * s1.getWeight()); 
				for (int j = i + 1; j < v.size(); j++) {
					T s2 = v.get(j);
					norm += 2 * kernel.kernel(s1, s2) * s1.getWeight() * s2.getWeight();
				}
			}
			// put in table
			normalizationTable.put(mi.getPrimaryKey(), norm);
				
		}	

	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() {
		return "ConvolutionDist";
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getInstanceDistance()
	 */
	@Override
	public DistanceMeasure<T> getInstanceDistance() {
		return dm;
	}
	/**
	 * @return the kernel
	 */
	public final Kernel<T> getKernel() {
		return kernel;
	}
	/**
	 * @param kernel the kernel to set
	 */
	public final void setKernel(Kernel<T> kernel) {
		this.kernel = kernel;
	} 
	
}
