/*
 * Renders each DICOM file of a directory as a PNG with three panels side by side: the raw slice, a
 * bone extraction rescaled by the pixel calibration and shifted by the patient y position, and a
 * skeleton picture marked at the slice's z height. main empties the output directory and calls
 * processDir, which builds the panels with process and skeleton for every file. It then joins them
 * in combine, which finally overlays selected metadata through paintMetaData.
 */
package experiments.fg.dicom;

import dm.util.Triple;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.beldelix.ArrayUtils;
import ir.beldelix.DICOM2;
import ir.beldelix.FileExtensionFilter;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class DicomProcessor {

    /**
     * Only properties whose tag string equals one of these entries are painted.
     */
    String[] tags = {

        "0008,0104", // "Code Meaning"
        "0008,103E", // "Series Description"
        "0018,0015", // "Body Part Examined"
        "0032,1060", // "Requesting Procedure Description"
        "0018,1030", // "Protocol Name"
        "0018,0050", // "Slice Thickness"
        "0018,1130", // "Table Height"
        "0018,1152", // "Exposure"
        "0018,0013",
        "0020,0032", // "Image Position (Patient)"
        "0020,0037", // "Image Orientation (Patient)"
        "0020,0030", // "Image Position"
        "0020,1041"  // "Slice Location"
    };

    /**
     * Width and height are scaled by the calibrated pixel size, so 512 pixels at 0.7 become 358.
     * The result is then placed in a canvas of the original height, which cuts off a taller resize
     * or leaves empty rows under a shorter one. Last, the image is shifted down by 500 plus the
     * patient y position.
     */
    public ImageProcessor process(DICOM2 dcm) throws IOException {
        ImageProcessor ip = new DicomBonesExtractor().start(dcm.getProcessor());
        int hOld = ip.getHeight();
        int w = (int) (ip.getWidth() * dcm.getCalibration().pixelWidth);
        int h = (int) (ip.getHeight() * dcm.getCalibration().pixelHeight);
        ip = ip.resize(w, h);

        ImageProcessor ip2 = new ColorProcessor(w, hOld);
        ip2.insert(ip, 0, 0);
        ip = ip2;
        int y = (int) (500 + dcm.getPatientPosition().y);
        ip.translate(0, y, true);
        return ip;
    }

    private void processDir(File src, File dst) throws IOException {
        File[] files = src.listFiles(new FileExtensionFilter(".dcm"));
        // Sorting makes output follow name order; if src is not a listable directory, listFiles
        // yields null and the sort throws.
        Arrays.sort(files);
        for (File in : files) {
            System.out.println(in.getName());
            File out = new File(dst, in.getName() + ".png");
            DICOM2 dcm = new DICOM2(in);
            ImageProcessor ip = dcm.getProcessor().duplicate();
            ip = combine(dcm, ip, process(dcm), skeleton(dcm));
            // ImageIO.write does not create parent directories, so dst must exist before each
            // write.
            dst.mkdirs();
            ImageIO.write(ip.getBufferedImage(), "png", out);
        }
    }

    private ImageProcessor skeleton(DICOM2 dcm) throws IOException {
        ImageProcessor skeleton = new ColorProcessor(ImageIO.read(getClass().getResource("skeleton.png")));
        skeleton.invert();
        skeleton.setColor(Color.yellow);
        skeleton.drawString("patient position z", 10, 20);
        skeleton.setColor(Color.red);

        int z = (int) dcm.getPatientPosition().z;
        double skeletonHeight = 1800.0;

        // Assumes the picture spans 1800 units with z negative downward: z = -900 on a 600-pixel
        // image gives row 300, while a positive z gives a negative row, so no line appears.
        int pos = (int) (-z / skeletonHeight * skeleton.getHeight());

        skeleton.drawLine(0, pos, skeleton.getWidth(), pos);
        return skeleton;
    }

    /**
     * Null panels are skipped in both passes. Each panel is top-aligned at its running x with a
     * red line at its left edge, so widths 512, 358 and 300 give a 1170-wide image as tall as the
     * tallest panel.
     */
    private ImageProcessor combine(DICOM2 dcm, ImageProcessor... ips) throws IOException {

        int maxHeight = 0;
        int totalWidth = 0;
        for (ImageProcessor ip : ips) {
            if (ip != null) {
                maxHeight = Math.max(maxHeight, ip.getHeight());
                totalWidth += ip.getWidth();
            }
        }

        ColorProcessor cp = new ColorProcessor(totalWidth, maxHeight);
        int x = 0;
        cp.setColor(Color.red);
        for (ImageProcessor ip : ips) {
            if (ip != null) {
                cp.insert(ip.convertToRGB(), x, 0);
                cp.drawLine(x, 0, x, maxHeight);
                x += ip.getWidth();
            }
        }
        paintMetaData(cp, dcm);
        return cp;
    }

    private void paintMetaData(ColorProcessor img, DICOM2 dcm) {
        List<Triple<String, String, String>> meta2 = new ArrayList<Triple<String, String, String>>();
        for (Triple<String, String, String> t : dcm.getDicomProperties()) {
            // Matches keep the order getDicomProperties returns, not the order of tags.
            if (ArrayUtils.indexOf(tags, t.o1) >= 0) {
                meta2.add(t);
            }
        }
        // Prints pixels per unit as the reciprocal of the calibrated size, so 0.5 shows as 2.0000;
        // this entry is always last.
        meta2.add(new Triple<String, String, String>("", "Resolution x/y", String.format("%.4f / %.4f", 1 / dcm.getCalibration().pixelWidth, 1 / dcm.getCalibration().pixelHeight)));

        FontMetrics fm = img.getFontMetrics();
        // Line spacing is the rounded-up height of one glyph's bounds.
        int y = (int) Math.ceil(fm.getFont().getStringBounds("X", fm.getFontRenderContext()).getHeight());
        int xOffset = 10;
        int yOffset = 15;
        for (int i = 0; i < meta2.size(); i++) {
            Triple<String, String, String> t = meta2.get(i);
            String s = t.o2 + ": " + t.o3;

            img.setColor(Color.black);
            Rectangle2D r1 = fm.getFont().getStringBounds(s, fm.getFontRenderContext());
            // The black box starts one line height above the text baseline plus 4 pixels, so it
            // lies behind the string drawn at yOffset + i * y.
            Rectangle r = new Rectangle(xOffset, yOffset + 4 + (i - 1) * y, (int) r1.getWidth(), (int) r1.getHeight());
            img.setRoi(r);
            img.fill();
            img.resetRoi();
            img.setColor(Color.yellow);
            img.drawString(s, xOffset, yOffset + i * y);
        }
    }

    public static void main(String[] args) throws IOException {
        File in = new File("c:/temp/dicoms/");
        File out = new File("c:/temp/dicoms/conv/");
        // Empties the output directory one level deep so old PNGs do not mix with new ones.
        if (out.exists()) {
            for (File f : out.listFiles()) {
                f.delete();
            }
        }
        DicomProcessor dp = new DicomProcessor();
        dp.processDir(in, out);
    }
}
