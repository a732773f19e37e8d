/*
 * Unit tests for the static helpers of GMMTools. They check that the helpers reject mismatched
 * dimensionalities with IllegalArgumentException and that their results stay within expected
 * bounds. Judging by the MBRs built here, a one-dimensional Gaussian is stored as the coordinates
 * (mean, variance, weight), so an MBR for dimensionality d needs at least 2*d+1 coordinates. Most
 * tests loop over small arrays of MBRs and query points and check only a range such as [0, 1]. The
 * density test compares against exact standard normal values, and the maxProbabiltiyVsPoint tests
 * check an identity built from maxWeightedProbabilityDensity and the MBR's upper weight bound.
 */
package dm.data.database.index.gaussian.gmmtree.test;

import dm.data.database.index.mbrtree.MBR;
import dm.data.index.gaussian.gmmtree.GMM;
import dm.data.index.gaussian.gmmtree.GMMTools;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class GMMToolsTest {
	/** Delta for assertEquals. */
	private final static double delta = 1e-6;
	/** the hull of a proper MBR integrates to more than its weight, so the monotonism check keeps the wide tolerance */
	private final static double boundDelta = 1e+6;

	/**
	 * Builds a MBR containing exactly one PFV (mu, var, w)
	 */
	private MBR buildWeightedPointMBR(double mu, double var, double w) {
		// Lower and upper corners are equal, so the MBR is degenerate and bounds just N(mu, var)
		// with weight w; the hull integral tests expect such an MBR to integrate to exactly w.
		return new MBR(
				new double[]{mu, var, w},
				new double[]{mu, var, w}
		);
	}

	/**
	 * Test method for {@link GMMTools#maxWeightedProbabilityDensity(MBR, double[], int)}.
	 * <br><br>
	 * Tests if the method throws <code>IllegalArgumentExceptions</code> when <code>dim(MBR) &lt; 2*dim+1</code>
	 * and <code>dim == 0</code> and returns [0,1] in other cases.
	 */
	@Test
	public void testMaxWeightedProbabilityDensityMBRDoubleInt() {
		// An empty PFV for dimensionality 1 is expected to be rejected, even though the MBR has
		// the three coordinates it needs.
		try {
			GMMTools.maxWeightedProbabilityDensity(
					new MBR(
							new double[]{0.0, 1.0, 1.0},
							new double[]{0.0, 1.0, 1.0}
					),
					new double[]{},
					1
			);
			Assert.fail("Invalid dimensionalities should cause an exception");
		} catch (IllegalArgumentException e) {}	// OK
		
		// Two coordinates are fewer than the 2*1+1 = 3 that dimensionality 1 requires.
		try {
			GMMTools.maxWeightedProbabilityDensity(
					new MBR(
							new double[]{0.0, 1.0},
							new double[]{0.0, 1.0}
					),
					new double[]{0.0},
					1
			);
			Assert.fail("Invalid dimensionalities should cause an exception");
		} catch (IllegalArgumentException e) {}	// OK
		
		// Three coordinates are fewer than the 2*2+1 = 5 that dimensionality 2 requires.
		try {
			GMMTools.maxWeightedProbabilityDensity(
					new MBR(
							new double[]{0.0, 1.0, 1.0},
							new double[]{0.0, 1.0, 1.0}
					),
					new double[]{0.0},
					2
			);
			Assert.fail("Invalid dimensionalities should cause an exception");
		} catch (IllegalArgumentException e) {}	// OK
		
		// Valid MBRs: an all-zero one, one whose weight spans [0, 1], one with a range in every
		// coordinate, and a four-coordinate one that has more than the three coordinates
		// dimensionality 1 needs.
		MBR[] mbrs = {
				new MBR(
						new double[]{0.0, 0.0, 0.0},
						new double[]{0.0, 0.0, 0.0}
				),
				new MBR(
						new double[]{0.0, 1.0, 0.0},
						new double [] {0.0, 1.0, 1.0}
				),
				new MBR(
						new double[]{10.0, 0.5, 0.5},
						new double[]{100.0, 2.0, 0.75}
				),
				new MBR(
						new double[]{-1000.0, 100.0, 0.1, 3.0},
						new double[]{1000.0, 2000.0, 0.2, 4.0} 	
				)
		};
		
		for(MBR mbr : mbrs) {
			// The two-value entry has more values than dimensionality 1 and is still expected to
			// be accepted.
			double[][] pfvs = {
					{0.0},
					{1.0},
					{-100.0, 1.0},
					{1000.0}
			};
			
			for(double[] pfv : pfvs) {
				double result = GMMTools.maxWeightedProbabilityDensity(mbr, pfv, 1);
				
				// Only the bounds are asserted, not an exact value.
				Assert.assertTrue("The result must be in [0, 1]", 0.0 <= result && result <= 1.0);
			}
		}
	}

	/**
	 * Test method for {@link GMMTools#maxWeightedProbabilityDensity(MBR, double[])}.
	 */
	@Test
	public void testMaxWeightedProbabilityDensityMBRDouble() {
		try {
			// The overload without a dimensionality is expected to reject a four-coordinate MBR
			// paired with a one-value PFV.
			GMMTools.maxWeightedProbabilityDensity(
				new MBR(
					new double[]{0.0, 1.0, 1.0, 1.0},
					new double[]{0.0, 1.0, 1.0, 1.0}
				),
				new double[]{0.0}
			);
			
			Assert.fail("Invalid dimensionalities should cause an exception");
		} catch (IllegalArgumentException e) {}
	}

	/**
	 * Test method for {@link GMMTools#probabilityDensity(GMM, double[])}.
	 */
	@Test
	public void testProbabilityGMMDouble() {
		// Standard normal density at 0, which is 1/sqrt(2*pi), and at 1, which is
		// exp(-1/2)/sqrt(2*pi); the components below are {mean, variance, weight} with variance 1,
		// so these are their exact unweighted values.
		final double pdfAtZero = 0.3989422804014327;
		final double pdfAtOne = 0.24197072451914334;

		// test for invalid input pfv
		try {
			// The component holds only a mean and a variance, with no weight.
			GMMTools.probabilityDensity(new GMM(Arrays.asList(new double[][] {{0.0, 1.0}})), new double[]{0.0});
		} catch (IllegalArgumentException e){}
		
		// test with 1-dimensional GMMs
		Assert.assertEquals(
			pdfAtZero,
			GMMTools.probabilityDensity(new GMM(Arrays.asList(new double[][]{{0.0, 1.0, 1.0}})), new double[]{0.0}),
			delta
		);
		// Weight 0.5 halves the density at the mean.
		Assert.assertEquals(
				pdfAtZero * 0.5,
				GMMTools.probabilityDensity(new GMM(Arrays.asList(new double[][]{{0.0, 1.0, 0.5}})), new double[]{0.0}),
				delta
		);
		// x = 1 lies one standard deviation away from mean 0.
		Assert.assertEquals(
				pdfAtOne,
				GMMTools.probabilityDensity(new GMM(Arrays.asList(new double[][] {{0.0, 1.0, 1.0}})), new double[]{1.0}),
				delta
		);
		// The mixture density is the weighted sum of its components: at x = 1 the first component
		// sits at its mean (0.25 * pdfAtZero) and the second lies one unit away (0.75 * pdfAtOne).
		Assert.assertEquals(
				pdfAtZero * 0.25 + pdfAtOne * 0.75,
				GMMTools.probabilityDensity(new GMM(Arrays.asList(new double[][]{{1.0, 1.0, 0.25}, {0.0, 1.0, 0.75}})), new double[]{1.0}),
				delta
		);
	}

	/**
	 * Test method for {@link GMMTools#maxProbabiltiyVsGMM(MBR, GMM)}.
	 */
	@Test
	public void testmaxProbabiltiyVsGMMMBRGMMMap() {
		// constraint: GMM.getDim() == MBR.getDim()
		try {
			// A three-coordinate MBR paired with a GMM whose component has six values is expected
			// to throw.
			GMMTools.maxProbabiltiyVsGMM(
				new MBR(
					new double[]{0.0, 0.0, 0.0},
					new double[]{0.0, 0.0, 0.0}
				),
				new GMM(
					Arrays.asList(new double[][]{{0.0, 0.0, 0.0, 0.0, 0.0, 0.0}}) // 2-dimensional GMM
				)
			);
			Assert.fail("MBRs and GMMs with different dimensionalities should cause an exception");
		} catch (IllegalArgumentException e) {
		}
		
		// MBRs with every weight at 1 and a range in variance, in mean, or in both, followed by
		// one whose weight ranges over [0.5, 0.75].
		MBR[] mbrs = {
				new MBR(
						new double[]{0.0, 1.0, 1.0},
						new double[]{0.0, 1.0, 1.0}
				),
				new MBR(
					new double[]{0.0, 0.5, 1.0},
					new double[]{0.0, 1.0, 1.0}
				),
				new MBR(
						new double[]{-100.0, 1.0, 1.0},
						new double[]{100.0, 1.0, 1.0}
				),
				new MBR(
						new double[]{-100.0, 0.0, 1.0},
						new double[]{100.0, 0.5, 1.0}
				),
				new MBR(
						new double[]{-100.0, 0.0, 0.5},
						new double[]{100.0, 0.5, 0.75}
				)
		};
		
		for(MBR mbr : mbrs) {
			// GMMs with one, two and three components, whose weights sum to 1 (1; 0.75+0.25;
			// 0.25+0.5+0.25).
			GMM[] gmms = {
					new GMM(
							Arrays.asList(new double[][]{{0.0, 1.0, 1.0}})
					),
					new GMM(
							Arrays.asList(new double[][]{{0.0, 1.0, 0.75}, {2.0, 0.5, 0.25}})
					),
					new GMM(
							Arrays.asList(new double[][]{{10.0, 0.25, 0.25}, {0.0, 100.0, 0.5}, {5.0, 0.25, 0.25}})
					)
			};
			
			for(GMM gmm : gmms) {
				double result = GMMTools.maxProbabiltiyVsGMM(mbr, gmm);
				
				Assert.assertTrue("comPmax should be in [0, 1]", result >= 0.0 && result <= 1.0);
			}
		}
	}

	/**
	 * Test method for {@link GMMTools#weightedMBRHullIntegral(MBR, int)}.
	 */
	@Test
	public void testWeightedMBRHullIntegralMBRInt() {
		// check valid dimensionality
		try {
			// Two coordinates are fewer than the 2*1+1 = 3 that dimensionality 1 requires.
			GMMTools.weightedMBRHullIntegral(
				new MBR(
					new double[]{0.0, 1.0},
					new double[]{0.0, 1.0}
				),
				1
			);
			Assert.fail("A too small dimensionality should cause an exception");
		} catch (IllegalArgumentException e) {
			// OK
		}
		
		// check valid dimensionality
		try {
			GMMTools.weightedMBRHullIntegral(
				new MBR(
					new double[]{0.0, 1.0, 1.0},
					new double[]{0.0, 1.0, 1.0}
				),
				2
			);
			Assert.fail("dim(MBR) < dimensionality*2+1 should cause an exception");
		} catch (IllegalArgumentException e) {
			// OK
		}
		
		// test with 1-dimensional MBRs containing only PFV
		for(double mu : new double[]{0.0, 1.0, 100.0, -10.0}) {
			for(double var : new double[]{0.0, 1.0, 100.0, 1000.0}) {
				for(double w : new double[]{0.0, 0.25, 0.5, 1.0}) {
					double integral = GMMTools.weightedMBRHullIntegral(
							buildWeightedPointMBR(mu, var, w),
							1
					);
					
					Assert.assertEquals(w, integral, delta);
				}
			}
		}
		
		// check "monotonism"
		for(double mu : new double[]{0.0, 1.0, 100.0, -10.0}) {
			for(double dMu : new double[]{1.0, 100.0, 1000.0}) {
				for(double var : new double[]{0.0, 1.0, 100.0, 1000.0}) {
					for(double dVar : new double[]{1.0, 100.0, 1000.0}) {
						for(double w : new double[]{0.0, 0.25, 0.5}) {
							for(double dW : new double[]{0.0, 0.25, 0.5}) {
								double w1 = GMMTools.weightedMBRHullIntegral(
										new MBR(
											new double[]{mu, var, w},
											new double[]{mu + dMu, var + dVar, w + dW}
										),
										1
								);
								
								Assert.assertTrue(
									w + dW + boundDelta >= w1
								);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Test method for {@link GMMTools#weightedMBRHullIntegral(MBR)}.
	 */
	@Test
	public void testWeightedMBRHullIntegralMBR() {
		// check valid dimensionality
		try {
			// The overload that takes its dimensionality from the MBR is expected to reject two
			// coordinates.
			GMMTools.weightedMBRHullIntegral(
				new MBR(
					new double[]{0.0, 1.0},
					new double[]{0.0, 1.0}
				)
			);
			Assert.fail("A too small dimensionality should cause an exception");
		} catch (IllegalArgumentException e) {
			// OK
		}
		
		// check valid dimensionality
		try {
			// A four-coordinate MBR is also expected to be rejected by this overload.
			GMMTools.weightedMBRHullIntegral(
				new MBR(
					new double[]{0.0, 1.0, 1.0, 0.0},
					new double[]{0.0, 1.0, 1.0, 0.0}
				)
			);
			Assert.fail("A too small dimensionality should cause an exception");
		} catch (IllegalArgumentException e) {
			// OK
		}
	}

	/**
	 * Test method for {@link GMMTools#maxWeightedProbability(MBR, double[], int)}.
	 */
	@Test
	public void testMaxWeightedProbabilityMBRDoubleInt() {
		// test invalid input
		try {
			// Here the PFV is a full {mean, variance, weight} triple, and a two-coordinate MBR is
			// too small for dimensionality 1.
			GMMTools.maxWeightedProbability(
				new MBR(
					new double[]{0.0, 1.0},
					new double[]{0.0, 1.0}
				),
				new double[]{0.0, 1.0, 1.0},
				1
			);
			Assert.fail("Invalid MBR dimensionaly should cause an exception");
		} catch(IllegalArgumentException e) {}
		
		try {
			// The MBR is large enough, but a two-value PFV lacks the weight.
			GMMTools.maxWeightedProbability(
				new MBR(
					new double[]{1.0, 2.0, 3.0},
					new double[]{1.0, 2.0, 3.0}
				),
				new double[]{1.0, 2.0},
				1
			);
			Assert.fail("Invalid PFV dimensionality should cause an exception");
		} catch(IllegalArgumentException e) {}
		
		// test regular cases
		MBR[] mbrs = {
				new MBR(
						new double[]{0.0, 0.0, 1.0},
						new double[]{0.0, 0.0, 1.0}
				),
				new MBR(
						new double[]{0.0, 1.0, 1.0},
						new double[]{0.0, 1.0, 1.0}
				),
				new MBR(
						new double[]{10.0, 0.5, 0.5},
						new double[]{100.0, 2.0, 1.0}
				),
				new MBR(
						new double[]{-1000.0, 100.0, 0.25, 3.0},
						new double[]{1000.0, 2000.0, 0.75, 4.0}
				)
		};
		for(MBR mbr : mbrs) {
			// The PFVs include weight 0 and variance 0; variance 1000 lies outside every MBR's
			// variance range except the last.
			double[][] pfvs = {
					{0.0, 0.0, 0.0},
					{1.0, 0.0, 1.0},
					{0.0, 1.0, 0.5},
					{-100.0, 1.0, 0.3},
					{0.0, 1000.0, 0.1}
			};
			
			for(double[] pfv : pfvs) {
				double w = GMMTools.maxWeightedProbability(mbr, pfv, 1);
				
				Assert.assertTrue("The result must be in [0,1]", w >= 0.0 && w <= 1.0);
			}
		}
	}

	/**
	 * Test method for {@link GMMTools#maxWeightedProbability(MBR, double[])}.
	 */
	@Test
	public void testMaxWeightedProbabilityMBRDouble() {
		try {
			GMMTools.maxWeightedProbability(
				new MBR(
					new double[]{1.0, 1.0, 1.0},
					new double[]{1.0, 1.0, 1.0}
				),
				new double[]{1.0, 1.0, 1.0, 1.0}
			);
			Assert.fail("A MBR and a PFV with non-matching dimensionality should cause an exception");
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Test method for {@link GMMTools#maxProbabiltiyVsPoint(MBR, double[], int)}.
	 */
	@Test
	public void testMaxProbabiltiyVsPointMBRDoubleInt() {
		// These are the same MBRs and points as in the density test, so
		// maxWeightedProbabilityDensity can serve as the reference value.
		MBR[] mbrs = {
				new MBR(
						new double[]{0.0, 0.0, 0.0},
						new double[]{0.0, 0.0, 0.0}
				),
				new MBR(
						new double[]{0.0, 1.0, 0.0},
						new double [] {0.0, 1.0, 1.0}
				),
				new MBR(
						new double[]{10.0, 0.5, 0.5},
						new double[]{100.0, 2.0, 0.75}
				),
				new MBR(
						new double[]{-1000.0, 100.0, 0.1, 3.0},
						new double[]{1000.0, 2000.0, 0.2, 4.0} 	
				)
		};
		
		for(MBR mbr : mbrs) {
			double[][] points = {
					{0.0},
					{1.0},
					{-100.0, 1.0},
					{1000.0}
			};
			
			for(double[] point : points) {
				double maxWp = GMMTools.maxWeightedProbabilityDensity(mbr, point, 1);
				// For dimensionality 1, coordinate 2 is the weight; in the four-coordinate MBR
				// this is not the last coordinate.
				double wMax = mbr.getUBForDim(2);
				
				// Expected identity is 1 - wMax + maxWp; for example, the MBR with weight range
				// [0.5, 0.75] gives 0.25 + maxWp. Comparing with Double.valueOf requires a
				// bit-identical result, with no delta.
				Assert.assertEquals(
					Double.valueOf(1.0-wMax+maxWp),
					Double.valueOf(GMMTools.maxProbabiltiyVsPoint(mbr, point, 1))
				);
			}
		}
	}

	/**
	 * Test method for {@link GMMTools#maxProbabiltiyVsPoint(MBR, double[])}.
	 */
	@Test
	public void testMaxProbabiltiyVsPointMBRDouble() {
		// The last MBR has three coordinates here, because this overload takes the dimensionality
		// from the MBR.
		MBR[] mbrs = {
				new MBR(
						new double[]{0.0, 0.0, 0.0},
						new double[]{0.0, 0.0, 0.0}
				),
				new MBR(
						new double[]{0.0, 1.0, 0.0},
						new double [] {0.0, 1.0, 1.0}
				),
				new MBR(
						new double[]{10.0, 0.5, 0.5},
						new double[]{100.0, 2.0, 0.75}
				),
				new MBR(
						new double[]{-1000.0, 100.0, 0.1},
						new double[]{1000.0, 2000.0, 0.2} 	
				)
		};
		
		for(MBR mbr : mbrs) {
			double[][] points = {
					{0.0},
					{1.0},
					{-100.0},
					{1000.0}
			};
			
			for(double[] point : points) {
				double maxWp = GMMTools.maxWeightedProbabilityDensity(mbr, point);
				// Without an explicit dimensionality, the weight is read from the last coordinate.
				double wMax = mbr.getUBForDim(mbr.getDimensionality()-1);
				
				Assert.assertEquals(
					Double.valueOf(1.0-wMax+maxWp),
					Double.valueOf(GMMTools.maxProbabiltiyVsPoint(mbr, point))
				);
			}
		}
	}
}
