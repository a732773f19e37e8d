package edu.udo.cs.yale.example;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for AttributeWeights of YALE 3, which is not served: a weight for
 * each attribute name.
 */
public class AttributeWeights {

	private final Map<String, Double> weights = new LinkedHashMap<String, Double>();

	public void setWeight(String name, double weight) {
		weights.put(name, weight);
	}

	public double getWeight(String name) {
		Double w = weights.get(name);
		return w == null ? Double.NaN : w.doubleValue();
	}

	public int getSize() {
		return weights.size();
	}
}
