/*
 * Distance measure for multi-instance objects that also supplies an instance-level measure.
 */
package dm.data.MIObjects;

import dm.data.DistanceMeasure;

public interface MIDistanceMeasure<T extends MultiInstanceObject> extends DistanceMeasure<T> {
	public double distance(T a, T b);
	/**
	 * Returns a raw DistanceMeasure, so its element type is not fixed.
	 */
	public DistanceMeasure getInstanceDistance();
}
