package edu.udo.cs.mySVM.Examples;

import java.util.Map;

/**
 * Stand-in for the example set of mySVM (S. Rueping), part of YALE 3, which is
 * not served: what a trained model keeps of its training examples, the offset
 * b of the decision function and the mean and variance of each scaled
 * attribute (keyed by attribute index).
 */
public class ExampleSet {

	private final Map<Integer, MeanVariance> meanVariances;
	private final double b;

	public ExampleSet(Map<Integer, MeanVariance> meanVariances, double b) {
		this.meanVariances = meanVariances;
		this.b = b;
	}

	public double get_b() {
		return b;
	}

	public Map<Integer, MeanVariance> getMeanVariances() {
		return meanVariances;
	}

	public static class MeanVariance {

		private final double mean;
		private final double variance;

		public MeanVariance(double mean, double variance) {
			this.mean = mean;
			this.variance = variance;
		}

		public double getMean() {
			return mean;
		}

		public double getVariance() {
			return variance;
		}
	}
}
