/*
 * A two-dimensional line segment used as a feature vector whose values are start x and y, end x
 * and y, undirected angle and length. The midpoint, angle and length are derived once at
 * construction from copies of the endpoints. Further segments are built by shifting into a
 * rectangle's coordinates or by applying a 3D transform in the z = 0 plane. An angle measure
 * compares segments while ignoring which end is the start.
 */
package experiments.fg.experiments;

import dm.data.featureVector.FeatureVector;

import experiments.fg.csn.Segment;

import java.awt.Rectangle;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

public class SegmentFeatureVector extends FeatureVector
{

  private Point2d start, end, mid;
  private double theta;
  private double length;

  public SegmentFeatureVector(double x1, double y1, double x2, double y2)
  {
    this(new Point2d(x1, y1), new Point2d(x2, y2));
  }

  public SegmentFeatureVector(Segment s)
  {
    this(s.getStart().x, s.getStart().y, s.getEnd().x, s.getEnd().y);
  }

  public SegmentFeatureVector(Point2d start, Point2d end)
  {
    this.start = new Point2d(start);
    this.end = new Point2d(end);
    // The midpoint is computed once here and is not updated if the endpoints are changed later.
    mid = new Point2d((start.x + end.x) / 2, (start.y + end.y) / 2);
    // init() must run before values is filled, because the array reads theta and length.
    init();
    values = new double[]
    {
      start.x, start.y, end.x, end.y, theta, length
    };
  }

  public SegmentFeatureVector relativeTo(Rectangle r)
  {
    Point2d a = new Point2d(start);
    Point2d b = new Point2d(end);
    // Only the rectangle's x and y origin is subtracted. Its width and height play no part.
    a.sub(new Point2d(r.x, r.y));
    b.sub(new Point2d(r.x, r.y));
    return new SegmentFeatureVector(a, b);

  }

  public double angle(SegmentFeatureVector o)
  {
    // calculate the angle between the segments in this and segment o
    double angle = Math.PI;
    Vector2d ab1 = new Vector2d(end.x - start.x, end.y - start.y);
    Vector2d ab2 = new Vector2d(o.end.x - o.start.x, o.end.y - o.start.y);
    // Vector2d.angle lies in [0, PI]. Taking the minimum with the reversed vector folds this into
    // [0, PI/2]. For example, two segments pointing in opposite directions give PI, which folds to
    // 0.
    angle = Math.min(angle, ab1.angle(ab2));
    ab1.negate();
    angle = Math.min(angle, ab1.angle(ab2));
    return angle;
  }

  public SegmentFeatureVector transform(Transform3D t)
  {
    Point3d a = new Point3d(start.x, start.y, 0);
    Point3d b = new Point3d(end.x, end.y, 0);
    t.transform(a);
    t.transform(b);
    // The z coordinate after the transform is dropped.
    SegmentFeatureVector s = new SegmentFeatureVector(a.x, a.y, b.x, b.y);
    return s;
  }

  private void init()
  {
    Vector2d ab = new Vector2d(end.x - start.x, end.y - start.y);
    // For start (0, 0) and end (-1, -1), atan2 gives -3PI/4. That is <= -PI/2, so PI is added,
    // giving PI/4, the same as the segment from (0, 0) to (1, 1).
    theta = Math.atan2(ab.y, ab.x);
    /*
     * theta element (-PI/2; PI/2]
     * NOTE: 90deg are the same as 270: 89.9deg == 90.1deg; y has the direction;
     */
    if (theta > Math.PI / 2)
    {
      theta -= Math.PI;
    }
    else if (theta <= -Math.PI / 2)
    {
      theta += Math.PI;
    }

    length = ab.length();
  }

  public Point2d getEnd()
  {
    // The getters return the stored points themselves, so changing them also changes this
    // segment's points but not theta, length, mid or values.
    return end;
  }

  public double getLength()
  {
    return length;
  }

  public Point2d getMid()
  {
    return mid;
  }

  public Point2d getStart()
  {
    return start;
  }

  public double getTheta()
  {
    return theta;
  }

  @Override
  public String toString()
  {
    return String.format("[(%.2f, %.2f); (%.2f, %.2f); (%.2f, %.2f)]", start.x, start.y, mid.x, mid.y, end.x, end.y);
  }
}
