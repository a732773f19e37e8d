/*
 * Euclidean distance counted only over positions where the first vector is positive, so swapping
 * the arguments can change the result.
 */
package experiments.fg.experiments;

import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;

/**
 * An unidirectional distance, eg. the feature should "fit" in the other feature.
 */
public class UniDist<T extends FeatureVector> implements DistanceMeasure<T>
{
  @Override
  public double distance(T o, T u)
  {
    final double[] ov = o.values;
    final double[] uv = u.values;
    if (ov.length != uv.length)
    {
      throw new IllegalArgumentException("array sizes not equal");
    }
    double sum = 0;
    double t = 0;
    for (int i = 0; i < uv.length; i++)
    {
      // Example: o = {0, 2}, u = {5, 3} skips index 0 and gives sqrt(1) = 1; swapped, it gives
      // sqrt(25 + 1).
      if (ov[i] > 0)
      {
        t = Math.abs(ov[i] - uv[i]);
        sum += t * t;
      }
    }
    return Math.sqrt(sum);
  }

  @Override
  public String getName()
  {
    return "uni directional distance with kind of masking";
  }
}
