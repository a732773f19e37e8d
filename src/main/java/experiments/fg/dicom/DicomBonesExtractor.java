/*
 * Enhances DICOM images by stretching their grey levels in two passes driven by the image
 * histogram. start converts the image to 8 bits, blurs it, reads its histogram into the shared
 * histogram field, then smooths and lowers that histogram to pick a left limit for a first
 * normalisation. It then re-reads the histogram of the result and normalises up to its highest
 * occupied level. The histogram field is overwritten on every pass, so one instance must not run
 * start concurrently.
 */
package experiments.fg.dicom;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import ir.beldelix.ArrayUtils;
import ir.beldelix.DICOM2;
import ir.beldelix.FileExtensionFilter;
import ir.beldelix.Math2;
import ir.beldelix.statistics.SummaryItem;

import java.io.File;
import java.io.IOException;

public class DicomBonesExtractor {

    private double[] gauss = Math2.getGauss(7);
    private int mOpt = 27;
    private int[] histogram = new int[256];
    private SummaryItem hsi;

    /**
     * Rebuilds the summary over the bin counts, not over pixel values, each time a histogram is
     * read.
     */
    private void updateHSI() {
        this.hsi = new SummaryItem();
        this.hsi.setFormat("%s | min: %12.3f| max %12.3f| mean: %12.3f| stdD: %12.3f| count: %12d");
        for (int value : this.histogram) {
            this.hsi.add(value);
        }
    }

    private void getHistogram(ImageProcessor ip) {
        ImageStatistics is = ImageStatistics.getStatistics(ip, this.mOpt, null);
        System.arraycopy(is.histogram, 0, this.histogram, 0, is.histogram.length);
        updateHSI();
    }

    /**
     * Returns the highest bin whose count exceeds minValue, or -1 when none does; with 0 this is
     * the brightest occupied grey level.
     */
    private int getRightLimit(final int minValue) {
        for (int i = this.histogram.length - 1; i >= 0; i--) {
            if (this.histogram[i] > minValue) {
                return i;
            }
        }
        return -1;
    }

    private int getMaxValue(final int[] hist, final int offsetLeft, final int offsetRight) {
        int maxValue = 0;
        for (int i = offsetLeft; i < hist.length - offsetRight; i++) {
            maxValue = Math.max(maxValue, hist[i]);
        }
        return maxValue;
    }

    /**
     * Walks down from the top bin, remembering the previous count, and returns the first index
     * whose count is smaller than the bin above it, just left of the first peak seen from the
     * bright end. Equal counts, such as a run of empty bins, keep the scan going, and -1 means no
     * drop was found.
     */
    private int getLeftLimit(final int rightOffset) {
        int value = 0;
        for (int i = this.histogram.length - 1 - rightOffset; i >= 0; i--) {
            if (this.histogram[i] < value) {
                return i;
            }
            value = this.histogram[i];
        }
        return -1;
    }

    /**
     * Adds d to every bin, rounds, and clamps at zero. E.g. with a largest bin of 2000, start
     * subtracts 100, so bins of 100 or less become 0 before the left limit is searched.
     */
    private void shiftHist(final int[] hist, final double d) {
        for (int i = 0; i < hist.length; i++) {
            hist[i] = (int) Math.max(0, Math.round(hist[i] + d));
        }
    }

    public ImageProcessor start(ImageProcessor ip) {
        // convertToByte(true) scales values into 0..255, so the 256-bin histogram covers the whole
        // range.
        if (!(ip instanceof ByteProcessor)) {
            ip = ip.convertToByte(true);
        }
        new GaussianBlur().blur(ip, 1);
        getHistogram(ip);
        this.histogram = ArrayUtils.convolve(this.histogram, null, this.gauss);
        shiftHist(this.histogram, -getMaxValue(this.histogram, 0, 0) * 0.05);
        int r = this.histogram.length;
        int l = getLeftLimit(0);
        new Normalizer().normalize(ip, l, r);
        getHistogram(ip);
        // Second pass: the histogram is re-read from the normalised image, and the upper limit
        // becomes its highest non-empty bin.
        r = getRightLimit(0);
        l = 0;
        new Normalizer().normalize(ip, l, r);
        return ip;
    }

    public ImageProcessor start(DICOM2 dcm) throws IOException {
        return start(dcm.getProcessor());
    }

    public ImageProcessor start(File dcm) throws IOException {
        return start(new DICOM2(dcm));
    }

    /**
     * Each .dcm file in src becomes dst/<name>.png, e.g. a.dcm gives a.dcm.png. listFiles returns
     * null when src is not a readable directory, which makes the loop throw.
     */
    public void startBulk(File src, File dst) throws IOException {
        dst.mkdirs();
        for (File dicomFile : src.listFiles(new FileExtensionFilter(".dcm"))) {
            File png = new File(dst, dicomFile.getName() + ".png");
            new FileSaver(new ImagePlus("", start(dicomFile))).saveAsPng(png.getPath());
        }
    }
}
