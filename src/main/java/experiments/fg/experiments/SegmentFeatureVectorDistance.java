package experiments.fg.experiments;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.util.Triple;

import experiments.fg.csn.SegmentUtils;

import ir.beldelix.statistics.SummaryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.vecmath.Vector2d;

public class SegmentFeatureVectorDistance implements MIDistanceMeasure<MultiInstanceObject<SegmentFeatureVector>>
{

  Logger log = Logger.getLogger(SegmentFeatureVectorDistance.class.getName());
  SummaryItem totalDistSi = new SummaryItem("total dist");
  Vector2d vx = new Vector2d(1, 0);
  private int maxDistance = 5000;
  List<Triple<SegmentFeatureVector, SegmentFeatureVector, Double>> map;

  /**
   * Distance of the segments in o1 to the nearly parallel and close segments in o2.
   * Returns -1 if either object is empty, a segment of o1 has no matching segment in o2,
   * or the total distance is (almost) zero.
   */
  @Override
  public double distance(MultiInstanceObject<SegmentFeatureVector> o1, MultiInstanceObject<SegmentFeatureVector> o2)
  {
    map = new ArrayList<>();
    if (o1.instances().size() == 0 || o2.instances().size() == 0)
    {
      return -1;
    }
    double totalDist = 0;
    //----------------------------------------------------------------------------
    // calculate the distance for all segments in the feature database, to the segments
    // in the fv.
    //----------------------------------------------------------------------------
    for (SegmentFeatureVector fv1 : o1)
    {
      SegmentFeatureVector fvRel = fv1;
      //----------------------------------------------------------------------------
      // find all segmentsFeatureVectors of the current object in the multiinstance object,
      // that are in possible world for the current segmentFeatureVector
      //----------------------------------------------------------------------------
      ArrayList<SegmentFeatureVector> candidates = new ArrayList<>();
      final double angleThreshold = Math.toRadians(5.0);
      for (SegmentFeatureVector fv2 : o2)
      {
        if (fv1.angle(fv2) < angleThreshold)
        {
          candidates.add(fv2);
        }
      }
      final int distThreshold = 30;
      ArrayList<SegmentFeatureVector> rotated = new ArrayList<>();
      for (SegmentFeatureVector fv2 : candidates)
      {
        double dfl = SegmentUtils.distFromLine(fv1.getStart(), fv1.getEnd(), fv2.getMid());
        if (dfl < distThreshold)
        {
          rotated.add(fv2);
        }
      }
      candidates = rotated;
      if (candidates.size() == 0)
      {
        return -1;
      }
      double minDist = Double.MAX_VALUE;
      double length = 0;
      //----------------------------------------------------------------------------
      // add up the distance to the current instance fv to the dist
      //----------------------------------------------------------------------------
      for (SegmentFeatureVector fv2 : candidates)
      {
        double dY = Math.abs(fvRel.getMid().y - fv2.getMid().y);
        minDist = Math.min(minDist, dY);
        length += fv2.getLength();
      }
      totalDist += minDist;
      totalDist += Math.abs(fvRel.getLength() - length);
    }
    if (Double.isNaN(totalDist))
    {
      throw new IllegalArgumentException("value is NaN");
    }
    if (totalDist <= 0.0001)
    {
      return -1;
    }
    totalDist /= o1.instances().size();
    // limit the distance to maxDistance
    totalDist = Math.min(totalDist, maxDistance);
    totalDistSi.add(totalDist);
    return totalDist;
  }

  @Override
  public DistanceMeasure getInstanceDistance()
  {
    return null;
  }

  @Override
  public String getName()
  {
    return this.getClass().getName();
  }
}
