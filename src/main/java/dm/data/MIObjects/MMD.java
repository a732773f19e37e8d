package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;

import java.util.Arrays;
import java.util.List;

/**
 * Class which calculates the <i>maximum mean discrepancy</i> (MMD) between objects.
 * <b>Note:</b> Make sure to first normalise kernels with the help of methods from
 * NormalKernels before using them for this distance. For some tasks (those dealing
 * with objects with very biased size) it might also be necessary to adaptively normalize
 * kernel matrixes with NormalKernels.normalizeMIKernelMatrix.
 *
 * @param <S> Value space of underlying kernel for single instances
 * @param <T> Type of <i>instance of objects</i>
 */
public class MMD<S extends DataObject,T extends MultiInstanceObject<S>>
	implements MIDistanceMeasure<T> {
	
	private static final long serialVersionUID = 6632319465714157147L;
	
	private DistanceMeasure<S> dm = null;
	private Kernel<S> k = null;
	private boolean isNormalized = false;
	
	/**
	 * Creates a new distance function of <i>maximum mean discrepancy</i>
	 * without prior normalization. I.e. d(x,y) will be calculated
	 * <i>on the fly</i> by a kernel matrix adaption.
	 * @param dm Distance measure between instances of <i>o1</i> and <i>o2</i>
	 */
	public MMD(DistanceMeasure<S> dm) {
		this.dm = dm;
	}
		
	/**
	 * Creates a new distance function of <i>maximum mean discrepancy</i>
	 * with prior normalization. I.e. <i>k(x,x)</i> and <i>k(y,y)</i> must be calculated
	 * before.
	 * @param k Kernel between single instances
	 */
	public MMD(Kernel<S> k) {
		this.k = k;
	}
	
	/**
	 * Creates a new distance function of <i>maximum mean discrepancy</i>
	 * with prior normalization. I.e. <i>k(x,x)</i> and <i>k(y,y)</i> must be calculated
	 * before.
	 * @param dm1 DistanceMeasure between single instances which creates a metric
	 * @param k Kernel between single instances.
	 */
	public MMD(DistanceMeasure<S> dm1, Kernel<S> k) {
		dm = dm1;
		this.k = k;
	}
	
	public double distancePreNormalized(T o1,T o2) {
		
		List<S> v1 = o1.instances;
		List<S> v2 = o2.instances;
		
		int m1 = o1.instances.size();
		int m2 = o2.instances.size();
		
		double sumKM1 = o1.weight;
		double sumKM2 = 0.0;
		double sumKM12 = o2.weight;
		
		for(int i = 0; i < m1; i++) {
			S s1 = v1.get(i);
			for(int j = 0; j < m2; j++) {
				sumKM2 += k.kernel(s1,v2.get(j));
			}
		}
		
		return Math.sqrt((1.0/(m1*m1))*sumKM1 - (2.0/(m1*m2))*sumKM12 + (1.0/(m2*m2))*sumKM2);
		
	}
	
	@Override
	public double distance(T o1,T o2) {
		if(k == null)  throw new IllegalArgumentException("Must first assign kernel function for calculating MMD.");
		if(isNormalized == true) return distancePreNormalized(o1,o2);
		
		int m1 = o1.instances.size();
		int m2 = o2.instances.size();
		
		double sumKM1 = 0;
		double sumKM2 = 0;
		double sumKM12 = 0;
		
		for(S s1: o1.instances) {
			
			//calculate kernel matrix of \phi(X)'
			for(S s1neu: o1.instances) {
				sumKM1 += k.kernel(s1,s1neu);
			}
			
			//calculate kernel matrix of \phi(x)'*\phi(y)
			for(S s2: o2.instances) {
				sumKM12 += k.kernel(s1,s2);
			}

		}
		
		//calculate kernel matrix of \phi(Y)'
		for(S s2: o2.instances) {			
			for(S s2neu: o2.instances) {
				sumKM2 += k.kernel(s2,s2neu);
			}
		}
		
		return Math.sqrt(1.0/(m1*m1)*sumKM1 - 2.0/(m1*m2)*sumKM12 + 1.0/(m2*m2)*sumKM2);
		
	}
	
	/**
	 * Calculates the distance <i>on the fly</i> and at the same time performs a median-kernel adaption
	 * to get a kernel normalized in the interval [0,1] automatically.
	 **/
	public double distanceAdaptive(T o1,T o2)
	{
		int m1 = o1.instances.size();
		int m2 = o2.instances.size();
		
		double distances[] = new double[m1*m1+m1*m2+m2*m2];
		
		//calculate distances of \phi(X)', \phi(X)'*\phi(Y) and \phi(Y)' first
		//this is needed for median calculation
		List<S> v1 = o1.instances;
		List<S> v2 = o2.instances;
		
		for(int i = 0; i < m1; i++) {
			S s1 = v1.get(i);
			
			//distance of X with itself
			distances[i*m1] = dm.distance(s1,s1);
			for(int j = i+1; j < m1; j++) {
				distances[i*m1+j] = dm.distance(s1,v1.get(j));
				distances[j*m1+i] = distances[i*m1+j];
			}
			//distance of X with Y
			for(int j = 0; j < m2; j++){
				distances[m1*m1+i*m2+j] = dm.distance(s1,v2.get(j));
			}
		}
		
		for(int i = 0; i <m2; i++) {
			S s2 = v2.get(i);
			//calculate kernel matrix of \phi(Y)', diagonal
			distances[m1*(m1+m2)+i*m2] = dm.distance(s2,s2);
			for(int j = i+1; j < m2;j++) {
				distances[m1*(m1+m2)+i*m2+j] = dm.distance(s2,v2.get(j));
				distances[m1*(m1+m2)+j*m2+i] = distances[m1*(m1+m2)+i*m2+j];
			}
		}
		
		//calculate median of distances
		double medianVal = -1.0;
		double distancesSorted[] = Arrays.copyOf(distances, distances.length);
		Arrays.sort(distancesSorted);
		
		if(distancesSorted.length % 2 == 0) {
			medianVal = distancesSorted[distancesSorted.length/2-1] + distancesSorted[distancesSorted.length/2];
			medianVal /= 2.0;
		}
		else {
			medianVal = distancesSorted[(distancesSorted.length-1)/2];
		}
		System.gc();
		
		System.out.println("Median distance for " + o1.getPrimaryKey() + " and " + o2.getPrimaryKey() + ": " + medianVal);
		
		if(medianVal <0) throw new RuntimeException("Distances must be positive (median is " + medianVal + ")");
		else if(medianVal == 0.0) return 0.0;
		
		//now perform MMD distance with adaptive median kernel on the fly
		double sumKM1 = 0.0;
		double sumKM2 = 0.0;
		double sumKM12 = 0.0;
					
		for(int i = 0; i < m1; i++) {
			
			//kernel matrix of \phi(X)'
			//w(X)'w(X)'k(X_i,X_j) for i \neq j is taken two times because of summing up only the upper triangle matrix
			//diagonal is obvious	
			sumKM1 += Math.exp(-distances[i*m1]/medianVal);
			for(int j = i+1; j < m1; j++) {
				sumKM1 += 2*Math.exp(-distances[i*m1+j]/medianVal);
			}
						
			//kernel matrix of \phi(x)'*\phi(y)
			for(int j = 0; j < m2; j++) {
				sumKM12 += Math.exp(-distances[m1*m1+i*m2+j]/medianVal);
			}
		}
		
		//now with kernel value on the fly for \phi(Y)'
		//but without the need to be calculated again and again
		for(int i = 0; i < m2; i++) {
			sumKM2 += Math.exp(-distances[m1*(m1+m2)+i*m2]/medianVal);
			for(int j = i+1; j < m2; j++) {
				sumKM2 += 2*Math.exp(-distances[m1*(m1+m2)+i*m2+j]/medianVal);
			}
		}
		
		return Math.sqrt(1.0/(m1*m1)*sumKM1 - 2.0/(m1*m2)*sumKM12 + 1.0/(m2*m2)*sumKM2);	
	}

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getInstanceDistance()
	 */
	@Override
	public DistanceMeasure<S> getInstanceDistance() {
		return dm;
	}
	

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() { return "MMD"; }
	
	public static int FROM = -3;
	public static int TO = 3;

	/**
	 * Whether {@link #distance} delegates to {@link #distancePreNormalized}.
	 */
	public final boolean isNormalized() {
		return isNormalized;
	}
	
	public final void setNormalized(boolean isNormalized) {
		this.isNormalized = isNormalized;
	}

	public final Kernel<S> getKernel() {
		return k;
	}

	public final void setKernel(Kernel<S> k) {
		this.k = k;
	}
	
}
