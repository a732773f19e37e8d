/*
 * Multi-instance distance that also exposes, after computing, the matched instance pairs and their
 * distances as a list of triples.
 */
package experiments.fg.experiments;

import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;
import dm.util.Triple;

import java.util.List;

public interface NNMapDistanceMeasure<T extends FeatureVector> extends MIDistanceMeasure<MultiInstanceObject<T>>
{

  List<Triple<T, T, Double>> getFeatureMap();
}
