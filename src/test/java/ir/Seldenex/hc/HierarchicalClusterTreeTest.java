package ir.Seldenex.hc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class HierarchicalClusterTreeTest {

	/** hc.TestClass: builds the tree, then compares its nearest neighbour search with the exact one */
	@Test
	public void testClass() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "../data/arff/easy_caltech.arff"), 3, 4, 15, 132, 0, 6);
		String out = MainRunner.run(run, TestClass.class);
		assertTrue(out, out.contains("Error : "));
		assertTrue(new File(run, "HCTree.dat").length() > 0);
	}

	/** asking for more connections per leaf than there are leaves connects each leaf with all leaves */
	@Test
	public void moreConnectionsThanLeaves() {
		Random r = new Random(4);
		Database<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (int i = 0; i < 300; i++)
			db.insert(new FeatureVector(Integer.toString(i), new double[] { r.nextDouble(), r.nextDouble(), r.nextDouble() }));
		HierarchicalClusterTree<FeatureVector> hct = new HierarchicalClusterTree<FeatureVector>(db, 4, 2, 50);
		for (HCObject leave : hct.getLeaves())
			assertEquals(hct.getLeaves().size(), leave.getConnections().size());
	}

	/** the tree's kNN query, pruning by cluster radii, finds the same neighbours as a scan */
	@Test
	public void kNNQueryIsExact() {
		Random r = new Random(4);
		Database<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (int i = 0; i < 300; i++)
			db.insert(new FeatureVector(Integer.toString(i), new double[] { r.nextDouble(), r.nextDouble(), r.nextDouble() }));
		HierarchicalClusterTree<FeatureVector> hct = new HierarchicalClusterTree<FeatureVector>(db, 4, 2, 5);
		for (int q = 0; q < 20; q++) {
			FeatureVector query = new FeatureVector("q", new double[] { r.nextDouble(), r.nextDouble(), r.nextDouble() });
			List<FeatureVector> exact = db.kNNQuery(query, 5);
			List<FeatureVector> tree = hct.kNNQuery(query, 5);
			assertEquals(5, tree.size());
			for (int i = 0; i < 5; i++)
				assertEquals(exact.get(i).getPrimaryKey(), tree.get(i).getPrimaryKey());
		}
	}
}
