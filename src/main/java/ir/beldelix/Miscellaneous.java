/*
 * Gathers small helpers: an RGB-to-HSV conversion delegated to java.awt.Color, element-wise
 * arithmetic on FeatureVector values that always builds a new vector, and directory listings of
 * images or subfolders sorted with FilenameComparator.
 */
package ir.beldelix;

import dm.data.featureVector.FeatureVector;
import dm.util.ExtensionFilter;
import dm.util.FilenameComparator;

import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Vector;

public class Miscellaneous {
    /**
     * Each component is rounded to the nearest int before the AWT call, which works on 0..255
     * inputs and yields hue, saturation and brightness in 0..1. For example, (255, 0, 0) gives (0,
     * 1, 1), widened from float to double.
     */
    public static double[] RGBtoHSV(double r, double g, double b) {
        double[] hsv = new double[3];
        float[] fHSV = new float[3];

        Color.RGBtoHSB((int) Math.round(r), (int) Math.round(g), (int) Math.round(b), fHSV);
        hsv[0] = fHSV[0];
        hsv[1] = fHSV[1];
        hsv[2] = fHSV[2];

        return hsv;
    }

    /**
     * Simple addition of each element of the values[] vector.
     */
    public static FeatureVector plus(FeatureVector fv1, FeatureVector fv2) {
        // The length comes from fv1, so fv2 needs at least as many values; extra values in fv2 are
        // ignored, and fewer throw ArrayIndexOutOfBoundsException.
        double[] result = new double[fv1.values.length];
        for (int d = 0; d < fv1.values.length; d++) {
            result[d] = fv1.values[d] + fv2.values[d];
        }
        return new FeatureVector("", result);
    }

    /**
     * Simple subtract of each element of the values[] vector.
     */
    public static FeatureVector minus(FeatureVector fv1, FeatureVector fv2) {
        // The same length rule as in plus applies: fv1 sets the size and fv2 must be at least as
        // long.
        double[] result = new double[fv1.values.length];
        for (int d = 0; d < fv1.values.length; d++) {
            result[d] = fv1.values[d] - fv2.values[d];
        }
        return new FeatureVector("", result);
    }

    /**
     * Simple multiplication of each element of the values[] vector.
     */
    public static FeatureVector scalar(FeatureVector fv, double scalar) {
        double[] result = new double[fv.values.length];
        for (int d = 0; d < fv.values.length; d++) {
            result[d] = fv.values[d] * scalar;
        }
        return new FeatureVector("", result);
    }

    public static FeatureVector average(FeatureVector fv1, FeatureVector fv2) {
        // Component-wise midpoint: (1, 3) and (3, 5) give (2, 4).
        return scalar(plus(fv1, fv2), 0.5);
    }

    /**
     * Finds all jpegs and pngs in a folder. Files in a subfolder are ignored.
     *
     * @param folder the folder containing the images
     */
    public static Vector<File> getFilesFromFolder(File folder) {
        Vector<File> allFiles = new Vector<File>();
        if (!folder.isDirectory())
            return allFiles;

        // Both extensions are collected before one sort, so jpg and png files end up interleaved
        // in FilenameComparator order.
        File[] files = folder.listFiles(new ExtensionFilter(".jpg"));
        for (File file : files) {
            allFiles.add(file);
        }

        files = folder.listFiles(new ExtensionFilter(".png"));
        for (File file : files) {
            allFiles.add(file);
        }

        Collections.sort(allFiles, new FilenameComparator());
        return allFiles;
    }

    /**
     * Finds directories. All other files are ignored
     */
    public static Vector<File> getFolders(File folder) {
        Vector<File> allFiles = new Vector<File>();
        if (!folder.isDirectory())
            return allFiles;

        File[] files = folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        for (File file : files) {
            allFiles.add(file);
        }
        // Sorted with the same comparator as the image listing, so folder order matches image
        // ordering rules.
        Collections.sort(allFiles, new FilenameComparator());
        return allFiles;
    }
}
