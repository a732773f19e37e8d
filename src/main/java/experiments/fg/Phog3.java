/*
 * Pyramid of edge orientation histograms: each region's histogram sums gradient length per
 * orientation bin, counting only pixels that the Canny edge image marks nonzero. setIp builds the
 * gradient and edge images once per image, and buildHist reads them for each region.
 */
package experiments.fg;

import experiments.fg.experiments.GradientImage;

import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.ArrayUtils;
import ir.beldelix.CannyWrapper;
import ir.beldelix.DICOM2;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.LogManager;

public class Phog3 extends AbstractPyramid {

  protected GradientImage gradientImg;
  protected FloatProcessor interestingPoints;
  protected int cannyLow = 10;

  protected double[] buildHist(Rectangle r) {
    double[] hist = new double[bins];
    for (int x = r.x; x < r.x + r.width; x++) {
      for (int y = r.y; y < r.y+r.height; y++) {
        if (interestingPoints.get(x,y)!=0) {
          double gradient = gradientImg.getTheta(x,y);
          // Negative angles are shifted by π so that opposite directions share a bin; with 2 bins,
          // angle 1.0 gives floor(1.0 / 1.571) = 0 and 2.0 gives 1.
          gradient += gradient<0? Math.PI  : 0;
          int bin = (int)Math.floor(gradient/(Math.PI/hist.length));
          hist[bin] += (double)gradientImg.getLength(x,y);
        }
      }
    }
    return hist;

  }

  protected void setIp(ImageProcessor ip) {
    this.ip = ip.convertToShort(true);
    // The blur runs before the gradient and edge images are built from the same processor, so both
    // use the smoothed image; cannyLow is read here, so setCannyLow must be called before
    // makePhog.
    new GaussianBlur().blur(ip, 1);
    gradientImg = new GradientImage(ip);
    CannyWrapper cw = new CannyWrapper();
    interestingPoints = (FloatProcessor)cw.extractEdges(ip, 1, true, cannyLow, 20);
  }

  /**
   * low threshold for canny edge detection
   * @param cannyLow the cannyLow to set
   */
  public void setCannyLow(int cannyLow) {
    this.cannyLow = cannyLow;
  }

  public static void main(String[] args) throws IOException {

    LogManager.getLogManager().readConfiguration(
        new FileInputStream("./logging.properties"));
    Phog3 p = new Phog3();

    String f = "C:/Dokumente und Einstellungen/jdoe/Eigene Dateien/data/patienten/"+
    "23000AIKQM_Hals__3.0__B31f_1.3.12.2.1107.5.1.4.53004.30000006052923271448400000638"+
    "/1.3.12.2.1107.5.1.4.53004.30000006052923271448400000733.dcm"
    ;

    File file = new File(f);
    DICOM2 dcm = new DICOM2(file);
    // Splitting 2 by 2, level 1 alone gives 4 regions of 2 bins, or 8 values; levels 1 to 2 give 8
    // + 16*2 = 40 values in 20 regions.
    p.setQuantiles(new double[] {0,0.5,1});
    double[] d =  p.makePhog(1,1,2,dcm.getBufferedImage());
    ArrayUtils.mul(d, 500);
    System.out.println("bins "+d.length+"; regions "+(d.length/p.bins)+"; "+ArrayUtils.join(d, ";", "%.2f", Locale.US));

    d =  p.makePhog(1,2,2,dcm.getBufferedImage());
    ArrayUtils.mul(d, 500);
    System.out.println("bins "+d.length+"; regions "+(d.length/p.bins)+"; "+ArrayUtils.join(d, ";", "%.2f", Locale.US));

  }

}
