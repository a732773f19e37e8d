package experiments.fg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import experiments.fg.dicom.TinyDicom;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import ir.beldelix.DICOM2;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PyramidTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DICOM2 dicom() throws Exception {
        File f = tmp.newFile("a.dcm");
        // A 48x40 slice: a disc of radius 10 around (20, 18) at 3000 over a ramp of 300 + 20x.
        int[] px = new int[48 * 40];
        for (int i = 0; i < px.length; i++) {
            int x = i % 48, y = i / 48;
            px[i] = (x - 20) * (x - 20) + (y - 18) * (y - 18) < 100 ? 3000 : 300 + 20 * x;
        }
        TinyDicom.write(f, 48, 40, px, new double[]{0, 0, 0});
        return new DICOM2(f);
    }

    /** PGrayvalues.main: gray value pyramid of a DICOM slice, levels 0-1, 5 bins */
    @Test
    public void grayvaluePyramidOfDicom() throws Exception {
        PGrayvalues p = new PGrayvalues();
        // Without quantiles set, level 1 here has 9 regions; with them set, as below, level l has
        // 4^l regions.
        double[] d = p.makePhog(0, 1, 5, dicom().getProcessor());
        assertEquals("1 + 9 regions of 5 bins", 50, d.length);
        // every level is normalised: the lengths of its histograms sum up to 1
        assertEquals(1.0, length(d, 0, 5), 1e-9);
        // Level 1 is normalised as a whole: its nine histograms together have length 1, not each
        // one.
        double sum = 0;
        for (int r = 1; r < 10; r++) {
            sum += length(d, r * 5, 5);
        }
        assertEquals(1.0, sum, 1e-9);
    }

    /** Phog3.main: gradient pyramid of a DICOM slice */
    @Test
    public void phog3OfDicom() throws Exception {
        Phog3 p = new Phog3();
        p.setQuantiles(new double[]{0, 0.5, 1});
        DICOM2 dcm = dicom();
        double[] d = p.makePhog(1, 1, 2, dcm.getBufferedImage());
        // Level 1 alone: 4 regions of 2 bins.
        assertEquals(8, d.length);
        assertTrue("the disc has edges", length(d, 0, 8) > 0);
        // Levels 1 and 2: (4 + 16) * 2 = 40.
        assertEquals(40, p.makePhog(1, 2, 2, dcm.getBufferedImage()).length);
    }

    /** left half black, right half white: each region's histogram holds its own colour */
    @Test
    public void histogramOfTwoColourImage() {
        // A new ByteProcessor is black; the fill makes columns 20-39 white.
        ByteProcessor bp = new ByteProcessor(40, 40);
        bp.setValue(255);
        bp.setRoi(20, 0, 20, 40);
        bp.fill();
        PGrayvalues p = new PGrayvalues();
        p.setQuantiles(new double[]{0, 0.5, 1});
        double[] d = p.makePhog(0, 2, 2, bp);
        assertEquals((1 + 4 + 16) * 2, d.length);
        // level 0: as many dark as bright pixels
        assertEquals(d[0], d[1], 1e-9);
        assertTrue(d[0] > 0);
        // level 1: top left, top right, bottom left, bottom right
        double[] dark = {1, 0}, bright = {0, 1};
        double[][] level1 = {dark, bright, dark, bright};
        for (int r = 0; r < 4; r++) {
            // unit() rescales each region's pair, so the check does not depend on how a level is
            // normalised.
            assertArrayEquals("level 1 region " + r, level1[r], unit(d, 2 + 2 * r), 1e-9);
        }
        // level 2: the four sub regions of each level 1 region have its colour
        for (int r = 0; r < 16; r++) {
            // The four sub regions of a level 1 region follow one another: offset 10 skips level 0
            // (2) and level 1 (8).
            assertArrayEquals("level 2 region " + r, level1[r / 4], unit(d, 10 + 2 * r), 1e-9);
        }
    }

    /** a blank image has no gradients: every bin is 0 */
    @Test
    public void phogOfBlankImage() {
        ColorProcessor cp = new ColorProcessor(32, 32);
        cp.setColor(java.awt.Color.gray);
        cp.fill();
        Phog3 p = new Phog3();
        double[] d = p.makePhog(0, 1, 4, cp.getBufferedImage());
        assertEquals((1 + 9) * 4, d.length);
        // Compared raw, since unit() of an all-zero pair would give NaN.
        assertArrayEquals(new double[d.length], d, 0);
    }

    /**
     * The Euclidean length of d[from] .. d[from + n - 1].
     */
    private static double length(double[] d, int from, int n) {
        double s = 0;
        for (int i = from; i < from + n; i++) {
            s += d[i] * d[i];
        }
        return Math.sqrt(s);
    }

    /**
     * A zero pair gives NaN here.
     */
    private static double[] unit(double[] d, int from) {
        double l = length(d, from, 2);
        return new double[]{d[from] / l, d[from + 1] / l};
    }
}
