/*
 * Checks static helpers of dm.util and dm.util.math against hand-computed answers: the Wilcoxon
 * rank-sum p-value and its normal tail, Pearson correlation, index sampling, a fast exponential
 * and a queue that keeps one entry per object.
 */
package dm.util.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.util.FastExp;
import dm.util.UpdateQueue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The numbers that the mains of dm.util and dm.util.math print, on inputs whose answer is known.
 */
public class MathMainsTest {

	@Test
	public void wilcoxonApproximatesTheRankSumTestWithContinuityCorrection() {
		// 0.3820886 is the upper tail of the standard normal at 0.3, that is 1 - Phi(0.3).
		assertEquals(0.3820886, WilcoxonTest.pnorm(0.3, 0.0, 1.0, false, false), 1e-6);
		double[] x = { 0.8, 0.83, 1.89, 1.04, 1.45, 1.38, 1.91, 1.64, 0.73, 1.46 };
		double[] y = { 1.15, 0.88, 0.9, 0.74, 1.21 };
		// W = 35, mean 25, variance 10*5*16/12: z = (35 - 25 - 0.5) / sqrt(200/3)
		double z = 9.5 / Math.sqrt(200.0 / 3);
		// The two-sided p-value is twice the upper tail at z.
		assertEquals(2 * WilcoxonTest.pnorm(z, 0, 1, false, false), WilcoxonTest.wilcoxon(x, y), 1e-9);
		assertEquals(0.2446236, WilcoxonTest.wilcoxon(x, y), 1e-6);
		assertTrue(WilcoxonTest.wilcoxon(x, y, -1) > 0.5);
	}

	@Test
	public void pearsonCorrelation() {
		// y = 2x + 1 is an exact positive linear relation, so the correlation is 1.
		assertEquals(1.0, PearsonCorrelation.getCorrelation(new double[] { 1, 2, 3, 4 }, new double[] { 3, 5, 7, 9 }), 1e-12);
		assertEquals(-1.0, PearsonCorrelation.getCorrelation(new double[] { 1, 2, 3 }, new double[] { 3, 2, 1 }), 1e-12);
		assertEquals(1.0 / 3, PearsonCorrelation.correlationBinary(10, 15, 15, 30), 1e-12);
	}

	@Test
	public void samplerDrawsDistinctIndices() {
		int[] s = Sampler.sample(5, 10);
		assertEquals(5, s.length);
		// Sorting a copy makes any repeated index show up as two equal neighbours.
		int[] sorted = s.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < sorted.length; i++) {
			assertTrue(sorted[i] >= 0 && sorted[i] < 10);
			assertTrue(i == 0 || sorted[i] != sorted[i - 1]);
		}
	}

	@Test
	public void fastExpStaysCloseToExp() {
		for (double d : new double[] { -5, -0.5, 0, 1, 3, 10 })
			assertEquals(1, FastExp.exp(d) / Math.exp(d), 5e-4);
	}

	@Test
	public void updateQueueKeepsTheSmallestPriorityOfAnObject() {
		UpdateQueue q = new UpdateQueue(10);
		q.insert(1, 0, "url1");
		// url5 arrives with priorities 4 then 3 and url1 with 1, 7 and 0.4; only the smallest per
		// object stays, leaving two entries ordered 0.4 then 3.
		q.insert(4, 2, "url5");
		q.insert(3, 4, "url5");
		q.insert(7, 1, "url1");
		q.insert(0.4, 1, "url1");
		assertEquals(2, q.size());
		assertEquals(0.4, q.firstPriority(), 0);
		assertEquals("url1", q.removeFirst());
		assertEquals(3, q.firstPriority(), 0);
		assertEquals("url5", q.removeFirst());
		assertTrue(q.isEmpty());
	}
}
