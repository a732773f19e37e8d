package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The distance between two multi-instance objects is the weighted mean of instance-pair distances.
 * Pair weights come from instance weights, and a threshold can drop instances.
 */
public class WeightedSumMIDM<T extends DataObject> extends WeightedMIDM<T>
{

	private static final long serialVersionUID = -8513471620016708967L;

	private DistanceMeasure<T> dm;

	public boolean TAKE_ALL = false;
	
	private boolean MAXIMIZE_WEIGHTS = true;

	private boolean OBJECT_SPECIFIC_THRESHOLD = false;

	private double threshold = Double.MAX_VALUE;

	// store accumulated weights of objects
	// to avoid redundant accumulations
	private Map<String, Double> weightSums = new HashMap<String, Double>();

	public WeightedSumMIDM(DistanceMeasure<T> dm)
	{
		this.dm = dm;
	}

	// maximize w1+w2 option
	public final boolean MAXIMIZE_WEIGHTS()
	{
		return MAXIMIZE_WEIGHTS;
	}

	public final void setMAXIMIZE_WEIGHTS(boolean maximize_weights)
	{
		MAXIMIZE_WEIGHTS = maximize_weights;
		// A MAX_VALUE threshold would drop every pair once minimizing, because pairs below the
		// threshold are skipped. So an unset default becomes Double.MIN_VALUE, which keeps every
		// positive weight.
		if (this.threshold == Double.MAX_VALUE && !MAXIMIZE_WEIGHTS)
			this.threshold = Double.MIN_VALUE;
	}

	// object specific threhsold
	public final boolean OBJECT_SPECIFIC_THRESHOLD()
	{
		return OBJECT_SPECIFIC_THRESHOLD;
	}

	public final void setOBJECT_SPECIFIC_THRESHOLD(boolean object_specific_threshold)
	{
		OBJECT_SPECIFIC_THRESHOLD = object_specific_threshold;
	}

	public final double getThreshold()
	{
		return threshold;
	}

	public final void setThreshold(double threshold)
	{
		this.threshold = threshold;
	}

	public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2)
	{
		double wdSum = 0; // \sum_{inst, inst2} w(inst, inst2) d(inst, inst2)
		double wSum = 0; // \sum_{inst, inst2} w(inst, inst2)

		double w1 = 1, w2 = 1;
		boolean noUsefulInstancePairs = true;

		for (T i1 : o1.instances) {
			// An instance counts only if its weight is at least its object's weight (at most, when
			// minimizing). A threshold below 1 acts as a fraction of the other object's size,
			// otherwise as a cap on it: weight 0.5 with |o2| = 10 gives 0.5 * 2 = 1 at threshold
			// 0.2 and 0.5 * 4 = 2 at threshold 4. Minimizing uses the own size and inverts the
			// product.
			if (!TAKE_ALL && OBJECT_SPECIFIC_THRESHOLD) // "o1 computation" according to formular
			{
				w1 = i1.getWeight();
				if ((MAXIMIZE_WEIGHTS && w1 < o1.getWeight()) || (!MAXIMIZE_WEIGHTS && w1 > o1.getWeight()))
					continue;
				// multiply by #o2 to compute o1 (inst)
				if (threshold < 1) {
					if (MAXIMIZE_WEIGHTS)
						w1 *= o2.instances.size() * threshold;
					else
						w1 = 1 / (w1 * o1.instances.size() * threshold);
				} else {
					if (MAXIMIZE_WEIGHTS)
						w1 *= Math.min(threshold, o2.instances.size());
					else
						w1 = 1 / (w1 * Math.min(threshold, o1.instances.size()));
				}
			} else if (!TAKE_ALL) {
				// The weight is scaled by the other object's size (maximizing) or inverted over
				// its own size (minimizing): 0.25 with |o2| = 8 gives 2. The instance is skipped
				// if the result lies above the threshold (maximizing) or below it (minimizing).
				if (MAXIMIZE_WEIGHTS)
					w1 = i1.getWeight() * o2.instances.size(); // relative weight
				else
					w1 = 1 / (i1.getWeight() * o1.instances.size());
				if ((MAXIMIZE_WEIGHTS && threshold < w1) || (!MAXIMIZE_WEIGHTS && threshold > w1))
					continue;
			} else {
				// TAKE_ALL uses raw weights with no filtering, so every pair contributes.
				w1 = i1.getWeight();
			}
			// The inner loop mirrors the outer rules with o1 and o2 swapped. w1 keeps its value
			// from the outer loop.
			for (T i2 : o2.instances) {
				if (!TAKE_ALL && OBJECT_SPECIFIC_THRESHOLD) // "o2 computation" according to formular
				{
					w2 = i2.getWeight();
					if ((MAXIMIZE_WEIGHTS && w2 < o2.getWeight())
							|| (!MAXIMIZE_WEIGHTS && w2 > o2.getWeight())) // object-relative threshold
						continue;
					// multiply by #o1 to compute o2 (inst)
					if (threshold < 1) {
						if (MAXIMIZE_WEIGHTS)
							w2 *= o1.instances.size() * threshold;
						else
							w2 = 1 / (w2 * o2.instances.size() * threshold);
					} else {
						if (MAXIMIZE_WEIGHTS)
							w2 *= Math.min(threshold, o1.instances.size());
						else
							w2 = 1 / (w2 * Math.min(threshold, o2.instances.size()));
					}
				} else if (!TAKE_ALL) {
					if (MAXIMIZE_WEIGHTS)
						w2 = i2.getWeight() * o1.instances.size();
					else
						w2 = 1 / (i2.getWeight() * o2.instances.size());
					if ((MAXIMIZE_WEIGHTS && threshold < w2) || (!MAXIMIZE_WEIGHTS && threshold > w2))
						continue;
				} else {
					w2 = i2.getWeight();
				}

				noUsefulInstancePairs = false; // a pair was found

				double combinedWeights;
				// Maximizing combines by the log of the sum, so w1 = 2, w2 = 3 gives log 5 ≈ 1.61.
				// Minimizing multiplies the already inverted weights.
				if (MAXIMIZE_WEIGHTS)
					combinedWeights = Math.log(w1 + w2); // weight: w(y1,y2) = log(w1 + w2)
				// product, rather than 'sum': w(y1,y2) = w1 * w2
				else
					combinedWeights = w1 * w2;

				// calculate distance factor
				wdSum += combinedWeights * dm.distance(i1, i2);
				wSum += combinedWeights;
			}
		}
		// This only holds if every pair contributes exactly 1, as with unit weights combined by
		// product.
		assert (!TAKE_ALL || wSum == o1.instances.size() * o2.instances.size()) : "wsum=" + wSum + ", o1.s="
				+ o1.instances.size() + ", o2.s=" + o2.instances.size();
		// If no pair passed the filters, the objects are treated as maximally distant.
		if (noUsefulInstancePairs)
			return Double.MAX_VALUE;
		// deviding by the sum of the weights keeps the distance within known margins
		// (so that the distance values aren't biased by the number of instances
		// an object can contain!)
		return wdSum / wSum;
	}

	/**
	 * When minimizing, weights here are scaled rather than inverted, and pairs combine by exp(w1 +
	 * w2) instead of a product.
	 */
	public double distanceOLD(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2)
	{
		double wdSum = 0; // \sum_{inst, inst2} w(inst, inst2) d(inst, inst2)
		double wSum = 0; // \sum_{inst, inst2} w(inst, inst2)

		boolean noUsefulInstancePairs = true;

		for (T i1 : o1.instances) {
			double w1;
			if (OBJECT_SPECIFIC_THRESHOLD) {
				w1 = i1.getWeight();
				if ((MAXIMIZE_WEIGHTS && w1 < o1.getWeight()) || (!MAXIMIZE_WEIGHTS && w1 > o1.getWeight()))
					continue;
				if (threshold < 1) {
					if (MAXIMIZE_WEIGHTS)
						w1 *= o2.instances.size() * threshold;
					else
						w1 *= o1.instances.size() * threshold;
				} else {
					if (MAXIMIZE_WEIGHTS)
						w1 *= Math.min(threshold, o2.instances.size());
					else
						w1 *= Math.min(threshold, o1.instances.size());
				}
			} else {
				if (MAXIMIZE_WEIGHTS)
					w1 = i1.getWeight() * o2.instances.size(); // relative weight
				else
					w1 = i1.getWeight() * o1.instances.size();
				if ((MAXIMIZE_WEIGHTS && threshold < w1) || (!MAXIMIZE_WEIGHTS && threshold > w1))
					continue;
			}
			for (T i2 : o2.instances) {
				double w2;
				if (OBJECT_SPECIFIC_THRESHOLD) {
					w2 = i2.getWeight();
					if ((MAXIMIZE_WEIGHTS && w2 < o2.getWeight()) || (!MAXIMIZE_WEIGHTS && w2 > o2.getWeight()))
						continue;
					if (threshold < 1) {
						if (MAXIMIZE_WEIGHTS)
							w2 *= o1.instances.size() * threshold;
						else
							w2 *= o2.instances.size() * threshold;
					} else {
						if (MAXIMIZE_WEIGHTS)
							w2 *= Math.min(threshold, o1.instances.size());
						else
							w2 *= Math.min(threshold, o2.instances.size());
					}
				} else {
					if (MAXIMIZE_WEIGHTS)
						w2 = i2.getWeight() * o1.instances.size();
					else
						w2 = i2.getWeight() * o2.instances.size();
					if ((MAXIMIZE_WEIGHTS && threshold < w2) || (!MAXIMIZE_WEIGHTS && threshold > w2))
						continue;
				}

				noUsefulInstancePairs = false; // a pair was found

				double combinedWeights;
				if (MAXIMIZE_WEIGHTS)
					combinedWeights = Math.log(w1 + w2);
				else
					combinedWeights = Math.exp(w1 + w2);

				// calculate distance factor
				wdSum += combinedWeights * dm.distance(i1, i2);
				wSum += combinedWeights;
			}
		}

		if (noUsefulInstancePairs)
			return Double.MAX_VALUE;
		return wdSum / wSum;
	}

	/**
	 * The sum of all weights of all instances in an object (multi-instance /
	 * instance normalization)
	 * 
	 * @return store-enabled sum of weights of all instances in an object
	 */
	private double calculateWeightSum(MultiInstanceObject<T> o)
	{
		double weightSum = 0;
		for (T inst : o.instances) {
			weightSum += inst.getWeight();
		}
		// This overwrites any earlier entry for the same primary key.
		weightSums.put(o.getPrimaryKey(), weightSum);
		return weightSum;
	}

	public DistanceMeasure<T> getInstanceDistance()
	{
		return dm;
	}

	public String getName()
	{
		return "WeightedSumMIDM";
	}

	/**
	 * Every object and instance weight is reset to 1, and excludeObjects is not consulted.
	 */
	public void calculateWeights(Database<MultiInstanceObject<T>> db, Set<String> excludeObjects)
	{
		System.out.println("being called");

		Iterator<MultiInstanceObject<T>> iter = db.objectIterator();
		MultiInstanceObject<T> mi;
		while (iter.hasNext()) {
			mi = iter.next();
			mi.setWeight(1);
			for (T aktObj : mi.instances()) {
				aktObj.setWeight(1);
			}
		}
	}

}
