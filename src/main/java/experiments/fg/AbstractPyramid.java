/*
 * Builds a pyramid feature vector from an image: the image is split recursively into a grid given
 * by the quantiles, and one histogram is computed per region through the abstract buildHist. The
 * histograms of the chosen levels are normalized per level and concatenated. makePhog drives the
 * flow in order: setIp, storing the level range and bins, clearing levelList, recursing from the
 * whole image at level 0, normalizing, and flattening. levelList is shared state holding one list
 * of histograms per level.
 */
package experiments.fg;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.ArrayUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractPyramid {
  private Logger           log         = Logger.getLogger(AbstractPyramid.class
                                           .getName());
  protected int            bins;
  protected int            endLevel;
  protected ImageProcessor ip;
  protected final MyList   levelList   = new MyList();
  protected double[]       quantiles   = new double[] { 0, 0.33, 0.66, 1 };
  protected int            startLevel;

  protected double[] buildFeatureVectorData() {

    int totalDim = 0;
    // With the default four quantiles there are three splits per axis, so levels 1 to 2 with 8
    // bins give 9*8 + 81*8 = 720 values; the assertion after the copy checks that buildHist
    // returned exactly bins values per region.
    for (int i = startLevel; i <= endLevel; i++) {
      // each level has (quantiles.length - 1)^(2 * level) regions with one histogram each
      totalDim = (int) (totalDim + Math.pow(quantiles.length - 1, i * 2) * bins);
    }

    double[] values = new double[totalDim];
    int pos = 0;
    for (int i = startLevel; i <= endLevel; i++) {
      List<double[]> aLevel = levelList.get(i);
      // Histograms come out in the order they were added, so a level follows the depth-first
      // recursion: all children of the first parent region, then those of the next.
      for (double[] hist : aLevel) {
          System.arraycopy(hist, 0, values, pos, hist.length);
          pos += hist.length;
      }
    }
    assert pos == values.length : pos + " != " + values.length;
    return values;
  }

  /**
   * Builds a pyramid of histograms for the given {@link BufferedImage}
   */
  public double[] makePhog(int startlevel, int endlevel, int bins,
      BufferedImage img) {
    return makePhog(startlevel, endlevel, bins, new ColorProcessor(img));
  }
  /**
   * Builds a pyramid of histograms for the given {@link ImageProcessor}
   * @param startLevel must be >=0
   * @param endLevel must be >= startLevel.
   * @param bins must be >0
   */
  public double[] makePhog(int startLevel, int endLevel, int bins,
      ImageProcessor ip) {
    if (ip == null) {
      throw new NullPointerException("imageprocessor must not be null");
    }
    if (bins <= 0) {
      throw new IllegalArgumentException("bins must be > 0 but was " + bins);
    }
    if (startLevel < 0) {
      throw new IllegalArgumentException(
          "startlevel must be >= 0 but was " + startLevel);
    }
    if (endLevel < startLevel) {
      throw new IllegalArgumentException(
          "endlevel must be >= startlevel but was " + endLevel);
    }

    setIp(ip);
    this.startLevel = startLevel;
    this.endLevel = endLevel;
    this.bins = bins;
    // The list is reused between calls, so without clearing, a second call would append to the
    // previous levels.
    levelList.clear();

    Rectangle roi = new Rectangle(ip.getWidth(), ip.getHeight());
    makeValuesRecursive(0, roi);
    // Levels below startLevel hold empty lists, because addToList pads up to the requested index.
    assert levelList.size() - startLevel == endLevel - startLevel + 1 : levelList
        .size() - startLevel + " != " + (endLevel - startLevel + 1);
    normalizeLevels();
    return buildFeatureVectorData();
  }
  protected abstract double[] buildHist(Rectangle roi);

  /**
   * builds the histogram of the region for every level from startLevel on
   * and recurses into the sub regions given by the quantiles.
   * @param curLevel
   * @param roi
   */
  protected void makeValuesRecursive(int curLevel, Rectangle roi) {
    if (curLevel > endLevel) {
      return;
    }

    // Levels before startLevel produce no histogram but are still recursed through to reach the
    // deeper regions.
    if (curLevel >= startLevel) {
      double[] hist = buildHist(roi);
      levelList.addToList(curLevel, hist);
    }
    // One rectangle is reused for all children; this relies on buildHist not keeping it, since
    // levelList stores only the histogram.
    Rectangle subRoi = new Rectangle();
    for (int iqy = 0; iqy < quantiles.length - 1; iqy++) {
      for (int iqx = 0; iqx < quantiles.length - 1; iqx++) {
        // Both edges of a cell come from the same cast products, so neighbours share a boundary: a
        // width of 100 with the default quantiles gives x 0, 33, 66 and widths 33, 33, 34. The
        // translate then moves the cell into image coordinates.
        subRoi.x = (int) (quantiles[iqx] * roi.width);
        subRoi.y = (int) (quantiles[iqy] * roi.height);
        subRoi.width = (int) (quantiles[iqx + 1] * roi.width) - subRoi.x;
        subRoi.height = (int) (quantiles[iqy + 1] * roi.height) - subRoi.y;
        subRoi.translate(roi.x, roi.y);
        makeValuesRecursive(curLevel + 1, subRoi);
      }
    }
  }
  /**
   * Each level is scaled by the total ArrayUtils.length of its own histograms; a level summing to
   * 0 is left as is, avoiding division by zero.
   */
  protected void normalizeLevels() {
    for (int i = startLevel; i <= endLevel; i++) {
      List<double[]> hists = levelList.get(i);

      double sum = 0d;
      for (double[] hist : hists) {
        sum += ArrayUtils.length(hist);
        assert !Double.isNaN(sum) : "sum is NaN! Data: "
            + ArrayUtils.join(hist, ";");
      }
      if (sum > 0) {
        for (double[] hist : hists) {
          ArrayUtils.mul(hist, 1d / sum);
        }
      }
    }
  }

  /**
   * Runs first in makePhog; subclasses override it to prepare what buildHist reads.
   */
  protected void setIp(ImageProcessor ip) {
    this.ip = ip;
  }

  /**
   * sets the quantiles. Default array is {0,0.33,0.66,1}
   * @param quantiles length must be >= 3
   */
  public void setQuantiles(double[] quantiles) {
    if (quantiles == null) {
      throw new NullPointerException("quantiles must not be null");
    }
    if (quantiles.length < 3) {
      throw new IllegalArgumentException(
          "array length must be >= 3 to have at least one split per dimension.");
    }
    // The array is stored as given, so later changes by the caller alter the regions.
    this.quantiles = quantiles;
  }
  /**
   * Indexed by level; addToList appends empty level lists until the index exists.
   */
  protected class MyList extends ArrayList<List<double[]>> {
    public void addToList(int level, double[] arr) {
      while (level >= size()) {
        add(new ArrayList<double[]>(1));
      }
      get(level).add(arr);
    }
  }
}
