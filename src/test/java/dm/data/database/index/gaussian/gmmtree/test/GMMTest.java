/*
 * Checks that the GMM constructor rejects malformed component lists with IllegalArgumentException,
 * then checks size, dimensionality and components for a valid two-component list.
 */
package dm.data.database.index.gaussian.gmmtree.test;

import dm.data.index.gaussian.gmmtree.GMM;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class GMMTest {

    @Test
    public void testGMM() {
        // Each try block passes only if the constructor throws; reaching Assert.fail means bad
        // input was accepted.
        try {
            new GMM(Arrays.<double[]>asList(new double[][]{}));
            Assert.fail("Empty components should cause an exception");
        } catch (IllegalArgumentException e) {
        }

        try {
            new GMM(Arrays.<double[]>asList(new double[][]{{1, 2}}));
            Assert.fail("Components with less than three elements should cause an exception");
        } catch (IllegalArgumentException e) {
        }

        try {
            // Length 4 gives 4 - 1 = 3 remaining entries, which is odd.
            new GMM(Arrays.<double[]>asList(new double[][]{{1, 2, 3, 1}}));
            Assert.fail("Components with their number of elements -1 not divisible by 2 should cause an exception");
        } catch (IllegalArgumentException e) {
        }

        try {
            new GMM(Arrays.<double[]>asList(new double[][]{{1, 2, 3}, {1, 2, 3, 4, 5, 6}}));
            Assert.fail("Components with different lengths should cause an exception");
        } catch (IllegalArgumentException e) {
        }

        double[] lb = new double[]{1, 2, 3, 4, 5};
        // Length 5 gives (5 - 1) / 2 = 2, the dimensionality asserted below.
        double[] ub = new double[]{2, 3, 4, 5, 6};
        GMM g = new GMM(Arrays.<double[]>asList(new double[][]{lb, ub}));
        Assert.assertEquals(Integer.valueOf(2), Integer.valueOf(g.size()));
        Assert.assertEquals(Integer.valueOf(2), Integer.valueOf(g.getDimensionality()));
        // Arrays compare by reference in containsAll, so this holds only if the very same array
        // objects are kept.
        Assert.assertTrue(g.getComponents().containsAll(Arrays.<double[]>asList(new double[][]{lb, ub})));
    }

}
