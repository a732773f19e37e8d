/*
 * Starts GraphVisualisation as a separate process on two generated test images and reads its
 * standard output up to the line beginning "This took". A second later the process must still be
 * alive, which is taken as the window staying open. The process is destroyed in every case.
 */
package ir.Seldenex.graph;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class GraphVisualisationTest {

	/** the window opens and draws the match graph of the test images (needs a display, e.g. Xvfb) */
	@Test(timeout = 60000)
	public void windowShowsTheMatchGraph() throws Exception {
		assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File run = SeldenexData.workDir();
		SeldenexData.siftProgram(run);
		SeldenexData.image(new File(run, "../data/test/a.jpg"), 3, 160, 120, 30);
		SeldenexData.image(new File(run, "../data/test/b.jpg"), 3, 160, 120, 30);
		Process p = MainRunner.start(run, GraphVisualisation.class, false);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder out = new StringBuilder();
			String line;
			// Also stops at end of stream, so a process that exits early leaves line null and
			// fails the assertion; a process that writes nothing more is cut off by the 60 second
			// timeout.
			while ((line = in.readLine()) != null && !line.startsWith("This took"))
				out.append(line).append('\n');
			assertTrue(out.toString(), line != null && out.indexOf("Creating Connection for picture 1") >= 0);
			Thread.sleep(1000);
			assertTrue("window closed", p.isAlive());
		} finally {
			p.destroy();
		}
	}
}
