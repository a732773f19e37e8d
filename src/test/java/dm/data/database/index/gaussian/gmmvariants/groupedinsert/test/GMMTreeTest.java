/*
 * Builds a one-dimensional grouped-insert GMMTree with m=5 and M=10. It inserts a grid of GMMs,
 * each made of unit-spaced mean and variance components with equal weights, then checks the tree
 * settings. Finally it checks that probability ranking queries at point 100 return the requested
 * number of items.
 */
package dm.data.database.index.gaussian.gmmvariants.groupedinsert.test;

import dm.data.database.index.gaussian.gmmvariants.groupedinsert.GMMTree;
import dm.data.index.gaussian.gmmtree.GMM;
import dm.data.index.gaussian.gmmtree.GMMData;
import dm.data.index.gaussian.gmmtree.GMMResultItem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Test;

public class GMMTreeTest
{
	@Test
	public void testGMMTreeIntIntInt()
	{
		final Logger l = Logger.getLogger("dbs.index.gaussian.gmmtree");

		final Handler lh = new ConsoleHandler();
		lh.setLevel(Level.ALL);
		l.addHandler(lh);
		l.setLevel(Level.WARNING);

		final int    m = 5;
		final int    M = 10;
		final int    d = 1;

		final double minMu  = -100.0;
		final double maxMu  =  100.0;
		final double gmmStepMu = 10.0;
		final double compStepMu = 1.0;

		final double dMu  = maxMu - minMu;
		final double midMu = dMu / 2;

		final double minVar  =    0.0;
		final double maxVar  =  100.0;
		final double gmmStepVar = 10.0;
		final double compStepVar =   1.0;

		final double dVar = maxVar - minVar;

		// 2 * 100 gives 200, which equals the 20 mean steps times 10 variance steps inserted
		// below.
		final int numOfGMMs = (int) Math.floor(2*dVar);
		// 10 * 10 / (1 * 1) gives 100 components per GMM, so each weight is 0.01.
		final int compsPerGMM = (int) Math.floor(gmmStepVar * gmmStepMu / (compStepVar*compStepMu));

		final double compWeight = 1.0 / compsPerGMM;

		final GMMTree tree = new GMMTree(m, M, d);
		try {

			for (double mu = minMu; mu < maxMu; mu += gmmStepMu) {
				for (double var = minVar; var < maxVar; var += gmmStepVar) {
					List<double[]> components = new LinkedList<double[]>();

					for (double cMu = mu; cMu < mu+gmmStepMu; cMu += 1.0) {
						for (double cVar = var; cVar < var+gmmStepVar; cVar += 1.0) {
							components.add(new double[]{cMu,cVar,compWeight});
						}
					}
					final GMM gmm = new GMM(components);
					tree.insert(new GMMData(){
						@Override
						public GMM getGMM() {
							return gmm;
						}
					});
				}
			}
			l.setLevel(Level.WARNING);
			
			Assert.assertEquals(5,tree.getMinEntries());
			Assert.assertEquals(10,tree.getMaxEntries());
			Assert.assertEquals(3,tree.getDimensionality());
			
			// Asking for all 200 GMMs checks that every inserted object is reachable.
			List<GMMResultItem> resultList = tree.probabilityRankingQuery(new double[]{100.0},numOfGMMs);
			Assert.assertEquals(numOfGMMs,resultList.size());
			resultList = tree.probabilityRankingQuery(new double[]{100.0},5);
			Assert.assertEquals(5,resultList.size());
	    
		} catch (IOException e) {
			Assert.fail(String.format("Unexpected IOException. Message was: %s",e.getMessage()));
		}
	}
}
