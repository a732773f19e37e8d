package dm.data;

import java.util.List;

/**
 * Distancemeasure supplies function to consolidate
 * class instances to prototype.
 */
public interface ConsolidateDistanceMeasure<T extends DataObject>
		extends DistanceMeasure<T> {

	/**
	 * Consolidate a list of objects to prototype
	 * which represents the whole list.
	 */
	public DataObject consolidate(List objects);

}
