package ir.brarezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;
import ir.brarezo.medico.util.Gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The marking windows: SIFT key points drawn on their image, and the ranking view. */
public class MarkingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// These tests need a display; on a headless machine they are skipped, not failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void tearDown() {
		// Disposes every window so that none carries over into the next test.
		Gui.dispose(Window.getWindows());
	}

	private File blackImage(String name, int w, int h) throws Exception {
		File f = tmp.newFile(name);
		// TYPE_INT_RGB starts all black, so any red pixel comes from the marking.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** is a pixel next to (x,y) drawn in red (antialiased)? */
	private static boolean red(BufferedImage img, int x, int y) {
		// Checks a 3x3 neighbourhood because antialiasing may shift the line by a pixel. x and y
		// must be at least 1 from the border, or getRGB throws.
		for (int i = x - 1; i <= x + 1; i++)
			for (int j = y - 1; j <= y + 1; j++) {
				Color c = new Color(img.getRGB(i, j));
				if (c.getRed() > 100 && c.getGreen() < 50 && c.getBlue() < 50)
					return true;
			}
		return false;
	}

	/**
	 * Collects depth-first in component order; the ranking test relies on this order.
	 */
	private static <C> void collect(Container c, Class<C> type, List<C> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	/** the key points of an ARFF file of SIFT features are marked in red on the image */
	@Test
	public void visualizeSiftFeaturesMarksTheKeyPoints() throws Exception {
		File image = blackImage("image.png", 120, 80);
		File arff = tmp.newFile("sift.arff");
		FileWriter w = new FileWriter(arff);
		// The attributes are: id, x, y, scale, rot, then 128 descriptor values, then class.
		w.write("@relation sift\n@attribute id {img}\n@attribute x numeric\n@attribute y numeric\n@attribute scale numeric\n@attribute rot numeric\n");
		for (int i = 0; i < 128; i++)
			w.write("@attribute d" + i + " numeric\n");
		w.write("@attribute class {accordion}\n@data\n");
		// one key point at (30,20), scale 2 (a square of size 24), one at (90,60)
		for (double[] kp : new double[][] {{30, 20, 2, 0}, {90, 60, 1, 0.5}}) {
			w.write("img," + kp[0] + "," + kp[1] + "," + kp[2] + "," + kp[3]);
			for (int i = 0; i < 128; i++)
				w.write("," + i % 7);
			w.write(",accordion\n");
		}
		w.close();

		SiftMarker.visualizeSiftFeatures(image.getPath(), arff.getPath());

		ImageMarker marker = null;
		// Takes the ImageMarker frame that is showing.
		for (Frame f : Frame.getFrames())
			if (f instanceof ImageMarker && f.isShowing())
				marker = (ImageMarker) f;
		assertNotNull(marker);
		final Container content = marker.getContentPane();
		final BufferedImage shot = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		// Layout and painting run on the event thread. The content is sized to the image so image
		// pixels map one to one onto the shot.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				content.setSize(120, 80);
				content.doLayout();
				((Container) content.getComponent(0)).doLayout();
				content.paint(shot.getGraphics());
			}
		});
		// the upper edge of the first square runs from (18,8) to (42,8)
		assertTrue(red(shot, 30, 8));
		// Scale 2 gives half a side of 12: the square spans x 18..42 and y 8..32, so (18,20) lies
		// on its left edge.
		assertTrue(red(shot, 18, 20));
		// (30,30) lies inside the square and must stay unmarked.
		assertFalse(red(shot, 30, 30));
		// the orientation line of the second key point starts in its centre
		assertTrue(red(shot, 90, 60));
	}

	/** the ranking view lists the images of a ranking in the order of their distance */
	@Test
	public void rankingViewShowsTheRanking() throws Exception {
		blackImage("q.png", 40, 30);
		blackImage("a.png", 40, 30);
		blackImage("b.png", 40, 30);
		final UpdatablePriorityQueue<RankingObject> ranking = new UpdatablePriorityQueue<RankingObject>(true);
		// Inserted in reverse order; the view must still list a.png first.
		ranking.insert(new RankingObject("b.png", 2.5, 1));
		ranking.insert(new RankingObject("a.png", 0.5, 0));
		final RankingView[] view = new RankingView[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The image names are relative to this directory, so it is passed with a trailing
				// slash.
				view[0] = new RankingView(tmp.getRoot().getPath() + "/", "q.png", ranking, 60);
			}
		});
		List<JLabel> labels = new ArrayList<JLabel>();
		collect(view[0].getContentPane(), JLabel.class, labels);
		List<String> texts = new ArrayList<String>();
		for (JLabel l : labels)
			texts.add(l.getText());
		// The labels read in component order, as collect found them.
		assertEquals("[Rank: 1, File: a.png, Klasse: 0, Distanz: 0.5, Rank: 2, File: b.png, Klasse: 1, Distanz: 2.5]", texts.toString());
		// Building the view drains the queue, so a ranking cannot be reused after it is shown.
		assertTrue(ranking.isEmpty());
	}
}
