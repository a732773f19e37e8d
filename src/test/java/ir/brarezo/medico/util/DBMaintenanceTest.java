package ir.brarezo.medico.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

public class DBMaintenanceTest {

	/** slices whose first feature grows with their height (the class label) */
	private static DBMaintenance<FeatureVector> slices() {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new SqEuclidianDistance());
		for (int i = 0; i < 20; i++)
			db.insert(new FeatureVector(String.format("s%02d.jpg", i), new double[] {i / 4.0, 1}, 5 * i));
		return new DBMaintenance<FeatureVector>(db);
	}

	/** the height regression of the slice detector: SVR on the precomputed kernel (libsvm) */
	@Test
	public void svrPredictsTheHeights() {
		DBMaintenance<FeatureVector> dbM = slices();
		dbM.train();
		double low = dbM.getPrediction(2), mid = dbM.getPrediction(10), high = dbM.getPrediction(17);
		assertTrue(low + " " + mid + " " + high, low < mid && mid < high);
		// The prediction for slice 10 must lie within 15 of its height of 50.
		assertTrue("" + mid, Math.abs(mid - 50) < 15);
		double loo = dbM.getPredictionLOO(10);
		assertTrue("" + loo, Math.abs(loo - 50) < 15);

		// the image sorter finds the slice of a predicted height
		assertEquals("s10.jpg", dbM.getImageSorter().getNext(new FeatureVector("", new double[] {51}), 1).getPrimaryKey());
	}

	/** sampling (not stratified) keeps a sample of distinct objects of the database */
	@Test
	public void sampleKeepsDistinctObjects() {
		DBMaintenance<FeatureVector> dbM = slices();
		// Seven of the twenty slices, drawn without stratification; the database is replaced by
		// the sample.
		dbM.sample(7, false);
		assertEquals(7, dbM.getDB().getCount());
		Set<String> keys = new HashSet<String>();
		for (Iterator<FeatureVector> it = dbM.getDB().objectIterator(); it.hasNext();)
			keys.add(it.next().getPrimaryKey());
		assertEquals(7, keys.size());
	}
}
