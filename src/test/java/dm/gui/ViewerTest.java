/*
 * Loads OPTICS plot files into a Viewer window and checks the plot it builds and how a selection
 * carries across plots by object name. Each test needs a display, creates its own Viewer in setUp
 * and disposes of it afterwards. plotFile writes the input lines with OPTICs.out, one per key and
 * reachability.
 */
package dm.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dm.algorithms.OPTICs;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Viewer viewer;

	@Before
	public void setUp() {
		// Without a display the test is skipped rather than failed, and viewer stays null.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		viewer = new Viewer();
	}

	@After
	public void tearDown() {
		// Null when the assumption stopped setUp before a Viewer was built.
		if (viewer != null)
			viewer.dispose();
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
		viewer.loadFile(plotFile("a.OPTICs", new String[] {"id:a", "id:b", "id:c"}, new double[] {-1, 1, 2}), false);
		// The second file lists the same names in another order: id:b is at index 1 in a.OPTICs
		// but at index 2 in b.OPTICs.
		viewer.loadFile(plotFile("b.OPTICs", new String[] {"id:c", "id:a", "id:b"}, new double[] {-1, 2, 1}), false);
		Vector<Plot> plots = viewer.getInterconnectPanel().getPlots();
		assertEquals(2, plots.size());

		// Highlighting id:b in the first plot must mark only index 2 in the second, where id:b
		// stands.
		plots.elementAt(0).highlight(1);

		boolean[] other = plots.elementAt(1).getSelected();
		assertFalse(other[0]);
		assertFalse(other[1]);
		assertTrue(other[2]);
	}
}
