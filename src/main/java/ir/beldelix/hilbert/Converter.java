package ir.beldelix.hilbert;

import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.davidmoten.hilbert.HilbertCurve;

/**
 * Orders feature vectors along a Hilbert curve. Each dimension of the bounding box of the given
 * vectors is cut into 2^dimBits cells; the vectors are sorted by the position of their cell on
 * the Hilbert curve (computed by the hilbert-curve library). Vectors in the same cell keep
 * their order.
 */
public class Converter<T extends FeatureVector> {

	/** number of dimensions of the vectors */
	private int dim;

	/** bits per dimension */
	private int dimBits;

	/** the Hilbert curve of dim dimensions with 2^dimBits cells per dimension */
	private HilbertCurve curve;

	/**
	 * @param dim number of dimensions of the vectors
	 * @param dimBits bits per dimension used to Hilbert-code the vectors
	 */
	public Converter(int dim, int dimBits) {
		this.dim = dim;
		this.dimBits = dimBits;
		curve = HilbertCurve.bits(dimBits).dimensions(dim);
	}

	/**
	 * Returns the objects of the database in Hilbert order.
	 */
	public List<T> getHilbertOrdering(Database<T> db) {
		List<T> objects = new ArrayList<T>(db.getCount());
		Iterator<T> iter = db.objectIterator();
		while (iter.hasNext())
			objects.add(iter.next());
		return getHilbertOrdering(objects);
	}

	/**
	 * Returns the objects of the list in Hilbert order; the list itself is left unchanged.
	 */
	public List<T> getHilbertOrdering(List<T> objects) {
		double[] min = new double[dim];
		double[] max = new double[dim];
		Arrays.fill(min, Double.POSITIVE_INFINITY);
		Arrays.fill(max, Double.NEGATIVE_INFINITY);
		for (T fv : objects) {
			for (int d = 0; d < dim; d++) {
				min[d] = Math.min(min[d], fv.values[d]);
				max[d] = Math.max(max[d], fv.values[d]);
			}
		}

		long cells = 1L << dimBits;
		final Map<T, BigInteger> index = new IdentityHashMap<T, BigInteger>();
		long[] cell = new long[dim];
		for (T fv : objects) {
			for (int d = 0; d < dim; d++) {
				double extent = max[d] - min[d];
				long c = extent > 0 ? (long) ((fv.values[d] - min[d]) / extent * cells) : 0;
				cell[d] = Math.min(c, cells - 1);
			}
			index.put(fv, curve.index(cell));
		}

		List<T> ordered = new ArrayList<T>(objects);
		Collections.sort(ordered, new Comparator<T>() {
			public int compare(T a, T b) {
				return index.get(a).compareTo(index.get(b));
			}
		});
		return ordered;
	}
}
