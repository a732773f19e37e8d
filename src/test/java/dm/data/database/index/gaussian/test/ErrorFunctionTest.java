package dm.data.database.index.gaussian.test;

import static dm.data.database.index.gaussian.ErrorFunction.area;
import static dm.data.database.index.gaussian.ErrorFunction.erf;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests the error function and the gaussian areas derived from it.
 */
public class ErrorFunctionTest {

	private static final double EPS = 1E-9;

	/** known values and the odd symmetry of erf */
	@Test
	public void testErf() {
		assertEquals(0, erf(0), EPS);
		assertEquals(0.8427007929497149, erf(1), EPS);
		assertEquals(0.9953222650189527, erf(2), EPS);
		assertEquals(-erf(0.3), erf(-0.3), EPS);
	}

	/** the areas use the variance (not the standard deviation) and add up */
	@Test
	public void testArea() {
		// At x equal to mu, half the area lies below, whatever the variance.
		assertEquals(0.5, area(7, 3, 7), EPS);
		// mu = 3, variance 4: one standard deviation above mu
		assertEquals(0.8413447460685429, area(3, 4, 5), EPS);
		// Variance 4 gives sigma 2, so [1, 5] is mu plus or minus one sigma, about 68.3 percent.
		assertEquals(0.6826894921370859, area(3, 4, 1, 5), EPS);
		// The area below 1.5 splits at -1 into two parts that must add up.
		assertEquals(area(0, 2, 1.5), area(0, 2, -1, 1.5) + area(0, 2, -1), EPS);
		// a gaussian without variance is a step at mu
		assertEquals(0, area(1, 0, 0.5), 0);
		// At x equal to mu, the step already counts as 1.
		assertEquals(1, area(1, 0, 1), 0);
	}
}
