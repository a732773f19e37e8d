/*
 * Filters a PropertyFeatureVector through the inherited FeatureVectorFilter, then wraps the
 * filtered result together with the source object's property set.
 */
package dm.data.database.filterDBs;

import dm.data.DataObject;
import dm.data.featureVector.properties.PropertyFeatureVector;

public class PropertyFeatureVectorFilter extends FeatureVectorFilter<PropertyFeatureVector> {

	public PropertyFeatureVectorFilter(int[] filter) {
		super(filter);
	}

	public PropertyFeatureVectorFilter(int[] filter, boolean takeMean) {
		super(filter, takeMean);
	}

	public PropertyFeatureVectorFilter(int[][] groupFilter) {
		super(groupFilter);
	}

	public PropertyFeatureVectorFilter(int[][] groupFilter, boolean takeMean, boolean normalize) {
		super(groupFilter, takeMean, normalize);
	}
	
	@Override
	public PropertyFeatureVector getFilteredObject(DataObject obj) {
		// Any other DataObject is rejected here, so the cast below cannot fail.
		if (!(obj instanceof PropertyFeatureVector)) throw new IllegalArgumentException();
		
		// The superclass result carries the filtered values, and the input's property set is
		// passed alongside it.
		PropertyFeatureVector pfv = new PropertyFeatureVector(super.getFilteredObject(obj), ((PropertyFeatureVector)obj).getPropertySet());
		
		return pfv;
	}

}
