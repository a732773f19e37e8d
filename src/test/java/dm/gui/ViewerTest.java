/*
 * Drives the Swing Viewer end to end: it loads OPTICS plot files written line by line with
 * OPTICs.out, checks the plot data and the highlighting by object name across plots, and runs the
 * clustering dialogues. Each test gets a fresh Viewer from setUp, which tearDown disposes. Tests
 * that open DBLoader's property dialogs poll until a condition holds and answer any such dialog
 * that shows up. Without a display every test is skipped.
 */
package dm.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dm.algorithms.OPTICs;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ir.brarezo.medico.util.Gui;

public class ViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Viewer viewer;

	@Before
	public void setUp() {
		// Skips rather than fails where no screen is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		viewer = new Viewer();
	}

	@After
	public void tearDown() {
		if (viewer != null)
			viewer.dispose();
		// the clusters that the Viewer derives from a plot are written into the working directory
		new File("bags.arff.optics").delete();
		// Both files are named after bags.arff and land in the process's working directory, not in
		// the temporary folder.
		new File("bags.arff.tree").delete();
	}

	/* writes a plot file the way OPTICs.scan does */
	private String plotFile(String name, String[] keys, double[] reach) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		for (int i = 0; i < keys.length; i++)
			w.write(OPTICs.out(i, keys[i], OPTICs.UNDEFINED, reach[i], 0.5) + "\n");
		w.close();
		return f.getPath();
	}

	@Test
	public void loadFileShowsThePlot() throws Exception {
		String file = plotFile("a.OPTICs", new String[] {"id:a", "id:b", "id:c", "id:d"}, new double[] {-1, 0.5, 2.0, 1.0});
		viewer.loadFile(file, false);

		Vector<Plot> plots = viewer.getInterconnectPanel().getPlots();
		assertEquals(1, plots.size());
		Plot plot = plots.elementAt(0);
		assertEquals("a.OPTICs", plot.getFileName());
		assertEquals(4, plot.getNumberOfInstances());
		// the undefined reachability of the first object is drawn at the maximum
		assertArrayEquals(new double[] {2.0, 0.5, 2.0, 1.0}, plot.getOPTICSInformation().getReachArray(), 1e-9);
		// the objects keep their names (thumbnails and highlighting go by them)
		assertArrayEquals(new String[] {"id:a", "id:b", "id:c", "id:d"}, plot.getOPTICSInformation().getNameOrder());
	}

	@Test
	public void selectionIsHighlightedInTheOtherPlotByName() throws Exception {
		// Plot a orders the objects a, b, c and plot b orders them c, a, b.
		viewer.loadFile(plotFile("a.OPTICs", new String[] {"id:a", "id:b", "id:c"}, new double[] {-1, 1, 2}), false);
		viewer.loadFile(plotFile("b.OPTICs", new String[] {"id:c", "id:a", "id:b"}, new double[] {-1, 2, 1}), false);
		Vector<Plot> plots = viewer.getInterconnectPanel().getPlots();
		assertEquals(2, plots.size());

		// Index 1 in plot a is id:b. In plot b, id:b sits at index 2, so only other[2] may be
		// selected.
		plots.elementAt(0).highlight(1);

		boolean[] other = plots.elementAt(1).getSelected();
		assertFalse(other[0]);
		assertFalse(other[1]);
		assertTrue(other[2]);
	}

	/* a multi-instance ARFF file: three bags of two instances */
	private String bagsFile() throws Exception {
		File f = tmp.newFile("bags.arff");
		FileWriter w = new FileWriter(f);
		// Two instances per bag: b1 at (0,0) and (1,0), b2 at (0,1) and (3,3), b3 at (5,5) and
		// (6,4). Only b3 has class b.
		w.write("@relation bags\n@attribute id string\n@attribute x numeric\n@attribute y numeric\n@attribute class {a,b}\n@data\n"
				+ "b1,0,0,a\nb1,1,0,a\nb2,0,1,a\nb2,3,3,a\nb3,5,5,b\nb3,6,4,b\n");
		w.close();
		return f.getPath();
	}

	/* waits until done holds, answering DBLoader's "ARFF properties" questions with class and id */
	private static void await(final Window dialogue, final Callable<Boolean> done) throws Exception {
		// The answer relies on the dialog layout. In the first panel of the content pane, combo
		// box 1 is set to "class" and combo box 3 to "id", and the content pane's second component
		// is clicked as the confirm button.
		final Runnable answer = new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					// Skips the dialogue under test so that its own buttons are never clicked.
					if (!(w instanceof JDialog) || !w.isShowing() || w == dialogue)
						continue;
					Container cp = ((JDialog) w).getContentPane();
					JPanel p = (JPanel) cp.getComponent(0);
					((JComboBox) p.getComponent(1)).setSelectedItem("class");
					((JComboBox) p.getComponent(3)).setSelectedItem("id");
					((JButton) cp.getComponent(1)).doClick(0);
				}
			}
		};
		// Each poll posts the answer to the event thread and then tests the condition, so a
		// property dialog that opens between polls is still answered. The limit passed is 20000.
		Gui.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				SwingUtilities.invokeLater(answer);
				return done.call();
			}
		}, 20000);
	}

	private static Callable<Boolean> closed(final Window dialogue) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Disposing the dialogue makes it undisplayable, which marks a finished run.
				return !dialogue.isDisplayable();
			}
		};
	}

	@Test
	public void miClusteringUsesTheChosenDistance() throws Exception {
		MIStartDialogue d = new MIStartDialogue(viewer, bagsFile());
		Gui.<JComboBox> field(d, "distanceFunctionsComboBox").setSelectedItem("Hausdorff");
		Gui.<JButton> field(d, "goButton").doClick(0);
		await(d, closed(d));
		// A finished MI run adds two plots; the second one's file name is expected to carry the
		// chosen distance.
		String name = viewer.getInterconnectPanel().getPlots().elementAt(1).getFileName();
		assertTrue(name, name.contains("Hausdorff"));
	}

	@Test
	public void miClusteringWithCosineDistance() throws Exception {
		MIStartDialogue d = new MIStartDialogue(viewer, bagsFile());
		Gui.<JCheckBox> field(d, "cosDistance").setSelected(true);
		Gui.<JButton> field(d, "goButton").doClick(0);
		await(d, closed(d));
		assertEquals(2, viewer.getInterconnectPanel().getPlots().size());
	}

	@Test
	public void cancelledClusteringNeitherLoadsNorCloses() throws Exception {
		File f = tmp.newFile("points.arff");
		FileWriter w = new FileWriter(f);
		w.write("@relation points\n@attribute x numeric\n@attribute y numeric\n@attribute class {a}\n@data\n");
		// 2000 points on a 50 by 40 grid keep the run busy long enough to cancel it once progress
		// is under way.
		for (int i = 0; i < 2000; i++)
			w.write(i % 50 + "," + i / 50 + ",a\n");
		w.close();
		final StartDialogue2 d = new StartDialogue2(viewer, f.getPath());
		try {
			Gui.<JButton> field(d, "goButton").doClick(0);
			await(d, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Gui.<JProgressBar> field(d, "progressbar").getValue() > 0;
				}
			});
			Gui.<JButton> field(d, "cancelButton").doClick(0);
			// Waits up to 20 s for the worker thread to end. After the cancel, the dialogue must
			// still be open and no plot loaded.
			d.t.join(20000);
			assertTrue(d.isDisplayable());
			assertEquals(0, viewer.getInterconnectPanel().getPlots().size());

			// The same dialogue must be able to run again to completion after a cancel.
			Gui.<JButton> field(d, "goButton").doClick(0);
			await(d, closed(d));
			assertEquals(1, viewer.getInterconnectPanel().getPlots().size());
		} finally {
			// Disposes the dialogue even when an assertion fails.
			d.dispose();
		}
	}
}
