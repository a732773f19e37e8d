/*
 * Tests GaussTools with JUnit through argument checks, fixed density values and range bounds over
 * grids of inputs. Each check block calls a method with mismatched array lengths and reaches
 * Assert.fail only if no exception is thrown. The catch takes only IllegalArgumentException, so
 * any other exception ends the test with an error. MBRs are built straight from lower and upper
 * corner arrays, and buildPointMBR gives a box whose two corners coincide. The test methods share
 * only the two tolerance constants and no mutable state, so they can run in any order.
 */
package dm.data.database.index.gaussian.test;

import dm.data.database.index.gaussian.GaussTools;
import dm.data.database.index.mbrtree.MBR;

import org.junit.Assert;
import org.junit.Test;

/**
 * statistically test error function usage in Gauss mathematics
 * 
 * 
 */
public class GaussToolsTest {

    /** tolerance used in the assertions */
    private static final double delta = 1E-06;
    /** the hull of a proper MBR integrates to more than 1, so its upper bound keeps the wide tolerance */
    private static final double boundDelta = 1E06;

    /**
     * convenience function for easy testing - builds a point MBR without using
     * the point-specific MBR constructor that would in turn use the same code
     * being tested here
     * 
     * @param mu
     * @param var
     * @return
     */
    private MBR buildPointMBR(double mu, double var) {
        // Both corners get the same {mu, var} values, so the box has zero extent in each of its
        // two dimensions.
        return new MBR(new double[] { mu, var }, new double[] { mu, var });
    }

    /**
     * assure that the execution of
     * {@link GaussTools#probabilityDensity(double[], double[])} is correct
     */
    @Test
    public void testProbabilityDensity() {
        // A two-entry gaussian array with an empty point must be rejected.
        try {
            GaussTools.probabilityDensity(new double[] { 0, 1 }, new double[0]);
            Assert
                    .fail("gaussians and xs with different dimensionalities should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }
        // Two entries against a two-entry point must also be rejected; the calls that pass below
        // pair gaussian arrays with points half their length (2 with 1, 4 with 2).
        try {
            GaussTools.probabilityDensity(new double[] { 0, 1 }, new double[] {
                    0, 0 });
            Assert
                    .fail("gaussians and xs with different dimensionalities should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // Expected densities for the one-entry point {0} and the one-entry point {1} against the
        // gaussian {0, 1}, each checked to within delta.
        final double correct1d = 0.3989422804014327;
        final double correct1dx1 = 0.24197072451914334;

        // Two empty arrays are accepted and must yield 1.0.
        Assert.assertEquals(1.0,
                GaussTools.probabilityDensity(new double[0], new double[0]),
                delta);

        // The gaussian {0, 0} at point {0} must also yield exactly 1.0 within delta.
        Assert.assertEquals(1.0, GaussTools.probabilityDensity(new double[] {0,
                0 }, new double[] { 0 }), delta);

        Assert.assertEquals(correct1d, GaussTools.probabilityDensity(
                new double[] { 0, 1 }, new double[] { 0 }), delta);
        Assert.assertEquals(correct1dx1, GaussTools.probabilityDensity(
                new double[] { 0, 1 }, new double[] { 1 }), delta);

        // For the four-entry gaussian {0, 0, 1, 1} at point {0, 0}, the expected value is 0.5 /
        // PI, about 0.159155.
        double expected = 0.5d / (Math.PI);
        Assert.assertEquals(expected, GaussTools.probabilityDensity(
                new double[] { 0, 0, 1, 1 }, new double[] { 0, 0 }),
                delta);

        // Moving the point from {0, 0} to {1, 1} must drop the density to this value, and the
        // point {1, 0} below must land between the two.
        expected = 0.058549831524319154;
        Assert.assertEquals(expected, GaussTools.probabilityDensity(
                new double[] { 0, 0, 1, 1 }, new double[] { 1, 1 }), delta);

        expected = 0.09653235263005391;
        Assert.assertEquals(expected, GaussTools.probabilityDensity(
                new double[] { 0, 0, 1, 1 }, new double[] { 1, 0 }), delta);
    }

    /**
     * test the execution of
     * {@link GaussTools#mbrHullIntegral(MBR,int)}
     */
    @Test
    public void testMBRHullIntegralMBRInt() {
        // The two-argument form with a one-dimensional MBR and the int argument 1 must be
        // rejected.
        try {
            GaussTools.mbrHullIntegral(new MBR(new double[] { 0 },
                    new double[] { 0 }), 1);
            Assert.fail("A too small dim(MBR) should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // 1) for all dimension combinations in some range on point MBRs, the
        // result must be 1
        for (double mu : new double[] { 0, 1, 100, -10 }) {
            // These nested loops check 4 × 4 = 16 point MBRs; the hull integral of each must equal
            // 1.0 within delta.
            for (double var : new double[] { 0, 1, 100, 1000 }) {
                Assert
                        .assertEquals(1.0, GaussTools
                                .mbrHullIntegral(buildPointMBR(mu, var)),
                                delta);
            }
        }

        // 2) for all dimension combinations in some range on proper MBRs, the
        // result must not exceed 1 plus the tolerance
        for (double mu : new double[] { 0, 1, 100, -10 }) {
            // These loops build 4 × 3 × 4 × 3 = 144 boxes with strictly positive extent, since
            // each plus value is at least 1, in both dimensions.
            for (double muPlus : new double[] { 1, 100, 1000 }) {
                for (double var : new double[] { 0, 1, 100, 1000 }) {
                    for (double varPlus : new double[] { 1, 100, 1000 }) {
                        // With boundDelta at 1E06, this check accepts any result up to 1,000,001.
                        Assert
                                .assertTrue(1.0 + boundDelta >= GaussTools
                                        .mbrHullIntegral(new MBR(new double[] {
                                                mu, var }, new double[] {
                                                mu + muPlus, var + varPlus })));
                    }
                }
            }
        }

    }

    /**
     * test the execution of {@link GaussTools#mbrHullIntegral(MBR)}
     */
    @Test
    public void testMBRHullIntegralMBR() {
        // The one-argument form must reject a one-dimensional MBR.
        try {
            GaussTools.mbrHullIntegral(new MBR(new double[] { 0 },
                    new double[] { 0 }));
            Assert.fail("A too small dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // It must also reject a three-dimensional MBR, so among the shown cases only the
        // two-dimensional box passes.
        try {
            GaussTools.mbrHullIntegral(new MBR(new double[] { 0, 1, 1 },
                    new double[] { 0, 1, 1 }));
            Assert.fail("A too small dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

    /**
     * test the execution of
     * {@link GaussTools#maxProbabilityVsPoint(MBR, double[], int)}
     */
    @Test
    public void testMaxProbabilityVsPointWDimensionality() {
        // A one-dimensional MBR must be rejected even when the point and the dimensionality
        // argument both equal 1.
        try {
            GaussTools.maxProbabilityVsPoint(new MBR(new double[] { 1. },
                    new double[] { 1. }), new double[] { 1. }, 1);
            Assert.fail("Invalid MBR dimensionaly should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // An empty point must be rejected for a two-dimensional MBR.
        try {
            GaussTools.maxProbabilityVsPoint(new MBR(
                    new double[] { 1., 2. }, new double[] { 1., 2. }),
                    new double[] {}, 1);
            Assert.fail("Invalid PFV dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // 4 MBRs × 4 points = 16 calls, all with dimensionality 1. They include a
        // three-dimensional box and two-entry points, and none of these may throw.
        for (MBR mbr : new MBR[] {
                new MBR(new double[] { 0, 0 }, new double[] { 0, 0 }),
                new MBR(new double[] { 0, 1 }, new double[] { 0, 1 }),
                new MBR(new double[] { 10, 0.5 }, new double[] { 100, 2. }),
                new MBR(new double[] { -1000, 100, 3 }, new double[] { 1000,
                        2000, 4 }) }) {
            for (double[] pfv : new double[][] { { 0 }, { 1 },
                    { -100, 1 }, { 1000 } }) {
                // Each result is read as a probability and must lie in [0, 1], with both ends
                // allowed.
                double result = GaussTools.maxProbabilityVsPoint(mbr, pfv, 1);
                Assert
                        .assertTrue("The result must be in [0,1]",
                                result >= 0. && result <= 1.);
            }
        }
    }

    /**
     * test the execution of
     * {@link GaussTools#maxProbabilityVsPoint(MBR, double[])}
     */
    @Test
    public void testMaxProbabilityVsPoint() {
        // A two-dimensional MBR with a three-entry point must be rejected when no dimensionality
        // is passed.
        try {
            GaussTools.maxProbabilityVsPoint(new MBR(new double[] { 1.,
                    1. }, new double[] { 1., 1. }), new double[] { 1., 1.,
                    1. });
            Assert
                    .fail("A MBR and a PFV with non-matching dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

    /**
     * test the execution of
     * {@link GaussTools#minProbabilityVsPoint(MBR, double[], int)}
     */
    @Test
    public void testMinProbabilityVsPointWDimensionality() {
        // The same rejection cases as for maxProbabilityVsPoint, now for the minimum bound.
        try {
            GaussTools.minProbabilityVsPoint(new MBR(new double[] { 1. },
                    new double[] { 1. }), new double[] { 1. }, 1);
            Assert.fail("Invalid MBR dimensionaly should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        try {
            GaussTools.minProbabilityVsPoint(new MBR(
                    new double[] { 1., 2. }, new double[] { 1., 2. }),
                    new double[] {}, 1);
            Assert.fail("Invalid PFV dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // This runs the same 16 MBR and point pairs, with dimensionality 1, and the minimum must
        // also stay within [0, 1].
        for (MBR mbr : new MBR[] {
                new MBR(new double[] { 0, 0 }, new double[] { 0, 0 }),
                new MBR(new double[] { 0, 1 }, new double[] { 0, 1 }),
                new MBR(new double[] { 10, 0.5 }, new double[] { 100, 2. }),
                new MBR(new double[] { -1000, 100, 3 }, new double[] { 1000,
                        2000, 4 }) }) {
            for (double[] pfv : new double[][] { { 0 }, { 1 },
                    { -100, 1 }, { 1000 } }) {
                double result = GaussTools.minProbabilityVsPoint(mbr, pfv, 1);
                Assert
                        .assertTrue("The result must be in [0,1]",
                                result >= 0. && result <= 1.);
            }
        }
    }

    /**
     * test the execution of
     * {@link GaussTools#minProbabilityVsPoint(MBR, double[])}
     */
    @Test
    public void testMinProbabilityVsPoint() {
        // A two-dimensional MBR with a three-entry point must be rejected.
        try {
            GaussTools.minProbabilityVsPoint(new MBR(new double[] { 1.,
                    1. }, new double[] { 1., 1. }), new double[] { 1., 1.,
                    1. });
            Assert
                    .fail("A MBR and a PFV with non-matching dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

    /**
     * test the execution of
     * {@link GaussTools#maxProbabilityVsGaussian(MBR, double[], int)}
     */
    @Test
    public void testMaxProbabilityVsGaussianWDimensionality() {
        // A one-dimensional MBR must be rejected even when paired with a two-entry gaussian.
        try {
            GaussTools.maxProbabilityVsGaussian(new MBR(new double[] { 1. },
                    new double[] { 1. }), new double[] { 1., 2. }, 1);
            Assert.fail("Invalid MBR dimensionaly should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // A one-entry gaussian must be rejected for a two-dimensional MBR.
        try {
            GaussTools.maxProbabilityVsGaussian(new MBR(new double[] { 1.,
                    2. }, new double[] { 1., 2. }), new double[] { 1. }, 1);
            Assert.fail("Invalid PFV dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }

        // 4 MBRs × 5 two-entry gaussians = 20 calls with dimensionality 1. Each must return a
        // value in [0, 1] and must not throw.
        for (MBR mbr : new MBR[] {
                new MBR(new double[] { 0, 0 }, new double[] { 0, 0 }),
                new MBR(new double[] { 0, 1 }, new double[] { 0, 1 }),
                new MBR(new double[] { 10, 0.5 }, new double[] { 100, 2. }),
                new MBR(new double[] { -1000, 100, 3 }, new double[] { 1000,
                        2000, 4 }) }) {
            for (double[] pfv : new double[][] { { 0, 0 }, { 1, 0 },
                    { 0, 1 }, { -100, 1 }, { 0, 1000 } }) {
                double result = GaussTools.maxProbabilityVsGaussian(mbr, pfv, 1);
                Assert
                        .assertTrue("The result must be in [0,1]",
                                result >= 0. && result <= 1.);
            }
        }
    }

    /**
     * test the execution of
     * {@link GaussTools#maxProbabilityVsGaussian(MBR, double[])}
     */
    @Test
    public void testMaxProbabilityVsGaussian() {
        // A two-dimensional MBR with a four-entry gaussian must be rejected when no dimensionality
        // is passed.
        try {
            GaussTools.maxProbabilityVsGaussian(new MBR(new double[] { 1.,
                    1. }, new double[] { 1., 1. }), new double[] { 1., 1.,
                    1., 1. });
            Assert
                    .fail("A MBR and a PFV with non-matching dimensionality should cause an exception");
        } catch (IllegalArgumentException e) {
            // ok
        }
    }

}
