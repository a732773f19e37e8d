/*
 * Feature vector that also carries a 2D location, kept both as a double Point2d and as a rounded
 * integer Point. setValues splits an incoming array into the location (first two entries) and the
 * features (the rest). Each setLocation overload updates both location forms together so they stay
 * in step. getX, getY and getLocation2d read point2d, which is null until setValues or a
 * setLocation has run.
 */
package experiments.fg.experiments;

import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.LocationSource;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;

import java.awt.Point;

import javax.vecmath.Point2d;

@ArffRelation(value = "FeatureVector2d")
public class FeatureVector2d extends FeatureVector implements LocationSource
{

  private Point2d point2d;
  private Point point;

  public FeatureVector2d()
  {
  }

  public FeatureVector2d(double[] values)
  {
    setValues(values);
  }

  @ArffData(name = "x", pos = 2)
  public double getX()
  {
    return point2d.x;
  }

  @ArffData(name = "y", pos = 3)
  public double getY()
  {
    return point2d.y;
  }

  @Override
  @ArffData(name = "values", pos = 4, size = -1)
  public double[] getValues()
  {
    return values;
  }

  @Override
  public void setValues(double[] v)
  {
    // Example: {3.4, 5.6, 1, 2} gives values {1, 2}, point2d (3.4, 5.6) and point (3, 6); an array
    // with fewer than two entries makes the new array size negative and throws.
    values = new double[v.length - 2];
    System.arraycopy(v, 2, values, 0, v.length - 2);
    setLocation(v[0], v[1]);
  }

  @Override
  public Point2d getLocation2d()
  {
    return point2d;
  }

  @Override
  public Point getLocation()
  {
    return point;
  }

  public void setLocation(double x, double y)
  {
    point2d = new Point2d(x, y);
    point = new Point((int) Math.round(x), (int) Math.round(y));
  }

  public void setLocation(Point2d p)
  {
    point2d = p;
    point = new Point((int) Math.round(p.x), (int) Math.round(p.y));
  }

  public void setLocation(Point p)
  {
    point = p;
    point2d = new Point2d(p.x, p.y);
  }
}
