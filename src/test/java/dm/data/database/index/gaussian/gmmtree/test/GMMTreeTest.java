/*
 * Tests for GMMTree that insert GMMs wrapped in anonymous GMMData objects and run
 * probabilityRankingQuery. They check the tree's configuration and how many hits a query returns
 * for a given k. The first test fills the tree with a grid of 200 GMMs; the second inserts two
 * single-component GMMs.
 */
package dm.data.database.index.gaussian.gmmtree.test;

import dm.data.index.gaussian.gmmtree.GMM;
import dm.data.index.gaussian.gmmtree.GMMData;
import dm.data.index.gaussian.gmmtree.GMMResultItem;
import dm.data.index.gaussian.gmmtree.GMMTree;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Test;

public class GMMTreeTest {

	
	/**
	 * Test method for {@link GMMTree#GMMTree(int, int, int)}.
	 */
	@Test
	public void testGMMTreeIntIntInt() {
		// The console handler passes every level, but the logger's WARNING level filters first, so
		// only warnings and more severe records are printed.
		Logger logger = Logger.getLogger("dbs.index.gaussian.gmmtree");
		Handler lh = new ConsoleHandler();
		lh.setLevel(Level.ALL);
		logger.addHandler(lh);
		logger.setLevel(Level.WARNING);
		
		int m = 5;
		int M = 10;
		int d = 1;
		
		double minMu = -100.0;
		double maxMu = 100.0;
		double gmmStepMu = 10.0; // between the GMMs
		double compStepMu = 1.0; // between the components
		double dMu = 200.0;
		
		double midMu = 100.0;
		
		double minVar = 0.0;
		double maxVar = 100.0;
		double gmmStepVar = 10.0; // between the GMMs per dimension
		double compStepVar = 1.0; // between the components per dimension
		double dVar = 100.0;
		
		// floor(200/10) * floor(100/10) = 20 * 10 = 200 GMMs, which matches the iteration counts
		// of the two outer loops.
		int numOfGMMs = (int)Math.floor(dMu / gmmStepMu) * (int)Math.floor(dVar / gmmStepVar);
		// Each GMM covers a 10 x 10 grid of (mean, variance) pairs, giving 100 components of
		// weight 0.01 each, which sum to 1.
		int compsPerGMM = (int)Math.floor((gmmStepMu / compStepMu) * (gmmStepVar / compStepVar));
		
		double compWeight = 1.0/(double)compsPerGMM;
		
		// Minimum 5 and maximum 10 entries per node, for one-dimensional Gaussians.
		GMMTree tree = new GMMTree(5, 10, 1);
		
		try {
			// build some neighboured GMMs
			for(double mu = minMu; mu < maxMu; mu += gmmStepMu) {
				for(double var = minVar; var < maxVar; var+= gmmStepVar) {
					List<double[]> components = new LinkedList<double[]>();
					
					for(double cMu = mu; cMu < mu + gmmStepMu; cMu += compStepMu) {
						for(double cVar = var; cVar < var + gmmStepVar; cVar += compStepVar) {
							components.add(new double[]{cMu, cVar, compWeight});
						}
					}
					
					// A new final local is created per iteration, so each anonymous GMMData
					// captures its own GMM.
					final GMM gmm = new GMM(components);
					
					tree.insert(new GMMData() {
						@Override
						public GMM getGMM() {
							return gmm;
						}
					});
				}
			}
			
			logger.setLevel(Level.WARNING);
			
			Assert.assertEquals(5, tree.getMinEntries());
			Assert.assertEquals(10, tree.getMaxEntries());
			// For d = 1 the tree reports 3 = 2*1+1 coordinates.
			Assert.assertEquals(3, tree.getDimensionality());
		
			// With k equal to the number of inserted GMMs, every GMM must come back.
			List<GMMResultItem> resultList = tree.probabilityRankingQuery(new double[]{100.0}, numOfGMMs);
			
			Assert.assertEquals(numOfGMMs, resultList.size());
			
			resultList = tree.probabilityRankingQuery(new double[]{100.0}, 5);
			
			Assert.assertEquals(5, resultList.size());
		} catch (IOException e) {
			Assert.fail(String.format("Unexpected IOException. Message was: %s", e.getMessage()));
		}
	}

	/** two GMMs completed on one leaf page: a query for k = 1 returns one hit */
	@Test
	public void rankingQueryReturnsAtMostKHits() throws IOException {
		GMMTree tree = new GMMTree(5, 10, 1);
		for (final double mu : new double[] { 0.0, 3.0 }) {
			List<double[]> components = new LinkedList<double[]>();
			components.add(new double[] { mu, 1.0, 1.0 });
			final GMM gmm = new GMM(components);
			tree.insert(new GMMData() {
				@Override
				public GMM getGMM() {
					return gmm;
				}
			});
		}
		// The GMMs sit at means 0 and 3, and k = 1 must limit the result to a single item.
		List<GMMResultItem> resultList = tree.probabilityRankingQuery(new double[] { 0.0 }, 1);
		Assert.assertEquals(1, resultList.size());
	}
}
