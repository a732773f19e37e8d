/*
 * Tests filter-and-refine nearest-neighbour search and PCA on generated labelled vectors.
 * FilterTest runs over a sequential database with PCA as its filter. PCA's reduced distance must
 * lower-bound the Euclidean distance, while the full rotation must keep it. The PCA main must
 * write a reduced ARFF file.
 */
package experiments.te.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dm.data.DistanceMeasure;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import ir.garnevik.MainRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FilterTest and PCA (experiments.te.filter) on small data.
 */
public class FilterJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** n vectors of dimension d around 3 centres, with classes 0..2 */
	private static List<FeatureVector> data(int n, int d) {
		Random rnd = new Random(4);
		List<FeatureVector> l = new ArrayList<FeatureVector>();
		for (int i = 0; i < n; i++) {
			double[] v = new double[d];
			// Even coordinates lie near 0 and odd ones near 10 * class, with noise spread d - j;
			// for d = 8, coordinate 0 has spread 8 and coordinate 7 has spread 1.
			for (int j = 0; j < d; j++) v[j] = (i % 3) * 10 * (j % 2) + rnd.nextGaussian() * (d - j);
			l.add(new FeatureVector("o" + i, v, i % 3));
		}
		return l;
	}

	@Test
	public void filterTestFindsTheExactNearestNeighbours() throws Exception {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new EuclidianDistance<FeatureVector>());
		for (FeatureVector fv : data(300, 8)) db.insert(fv);
		FilterTest ft = new FilterTest(db, new PCA(), 3, 20, 3);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ft.run();
		} finally {
			System.setOut(stdout);
		}
		String s = out.toString();
		// 280 is 20 fewer than the 300 vectors inserted.
		assertTrue(s, s.contains("Database has size: 280"));
		assertTrue(s, s.contains("Refined: "));
		assertFalse(s, s.contains("Fehler"));
	}

	@Test
	public void pcaDistancesLowerBoundTheEuclideanDistance() {
		ArrayList<FeatureVector> l = new ArrayList<FeatureVector>(data(60, 6));
		EuclidianDistance<FeatureVector> e = new EuclidianDistance<FeatureVector>();
		PCA pca = new PCA();
		// Reduces every vector to its first 2 components.
		ArrayList<FeatureVector> reduced = pca.transform(l, 2);
		DistanceMeasure<FeatureVector> dm = pca.getDistanceMeasure();
		// Steps of 7 and 5 sample a subset of the pairs, which includes some pairs of a vector
		// with itself.
		for (int i = 0; i < l.size(); i += 7) {
			for (int j = 1; j < l.size(); j += 5) {
				double full = e.distance(l.get(i), l.get(j));
				// The distance over the 2 kept components must not exceed the full Euclidean
				// distance, with a 1e-9 tolerance for rounding.
				assertTrue(dm.distance(reduced.get(i), reduced.get(j)) <= full + 1e-9);
				// all components: the rotation keeps the distance
				assertEquals(full, e.distance(pca.transformWithoutLoss(l.get(i)), pca.transformWithoutLoss(l.get(j))), 1e-9 * (1 + full));
			}
		}
		// the first component carries the largest variance
		double[] var = new double[2];
		// Sums of squares per component; both sums run over the same vectors, so comparing them
		// without dividing by the count gives the same answer.
		for (FeatureVector fv : reduced) for (int k = 0; k < 2; k++) var[k] += fv.values[k] * fv.values[k];
		assertTrue(var[0] > var[1]);
	}

	@Test
	public void pcaMainWritesTheTransformedArff() throws Exception {
		File work = tmp.newFolder("w");
		File arff = new File(tmp.getRoot(), "data/arff/caltech_5_of_each_class_o.arff");
		arff.getParentFile().mkdirs();
		FileWriter w = new FileWriter(arff);
		w.write("@relation sift\n@attribute id string\n");
		for (int j = 0; j < 24; j++) w.write("@attribute d" + j + " numeric\n");
		w.write("@attribute class {0,1,2}\n@data\n");
		for (FeatureVector fv : data(30, 24)) {
			// The id is img plus class * 2 + key length % 2; for example, key o7 of class 1 gives
			// img2.
			w.write("img" + (fv.getClassNr() * 2 + fv.getPrimaryKey().length() % 2));
			for (double v : fv.values) w.write(" " + v);
			w.write(" " + fv.getClassNr() + "\n");
		}
		w.close();

		String out = MainRunner.run(work, PCA.class);
		assertTrue(out, out.contains("dim 24: "));

		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "data/arff/caltech_5_pca.arff").toPath());
		// The output keeps the attributes d0 to d19, i.e. 20 of the 24 dimensions.
		assertTrue(lines.contains("@attribute d19 numeric"));
		assertFalse(lines.contains("@attribute d20 numeric"));
		// Counts the lines after @data, which must be the 30 rows written.
		int data = lines.size() - lines.indexOf("@data") - 1;
		assertEquals(30, data);
	}
}
