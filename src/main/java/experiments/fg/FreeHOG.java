/*
 * Computes a histogram-of-oriented-gradients descriptor over a grid of cells in one image.
 * setProcessor must run first: it prepares a 32-bit grayscale copy, may replace that copy with
 * Canny edges, and builds the GradientImage that every histogram reads. getDescriptor then walks
 * the grid, has getHOG fill one magnitude-weighted orientation histogram per cell, and joins them
 * into one array.
 */
package experiments.fg;

import experiments.fg.experiments.GradientImage;

import ij.ImagePlus;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import ir.beldelix.ArrayUtils;
import ir.beldelix.CannyConfig;
import ir.beldelix.CannyWrapper;
import ir.beldelix.Math2;

import java.awt.Rectangle;
import java.util.Arrays;

public class FreeHOG {

  private ImageProcessor  ip;
  private GradientImage   img;
  private CannyConfig     cannyconfig = new CannyConfig();

  public FreeHOG() {
  }

  public FreeHOG(CannyConfig cannyconfig) {
    this.cannyconfig = cannyconfig;
  }

  public void setProcessor(ImageProcessor ip) {
    ImagePlus plus = new ImagePlus("", ip);
    // Non-float images are converted through an ImagePlus wrapper, and float images are
    // duplicated, so the later edge step always works on a copy.
    if (plus.getType() != ImagePlus.GRAY32) {
      new ImageConverter(plus).convertToGray32();
      this.ip = plus.getProcessor();
    } else {
      this.ip = ip.duplicate();
    }
    if (cannyconfig.on) {
      this.ip = new CannyWrapper(cannyconfig).extractEdges(this.ip);
    }
    img = new GradientImage(this.ip);
  }
  public double[] getDescriptor(int x, int y, int bins) {
    if (ip == null) {
      throw new NullPointerException("processor = null");
    }
    // Integer division means pixels beyond x*w or y*h on the right or bottom fall outside every
    // cell. The layout is row-major with each cell's bins contiguous: x=2, y=2, bins=9 gives 36
    // values, and cell (1,1) starts at 1*2*9+1*9=27.
    final int w = ip.getWidth()/x;
    final int h = ip.getHeight()/y;
    final Rectangle roi = new Rectangle(w, h);

    final double[] descriptor = new double[x * y * bins];
    final double[] tmpVals = new double[bins];
    for (int iy = 0; iy < y; iy++) {
      for (int ix = 0; ix < x; ix++) {
        roi.setLocation(ix * w, iy * h);
        getHOG(tmpVals, roi);
        final int dstpos = iy * x * bins + ix * bins;
        System.arraycopy(tmpVals, 0, descriptor, dstpos, bins);
      }
    }
    return descriptor;
  }
  public void getHOG(double[] histogram, Rectangle r) {
    Arrays.fill(histogram, 0d);
    double binWidth = Math.PI / histogram.length;
    double sum = 0d;
    for (int x = r.x; x< r.x + r.width;x++) {
      for (int y = r.y; y <r.y + r.height; y++) {
        double grad = img.getTheta(x, y);
        // Angles are folded into [0, pi], so opposite gradient directions share a bin; with 9 bins
        // each spans pi/9, and an angle of 0.5 falls in bin floor(0.5/0.349)=1.
        if (grad<0) grad += Math.PI;
        assert Math2.isIn(0d, grad, Math.PI) : "gradient out of bounds [0,Pi] "+grad;
        double length = img.getLength(x,y);
        int bin = (int) Math.floor(grad / binWidth);
        histogram[bin] += length;
        sum+=length;
      }
    }
    // Normalization is skipped when every magnitude in the cell is zero, which leaves an all-zero
    // histogram.
    if (sum>0) {
      ArrayUtils.normalize(histogram);
    }

  }
}
