package ir.ixbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.Seldenex.SeldenexData;
import ir.garnevik.MainRunner;
import ir.beldelix.UpdatablePriorityQueue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class IxbeLixExperimentsTest {

	/** IxbeLixExperiments: dictionary by k-means, inverted file, then the statistics of all queries */
	@Test
	public void ixbeLixExperiments() throws Exception {
		File run = SeldenexData.workDir();
		SeldenexData.miArff(new File(run, "../data/arff/easy_caltech.arff"), 2, 3, 10, 132, 6, 9);
		new File(run, "../data/ixbeLix/dict").mkdirs();
		new File(run, "../data/ixbeLix/invertedFile").mkdirs();
		String out = MainRunner.run(run, IxbeLixExperiments.class);
		assertTrue(out, out.contains("size of inverted File 60"));
		assertEquals(60, Dictionary.load(new File(run, "../data/ixbeLix/dict/caltech_dict_20000.dat")).getSize());
		out = MainRunner.run(run, IxbeLixExperiments.class);
		assertTrue(out, out.contains("Loaded Dict with 60 words"));
	}

	/** a document whose vectors lie near the visual words (10 in dimension w) */
	private static MultiInstanceObject<FeatureVector> doc(String key, int classNr, int... words) {
		Vector<FeatureVector> v = new Vector<FeatureVector>();
		for (int w : words) {
			double[] x = new double[3];
			x[w] = 9.5;
			v.add(new FeatureVector(key, x, classNr));
		}
		return new MultiInstanceObject<FeatureVector>(v, key, classNr);
	}

	/* a dictionary of three words, word w at 10 on axis w */
	private static Dictionary threeWords() {
		Dictionary dict = new Dictionary();
		for (int w = 0; w < 3; w++) {
			double[] x = new double[3];
			x[w] = 10;
			dict.addWord(x);
		}
		return dict;
	}

	/**
	 * four documents; word 0 is in three of them, words 1 and 2 in two: a list weight is the
	 * term frequency times log(documents / documents with the word), and a query ranks the
	 * documents by the sum over its words of its term frequency times the list weight
	 */
	@Test
	public void tfIdfRanking() {
		Dictionary dict = threeWords();
		Database[] db = { new SequDB(new EuclidianDistance()), new SequDB(new EuclidianDistance()) };
		db[0].insert(doc("d0", 0, 0, 0, 1));
		db[0].insert(doc("d1", 0, 0, 1));
		db[1].insert(doc("d2", 1, 0, 2, 2));
		db[1].insert(doc("d3", 1, 2));
		InvertedFile inv = new InvertedFile(dict, db);
		assertEquals(3, inv.get(0).size());
		assertEquals(2 / 3. * Math.log(4 / 3.), inv.get(0).get(0).getValue(), 1e-12);

		UpdatablePriorityQueue<InvertedFile.RankingDocument> ranking = inv.getBestMatchingDocuments(
				new Document(doc("q", 1, 2, 1), dict, 1));
		String[] order = { "d3", "d2", "d1", "d0" };
		double[] score = { 1 / 2., 1 / 3., 1 / 4., 1 / 6. };
		for (int i = 0; i < 4; i++) {
			InvertedFile.RankingDocument rd = ranking.removeFirst();
			assertEquals(order[i], rd.getKey());
			assertEquals(score[i] * Math.log(2), rd.getPriority(), 1e-12);
		}
	}

	/** word 0 is in all documents, word 2 in two, word 1 in one: the top stop word is the most frequent */
	@Test
	public void removeStopWords() {
		Dictionary dict = threeWords();
		Database[] db = { new SequDB(new EuclidianDistance()), new SequDB(new EuclidianDistance()) };
		db[0].insert(doc("d0", 0, 0, 1, 2));
		db[0].insert(doc("d1", 0, 0, 2));
		db[1].insert(doc("d2", 1, 0));
		InvertedFile inv = new InvertedFile(dict, db);
		inv.removeStopWords(0.3, 0);
		assertEquals(0, inv.get(0).size());
		assertEquals(1, inv.get(1).size());
		assertEquals(2, inv.get(2).size());
	}
}
