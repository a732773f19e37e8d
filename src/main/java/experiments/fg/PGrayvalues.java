/*
 * Builds a gray-value pyramid descriptor. setIp stores a blurred 8-bit copy of the image, and
 * buildHist counts the gray values of one rectangle into a histogram with the pyramid's bins. The
 * pyramid walk that calls them is inherited.
 */
package experiments.fg;

import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import ir.garnevik.lmu.Histogram;
import ir.beldelix.ArrayUtils;
import ir.beldelix.DICOM2;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.LogManager;

/**Grayvalue Pyramid**/
public class PGrayvalues extends AbstractPyramid{

  protected void setIp(ImageProcessor ip) {
    // Converts a duplicate to bytes with scaling to 0-255, then blurs it with radius 1 before any
    // counting.
    this.ip = (ByteProcessor) ip.duplicate().convertToByte(true);
    new GaussianBlur().blur(this.ip, 1);

  }
  protected double[] buildHist(Rectangle r) {
    Histogram h = new Histogram(256d,bins);
    for (int x = r.x; x < r.x + r.width; x++) {
      for (int y = r.y; y < r.y+r.height; y++) {
        double fvalue  = ip.get(x, y); // 0-255
        h.add(fvalue,1);
      }
    }
    return h.getData();
  }

  public static void main(String[] args) throws IOException {
    LogManager.getLogManager().readConfiguration(
        new FileInputStream("./logging.properties"));
    String f = "C:/Dokumente und Einstellungen/jdoe/Eigene Dateien/data/patienten/"+
    "23000AIKQM_Hals__3.0__B31f_1.3.12.2.1107.5.1.4.53004.30000006052923271448400000638"+
    "/1.3.12.2.1107.5.1.4.53004.30000006052923271448400000733.dcm"
    ;
    PGrayvalues p = new PGrayvalues();
    double[] d =  p.makePhog(0,1,5,new DICOM2(new File(f)).getProcessor());
    // Scales the values by 500 for printing; regions is the value count divided by the bins per
    // region.
    ArrayUtils.mul(d, 500);
    System.out.println("bins "+d.length+"; regions "+(d.length/p.bins));
    System.out.println(ArrayUtils.join(d, ";", "%.2f", Locale.US));

  }

}
