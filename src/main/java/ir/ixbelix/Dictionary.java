package ir.ixbelix;

import dm.algorithms.KMeansVarianceMinimSMT;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.ArffWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Defines an Dictionary
 * 
 */
public class Dictionary implements Serializable {

	private transient Logger log = Logger.getLogger(Dictionary.class.getName());

	private static final long serialVersionUID = 2;

	private SequDB words;

	public Dictionary() {
		words = new SequDB(new EuclidianDistance());
	}

	/**
	 * Initializes a dictionary with centroids computed by a K-Means
	 * clustering
	 * 
	 * @param allFeatureVectors
	 *            The Database containing all FeatureVectors in all images
	 * @param k
	 *            The number of cluster centroids
	 * @param threads
	 *            The number of threads used for clustering
	 * @throws InterruptedException
	 *             Multithreading related Exception
	 */
	public void initWithKMeans(Database allFeatureVectors, int k, int threads)
			throws InterruptedException {
		KMeansVarianceMinimSMT kMeans = new KMeansVarianceMinimSMT(
				allFeatureVectors, k, new EuclidianDistance(), threads);
		// cluster
		long time = System.currentTimeMillis();
		kMeans.cluster();
		log.info("Clustering took "
				+ ((System.currentTimeMillis() - time) / 1000)
				+ " seconds");
		DataObject[] centroids = kMeans.getCentroids();

		// add words to dictionary
		for (DataObject c : centroids) {
			if (c != null) {
				addWord(((FeatureVector) c).getValues());
			}
		}
	}

	/**
	 * Adds an word to the dictionary
	 * 
	 * @param representative
	 *            the representative of the word to be added
	 */
	public void addWord(double[] representative) {
		words.insert(new FeatureVector(Integer.toString(words.getCount()),
				representative));
	}

	/**
	 * Searches the closest word to a given feature vector
	 * 
	 * @param featureVector
	 *            a feature vector
	 */
	public String getWordId(double[] featureVector) {
		return ((FeatureVector) words.kNNQuery(
				new FeatureVector("foo", featureVector), 1).get(0))
				.getPrimaryKey();
	}

	/**
	 * The number of words in the dictionary
	 * 
	 * @return Number of words in the dictionary
	 */
	public int getSize() {
		return words.getCount();
	}

	/**
	 * Saves the dictionary to a given file
	 * 
	 * @param filename
	 *            The filename where the dictionary is saved
	 * @throws IOException
	 */
	public void save(File filename) throws IOException {
		ObjectOutputStream objOut = new ObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(filename)));
		objOut.writeObject(this);
		objOut.close();
	}
	
	/**
	 * Load a dictionary from a given file
	 * 
	 * @param filename
	 *            The filename where the dictionary is saved
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Dictionary load(File filename) throws IOException,
			ClassNotFoundException {
		ObjectInputStream objIn = new ObjectInputStream(new BufferedInputStream(
				new FileInputStream(filename)));
		Dictionary dict = (Dictionary) objIn.readObject();
		objIn.close();
		return dict;
	}

	/**
	 * Load a dictionary from a file
	 * 
	 * @param filename
	 *            The filename where the dictionary is saved
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Dictionary load(String filename) throws IOException,
			ClassNotFoundException {
		return load(new File(filename));
	}

	/**
	 * Saves the dictionary in the arff-format
	 * 
	 * @param destFile
	 *            The file for the arff-format
	 * @throws IOException
	 */
	public void toArff(File destFile) throws IOException {
		FileWriter fstream = new FileWriter(destFile);
		BufferedWriter out = new BufferedWriter(fstream);

		Iterator iter = words.objectIterator();
		int wordCount = 0;
		while (iter.hasNext()) {
			FeatureVector word = (FeatureVector) iter.next();
			if (wordCount == 0) {
				out.write(ArffWriter.arffHeader(0, word.values.length));
			}
			out.write(ArffWriter.featureVectorToArff(word, -1));
			wordCount++;
		}
		out.close();
	}

	/**
	 * Load Dictionary from arff_file
	 * 
	 * @param arffFile
	 * @throws Exception
	 */
	public void loadArff(String arffFile) throws Exception {
		Database[] db = DBLoader.loadDataFromFile(new File(arffFile),
				"[no Class]", "id", false);
		this.words = (SequDB) db[0];
	}
}
