package dm.util.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * This provides several kinds of random sampling without replacement.
 *
 */
public class Sampler {

	public static Random RANDOM = null;

	/**
	 * Takes a sample of {@code sampleSize} distinct items from the sequence {@code 0 ... sequentSize - 1}.
	 */
	public static int[] sample (int sampleSize, int sequentSize) {
		int[] res = new int[sampleSize];
		int[] work = new int[sequentSize];
		sample(res, work);
		return res;
	}

	/**
	 * Given an already created sample array, fill it with distinct random indices of the sequence {@code 0 ... workingArray.length - 1}
	 *  using the given array as a work space to avoid object creation.
	 */
	public static void sample (int[] result, int[] workingArray) {
		if (RANDOM == null) {
			RANDOM = new Random();
		}

		int k = result.length;
		int n = workingArray.length;

		if (k > n) {
			throw new IllegalArgumentException("sample size (" + k +
					") must not be larger than the sample choice (" + n + ")");
		}

		int[] chooseFrom = null;
		if (result == workingArray) {
			chooseFrom = Arrays.copyOf(workingArray, n);
		} else {
			chooseFrom = workingArray;
		}

		for (int i = 0; i < n; i++) {
			chooseFrom[i] = i;
		}

		// pick a remaining index and replace it by the last remaining one
		int j = 0;
		for (int i = 0; i < k; i++) {
			j = (int)Math.abs(RANDOM.nextDouble() * n);
			result[i] = chooseFrom[j];

			n--;
			chooseFrom[j] = chooseFrom[n];
		}
	}

	/**
	 * Permutes the entries of {@code result} with a uniform probability distribution on the set of all possible permutations.
	 */
	public static void permute (int[] result) {
		int[] order = new int[result.length];
		Sampler.sample(order, order); // now order contains a permutation

		int[] copy = Arrays.copyOf(result, result.length); // copy results to avoid side effects
		for (int i = 0; i < copy.length; i++) {
			result[i] = copy[order[i]];
		}
	}

	/**
	 * Fills the {@code sample} array with distinct randomly chosen values of {@code index}.
	 */
	public static <T, U> void sample(T[] sample, Map<U, T> index) {

		if (index.size() < sample.length) {
			throw new IllegalArgumentException("cannot draw a sample of bigger size ("+sample.length+") than the selected index ("+index.size()+")");
		}

		// first get the indexes
		int[] intSample = new int[sample.length];
		int[] sampleFrom = new int[index.size()];
		Sampler.sample(intSample, sampleFrom);

		// then get the values at these positions
		List<T> drawFrom = new ArrayList<T>(index.values());

		for (int i = 0; i < intSample.length; i++) {
			sample[i] = drawFrom.get(intSample[i]);
		}
	}

	public static <T> void sample(List<T> sample, List<T> list) {

		if (list.size() < sample.size()) {
			throw new IllegalArgumentException("cannot draw a sample of bigger size ("+sample.size()+") than the selected index ("+list.size()+")");
		}

		// first get the indexes
		int[] intSample = new int[sample.size()];
		int[] sampleFrom = new int[list.size()];
		Sampler.sample(intSample, sampleFrom);

		List<T> chooseFrom = (sample == list) ? new ArrayList<T>(list) : list;	// do not modify instances when needed!

		for (int i = 0; i < intSample.length; i++) {
			sample.set(i, chooseFrom.get(intSample[i]));
		}
	}

	/**
	 * Samples randomly {@code k} items from {@code list}.
	 */
	public static <T> List<T> sample(int k, List<T> list) {
		if (list.size() < k) {
			throw new IllegalArgumentException("cannot draw a sample of bigger size ("+k+") than the selected index ("+list.size()+")");
		}

		// get the indexes to sample from
		int[] intSample = new int[k];
		int[] sampleFrom = new int[list.size()];
		// make the sampling
		Sampler.sample(intSample, sampleFrom);

		List<T> res = new ArrayList<T>(k);
		for (int i = 0; i < intSample.length; i++) {
			res.add(list.get(intSample[i]));
		}
		return res;
	}


	/**
	 * Samples randomly {@code k} items from {@code set}.
	 * NOTE: sampling with a {@link java.util.Set} is not the most convenient
	 */
	public static <T> Set<T> sample(int k, Set<T> set) {
		if (set.size() < k) {
			throw new IllegalArgumentException("cannot draw a sample of bigger size ("+k+") than the selected index ("+set.size()+")");
		}

		// get the indexes to sample from
		int[] intSample = new int[k];
		int[] sampleFrom = new int[set.size()];
		// make the sampling
		Sampler.sample(intSample, sampleFrom);
		Set<T> res = new HashSet<T>(k);

		// add to the result only the items at the corresponding positions
		int setCounter = 0;
		int sampleCounter = 0;
		Iterator<T> iterator = set.iterator();
		Arrays.sort(intSample); // sort the sample as we are testing for orders
		while (iterator.hasNext() && sampleCounter < intSample.length) {
			if (setCounter++ == intSample[sampleCounter]) {
				res.add(iterator.next());
				sampleCounter++;
			} else {
				iterator.next();
			}
		}
		return res;
	}

	public static void main (String[] args) {
		int[] a = new int[10];
		for (int i = 0; i < 10; i++) {
			a[i] = i;
		}
		for (int i = 0; i < 10; i++) {
			permute(a);
			System.out.println(Arrays.toString(a));
		}
	}
}
