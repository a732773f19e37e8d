package dm.data;

import java.io.Serializable;

/**
 * Interface of distance measure for distances between DataObjects.
 * The most simple DistanceMeasure is the Euclidian Distance.
 * Note: all implementations should be able to deal with null
 * parameters, if apropriate (and with one or more null parameters).
 */
public interface DistanceMeasure<T extends DataObject> 
extends Serializable
{
	/**
 	 * returns a distance measure between the two Objects
	 */
	public double distance(T o,T u);
	
	/**
	 * returns the name of this distance function
	 */
	public String getName();
}
