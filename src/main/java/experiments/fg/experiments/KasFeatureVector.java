/*
 * Encodes a group of segments as a feature vector: the mean of the segment midpoints, then
 * segCount squared lengths, segCount relative vector angles and segCount relative segment
 * directions. The segment constructor builds this layout. getLengthFor and getSegCountFor convert
 * between segment count and array length, and setValues relies on them to reject arrays of any
 * other length. The location methods read the mean point back from values[0] and values[1].
 */
package experiments.fg.experiments;

import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.LocationSource;

import experiments.fg.csn.Segment;
import experiments.fg.csn.SegmentUtils;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;

import java.awt.Point;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

@ArffRelation(value = "kasfeature")
public class KasFeatureVector extends FeatureVector implements LocationSource
{

  private static Logger log = Logger.getLogger(KasFeatureVector.class.getName());
  public int segCount;

  public KasFeatureVector()
  {
  }

  public KasFeatureVector(Segment... ss)
  {
    segCount = ss.length;
    values = new double[getLengthFor(segCount)];
    // mid point of all segment mids
    Point2d pM = new Point2d();
    for (Segment s : ss)
    {
      pM.add(s.getMid());
    }
    // An empty argument list divides by zero here and later makes vList.get(0) throw, so at least
    // one segment is needed.
    pM.scale(1 / (double) ss.length);

    //*************************************************************************//
    // vectors from the mid point pM to the segment mids, sorted by angle, then by length
    //*************************************************************************//
    List<AbstractMap.SimpleEntry<Vector2d, Segment>> vList = new ArrayList<>(3);
    for (Segment s : ss)
    {
      Vector2d v = new Vector2d(s.getMid());
      v.sub(pM);
      vList.add(new AbstractMap.SimpleEntry<>(v, s));
    }
    Collections.sort(vList, new Comparator<AbstractMap.SimpleEntry<Vector2d, Segment>>()
    {

      @Override
      public int compare(AbstractMap.SimpleEntry<Vector2d, Segment> o1, AbstractMap.SimpleEntry<Vector2d, Segment> o2)
      {
        double a1 = Math.toDegrees(SegmentUtils.angle(o1.getKey()));
        double a2 = Math.toDegrees(SegmentUtils.angle(o2.getKey()));
        // Angles more than one degree apart are ordered by their rounded degree difference; closer
        // angles fall back to length, where lengths within half a unit compare equal.
        if (Math.abs(a1 - a2) > 1)
        {
          return (int) Math.round(a1 - a2);
        }
        double l1 = o1.getKey().length();
        double l2 = o2.getKey().length();
        int dl = (int) Math.round(l1 - l2);
        return dl;
      }
    });
    double epsilon = Math.toRadians(1);
    // All stored angles are measured from the angle of the first vector after sorting.
    double angleV1 = SegmentUtils.angle(vList.get(0).getKey());
    values[0] = pM.x;
    values[1] = pM.y;
    for (int i = 0; i < vList.size(); i++)
    {
      AbstractMap.SimpleEntry<Vector2d, Segment> e = vList.get(i);
      values[2 + segCount * 0 + i] = e.getKey().lengthSquared();
      double tv = SegmentUtils.angle(e.getKey()) - angleV1;
      // Vector angles within one degree of the reference are snapped to 0, matching the one-degree
      // tie band of the sort; other values keep their sign.
      if (Math.abs(tv) <= epsilon)
      {
        tv = 0;
      }
      values[2 + segCount * 1 + i] = tv;
      double ts = SegmentUtils.angle(e.getValue().toVector()) - angleV1;
      // Segment directions below zero are wrapped by adding 2π so they are never negative.
      ts += ts < 0 ? 2 * Math.PI : 0;
      values[2 + segCount * 2 + i] = ts;
    }

    for (int j = 0; j < values.length; j++) {
      assert !Double.isNaN(values[j]) : "NAN. " + j + " " + values[j];
    }
  }

  public static int getLengthFor(final int segments)
  {
    // Example: 3 segments give 3 × 3 + 2 = 11 entries, the size declared for getValues.
    return (segments * 3) + 2;
  }

  public static int getSegCountFor(final FeatureVector fv)
  {
    return getSegCountFor(fv.getValues());
  }

  public static int getSegCountFor(double[] fv)
  {
    final int length = fv.length;
    // Only segment counts 1 to 9 are tried, so lengths 5, 8, …, 29 are accepted; length 11 yields
    // 3, and any other length throws.
    for (int i = 1; i < 10; i++)
    {
      if (getLengthFor(i) == length)
      {
        return i;
      }
    }
    throw new IndexOutOfBoundsException(String.format("length inappropriate: %s", length));
  }

  @Override
  @ArffData(pos = 0, name = "id")
  public String getPrimaryKey()
  {
    return super.getPrimaryKey();
  }

  @Override
  @ArffData(pos = 1, name = "classId")
  public int getClassNr()
  {
    return super.getClassNr();
  }

  @Override
  @ArffData(pos = 2, size = 11)
  public double[] getValues()
  {
    return values;
  }

  @Override
  public void setValues(double[] val)
  {
    // segCount is derived first, so an array of unsupported length throws before any values are
    // stored.
    segCount = getSegCountFor(val);
    super.setValues(val);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof KasFeatureVector))
    {
      return false;
    }
    final KasFeatureVector ok = (KasFeatureVector) o;
    if (ok.values.length != values.length)
    {
      return false;
    }
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] != ok.values[i])
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int hashcode = 0;
    int v = 0;
    for (double d : values)
    {
      v = (int) d;
      // Entries in (-1, 1) would truncate to 0, so they are shifted by 7 first; e.g. 0.3 adds 7 ×
      // 7 × 13 = 637, while -2.7 truncates to -2 and adds 52.
      if (d > -1 && d < 1)
      {
        v = (int) (d + 7);
      }
      hashcode += v * v * 13;
    }
    return hashcode;
  }

  @Override
  public Point2d getLocation2d()
  {
    return new Point2d(values[0], values[1]);
  }

  @Override
  public Point getLocation()
  {
    return new Point((int) Math.round(values[0]), (int) Math.round(values[1]));
  }
}
