/*
 * Drives the spatial blur frame with simulated right clicks and compares the heat maps they
 * produce. The FAST executable is copied under a temporary home and user.home is pointed there
 * before the frame exists; the old home is restored and the frame disposed in a finally block.
 * click sets both images, dispatches a right click, waits for sw and for the status "100%", then
 * takes the heat map's pixels from ImageJ's current image, closes it and resets the status for the
 * next click.
 */
package experiments.fg.spatialBlur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ij.WindowManager;

import ir.brarezo.ImagePanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpatialBlurFrameTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * White with a black rectangle and a black oval, so points in different places see different
     * surroundings.
     */
    private static BufferedImage image(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.fillRect(w / 5, h / 5, w / 3, h / 4);
        g.fillOval(w / 2, h / 2, w / 3, h / 3);
        g.dispose();
        return img;
    }

    /**
     * getDeclaredField looks only at the object's own class, not at its superclasses.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * SpatialBlurFrame.main: a right click into the left image makes its
     * descriptor and compares it with the FAST points (the stand-in stubs/fast
     * as the worker's ~/Eigene Dateien/.../FastDemo.exe) of the right image
     * (heat map); a click elsewhere gives another heat map
     */
    @Test
    public void clickComparesDescriptor() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File exe = new File(home.getRoot(), "Eigene Dateien/imageprocessing/fastDetector/FastDemo.exe");
        exe.getParentFile().mkdirs();
        Files.copy(new File("stubs/fast").toPath(), exe.toPath());
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        final SpatialBlurFrame[] frame = new SpatialBlurFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new SpatialBlurFrame();
                frame[0].setVisible(true);
            }
        });
        try {
            // Clicks at (60, 50) and (100, 80) must give different heat maps.
            assertFalse(Arrays.equals(click(frame[0], 60, 50), click(frame[0], 100, 80)));
        } finally {
            System.setProperty("user.home", oldHome);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame[0].dispose();
                }
            });
        }
    }

    /** @return the pixels of the heat map of a click at x, y */
    private int[] click(SpatialBlurFrame frame, final int x, final int y) throws Exception {
        final ImagePanel src = (ImagePanel) field(frame, "srcPanel");
        final ImagePanel dst = (ImagePanel) field(frame, "dstPanel");
        ImagePanel descriptor = (ImagePanel) field(frame, "descriptorPanel");
        JLabel status = (JLabel) field(frame, "statusLabel");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Both images are set again for each click: 160x120 on the left, 200x150 on the
                // right.
                src.setImage(image(160, 120));
                dst.setImage(image(200, 150));
                // A right click with click count 1, dispatched directly on the event thread.
                src.dispatchEvent(new MouseEvent(src, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3));
            }
        });
        assertNotNull("descriptor shown", descriptor.getImage());
        // Blocks until sw has finished.
        frame.sw.get();
        // The status may change only after get returns, so it is polled for up to 50 times 100 ms.
        for (int i = 0; i < 50 && !"100%".equals(status.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("100%", status.getText());
        assertNotNull("heat map shown", WindowManager.getCurrentImage());
        int[] heat = (int[]) WindowManager.getCurrentImage().getProcessor().getPixels();
        // Closing the image and resetting the status makes the next click wait for its own heat
        // map and its own "100%".
        WindowManager.getCurrentImage().close();
        status.setText("0%");
        return heat;
    }
}
