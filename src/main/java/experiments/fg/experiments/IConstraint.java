/*
 * Selects, for a query instance, which instances of a multi-instance object or list it may be
 * matched against.
 */
package experiments.fg.experiments;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;

import java.util.List;

public interface IConstraint<T extends FeatureVector>
{

  public List<T> applyConstraint(T query, MultiInstanceObject<T> mio);

  public List<T> applyConstraint(T query, List<T> mio);
}
