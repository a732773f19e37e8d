/*
 * Applies no restriction: the query is ignored and every instance of the object or list is
 * returned as the candidate set.
 */
package experiments.fg.experiments;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;

import java.util.List;

public class SimpleConstraint<T extends FeatureVector> implements IConstraint<T>
{

  @Override
  public List<T> applyConstraint(T query, MultiInstanceObject<T> mio)
  {
    return mio.instances();
  }

  @Override
  public List<T> applyConstraint(T query, List<T> mio)
  {
    return mio;
  }
}
