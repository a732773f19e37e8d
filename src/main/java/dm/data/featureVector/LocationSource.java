/*
 * Supplies a location both as a Point2d and as an AWT Point.
 */
package dm.data.featureVector;

import java.awt.Point;

import javax.vecmath.Point2d;

public interface LocationSource {
	public Point2d getLocation2d();
	/**Java.awt*/
	public Point getLocation();		
}
