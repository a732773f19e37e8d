/*
 * Property-filtered distance whose wrapped measure is always a new EuclidianDistance. Vectors with
 * unequal properties get Double.MAX_VALUE, and the property count defaults as in the superclass.
 */
package dm.data.featureVector.properties;

import dm.data.featureVector.EuclidianDistance;

public class EuclidianDistanceWithPropertyFilter<T extends PropertyFeatureVector> extends DMPlusPropertyDM<T> {

    private static final long serialVersionUID = -7040940614463474343L;

    public EuclidianDistanceWithPropertyFilter() {
	super(new EuclidianDistance<T>());
    }

    public EuclidianDistanceWithPropertyFilter(int numProperties) {
	super(new EuclidianDistance<T>(), numProperties);
    }

}
