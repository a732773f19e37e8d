package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;

import java.util.List;

/**
 * Implements the MINDIST distance measure for multi instance objects.
 * It is defined as \[D_{minDist}(X,Y) = \min_{x \in X \wedge y \in Y} {d(x,y)}\]
 * Hereby d(.,.) is the instance distance measure for measuring the distances between
 * instances of two multi instance objects.
 *
 * @param <T> Type of DataObjects in the MultiInstanceObjects.
 */
public class MinDist<T extends DataObject> 
	implements MIDistanceMeasure<MultiInstanceObject<T>> {
	private static final long serialVersionUID = -4296928084240859923L;

	DistanceMeasure<T> ec;
	
	/**
	 * Creates a new MinDist Object with <b>euclidean</b> base distance.
	 */
	public MinDist() {
		this(new EuclidianDistance());
	}
	
	/**
	 * Creates a new mindist multi instance distance measure with given distance measure on single instance objects.
	 */
	public MinDist(DistanceMeasure<T> ec) {
		this.ec=ec;
	}
		
	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#distance(dm.data.MIObjects.MultiInstanceObject, dm.data.MIObjects.MultiInstanceObject)
	 */
	@Override
	public double distance(MultiInstanceObject<T> o1,
			MultiInstanceObject<T> o2) {
		List<T> l1=o1.instances();
		List<T> l2=o2.instances();
		double dist=Double.MAX_VALUE;
		for (T fv1:l1) {
			for (T fv2:l2) {
				dist=Math.min(ec.distance(fv1,fv2), dist);
			}
		}
		return dist;
	}
	
	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() { return "MinDist"; }

	/* (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getInstanceDistance()
	 */
	@Override
	public DistanceMeasure<T> getInstanceDistance() {
		return ec;
	}
	
}
