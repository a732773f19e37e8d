package dm.data.database.index.gaussian;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.NodeEntry;

import java.util.Comparator;

import static dm.data.database.index.gaussian.ErrorFunction.area;
import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Math.E;
import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

/**
 * GaussTools.
 */
public class GaussTools {
    /**
     * A Comparator that is used to compare {@link NodeEntry}s with
     * each other (according to the middle of their MBRs only in ONE DIMENSION).
     */
    public static class EntryTypeDimensionalMiddleComparator implements Comparator<NodeEntry> {

        /**
         * Index into the MBR bounds; with the mu/variance layout used below, indices below the
         * dimensionality hold mus.
         */
        private final int dimension;

        public EntryTypeDimensionalMiddleComparator(int dimension) {
            this.dimension = dimension;
        }

        @Override
        public int compare(NodeEntry o1, NodeEntry o2) {
            final MBR o1MBR = o1.getMBR();
            final MBR o2MBR = o2.getMBR();
            // Compares ub+lb instead of the middle (ub+lb)/2; halving both sides keeps the order,
            // e.g. [1,3] sums to 4 and sorts before [0,5] at 5.
            return new Double(o1MBR.getUBForDim(dimension) + o1MBR.getLBForDim(dimension)).compareTo(o2MBR.getUBForDim(dimension) + o2MBR.getLBForDim(dimension));
        }
    }

    /**
     * The square root of 2 times Pi.
     */
    private static final double SQRT2PI = sqrt(2 * PI); //equals 2.5066282746310002

    /**
     * The square root of 2 times Pi times Euler's number <i>e</i>.
     */
    private static final double SQRT2PIE = sqrt(2*PI*E); //square root of 17.079468445347132

    /**
     * Calculates the probability density of a gaussian, represented by a pfv, with a specified dimensionality at a given
     * point in space {@code x}.
     *
     * @param gaussian       the gaussian
     * @param x              the point in space at which the probability density will be calculated
     * @param dimensionality the amount of pfv entries that should be used in the computation
     * @return the probability density of {@code pfv} for {@code x}
     */
    public static double probabilityDensity(double[] gaussian, double[] x, int dimensionality) {
        // The gaussian is laid out as all mus first, then all variances, so it needs at least
        // 2*dimensionality entries; longer arrays are accepted and the tail is ignored.
        if (x.length < dimensionality)
            throw new IllegalArgumentException("The query point has an invalid dimensionality");
        if (gaussian.length < (dimensionality << 1))
            throw new IllegalArgumentException("The gaussian PFV has an invalid dimensionality.");

        // Sums per-dimension log densities; the exp at the end turns the sum back into the product
        // over dimensions.
        double result = 0;
        for (int d = 0; d < dimensionality; d++) {
            double mu = gaussian[d];
            double var = gaussian[d + dimensionality];
            double xD = x[d];

            // A zero variance yields 0 unless x hits mu exactly. On an exact hit the dimension
            // contributes a factor of 1, not an infinite peak.
            if (var == 0) { //gaussian "curve" degenerates into an uniform distribution
                if (xD != mu) return 0d; //density is zero outside of gaussian definition
                //nothing in here
            } else { //gaussian is normaldistributed
                double dist = xD - mu;
                // E.g. mu=0, var=1, x=0 adds log(1/sqrt(2*PI)), about log(0.3989).
                result += log(1 / (SQRT2PI * sqrt(var)) * exp(-(dist * dist) / (2 * var)));
            }
            //otherwise result *= 1 (ln(1) = 0; result += 0)
        }
        // If an exp above underflows to 0, its log is -Infinity and this returns 0.
        return exp(result);
    }

    /**
     * Calculates the probability density of a gaussian, represented by a {@code pfv} at a given point in space {@code x}.
     *
     * @param gaussian the gaussian
     * @param x        the point in space at which the probability density will be calculated
     * @return the probability density of {@code pfv} for {@code x}
     */
    public static double probabilityDensity(double[] gaussian, double[] x) {
        // Unlike the overload, this requires exactly two entries per coordinate of x.
        if (gaussian.length != (x.length << 1)) throw new IllegalArgumentException("The dimensionalities of gaussian and x do not match");
        return probabilityDensity(gaussian, x, x.length);
    }

    /**
     * Calculates the integral of some hull of gaussians within each of MBR's dimension of the given dimensionality.
     *
     * @param mbr the definition of a hull of gaussians
     * @param dimensionality the amount of pfv entries that should be used in the computation
     * @return some the definite integral of the whole hull of gaussians over the MBR
     */
    public static double mbrHullIntegral(MBR mbr, int dimensionality) {
        if (dimensionality < 1)
            throw new IllegalArgumentException("dimensionality must be > 1");
        // The MBR uses the same layout as a gaussian: mu bounds first, then variance bounds.
        if ((dimensionality << 1) > mbr.getDimensionality())
            throw new IllegalArgumentException("dim(mbr) must be >= 2*dimensionality");

        final double[] lowerBound = mbr.getLowerBound();
        final double[] upperBound = mbr.getUpperBound();

        double volume = 1d; //volume of the integral for each dimension

        for (int d = 0; d < dimensionality; d++) {
            final double muMin = lowerBound[d]; //minimum mu in this dim
            final double varMin = lowerBound[dimensionality + d]; //minimum var in this dim
            final double muMax = upperBound[d]; //maximum mu in this dim
            final double varMax = upperBound[dimensionality + d]; //maximum var in this dim
            // Checked per dimension while multiplying, so an invalid later dimension throws rather
            // than returning a partial volume.
            if (varMin < 0 || varMin > varMax || muMin > muMax)
                throw new IllegalArgumentException(String.format("The provided MBR is invalid."));

            // Only the mu range counts here; equal mu bounds leave the volume unchanged.
            if (varMax == 0) { //all gaussians equal at this dimension, i.e.: a dirac impulse gaussian/uniform distribution
                if (muMin != muMax) //when mu min and mu max are the same, the integral would be zero.
                    volume *= (muMax - muMin);
            } else {
                // This branch avoids log(0) and the division by sqrt(0) used in the general case
                // below.
                if (varMin == 0) { //special case where varMin = 0 yet varMax is > 0
                    volume *= 2 * (area(muMin, varMax, muMin - varMax) + (log(varMax)/SQRT2PIE)) + (muMax - muMin);
                } else volume *= 2 * ((area(muMin, varMax, muMin - varMax) + ((log(varMax) - log(varMin))/SQRT2PIE) + area(muMin, varMin, muMin - varMin, muMin))) + (muMax - muMin) / (SQRT2PI * sqrt(varMin));
            }
        }
        return volume;
    }

    /**
     * Calculates the integral of some hull of gaussians within the dimensions of the given MBR (this particular MBR
     * is somewhat specialized and defined to only store gaussians' properties).
     * <p/>
     * Please note that the given {@link MBR} must only have an even number of dimensions as
     * each gaussian is represented by a {@code mu} and a {@code variance}.
     *
     * @param mbr the definition of a hull of gaussians
     * @return some the definite integral of the whole hull of gaussians over the MBR
     */
    public static double mbrHullIntegral(MBR mbr) {
        int mbrDim = mbr.getDimensionality();
        // An odd count cannot be split into mu and variance halves.
        if (mbrDim % 2 != 0)
            throw new IllegalArgumentException("The dimensionality of the MBR implies that it does not store solely \u00ce\u00bcs and \u00cf\u0192<sup>2</sup>s.");
        return mbrHullIntegral(mbr, mbrDim >> 1);
    }

    /**
     * Denotes the maximum probability for any gaussian residing within {@code mbr} against a given point in space
     * {@code point}. The calculation is performed in up to {@code dimensionality} dimensions.
     *
     * @param mbr the definition of a hull of gaussians
     * @param point      the point in space for which the maximum probability to any gaussian in {@code mbr} should
     *                   be calculated.
     * @param dimensionality the amount of pfv entries that should be used in the computation
     * @return the maximum probability for any gaussian residing within {@code mbr} against {@code point}
     */
    public static double maxProbabilityVsPoint(MBR mbr, double[] point, int dimensionality) {
        if (dimensionality < 1) throw new IllegalArgumentException("The dimensionality must be >= 1");
        if (mbr.getDimensionality() < (dimensionality << 1))
            throw new IllegalArgumentException("The dimensionality of the MBR is too low.");
        if (point.length < dimensionality) throw new IllegalArgumentException("The dimensionality of the PFV is too low.");

        final double[] lb = mbr.getLowerBound();
        final double[] ub = mbr.getUpperBound();

        double result = 0; //implicit log(1) addition <=> result *= 1 at per dimension step when x in interval.
        for (int d = 0; d < dimensionality; d++) {
            int varD = dimensionality + d;
            final double muMin = lb[d]; //minimum mu in this dim
            final double muMax = ub[d]; //maximum mu in this dim
            final double varMin = lb[varD]; //minimum var in this dim
            final double varMax = ub[varD]; //maximum var in this dim
            final double p = point[d]; //query point in this dim

            assert (varMin >= 0);
            assert (varMax >= varMin);
            assert (muMax >= muMin); //assert finite interval

            // Equals 0 when p lies in [muMin, muMax] and minus p's distance to the interval
            // otherwise, e.g. muMin=1, muMax=3, p=5 gives 3-5=-2.
            double dist = min(p, muMax) - max(p, muMin); //upper bound when positive etc.
            if (dist >= 0) { //p lies within interval in this dimension
                // With mu = p, the exponent is 0 and the smallest variance gives the highest peak.
                // A zero variance adds a factor of 1 rather than infinity.
                if (varMin == 0) {
                    //need to do nothing. log(1/(SQRT2PI * sqrt(0))) = log(Inf.).
                } else {
                    result += log(1 / (SQRT2PI * sqrt(varMin))); //exp(-x2)=exp(0)=1:
                }
            } else { //this dimension is outside of mu bounds, compute probability
                double x = -dist; //distance of p to the mu interval
                double x2 = x * x;

                // At a fixed distance x, the density over the variance peaks at var = x^2, so x^2
                // is clamped into [varMin, varMax]. E.g. x=2, varMin=1, varMax=9 gives var=4.
                double var = x2 > varMax ? varMax : x2 < varMin ? varMin : x2;
                if (var == 0) {
                    // Reached only when varMax is 0, since x2 > 0 here. -Infinity makes the final
                    // exp return 0.
                    result += NEGATIVE_INFINITY; //log(1/0 * exp(-x2/0)) -> x2 != 0. therefore: log(1/0) -> -Inf
                } else {
                    result += log(1 / (SQRT2PI * sqrt(var)) * exp(-x2 / (2 * var)));
                }
            }
        }

        // The assertions run only with -ea; without them nothing here is range-checked.
        final double returnValue = exp(result);
        assert (returnValue >= 0 && returnValue <= 1);
        return returnValue;
    }

    /**
     * Denotes the maximum probability for any gaussian residing within {@code mbr} against a given point in space
     * {@code point}.
     *
     * @param mbr the definition of a hull of gaussians
     * @param point      the point in space for which the maximum probability to any gaussian in {@code mbr} should
     *                   be calculated.
     * @return the maximum probability for any gaussian residing within {@code mbr} against {@code point}
     */
    public static double maxProbabilityVsPoint(MBR mbr, double[] point) {
        // Requires exactly two MBR dimensions per point coordinate.
        if (point.length << 1 != mbr.getDimensionality())
            throw new IllegalArgumentException("The dimensionalities of mbr and point do not match");
        return maxProbabilityVsPoint(mbr, point, point.length);
    }

    /**
     * Denotes the minimum probability for any gaussian residing within {@code mbr} against a given point in space
     * {@code point}. The calculation is performed in up to {@code dimensionality} dimensions.
     *
     * @param mbr the definition of a hull of gaussians
     * @param point      the point in space for which the minimum probability to any gaussian in {@code mbr} should
     *                   be calculated.
     * @param dimensionality the amount of pfv entries that should be used in the computation
     * @return the minimum probability for any gaussian residing within {@code mbr} against {@code point}
     */
    public static double minProbabilityVsPoint(MBR mbr, double[] point, int dimensionality) {
        if (dimensionality < 1) throw new IllegalArgumentException("The dimensionality must be >= 1");
        if (mbr.getDimensionality() < (dimensionality << 1))
            throw new IllegalArgumentException("The dimensionality of the MBR is too low.");
        if (point.length < dimensionality)
            throw new IllegalArgumentException("The dimensionality of the PFV is too low.");

        final double[] lb = mbr.getLowerBound();
        final double[] ub = mbr.getUpperBound();

        double result = 0; //log(1): neutral start value for the product over all dimensions
        for (int d = 0; d < dimensionality; d++) {
            int varD = dimensionality + d;
            final double muMin = lb[d]; //minimum mu in this dim
            final double varMin = lb[varD]; //minimum variance in this dim
            final double muMax = ub[d]; //maximum mu in this dim
            final double varMax = ub[varD]; //maximum variance in this dim
            final double p = point[d]; //point for this dimension

            assert (varMin >= 0);
            assert (varMax >= varMin);
            assert (muMax >= muMin); //assert finite interval

            // Degenerate gaussians only have mass at their own mu. A point outside every mu
            // therefore scores 0, and inside it contributes a factor of 1.
            if (varMax == 0) { //all gaussians in this dimension have variance=0
                if (p < muMin || p > muMax) return 0.0d;
            } else if (varMin == 0) { //some gaussians in this mbr have variance=0
                // An MBR containing zero-variance gaussians has a member with probability 0
                // whenever p is off its mu range.
                if (p < muMin || p > muMax) return 0.0d;

                // Inside the interval both distances are <= 0. dR > dL means p is above the
                // middle, so muMin is the farthest mu.
                double dR = p - muMax;
                double dL = muMin - p;

                // The farther side's distance is squared, so the negative dL or dR gives the same
                // result.
                if (dR > dL) { //in this dimension, the distance from q to producible gaussian's mu is maximum.
                    result += log(1 / (SQRT2PI * sqrt(varMax)) * exp(-(dL * dL) / (2 * varMax)));
                } else {
                    result += log(1 / (SQRT2PI * sqrt(varMax)) * exp(-(dR * dR) / (2 * varMax)));
                }
            } else {
                // Here p may lie outside the interval. dR > dL still selects the farther bound,
                // e.g. p beyond muMax picks muMin.
                double dR = p - muMax;
                double dL = muMin - p;

                if (dR > dL) {
                    final double minusDpow2Over2 = -(dL * dL / 2);

                    // At a fixed distance the density over the variance rises up to var = d^2 and
                    // then falls, so the minimum is at one of the two ends. E.g. d=2, varMin=1,
                    // varMax=9 gives min(0.054, 0.107) = 0.054.
                    result += log(min(1 / (SQRT2PI * sqrt(varMax)) * exp(minusDpow2Over2 / varMax)
                            , 1 / (SQRT2PI * sqrt(varMin)) * exp(minusDpow2Over2 / varMin)));
                } else {
                    final double minusDpow2Over2 = -(dR * dR / 2);

                    result += log(min(1 / (SQRT2PI * sqrt(varMax)) * exp(minusDpow2Over2 / varMax)
                            , 1 / (SQRT2PI * sqrt(varMin)) * exp(minusDpow2Over2 / varMin)));
                }
            }
        }

        final double returnValue = exp(result);
        assert (returnValue >= 0 && returnValue <= 1);
        return returnValue;
    }

    /**
     * Denotes the minimum probability for any gaussian residing within {@code mbr} against a given point in space
     * {@code point}.
     *
     * @param mbr the definition of a hull of gaussians
     * @param point      the point in space for which the minimum probability to any gaussian in {@code mbr} should
     *                   be calculated.
     * @return the minimum probability for any gaussian residing within {@code mbr} against {@code point}
     */
    public static double minProbabilityVsPoint(MBR mbr, double[] point) {
        // Requires exactly two MBR dimensions per point coordinate.
        if (point.length << 1 != mbr.getDimensionality())
            throw new IllegalArgumentException("The dimensionalities of mbr and point do not match");
        return minProbabilityVsPoint(mbr, point, point.length);
    }

    /**
     * Denotes the maximum probability for any gaussian residing within {@code mbr} against a given gaussian {@code pFV}.
     * <p/>
     * This statement leaves untold that the {@code mbr} has to store a gaussian too - gaussians of gaussians are
     * welcome too, but they suffer from degenerated curve versions of the original gaussian within a given hull.
     * Most often, the contained gaussians will be uniform distributions.
     *
     * @param mbr the definition of a hull of gaussians
     * @param pfv        the query gaussian for which the maximum probability to any gaussian in {@code mbr} should
     *                   be calculated.
     * @param dimensionality the amount of pfv entries that should be used in the computation
     * @return the maximum probability for any gaussian residing within {@code mbr} against {@code pfv}
     */
    public static double maxProbabilityVsGaussian(MBR mbr, double[] pfv, int dimensionality) {
        // The pfv and the MBR share the layout of mus first, then variances.
        if (dimensionality < 1) throw new IllegalArgumentException("The dimensionality must be >= 1");
        int requiredLength = (dimensionality << 1);
        if (mbr.getDimensionality() < requiredLength)
            throw new IllegalArgumentException("The dimensionality of the MBR is too low.");
        if (pfv.length < requiredLength)
            throw new IllegalArgumentException("The dimensionality of the PFV is too low.");

        final double[] lb = mbr.getLowerBound();
        final double[] ub = mbr.getUpperBound();

        double result = 0;
        for (int d = 0; d < dimensionality; d++) {
            int varD = dimensionality + d;
            final double mu0 = pfv[d];
            final double var0 = pfv[varD];
            final double muMin = lb[d]; //minimum mu in this dim
            final double muMax = ub[d]; //maximum mu in this dim
            final double varMin1 = lb[varD]; //minimum var in this dim
            final double varMax1 = ub[varD]; //maximum var in this dim
            assert (varMin1 >= 0.0d);
            assert (varMax1 >= varMin1);
            assert (muMax >= muMin); //assert finite interval
            assert (var0 >= 0.0d);
            // Integrating the product of two gaussians gives a gaussian in the mu difference with
            // summed variances. So the query's variance widens the MBR's variance interval, and
            // the point case applies.
            final double varMin = varMin1 + var0; //minimum var in this dim
            final double varMax = varMax1 + var0; //maximum var in this dim

            // 0 inside [muMin, muMax], otherwise minus mu0's distance to the interval.
            double dist = min(mu0, muMax) - max(mu0, muMin); //upper bound when positive etc.
            if (dist >= 0) { //q0 lies within interval in this dimension
                if (varMin == 0) {
                    //need to do nothing. log(1/(SQRT2PI * sqrt(0))) = log(Inf.). (variance=0 => unconditional peak).
                } else { //exp(-0) -> 1
                    result += log(1d / (SQRT2PI * sqrt(varMin)));
                }
            } else { //this dimension is outside of mu bounds
                double x = -dist; //distance of mu0 to the mu interval
                double x2 = x * x;

                // Clamps to the variance maximizing the density at distance x, as in
                // maxProbabilityVsPoint.
                double var = x2 > varMax ? varMax : x2 < varMin ? varMin : x2;
                if (var == 0) {
                    // Only possible when var0 and varMax1 are both 0. It returns at once instead
                    // of accumulating -Infinity.
                    return 0.0d; //log(1/0 * exp(-x2/0)) -> x2 != 0. therefore: log(1/0) -> -Inf
                } else {
                    result += log(1 / (SQRT2PI * sqrt(var)) * exp(-x2 / (2 * var)));
                }
            }
        }
        final double returnValue = exp(result);
        assert (returnValue >= 0 && returnValue <= 1);
        return returnValue;
    }

    /**
     * Denotes the maximum probability for any gaussian residing within {@code mbr} against a given gaussian {@code pfv}.
     * <p/>
     * This statement leaves untold that the {@code mbr} has to store a gaussian too - gaussians of gaussians are
     * welcome too, but they suffer from degenerated curve versions of the original gaussian within a given hull.
     * Most often, the contained gaussians will be uniform distributions.
     *
     * @param mbr the definition of a hull of gaussians
     * @param pfv        the query gaussian for which the maximum probability to any gaussian in {@code mbr} should
     *                   be calculated.
     * @return the maximum probability for any gaussian residing within {@code mbr} against {@code pfv}
     */
    public static double maxProbabilityVsGaussian(MBR mbr, double[] pfv) {
        // Here pfv must match the MBR length exactly; its second half holds the variances.
        if (pfv.length != mbr.getDimensionality())
            throw new IllegalArgumentException("The dimensionalities of mbr and pfv do not match");
        return maxProbabilityVsGaussian(mbr, pfv, pfv.length >> 1);
    }

}
