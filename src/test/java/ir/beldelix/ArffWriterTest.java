/*
 * Writes feature vectors into temporary ARFF files, either in one call to wirteDBToArff or row by
 * row from ArffWriter's header and row helpers, then loads them with DBLoader and checks the split
 * into databases, the keys and the values.
 */
package ir.beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dm.data.DBLoader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ARFF files that {@link ArffWriter} writes are read back by {@link DBLoader}.
 */
public class ArffWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void featureVectorsComeBackInTheirClasses() throws Exception {
		File f = tmp.newFile("fv.arff");
		// Vector a is class 0 and vectors b and "c d" are class 1; the key with a space checks
		// that such a key survives the round trip.
		ArffWriter.wirteDBToArff(Arrays.asList(
				new FeatureVector("a", new double[] { 1, 2 }, 0),
				new FeatureVector("b", new double[] { 3.5, -4 }, 1),
				new FeatureVector("c d", new double[] { 0, 0.25 }, 1)), 2, f.getPath());

		// One Database comes back per class, indexed by class number, so db[0] holds a and db[1]
		// holds b and "c d".
		Database[] db = DBLoader.loadDataFromFile(f, "class", "id", false);
		assertEquals(2, db.length);
		assertEquals(1, db[0].getCount());
		assertEquals(2, db[1].getCount());
		FeatureVector b = (FeatureVector) db[1].getInstance("b");
		assertArrayEquals(new double[] { 3.5, -4 }, b.getValues(), 0);
		assertEquals(1, b.getClassNr());
		assertArrayEquals(new double[] { 0, 0.25 }, ((FeatureVector) db[1].getInstance("c d")).getValues(), 0);
	}

	@Test
	public void withoutClassAllVectorsAreInOneDatabase() throws Exception {
		File f = tmp.newFile("noclass.arff");
		BufferedWriter out = new BufferedWriter(new FileWriter(f));
		out.write(ArffWriter.arffHeader(0, 3));
		// The vectors are built without a class number and the file is read with NOCLASS, so both
		// end up in a single database.
		out.write(ArffWriter.featureVectorToArff(new FeatureVector("w1", new double[] { 1, 2, 3 }), -1));
		out.write(ArffWriter.featureVectorToArff(new FeatureVector("w2", new double[] { 4, 5, 6 }), -1));
		out.close();

		Database[] db = DBLoader.loadDataFromFile(f, DBLoader.NOCLASS, "id", false);
		assertEquals(1, db.length);
		assertEquals(2, db[0].getCount());
		assertArrayEquals(new double[] { 4, 5, 6 }, ((FeatureVector) db[0].getInstance("w2")).getValues(), 0);
	}

	@Test
	public void linesWithOneIdFormOneMultiInstanceObject() throws Exception {
		File f = tmp.newFile("mi.arff");
		BufferedWriter out = new BufferedWriter(new FileWriter(f));
		out.write(ArffWriter.arffHeaderForSift(2, 2));
		// Rows are written raw and space separated; the two rows starting with img1 must merge
		// into one multi-instance object of two instances, and img2 forms the only object of the
		// second database.
		out.write("img1 1 2 1 0 0.5 0.5 0\nimg1 3 4 1 0 0.1 0.9 0\nimg2 5 6 2 1 1 1 1\n");
		out.close();

		Database[] db = DBLoader.loadMIDataFromFile(f, "class", "id", false);
		assertEquals(2, db.length);
		MultiInstanceObject<?> img1 = (MultiInstanceObject<?>) db[0].getInstance("img1");
		assertEquals(2, img1.size());
		assertEquals(1, db[1].getCount());
	}
}
