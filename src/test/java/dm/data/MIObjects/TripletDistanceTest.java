package dm.data.MIObjects;

import static org.junit.Assert.assertEquals;

import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Object a of class 0 has an instance at 0, near the other class-0 object b, and one at 10, near the class-1
 * object c.
 */
public class TripletDistanceTest {

	private static MultiInstanceObject<FeatureVector> mi(String key, int classNr, double... values) {
		FeatureVector[] inst = new FeatureVector[values.length];
		for (int i = 0; i < values.length; i++)
			inst[i] = new FeatureVector(key + i, new double[] { values[i] }, classNr);
		return new MultiInstanceObject<FeatureVector>(Arrays.asList(inst), key, classNr);
	}

	private static SequDB<MultiInstanceObject<FeatureVector>> db(TripletDistance<FeatureVector> dist) {
		SequDB<MultiInstanceObject<FeatureVector>> db = new SequDB<MultiInstanceObject<FeatureVector>>(dist);
		db.insert(mi("a", 0, 0, 10));
		db.insert(mi("b", 0, 0));
		db.insert(mi("c", 1, 10));
		return db;
	}

	@Test(timeout = 10000)
	public void fewerObjectsThanSamplingRepetitions() {
		TripletDistance<FeatureVector> dist = new TripletDistance<FeatureVector>();
		SequDB<MultiInstanceObject<FeatureVector>> db = db(dist);
		dist.calculateWeights(db, new HashSet<String>());
		assertEquals(10, db.getInstance("a").instances().get(0).getWeight(), 1e-9);
	}

	@Test
	public void theObjectItselfIsNoSameClassNeighbour() {
		TripletDistance<FeatureVector> dist = new TripletDistance<FeatureVector>();
		dist.setNumSamplingRepetitions(2);
		SequDB<MultiInstanceObject<FeatureVector>> db = db(dist);
		dist.calculateWeights(db, new HashSet<String>());
		// a's instance at 10: same-class b is 10 away, other-class c 0
		assertEquals(-10, db.getInstance("a").instances().get(1).getWeight(), 1e-9);
		// c has no same-class neighbour and forms no triplet
		assertEquals(0, db.getInstance("c").instances().get(0).getWeight(), 1e-9);
	}
}
