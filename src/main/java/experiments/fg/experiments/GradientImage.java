package experiments.fg.experiments;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import javax.vecmath.Vector2f;

public class GradientImage
{

  /**
   * gradient length (force-field)
   */
  private final FloatProcessor length;
  /**
   * the orientation of the forces in pi. Force vector is (cos(Pi*theta),
   * sin(Pi*theta))
   */
  private final FloatProcessor theta;
  private final int sobelX[] =
  {
    1, 0, -1,
    2, 0, -2,
    1, 0, -1
  };
  private final int sobelY[] =
  {
    1, 2, 1,
    0, 0, 0,
    -1, -2, -1
  };

  public GradientImage(ImageProcessor ip)
  {
    ip = ip.convertToFloat();
    ip.resetMinAndMax();
    length = new FloatProcessor(ip.getWidth(), ip.getHeight());
    theta = new FloatProcessor(ip.getWidth(), ip.getHeight());
    FloatProcessor ipX = (FloatProcessor) ip.duplicate();
    FloatProcessor ipY = (FloatProcessor) ip.duplicate();
    ipX.convolve3x3(sobelX);
    ipY.convolve3x3(sobelY);
    int max = ip.getWidth() * ip.getHeight();
    for (int i = 0; i < max; i++)
    {
      float dx = ipX.getf(i);
      float dy = ipY.getf(i);
      length.setf(i, (float) Math.sqrt(dx * dx + dy * dy));
      double thetaValue = Math.atan2(dy, dx) / Math.PI;
      if (Double.isNaN(thetaValue))
      {
        thetaValue = 0.0;
      }
      theta.setf(i, (float) thetaValue);
    }
    length.resetMinAndMax();
    theta.resetMinAndMax();
  }

  /**
   * the orientation of the forces in pi. Force vector is (cos(Pi*theta),
   * sin(Pi*theta))
   */
  public float getTheta(int x, int y)
  {
    return theta.getf(x, y);
  }

  /**
   * gradient length (force)
   */
  public float getLength(int x, int y)
  {
    return length.getf(x, y);
  }

  public Vector2f getGradient(int x, int y)
  {
    return new Vector2f(getLength(x, y), getTheta(x, y));
  }

  /**
   * gradient length (force-field)
   */
  public FloatProcessor getLength()
  {
    return length;
  }

  /**
   * the orientation of the forces in pi. Force vector is (cos(Pi*theta),
   * sin(Pi*theta))
   */
  public FloatProcessor getTheta()
  {
    return theta;
  }
}
