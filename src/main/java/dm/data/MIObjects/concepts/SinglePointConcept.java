package dm.data.MIObjects.concepts;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;

/**
 * <p>
 * Title: SinglePointConcept
 * </p>
 * <p>
 * Description: This is the base interface for concepts that can be build on Single-Instance-Objects.
 * </p>
 * 
 */

public interface SinglePointConcept<S extends DataObject> {
	
	/**
	 * Calculates the probability of the object fitting the concept. This depends on the distance of the point to the
	 * nearest instance of the object.
	 * 
	 * @param point the point whose probability is searched for
	 * @param object the object to compare the point with
	 * 
	 */
	public abstract double probability(S point, MultiInstanceObject<S> object);

	/**
	 * @return the distance measure used for calculating the probability
	 * 
	 */
	public abstract DistanceMeasure<S> getDistanceMeasure();

}
