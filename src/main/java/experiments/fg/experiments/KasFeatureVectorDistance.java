/*
 * Computes a multi-instance distance as the mean, over the instances of the first object, of each
 * one's distance to its nearest allowed instance of the second object, with the constraint
 * choosing the allowed candidates. Each call also rebuilds map with one (instance, nearest match,
 * distance) triple per first-object instance, which getFeatureMap returns, so it should be read
 * after the distance call it belongs to.
 */
package experiments.fg.experiments;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;
import dm.util.Triple;

import experiments.fg.csn.SegmentUtils;

import java.util.ArrayList;
import java.util.List;

public class KasFeatureVectorDistance<T extends FeatureVector> implements NNMapDistanceMeasure<T>
{

  private List<Triple<T, T, Double>> map;
  private IConstraint<T> constraint = new SimpleConstraint<>();

  public KasFeatureVectorDistance(IConstraint constraint)
  {
    this.constraint = constraint;
  }

  @Override
  public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2)
  {
    // map is replaced before the empty check, so an empty input leaves an empty map and returns
    // -1.
    map = new ArrayList<>(o1.instances().size());
    if (o1.instances().size() <= 0 || o2.instances().size() <= 0)
    {
      return -1;
    }
    double d = 0;
    // w1 is 0, so the mean-point entries add nothing and matching ignores where the groups lie.
    final double w1 = 0;
    final double w2 = 1;
    final double w3 = 1;
    final double w4 = 1;
    // Layout offsets come from the first instance of o1; every other instance is asserted to have
    // the same length.
    int segCount = KasFeatureVector.getSegCountFor(o1.instances().get(0));
    int offset1 = 2 + segCount * 0;
    int offset2 = 2 + segCount * 1;
    int offset3 = 2 + segCount * 2;
    int dim = o1.instances().get(0).getValues().length;
    for (T fv1 : o1)
    {
      double minDist = -1;
      T minFv = null;
      final double[] v1 = fv1.getValues();
      assert v1.length == dim : "invalid data size";
      for (T fv2 : constraint.applyConstraint(fv1, o2))
      {
        final double[] v2 = fv2.getValues();
        double dist = 0;
        assert v2.length == dim : "invalid data size";
        /**
         * calculate the feature distance for this two instances in both o1 and o2;
         */
        // position
        for (int i = 0; i < offset1; i++)
        {
          dist += w1 * Math.abs(v1[i] - v2[i]);
        }//end for
        for (int i = offset1; i < offset2; i++)
        {
          dist += w2 * Math.abs(v1[i] - v2[i]);
        }//end for
        for (int i = offset2; i < offset3; i++)
        {
          dist += w3 * SegmentUtils.angleDiff(v1[i], v2[i]);
        }//end for
        for (int i = offset3; i < v1.length; i++)
        {
          dist += w4 * SegmentUtils.angleDiff(v1[i], v2[i]);
        }//end for
        // minDist starts at -1 to mean unset; if the constraint returns no candidates it stays -1,
        // minFv stays null, and that -1 enters the sum.
        if (((minDist < 0) || (dist < minDist)))
        {
          minDist = dist;
          minFv = fv2;
        }
      }

      d += minDist;
      map.add(new Triple<>(fv1, minFv, minDist));
      if (Double.isInfinite(d))
      {
        throw new IllegalStateException("reached infinity");
      }
    }//end for o1

    return d / o1.instances().size();
  }

  @Override
  public DistanceMeasure getInstanceDistance()
  {
    return null;
  }

  @Override
  public String getName()
  {
    return "kas dist";
  }

  @Override
  public List<Triple<T, T, Double>> getFeatureMap()
  {
    return map;
  }
}
