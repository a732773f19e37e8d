/*
 * A two-dimensional histogram whose cells hold one object each, addressed by real-valued
 * coordinates. The cell edges are given as sorted bound arrays, so n bounds make n - 1 cells along
 * that axis. A lookup finds the cell containing a point, and the iterator walks every cell with x
 * varying fastest.
 */
package experiments.fg.experiments;

import java.util.Iterator;

public class Histogram2D<T> implements Iterable<T>
{

  private final Object[][] data;
  private final double[] xBounds;
  private final double[] yBounds;

  public Histogram2D(double[] xBounds, double[] yBounds)
  {
    this.xBounds = xBounds;
    this.yBounds = yBounds;
    // Cells are sized from the bound counts, so each bound array needs at least two entries.
    data = new Object[xBounds.length - 1][yBounds.length - 1];
  }

  public T get(double x, double y)
  {
    if (x < xBounds[0] || x > xBounds[xBounds.length - 1])
    {
      throw new IndexOutOfBoundsException("x out of bounds: " + x);
    }

    if (y < yBounds[0] || y > yBounds[yBounds.length - 1])
    {
      throw new IndexOutOfBoundsException("y out of bounds: " + y);
    }

    // Cells are half-open [min, max) except the last on each axis, which also takes its upper
    // bound. With xBounds {0, 1, 2}: x = 1 lands in cell 1, and x = 2 also lands in cell 1.
    for (int ix = 1; ix < xBounds.length; ix++)
    {
      double xMin = xBounds[ix - 1];
      double xMax = xBounds[ix];
      if (xMin <= x && (x < xMax || ix == xBounds.length - 1))
      {
        for (int iy = 1; iy < yBounds.length; iy++)
        {
          double yMin = yBounds[iy - 1];
          double yMax = yBounds[iy];
          if (yMin <= y && (y < yMax || iy == yBounds.length - 1))
          {
            return (T) data[ix - 1][iy - 1];
          }
        }
      }
    }

    // A NaN coordinate passes the range checks and matches no cell, so it ends here.
    throw new IndexOutOfBoundsException("should never happen!");
  }

  @Override
  public Iterator<T> iterator()
  {
    return new MyIterator<>();
  }

  class MyIterator<T> implements Iterator<T>
  {

    /**
     * Starting at -1 makes the first next() return data[0][0].
     */
    int ix = -1;
    int iy = 0;

    @Override
    public boolean hasNext()
    {
      // the last bin is data[xBounds.length - 2][yBounds.length - 2]
      if (ix >= xBounds.length - 2 && iy >= yBounds.length - 2)
      {
        return false;
      }
      return true;
    }

    @Override
    public T next()
    {
      ix++;
      if (ix >= xBounds.length - 1)
      {
        ix = 0;
        iy++;
      }
      return (T) data[ix][iy];
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException("Not supported.");
    }
  }
}
