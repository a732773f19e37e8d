package dm.data.featureVector;

import dm.data.Kernel;

import ir.beldelix.ArrayUtils;

/**
 * This calculates the dot product of two FeatureVectors.
 *
 */
public class dot<T extends FeatureVector> implements Kernel<T> {

    public dot() {
    }

    public double kernel(T obj1, T obj2) {
	return ArrayUtils.dot(obj1.getValues(), obj2.getValues());
    }

}
