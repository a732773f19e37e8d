/*
 * Exercises the XTree index end to end. Each test builds a tree at a fresh temporary path, inserts
 * a grid of 2-D points wrapped as zero-extent MBR objects, commits, reloads the tree from the same
 * path, and checks that the settings survived. It then checks that a range query around the grid
 * centre returns every point, each within the grid bounds. The two tests differ only in node
 * capacities and grid size: one grid stays under the node capacity, and the other is large enough
 * to force splits.
 */
package dm.data.database.index.xtree.test;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.xtree.XTree;
import dm.data.index.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class XTreeTest {

	private static class PointData implements MbrObject {
		/**
		 * Taken from the second space-separated token of the keyword string, so that string must
		 * keep this shape or Long.parseLong fails when the class loads.
		 */
		private static final long serialVersionUID = Long.parseLong("$Rev: 115 $".split(" ")[1]);
		
		private MBR mbr;
		
		public PointData(double[] point) {
			// Lower and upper corner are the same array, giving a box of zero extent at the point.
			this.mbr = new MBR(point, point);
		}
		
		@Override
		public MBR getMBR() {
			return this.mbr;
		}
	}
	
	@Before
	public void setUp() {
		
		Logger logger = Logger.getLogger("dbs.index.xtree");
		
		// filter out the INFO log messages
		logger.setLevel(Level.WARNING);
	}
	
	private static MbrObject pointDataFactory(double[] point) {
		return new PointData(point);
	}
	
	/**
	 * The doubles are boxed, so the overlap must match exactly with no tolerance.
	 */
	private void inspectTree(XTree tree, int d, int m, int M, double maxOverlap, int minFanout, boolean serialized) {
		
		Assert.assertEquals(tree.getDimensionality(), d);
		Assert.assertEquals(tree.getMinEntries(), m);
		Assert.assertEquals(tree.getMaxEntries(), M);
		Assert.assertEquals(Double.valueOf(tree.getMaxOverlap()), Double.valueOf(maxOverlap));
		Assert.assertEquals(tree.getMinFanout(), minFanout);
		Assert.assertEquals(tree.isSerialized(), serialized);
	}
	
	private String setupTempPath() {
		File tmpdir = null;
		
		try {
			tmpdir = FileUtils.createTempDir();
		} catch (Exception e) {
			// Assert.fail throws, so a failed directory creation ends the test before tmpdir is
			// dereferenced.
			Assert.fail(String.format("Trying to create a temporary directory caused an %s. The message was: %s", e.getClass().getName(), e.getMessage()));
		}
		
		return new File(tmpdir, "xtree").getAbsolutePath();
	}
	
	/**
	 * Pre-condition for the pointInTree test case:
	 * 
	 * Split parameter is never called on this gien data set.
	 */
	@Test
	public void testXTreeStringIntIntIntDoubleInt_NoSplit() {
		int m = 100;
		int M = 200;
		int d = 2;
		double maxOverlap = 1.0/3.0;
		int minFanout = 3;
		
		double min = 0.0;
		double max = 10.0;
		double step = 1.0;
		double mid = (max / 2.0);
		// The query centre is (5,5) and grid coordinates run 0..9, so no point is more than 5 from
		// the centre in any dimension, well inside a range of 10.
		double safeRange = max;
		// With step 1 and integer max, each loop yields floor(max) values, 0..9 here, so 10 × 10 =
		// 100 points.
		int numOfObjects = (int)Math.pow(Math.floor(max), 2);
		
		String treePath = setupTempPath();
		
		try {
			XTree createTree = new XTree(treePath, m, M, d, maxOverlap, minFanout);
			this.inspectTree(createTree, d, m, M, maxOverlap, minFanout, true);

			for (double i = min; i < max; i = i + step) {
				for (double j = min; j < max; j = j + step) {
					double point[] = { i, j };
					createTree.insert(pointDataFactory(point));
				}
			}
			
			// The inserts are committed before XTree.load reopens the same path, so the query runs
			// against what was persisted.
			createTree.commit();
			
			XTree loadTree = XTree.load(treePath);
			this.inspectTree(loadTree, d, m, M, maxOverlap, minFanout, true);

			// retrieve all points in the range
			double[] queryPoint = { mid, mid };
			Collection<MbrObject> result = loadTree.rangeQuery(pointDataFactory(queryPoint), safeRange);

			// The count must equal every inserted point, with none dropped or duplicated across
			// the save and load.
			Assert.assertEquals(numOfObjects, result.size());
			for (MbrObject data : result) {
				MBR mbr = data.getMBR();
				
				for (int i = 0; i < mbr.getDimensionality(); i++) {
					double lbD = mbr.getLBForDim(i);
					double ubD = mbr.getUBForDim(i);
					Assert.assertTrue(lbD >= min && ubD <= max);
				}
			}
		} catch (IOException e) {
			Assert.fail(String.format("Unexpected IOException. Message was: %s", e.getMessage()));
		}
	}
	
	@Test
	public void testXTreeStringIntIntIntDoubleInt_Split() {
		// With at most 20 entries per node and 2500 points, nodes must overflow and split.
		int m = 10;
		int M = 20;
		int d = 2;
		double maxOverlap = 1.0 / 3.0;
		int minFanout = 3;
		
		double min = 0.0;
		double max = 50.0;  // will cause splits in the index
		double step = 1.0;
		double mid = (max / 2.0);
		double safeRange = max;
		// 50 × 50 = 2500 points.
		int numOfObjects = (int)Math.pow(Math.floor(max), 2);
		
		String treePath = setupTempPath();
		
		try {
			XTree createTree = new XTree(treePath, m, M, d, maxOverlap, minFanout);
			this.inspectTree(createTree, d, m, M, maxOverlap, minFanout, true);
			
			for (double i = min; i < max; i = i + step) {
				for (double j = min; j < max; j = j + step) {
					double point[] = { i, j };
					createTree.insert(pointDataFactory(point));
				}
			}
			
			createTree.commit();
			
			XTree loadTree = XTree.load(treePath);
			this.inspectTree(loadTree, d, m, M, maxOverlap, minFanout, true);
			
			// retrieve all points in the range
			double[] queryPoint = { mid, mid };
			Collection<MbrObject> result = loadTree.rangeQuery(pointDataFactory(queryPoint), safeRange);

			Assert.assertEquals(numOfObjects, result.size());
			for (MbrObject data : result) {
				MBR mbr = data.getMBR();
				
				for (int i = 0; i < mbr.getDimensionality(); i++) {
					double lbD = mbr.getLBForDim(i);
					double ubD = mbr.getUBForDim(i);
					Assert.assertTrue(lbD >= min && ubD <= max);
				}
			}
		} catch (IOException e) {
			Assert.fail(String.format("Unexpected IOException. Message was: %s", e.getMessage()));
		}
	}
}
