/*
 * Drives the position assigner's Swing frame from opening a dataset to saving its mapping. Four
 * 8x8 slices are written, the frame is built on the event thread, and a helper thread started
 * before the menu click polls for a shown dialog holding a JFileChooser and approves the folder;
 * this is needed because the click on the event thread waits until that dialog closes. Marks are
 * then set, the mapping saved, and map.txt read back as properties.
 */
package experiments.fg.dicomPositionAssigner;

import static org.junit.Assert.assertEquals;

import experiments.fg.dicom.TinyDicom;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PositionAssignerFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches only the first menu and fails the test if no item has the given text.
     */
    private static JMenuItem item(PositionAssignerFrame f, String text) {
        JMenu menu = f.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (text.equals(menu.getItem(i).getText())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Depth-first search that returns the first component of the type, or null if there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * PositionAssignerFrame.main: open a CT dataset, mark head to feet on the
     * skeleton, save: the slices get evenly spaced positions in map.txt
     */
    @Test
    public void assignPositions() throws Exception {
        // Skipped where no display is available.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final File dir = tmp.newFolder("ct");
        for (int i = 0; i < 4; i++) {
            TinyDicom.write(new File(dir, "s" + i + ".dcm"), 8, 8, new int[64], new double[]{0, 0, -10 * i});
        }
        final PositionAssignerFrame[] frame = new PositionAssignerFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new PositionAssignerFrame();
                frame[0].setVisible(true);
            }
        });
        // answer the directory dialog once it is shown
        Thread chooser = new Thread() {
            public void run() {
                try {
                    while (true) {
                        for (java.awt.Window w : java.awt.Window.getWindows()) {
                            // Only shown dialogs are searched, so a chooser inside a hidden window
                            // is never approved.
                            final JFileChooser fc = w.isShowing() && w instanceof java.awt.Dialog ? find((Container) w, JFileChooser.class) : null;
                            if (fc != null) {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        fc.setSelectedFile(dir);
                                        fc.approveSelection();
                                    }
                                });
                                return;
                            }
                        }
                        // Polls every 50 ms with no limit of its own; the join below bounds the
                        // wait.
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        chooser.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item(frame[0], "open CT dataset").doClick();
            }
        });
        // Waits at most 10 seconds and goes on even if the thread has not found the chooser.
        chooser.join(10000);
        final MarkPanel marks = find(frame[0].getContentPane(), MarkPanel.class);
        // Positions are relative to the height of the skeleton image.
        final double h = javax.imageio.ImageIO.read(PositionAssignerFrame.class.getResource("skeleton.png")).getHeight();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Start 45 and end 405 give steps of (405 - 45) / 4 = 90, so slice 3 gets (45 +
                // 270) / h.
                marks.setStart(45);
                marks.setEnd(405);
                item(frame[0], "save mapping").doClick();
                frame[0].dispose();
            }
        });
        Properties map = new Properties();
        try (FileReader r = new FileReader(new File(dir, "map.txt"))) {
            map.load(r);
        }
        assertEquals(4, map.size());
        // positions relative to the skeleton's height, from start on in (end - start) / 4 steps
        for (int i = 0; i < 4; i++) {
            assertEquals((45 + 90 * i) / h, Double.parseDouble(map.getProperty("s" + i + ".dcm")), 1e-9);
        }
    }
}
