/*
 * Runs the SliceDetector window end to end: ThumbnailsWriter turns four 16x16 JPEGs in two class
 * folders into an ARFF database, its path is typed into the window, a query image is picked in the
 * window's file chooser, a similarity query ranks the database, and the VICO button opens the DM
 * Viewer. Each action runs on the event thread and is followed by a polling wait, with a time
 * limit, for a visible effect. tearDown restores the static MIArffReader options and disposes the
 * open windows.
 */
package ir.brarezo.medico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.MIArffReader;
import dm.data.generator.ThumbnailsWriter;
import dm.gui.Viewer;

import ir.brarezo.medico.util.DBMaintenance;
import ir.brarezo.medico.util.Gui;
import ir.brarezo.medico.util.ImagePreview;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SliceDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built on the event thread inside the test, after the thumbnails and the ARFF file exist.
	 */
	private SliceDetector gui;

	// the loaders set the static ARFF options of MIArffReader; other tests expect them unchanged
	private final int offset = MIArffReader.ARFF_FEATURE_OFFSET;
	private final String sep = MIArffReader.ARFF_FEATURE_SEP;
	private final boolean noClass = MIArffReader.NO_CLASS_LABEL;

	@Before
	public void setUp() {
		// Without a display no window can be shown, so the test is skipped.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void tearDown() {
		MIArffReader.ARFF_FEATURE_OFFSET = offset;
		MIArffReader.ARFF_FEATURE_SEP = sep;
		MIArffReader.NO_CLASS_LABEL = noClass;
		Gui.dispose(Window.getWindows());
	}

	/** a 16x16 image with a bright square of the given size in the middle */
	private File image(File dir, String name, int square) throws Exception {
		dir.mkdirs();
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		// The square is centred at (8,8): a size of 12 covers pixels 2 to 13 in each direction.
		img.getGraphics().fillRect(8 - square / 2, 8 - square / 2, square, square);
		File f = new File(dir, name);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/**
	 * Depth-first search of the component tree for the first JFileChooser; returns null when there
	 * is none.
	 */
	private static JFileChooser findChooser(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser)
				return (JFileChooser) child;
			if (child instanceof Container) {
				JFileChooser fc = findChooser((Container) child);
				if (fc != null)
					return fc;
			}
		}
		return null;
	}

	/**
	 * Loads a thumbnail database, picks a query image in the file chooser and
	 * shows its nearest neighbour; then starts the DM Viewer.
	 */
	@Test
	public void similarityQueryAndViewer() throws Exception {
		File thumbs = tmp.newFolder("thumbs");
		// Squares 2 and 4 form class c0, 12 and 14 class c1; the query d.jpg is also in the
		// database, so its own entry and c.jpg, with the closest square, should rank first and
		// second.
		image(new File(thumbs, "c0"), "a.jpg", 2);
		image(new File(thumbs, "c0"), "b.jpg", 4);
		image(new File(thumbs, "c1"), "c.jpg", 12);
		final File query = image(new File(thumbs, "c1"), "d.jpg", 14);
		final File arff = new File(tmp.getRoot(), "thumbs.arff");
		new ThumbnailsWriter(false, 256).write(arff.getPath(), thumbs.getPath());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				gui = new SliceDetector();
				gui.setVisible(true);
			}
		});
		// the image base folder of demo.properties
		((java.util.Properties) Gui.field(gui, "properties")).setProperty("imageDir", thumbs.getPath());
		final JTextField dbField = Gui.field(gui, "initialDirectoryFormattedTextField");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dbField.setText(arff.getPath());
				// Typing Enter into the field starts loading the file it names.
				dbField.dispatchEvent(new KeyEvent(dbField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
			}
		});
		// Loading counts as done once the reset button is enabled; the wait gives up after 20000
		// ms.
		Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((JButton) Gui.field(gui, "resetButton")).isEnabled();
			}
		}, 20000);
		DBMaintenance<?> dbM = gui.getDBMaintenance();
		assertEquals(4, dbM.getDB().getCount());

		// choose the query image
		Gui.press((JButton) Gui.field(gui, "browseQueryButton"));
		// One-element array so the anonymous Callable can hand the found chooser back.
		final JFileChooser[] chooser = new JFileChooser[1];
		Gui.await(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						chooser[0] = findChooser((JDialog) w);
				return chooser[0] != null;
			}
		}, 10000);
		assertTrue(chooser[0].getAccessory() instanceof ImagePreview);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// approveSelection confirms the chosen file as the approve button would, which
				// ends the chooser dialog.
				chooser[0].setSelectedFile(query);
				chooser[0].approveSelection();
			}
		});
		final JLabel queryLabel = Gui.field(gui, "queryImageLabel");
		// The query image has been taken over once its label shows an icon.
		Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() {
				return queryLabel.getIcon() != null;
			}
		}, 10000);

		final JLabel resultLabel = Gui.field(gui, "queryResultImageLabel");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((JButton) Gui.field(gui, "similarityQueryButton")).doClick();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Rank 1 is the query image itself and rank 2 is c.jpg; keys are paths relative to the
		// thumbnail folder.
		assertEquals("c1/d.jpg", ((DBMaintenance) dbM).getRank(1).getPrimaryKey());
		assertEquals("c1/c.jpg", ((DBMaintenance) dbM).getRank(2).getPrimaryKey());
		assertNotNull(resultLabel.getIcon());
		// The result label shows an image at its 16-pixel width.
		assertEquals(16, ((ImageIcon) resultLabel.getIcon()).getIconWidth());

		// VICO: the DM Viewer with the directories of the window
		final JTextField imgDir = Gui.field(gui, "imageDirectoryTextField");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					imgDir.setText(thumbs.getPath());
					((JButton) Gui.field(gui, "vicoButton")).doClick();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The folder from the text field is in Viewer's static IMGDIRECTORY by the time the click
		// returns.
		assertEquals(thumbs.getPath(), Viewer.IMGDIRECTORY);
		// Waits up to 10000 ms for a showing Viewer window.
		Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w instanceof Viewer && w.isShowing())
						return true;
				return false;
			}
		}, 10000);
	}
}
