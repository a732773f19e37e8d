package dm.algorithms;

import static org.junit.Assert.assertEquals;

import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OPTICS cluster order written for the plot (as Plotter and the DM Viewer
 * use it): a cluster is walked completely before the jump to the next one,
 * whose reachability is the gap between them.
 */
public class OPTICsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reachabilityOrder() throws Exception {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		// Keys are p0, p10, p1, p11, p2. A 2-character key marks the cluster {0, 1, 2} and a
		// 3-character key marks {10, 11}. Insertion interleaves the clusters, so the grouping has
		// to come from the ordering.
		double[] xs = { 0, 10, 1, 11, 2 };
		for (int i = 0; i < xs.length; i++)
			db.insert(new FeatureVector("p" + (int) xs[i], new double[] { xs[i] }));

		// Eps 100 covers every point. Each point's nearest neighbour is at distance 1, which the
		// test expects as the core distance.
		String out = new OPTICs(db).scan(100, 2, new File(tmp.getRoot(), "points").getPath(), null);

		List<OPTICs.OpticsLine> lines = new ArrayList<OPTICs.OpticsLine>();
		for (String l : Files.readAllLines(new File(out).toPath()))
			lines.add(OPTICs.parseLine(l));
		assertEquals(5, lines.size());
		// The first point in the order has no predecessor and is written with reachability -1.
		assertEquals(-1, lines.get(0).reachability, 0);
		int jump = -1;
		for (int i = 1; i < lines.size(); i++) {
			assertEquals(1, lines.get(i).core, 1e-9);
			if (lines.get(i).reachability > 1)
				jump = i;
			else
				assertEquals(1, lines.get(i).reachability, 1e-9);
		}
		// the gap between the clusters {0,1,2} and {10,11} is 8
		assertEquals(8, lines.get(jump).reachability, 1e-9);
		// Whichever cluster is walked first, every line before the jump must belong to it and
		// every line after it to the other.
		boolean firstSmall = lines.get(0).key.length() == 2;
		for (int i = 0; i < lines.size(); i++)
			assertEquals(lines.get(i).key, i < jump == firstSmall, lines.get(i).key.length() == 2);
	}
}
