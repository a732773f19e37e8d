package experiments.fg.spatialBlur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.WindowManager;

import ir.brarezo.ImagePanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class SpatialBlurFrameTest {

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

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * SpatialBlurFrame.main: a right click into the left image makes its
     * descriptor and compares it with the points of the right image (heat map)
     */
    @Test
    public void clickComparesDescriptor() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final SpatialBlurFrame[] frame = new SpatialBlurFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new SpatialBlurFrame();
                frame[0].setVisible(true);
            }
        });
        final ImagePanel src = (ImagePanel) field(frame[0], "srcPanel");
        final ImagePanel dst = (ImagePanel) field(frame[0], "dstPanel");
        ImagePanel descriptor = (ImagePanel) field(frame[0], "descriptorPanel");
        JLabel status = (JLabel) field(frame[0], "statusLabel");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                src.setImage(image(160, 120));
                dst.setImage(image(200, 150));
                src.dispatchEvent(new MouseEvent(src, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 60, 50, 1, false, MouseEvent.BUTTON3));
            }
        });
        assertNotNull("descriptor shown", descriptor.getImage());
        SpatialBlurWorker sw = frame[0].sw;
        sw.get();
        for (int i = 0; i < 50 && !"100%".equals(status.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("100%", status.getText());
        assertNotNull("heat map shown", WindowManager.getCurrentImage());
        WindowManager.getCurrentImage().close();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0].dispose();
            }
        });
    }
}
