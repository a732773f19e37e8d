/*
 * Runs the spatial blur matcher on a synthetic image matched against itself, then checks the
 * resulting mapping and how it is shown. Each test draws a fresh image with image(), passes that
 * same image twice to start and reads getMinMapping. The second test gives that mapping to the
 * frame's match panel on the Swing event thread, checks that the frame shows, and closes it again.
 */
package experiments.fg.spatialBlurMatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.util.Triple;

import experiments.fg.experiments.FeatureVector2d;
import experiments.fg.gui.MatchPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class SpatialMatchTest {

    /**
     * Builds a 160x120 white RGB image with a black rectangle, a black oval and a diagonal black
     * line, so the matcher finds edges to sample; every call returns a new image.
     */
    private static BufferedImage image() {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.BLACK);
        g.fillRect(30, 25, 50, 30);
        g.fillOval(80, 60, 50, 40);
        g.drawLine(15, 110, 150, 10);
        g.dispose();
        return img;
    }

    /**
     * SpatialMatchFrame.main: matching an image with itself maps every sampled
     * point onto itself, at no matching and no distortion cost
     */
    @Test
    public void matchWithItself() throws Exception {
        BufferedImage img = image();
        SpatialBlurMatcher sbm = new SpatialBlurMatcher();
        sbm.start(img, img);
        List<Triple<FeatureVector2d, FeatureVector2d, Double>> mapping = sbm.getMinMapping();
        // The 25 samples follow from this particular drawing, so changing image() can change the
        // expected count.
        assertEquals("edge samples", 25, mapping.size());
        for (Triple<FeatureVector2d, FeatureVector2d, Double> t : mapping) {
            assertEquals(t.o1.getLocation(), t.o2.getLocation());
            assertEquals(0.0, t.o3, 0);
        }
        assertEquals(0.0, sbm.getMinMappingCost(), 1e-9);
    }

    @Test
    public void frameShowsMapping() throws Exception {
        // Creating a frame needs a display, so without one the test is skipped instead of failing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final BufferedImage img = image();
        SpatialBlurMatcher sbm = new SpatialBlurMatcher();
        sbm.start(img, img);
        final List list = sbm.getMinMapping();
        // A one-element array lets the anonymous Runnable pass the frame back to the test thread,
        // because captured locals must be effectively final.
        final SpatialMatchFrame[] frame = new SpatialMatchFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new SpatialMatchFrame();
                try {
                    // The panel is taken from the private field matchPanel by reflection; if that
                    // field is renamed, this throws and the test fails.
                    Field f = SpatialMatchFrame.class.getDeclaredField("matchPanel");
                    f.setAccessible(true);
                    MatchPanel mp = (MatchPanel) f.get(frame[0]);
                    mp.setImages(img, img);
                    mp.showFVs(list, true);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                frame[0].setVisible(true);
            }
        });
        // invokeAndWait has already run setVisible on the event thread before it returns, so the
        // frame can be checked at once.
        assertTrue(frame[0].isShowing());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The frame is disposed on the event thread so that no window outlives the test.
                frame[0].dispose();
            }
        });
    }
}
