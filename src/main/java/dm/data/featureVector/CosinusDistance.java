package dm.data.featureVector;

import dm.data.DistanceMeasure;
import dm.util.MathUtil;

/**
 * Determines the cosinus distance between two vectors.
 * This is represented by the difference between 1 and the cosinus of the two vectors.
 * 
 * 0 means the same directions (only in scaling different vectors) and 1 orthogonal directions.
 */
public class CosinusDistance<T extends FeatureVector> implements DistanceMeasure<T>{

	public double distance(T o, T u) {
		return 1d - MathUtil.cosinus(o.values, u.values);
	}

	public String getName() {
		return "CosinusDistance";
	}

}
