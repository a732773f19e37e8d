/*
 * Base for measures over multi-represented objects; getInstanceDistance returns one
 * representation's measure.
 */
package dm.data.MRObjects;

import dm.data.DistanceMeasure;

public abstract class MRDistanceMeasure<T extends MRDataObject> implements DistanceMeasure<T>{
	public abstract double distance(T O, T U);

	public abstract DistanceMeasure<?> getInstanceDistance(int i);
}
