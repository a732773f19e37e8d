package ir.beldelix.datagenerator;

import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generates synthetic data: feature vectors whose values are drawn uniformly
 * from an interval.
 */
public class DataGenerator {

	private final double min;
	private final double max;
	private final int number;
	private final int dimensionality;
	private final Random random = new Random();

	/**
	 * @param min the lower bound of every value
	 * @param max the upper bound of every value
	 * @param number the number of feature vectors to generate
	 * @param dimensionality the dimensionality of the feature vectors
	 */
	public DataGenerator(double min, double max, int number, int dimensionality) {
		this.min = min;
		this.max = max;
		this.number = number;
		this.dimensionality = dimensionality;
	}

	/**
	 * @return {@code number} feature vectors with the keys "id:0", "id:1", ...
	 *         and values uniformly distributed in [min, max)
	 */
	public List<FeatureVector> generate() {
		List<FeatureVector> data = new ArrayList<FeatureVector>(number);
		for (int i = 0; i < number; i++) {
			double[] values = new double[dimensionality];
			for (int d = 0; d < dimensionality; d++) {
				values[d] = min + random.nextDouble() * (max - min);
			}
			data.add(new FeatureVector("id:" + i, values));
		}
		return data;
	}
}
