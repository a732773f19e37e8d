package experiments.fg.dicom;

import ij.process.ImageProcessor;

/**
 * Stretches the gray values of an 8 bit image linearly: the value left becomes
 * 0, the value right becomes 255; values outside [left, right] are clipped.
 */
public class Normalizer {

    public void normalize(ImageProcessor ip, int left, int right) {
        int[] table = new int[256];
        double scale = 255.0 / (right - left);
        for (int i = 0; i < table.length; i++) {
            long v = Math.round((i - left) * scale);
            table[i] = (int) Math.max(0, Math.min(255, v));
        }
        ip.applyTable(table);
    }
}
