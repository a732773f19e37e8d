/*
 * Wraps another distance measure behind a property check. The two objects' LargeProperties at the
 * configured size must match, by plain equality or by wildcard-aware equality once wildcards are
 * set. If they do not match, the distance is Double.MAX_VALUE; otherwise the wrapped measure
 * decides. setWildcards checks the wildcard size against the current numProperties.
 */
package dm.data.featureVector.properties;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

/**
 * This is a Meta-DM that decides by the given partial ordering whether or not two objects are allowed to be compared, and return Double.MAX_VALUE
 * otherwise. Otherwise it applies the sub_DistanceFunction provided
 * 
 * 
 */
public class DMPlusPropertyDM<T extends DataObject & PropertyDataObject> implements DistanceMeasure<T> {

    private static final long serialVersionUID = -7040940614463474343L;

    private int numProperties;

    private LargeProperties wildcards;

    private DistanceMeasure<T> dm_2;

    /**
     * Uses LargeProperties.LONG_STEP as the property count and leaves wildcards unset, so plain
     * equality applies.
     */
    public DMPlusPropertyDM(DistanceMeasure<T> dm1) {
	this.wildcards = null;
	this.numProperties = LargeProperties.LONG_STEP;
	dm_2 = dm1;
    }

    public DMPlusPropertyDM(DistanceMeasure<T> dm1, int numProperties) {
	this.wildcards = null;
	// Zero passes; only negative counts are rejected.
	if (numProperties < 0)
	    throw new IllegalArgumentException("numProperties must be positive, is " + numProperties);
	this.numProperties = numProperties;
	dm_2 = dm1;
    }

    public double distance(T o, T u) {
	// Without wildcards the property sets must be exactly equal; with them, the two-argument
	// equals takes the wildcards into account.
	if (wildcards == null) {
	    if (!((PropertyDataObject) o).getLargeProperties(this.numProperties).equals(
		    ((PropertyDataObject) u).getLargeProperties(this.numProperties)))
		return Double.MAX_VALUE;
	} else if (!((PropertyDataObject) o).getLargeProperties(this.numProperties).equals(
		((PropertyDataObject) u).getLargeProperties(this.numProperties), wildcards))
	    return Double.MAX_VALUE;
	return dm_2.distance(o, u);
    }

    public final LargeProperties getWildcards() {
	return wildcards;
    }

    public final void setWildcards(LargeProperties wildcards) {
	if (wildcards.getSize() != this.numProperties)
	    throw new IllegalArgumentException(
		    "Can only accept wildcards of same cardinality as this distance function: "
			    + wildcards.getSize() + "!=" + this.numProperties);
	this.wildcards = wildcards;
    }

    public final int numProperties() {
	return numProperties;
    }

    public final void setNumProperties(int numProperties) {
	this.numProperties = numProperties;
    }

    public String getName() {
	return "DMPlusPropertyDM";
    }
}
