package ir.Seldenex.ixbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;
import ir.beldelix.UpdatablePriorityQueue;
import ir.lorronia.SiftFeatureVector;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class InvertedFileTest {

	/** visual word w: 10 in dimension w of 128 */
	private static double[] word(int w, double noise) {
		// Dimension 127 carries the noise, so word w stays distinct only for w below 127.
		double[] v = new double[128];
		v[w] = 10;
		v[127] = noise;
		return v;
	}

	/** a document whose key points lie near the given words */
	private static MultiInstanceObject doc(String key, int classNr, int... words) {
		Vector<SiftFeatureVector> v = new Vector<SiftFeatureVector>();
		for (int w : words)
			v.add(new SiftFeatureVector(key, classNr, 0, 0, 1, 0, word(w, 0.5)));
		return new MultiInstanceObject(v, key, classNr);
	}

	/**
	 * four documents; word 0 is in three of them, words 1 and 2 in two: a list weight is the
	 * term frequency times log(documents / documents with the word); a query ranks the
	 * documents by the weights of its words; the most frequent word is a stop word
	 */
	@Test
	public void tfIdfRankingAndStopWords() {
		Dictionary dict = new Dictionary();
		for (int w = 0; w < 3; w++)
			dict.addWord(word(w, 0));
		// One database per class.
		Database[] db = { new SequDB(new EuclidianDistance()), new SequDB(new EuclidianDistance()) };
		db[0].insert(doc("d0", 0, 0, 0, 1));
		db[0].insert(doc("d1", 0, 0, 1));
		db[1].insert(doc("d2", 1, 0, 2, 2));
		db[1].insert(doc("d3", 1, 2));
		InvertedFile inv = new InvertedFile(dict, db);

		assertEquals(3, inv.get(0).size());
		for (Tuple t : inv.get(0))
			if (((Document) t.object).getPrimaryKey().equals("d0"))
				assertEquals(2 / 3. * Math.log(4 / 3.), t.value, 1e-12);
		// d3 has only word 2 (tf 1), and word 2 is in 2 of 4 documents (log 2); index 1 is d3,
		// inserted after d2.
		assertEquals(1 * Math.log(4 / 2.), inv.get(2).get(1).value, 1e-12);

		UpdatablePriorityQueue<InvertedFile.RankingDocument> ranking = inv.getBestMatchingDocuments(
				new Document(doc("q", 1, 2, 1), dict, 1));
		String[] order = { "d3", "d2", "d1", "d0" };
		double[] score = { 1 / 2., 1 / 3., 1 / 4., 1 / 6. };
		for (int i = 0; i < 4; i++) {
			InvertedFile.RankingDocument rd = ranking.removeFirst();
			assertEquals(order[i], rd.getKey());
			assertEquals(score[i] * Math.log(2), rd.getPriority(), 1e-12);
		}

		// With 0.3, word 0, in 3 of 4 documents, is dropped; words 1 and 2, in 2 of 4, stay.
		inv.removeStopWords(0.3, 0);
		assertEquals(0, inv.get(0).size());
		assertEquals(2, inv.get(1).size());
		assertEquals(2, inv.get(2).size());
	}

	/** IxbeLixExperiments: dictionary by k-means, inverted file, stop words; saved, then loaded */
	@Test
	public void ixbeLixExperiments() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "../data/arff/conf_data.arff"), 2, 3, 10, 132, 6, 7);
		new File(run, "../data/ixbeLix/dict").mkdirs();
		new File(run, "../data/ixbeLix/invertedFile").mkdirs();
		// The first run builds and saves the dictionary and inverted file.
		String first = MainRunner.run(run, IxbeLixExperiments.class);
		assertTrue(first, first.contains("Creating Dictionary") && first.contains("size of inverted File 60"));
		assertTrue(new File(run, "../data/ixbeLix/caltech_dict_20000.arff").length() > 0);
		// The second run finds the saved dictionary and loads it.
		String second = MainRunner.run(run, IxbeLixExperiments.class);
		assertTrue(second, second.contains("Loaded Dict with 60 words") && second.contains("size of inverted File 60"));
	}
}
