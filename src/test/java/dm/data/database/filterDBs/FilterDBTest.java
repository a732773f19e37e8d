/*
 * Builds a FilterDB over a SequDB of objects with two representations, using filter indices {0, 1}
 * and two splits. It inserts three objects, checks the projected filter copy of one of them, and
 * then checks that a 1-NN query finds that object.
 */
package dm.data.database.filterDBs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dm.data.MRObjects.MRDataObject;
import dm.data.MRObjects.MREuclidianDistance;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import java.util.List;

import org.junit.Test;

/**
 * FilterDB on small data.
 */
public class FilterDBTest {

	/**
	 * Takes four values: the first two form representation a and the last two form representation
	 * b. Every object gets class 0.
	 */
	private static MRDataObject<FeatureVector> mro(String key, double... v) {
		FeatureVector[] reps = { new FeatureVector(key + "a", new double[] { v[0], v[1] }, 0), new FeatureVector(key + "b", new double[] { v[2], v[3] }, 0) };
		return new MRDataObject<FeatureVector>(reps, key, 0);
	}

	/** with numSplits set, split j of the filter indices projects representation j */
	@Test
	public void multiRepresentedObjectsAreSplitPerRepresentation() {
		FilterDB<MRDataObject, SequDB<MRDataObject>, MRDataObject> fdb = new FilterDB<MRDataObject, SequDB<MRDataObject>, MRDataObject>(
				new SequDB<MRDataObject>(new MREuclidianDistance<MRDataObject>()), new int[] { 0, 1 }, new MREuclidianDistance<MRDataObject>());
		// Set before any insert; the assertions below depend on the per-representation projection
		// of the inserted objects.
		fdb.setNumSplits(2);
		fdb.insert(mro("x", 0, 0, 0, 0));
		fdb.insert(mro("y", 5, 1, 2, 5));
		fdb.insert(mro("z", 9, 9, 9, 9));
		MRDataObject f = fdb.getFilterDB().getInstance("y");
		// y has representations (5, 1) and (2, 5). Split 0 keeps index 0 of the first, giving 5,
		// and split 1 keeps index 1 of the second, also 5.
		assertArrayEquals(new double[] { 5 }, ((FeatureVector) f.representations[0]).values, 0);
		assertArrayEquals(new double[] { 5 }, ((FeatureVector) f.representations[1]).values, 0);
		// The query (5, 0 | 2, 4) differs from y by 1 in two coordinates. It differs from x by (5,
		// 0, 2, 4) and from z by (4, 9, 7, 5), so y is nearest.
		List res = fdb.kNNQuery(mro("q", 5, 0, 2, 4), 1);
		assertEquals("y", ((MRDataObject) res.get(0)).getPrimaryKey());
	}
}
