/*
 * For five index option windows, sets the tree parameters in their private text fields, presses
 * Index, and waits until the DBMaintenance's database has been replaced by the expected index
 * class. While waiting, it closes the message dialogs that come up. It then checks that all 30
 * grid points survive and that a 3-nearest-neighbour query ranks p2_2 first. The X-tree and
 * SS-tree tests also run a range query.
 */
package ir.brarezo.medico.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.XtreeDB;
import dm.data.database.bintree.BinTree;
import dm.data.database.mtree.MTree;
import dm.data.database.mtree.SpillTree;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The option windows of Medico build their index over the database of a
 * DBMaintenance when "Index" is pressed; the queries then run on the index.
 */
public class IndexOptionsTest {

	/**
	 * Rebuilt in setUp for every test, so one test's index never reaches another test.
	 */
	private DBMaintenance<FeatureVector> dbM;
	private JFrame window;

	@Before
	public void setUp() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// a 6x5 grid of points
		Database<FeatureVector> db = new SequDB<FeatureVector>(new SqEuclidianDistance());
		// The class label x/3 uses integer division: 0 for columns 0 to 2, 1 for columns 3 to 5.
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 5; y++)
				db.insert(new FeatureVector("p" + x + "_" + y, new double[] {x, y}, x / 3));
		dbM = new DBMaintenance<FeatureVector>(db);
	}

	@After
	public void tearDown() {
		// The window is null when the test was skipped, and Gui.dispose ignores null.
		Gui.dispose(window);
	}

	/** presses Index, waits for the new index and queries the 3 nearest neighbours of (2,2) */
	private void indexAndQuery(final Class<?> indexType) throws Exception {
		window.setVisible(true);
		// The button is pressed later on the event thread because it may open modal dialogs, which
		// would otherwise block this thread; awaitClosingDialogs closes them.
		Gui.press((JButton) Gui.field(window, "indexButton"));
		String dialogs = Gui.awaitClosingDialogs(new Callable<Boolean>() {
			public Boolean call() {
				// Polled every 50 ms for up to 20 s; it holds once dbM.getDB() returns the
				// expected index type.
				return indexType.isInstance(dbM.getDB());
			}
		}, 20000);
		// Closed dialog titles are joined with ';', and the message dialog that reports the end of
		// indexing must be among them.
		assertTrue(dialogs, dialogs.contains("Indexing Finished"));
		assertEquals(30, dbM.getDB().getCount());

		List<FeatureVector> res = dbM.query(new FeatureVector("q", new double[] {2.1, 2}), 3);
		assertEquals(3, res.size());
		// From (2.1,2), p2_2 lies 0.1 away and p3_2 lies 0.9 away, so p2_2 comes first.
		assertEquals("p2_2", res.get(0).getPrimaryKey());
	}

	/** range query, sorted by distance */
	private void rangeQuery() {
		// From (0.1,0), p0_0, p1_0 and p0_1 lie 0.1, 0.9 and about 1.005 away (squared 0.01, 0.81
		// and 1.01). The next point, p1_1, is beyond 1.05 either way, so exactly three points fall
		// in range.
		List<FeatureVector> range = dbM.query(new FeatureVector("q", new double[] {0.1, 0}), 1.05);
		assertEquals(3, range.size());
		assertEquals("p0_0", range.get(0).getPrimaryKey());
		assertEquals("p1_0", range.get(1).getPrimaryKey());
	}

	private void setText(String field, String text) throws Exception {
		((JTextField) Gui.field(window, field)).setText(text);
	}

	@Test
	public void xTree() throws Exception {
		window = new XTreeOptions<FeatureVector>(false, dbM);
		setText("MTextField", "4");
		setText("mTextField", "2");
		setText("minFanoutTextField", "1");
		indexAndQuery(XtreeDB.class);
		rangeQuery();
	}

	@Test
	public void mTree() throws Exception {
		window = new MTreeOptions<FeatureVector>(false, dbM);
		setText("maximumLeafSizeTextField", "4");
		indexAndQuery(MTree.class);
	}

	@Test
	public void spillTree() throws Exception {
		// With true, the same window is expected to build a SpillTree instead of an MTree.
		window = new MTreeOptions<FeatureVector>(true, dbM);
		setText("maximumLeafSizeTextField", "4");
		indexAndQuery(SpillTree.class);
	}

	@Test
	public void ssTree() throws Exception {
		window = new SSTreeOptions<FeatureVector>(dbM);
		setText("MTextField", "4");
		setText("mTextField", "2");
		indexAndQuery(SSTree.class);
		rangeQuery();
	}

	@Test
	public void quadTree() throws Exception {
		window = new QuadTreeOptions<FeatureVector>(dbM);
		setText("MTextField", "4");
		indexAndQuery(BinTree.class);
	}
}
