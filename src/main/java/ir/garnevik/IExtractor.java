/*
 * Contract for turning an AWT image into a list of feature vectors of type T.
 */
package ir.garnevik;

import dm.data.featureVector.FeatureVector;

import java.awt.Image;
import java.util.List;

public interface IExtractor<T extends FeatureVector> {

    public List<T> extract(Image input) throws Exception;
}
