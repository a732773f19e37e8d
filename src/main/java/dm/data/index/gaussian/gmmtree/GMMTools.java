package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.gaussian.GaussTools;
import dm.data.database.index.mbrtree.Distribution;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.NodeEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A collection of tools for work with GMMTrees.
 */
public class GMMTools {

    /**
     * Splits a collection into two distributions following the GMM split approach.
     * <p/>
     * For every dimension, the entries are sorted by their centers in that dimension and split
     * at the median into two halves. The split whose two MBRs have the smallest sum of weighted
     * hull integrals is chosen.
     *
     * @param entries
     *     The entries to split
     * @return the <tt>Distribution</tt> with minimum summed hull integrals.
     */
    public static Distribution<? extends NodeEntry> gmmSplit(Collection<? extends NodeEntry> entries) {
        final int numOfEntries = entries.size();
        if (numOfEntries < 2) {
            throw new IllegalArgumentException("Splitting less than two entries is pointless.");
        }

        final GMMTree tree = (GMMTree) entries.iterator().next().getTree();

        double optIntegralSum = Double.POSITIVE_INFINITY;
        Distribution<? extends NodeEntry> optDistribution = null;
        final int dimensionality = tree.getDimensionality();
        for (int d = 0; d < dimensionality; d++) {
            ArrayList<NodeEntry> entriesByCenter = new ArrayList<NodeEntry>(entries);
            Collections.sort(entriesByCenter, new GaussTools.EntryTypeDimensionalMiddleComparator(d));

            final int medianPos = (numOfEntries + 1) / 2;
            final Distribution<NodeEntry> distribution = new Distribution<NodeEntry>(medianPos, d);

            for (int i = 0; i < medianPos; i++) {
                distribution.addToGroup1(entriesByCenter.get(i));
            }
            for (int i = medianPos; i < numOfEntries; i++) {
                distribution.addToGroup2(entriesByCenter.get(i));
            }
            double integralSum = weightedMBRHullIntegral(distribution.getMBR1()) + weightedMBRHullIntegral(distribution.getMBR2());
            if (integralSum < optIntegralSum) {
                optIntegralSum = integralSum;
                optDistribution = distribution;
            }
        }
        return optDistribution;
    }

    /**
     * Get the probabilty density of a GMM at a given point.
     *
     * @param gmm
     *     The GMM
     * @param point
     *     The point
     * @return the probability density value
     */
    public static double probabilityDensity(GMM gmm, double[] point) {
        final int dimensionality = point.length;
        if (dimensionality == 0 || gmm.getDimensionality() != dimensionality) {
            throw new IllegalArgumentException("Invalid dimensionalities.");
        }

        final int iW = dimensionality << 1;

        double result = 0.0;
        for (double[] comp : gmm) {
            result += comp[iW] * GaussTools.probabilityDensity(comp, point, dimensionality);
        }
        return result;
    }

    /**
     * Finds the maximum probability density of a incomplete GMM.
     *
     * @param components
     *     The components of the GMM
     * @param point
     *     The point of density calculation
     * @return the maximum probability density
     */
    public static double maxProbabilityDensity(GMMComponentCollection components, double[] point) {
        final int dimensionality = point.length;
        final int wIndex = point.length << 1;

        double wSum = 0;
        double nSum = 0;
        for (GMMComponent component : components) {
            if (component != null) {
                final double[] wGaussian = component.getComponent();
                assert (wGaussian.length == ((dimensionality << 1) + 1));
                final double w = wGaussian[wIndex];
                wSum += w;
                nSum += w * GaussTools.probabilityDensity(wGaussian, point, dimensionality);
            }
        }
        return 1.0 - wSum + nSum;
    }

    /**
     * Calculates the maximum probability of a GMM to occur in an MBR.
     * <p/>
     * The dimensionality of the MBR has to be twice the dimensionality of the GMM plus one.
     *
     * @param mbr
     *     The MBR area
     * @param gmm
     *     The GMM
     * @return the maximum probability of the GMM.
     *         <p/>
     *         To calculate this value, the maximum weighted probability
     *         (<tt>GMMTools.maxWeightedProbability()</tt>)
     *         of each GMM component to occur in the MBR is calculated.
     *         The global maximum is then multiplied with the number of components (<tt>n</tt>) and
     *         returned.
     */
    public static double maxProbabiltiyVsGMM(MBR mbr, GMM gmm) {
        if (mbr.getDimensionality() != (gmm.getDimensionality() << 1) + 1) {
            throw new IllegalArgumentException("The dimensionalities of the MBR and the GMM do not match");
        }
        final int numOfComponents = gmm.size();
        double result = 0;

        for (int i = 0; i < numOfComponents; i++) {
            final Double maxP = maxWeightedProbability(mbr, gmm.get(i));
            if (maxP > result) {
                result = maxP;
            }
        }
        return numOfComponents * result;
    }

    /**
     * Computes the hull-integral for a <tt>\mu</tt> region in a MBR.
     *
     * @param mbr
     *     The MBR which stores the gaussian parameters. Has to has the dimensionality 2d+1.
     * @param dimensionality
     *     The number <tt>d</tt> of dimensions covered by <tt>\mu</tt>.
     * @return the result of the integral.
     */
    public static double weightedMBRHullIntegral(MBR mbr, int dimensionality) {
        if (mbr.getDimensionality() < (dimensionality << 1) + 1)
            throw new IllegalArgumentException("dim(mbr) must be >= 2*dimensionality+1");
        final double wMax = mbr.getUBForDim((dimensionality << 1));
        assert (wMax >= 0.0 && wMax <= 1.0);
        return GaussTools.mbrHullIntegral(mbr, dimensionality) * wMax;
    }

    public static double weightedMBRHullIntegral(MBR mbr) {
        final int mbrDim = mbr.getDimensionality();
        if (((mbrDim - 1) % 2) != 0) {
            throw new IllegalArgumentException("The dimensionality of the MBR implies that it does not store solely \u00ce\u00bcs, \u00cf\u0192<sup>2</sup>s and \u00cf\u2030s.");
        }
        return weightedMBRHullIntegral(mbr, (mbrDim - 1) >> 1);
    }

    public static double weightedMBRHullIntegralInc(MBR pageMBR, MBR insertMBR) {
        final MBR testMBR = pageMBR.clone();
        testMBR.mergeInto(insertMBR);
        return weightedMBRHullIntegral(testMBR) - weightedMBRHullIntegral(pageMBR);
    }

    /**
     * Calculates the maximum probability of a point to occur in an MBR.
     *
     * @param point
     *     A point in space
     * @param mbr
     *     The MBR
     * @param dimensionality
     *     The number <tt>d</tt> of dimensions covered by <tt>\mu</tt>.
     * @return The maximum probability value that a point with the parameters of the supplied
     *         point occures in the given MBR.
     *         <p/>
     *         See <tt>maxWeightedProbabilityDensity()</tt> for details.
     */
    public static double maxProbabiltiyVsPoint(MBR mbr, double[] point, int dimensionality) {
        return 1 - mbr.getUBForDim(dimensionality << 1) + maxWeightedProbabilityDensity(mbr, point, dimensionality);
    }

    public static double maxProbabiltiyVsPoint(MBR mbr, double[] point) {
        return 1 - mbr.getUBForDim(mbr.getDimensionality() - 1) + maxWeightedProbabilityDensity(mbr, point);
    }

    /**
     * Returns the maximum probability density of a point to occur in an MBR.
     *
     * @param point
     *     A point in space
     * @param mbr
     *     The MBR
     * @param dimensionality
     *     The number <tt>d</tt> of dimensions covered by <tt>\mu</tt>.
     * @return The maximum probability density value that a point with the parameters of the
     *         supplied
     *         point occurrs in the given MBR. Values can be above 1. Values may not lead to well
     *         defined probabilities.
     *         <p/>
     *         The maximum density of the point in the MBR is multiplied with the upper bound of
     *         the weight stored in the MBR.
     * @throws IllegalArgumentException
     *         if the dimensionalities are too low
     */
    public static double maxWeightedProbabilityDensity(MBR mbr, double[] point, int dimensionality) {
        final int wD = dimensionality << 1;
        final int wDPlus1 = wD + 1;
        if (mbr.getDimensionality() < wDPlus1) {
            throw new IllegalArgumentException("dim(MBR) is too low");
        }
        if (point.length < dimensionality) {
            throw new IllegalArgumentException("dim(Point) is too low");
        }

        final double wMax = mbr.getUBForDim((wD));
        assert (wMax >= 0.0 && wMax <= 1.0);
        return wMax * GaussTools.maxProbabilityVsPoint(mbr, point, dimensionality);
    }

    public static double maxWeightedProbabilityDensity(MBR mbr, double[] point) {
        if (mbr.getDimensionality() != (point.length << 1) + 1) {
            throw new IllegalArgumentException("The dimensionalities of mbr and point do not match");
        }
        return maxWeightedProbabilityDensity(mbr, point, point.length);
    }

    /**
     * Returns the maximum probability of a GMM component defined by a PFV occurring in an MBR.
     *
     * @param mbr
     *     The MBR to test for
     * @param pfv
     *     The PFV vector to test for
     * @param dimensionality
     *     The number <tt>d</tt> of dimensions covered by <tt>\mu</tt>.
     * @return The maximum probability value that the component with the given values can occur
     *         in the given MBR (a value between 0 and 1).
     * @throws IllegalArgumentException
     *         if the dimensionalites are too low
     */
    public static double maxWeightedProbability(MBR mbr, double[] pfv, int dimensionality) {
        final int wD = dimensionality << 1;
        final int wDPlus1 = wD + 1;

        if (mbr.getDimensionality() < wDPlus1) {
            throw new IllegalArgumentException("dim(MBR) is too low");
        }
        if (pfv.length < wDPlus1) {
            throw new IllegalArgumentException("dim(PFV) is too low");
        }

        final double wMax = mbr.getUBForDim(wD);
        final double wPfv = pfv[wD];
        assert (wMax >= 0.0 && wMax <= 1.0);
        assert (wPfv >= 0.0 && wPfv <= 1.0);

        return wMax * wPfv * GaussTools.maxProbabilityVsGaussian(mbr, pfv, dimensionality);
    }

    public static double maxWeightedProbability(MBR mbr, double[] pfv) {
        if (pfv.length != mbr.getDimensionality()) {
            throw new IllegalArgumentException("The dimensionalities of mbr and pfv do not match");
        }
        return maxWeightedProbability(mbr, pfv, (pfv.length - 1) >> 1);
    }
}
