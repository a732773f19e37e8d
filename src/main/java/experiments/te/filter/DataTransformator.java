/*
 * Contract for a fitted dimension reduction: reduce a list to a target size, reduce single
 * vectors, and supply a matching distance measure.
 */
package experiments.te.filter;

import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;

public interface DataTransformator {

    public ArrayList<FeatureVector> transform(ArrayList<FeatureVector> db, int newDim);

    public FeatureVector transform(FeatureVector fv);
    
    public DistanceMeasure getDistanceMeasure();

}
