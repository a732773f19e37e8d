package ir.Seldenex.ixbelix;

import dm.algorithms.KMeansVrianceMinim;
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

/**
 * Handles all functions of the visual word dictionary.
 */
//TODO no file dependent implementation
public class Dictionary implements Serializable {

	private static final long serialVersionUID = 1L;

	private SequDB words;

	public Dictionary() {
		words = new SequDB(new EuclidianDistance());
	}

	/**
	 * Creates visual word dictionary through k-means algorithm
	 * 
	 * @param allFeatureVectors
	 *            Database containing all feature extracted local feature
	 *            vectors
	 * @param k
	 *            Number of visual words in dictionary
	 */
	public void initWithKMeans(Database allFeatureVectors, int k) {
		KMeansVrianceMinim kMeans = new KMeansVrianceMinim(allFeatureVectors,
				k, new EuclidianDistance());
		long time = System.currentTimeMillis();
		kMeans.cluster();
		System.out.println("Clustering took " + (System.currentTimeMillis() - time)/1000 + " seconds");
		DataObject[] centroids = kMeans.getCentroids();
		for (int i=0;i<centroids.length;i++) {
			if (centroids[i] != null)
				addWord(((FeatureVector)centroids[i]).values);
		}
	}

	/**
	 * Adds a word to the dictionary
	 * 
	 * @param representative
	 *            Representative of the word (the cluster centroid).
	 */
	public void addWord(double[] representative) {
		words.insert(new FeatureVector(
				Integer.toString(words.getCount()), representative));
	}

	/**
	 * Returns the visual word-id of given global feature vector
	 * 
	 * @param featureVector
	 *            Global feature vector
	 * @return the visual word-id
	 */
	public String getWordId(double[] featureVector) {
		return ((FeatureVector) words.kNNQuery(
				new FeatureVector("foo", featureVector), 1).get(0)).getPrimaryKey();
	}

	/**
	 * Returns size of dictionary.
	 * 
	 * @return Size of dictionary
	 */
	public int getSize() {
		return words.getCount();
	}

	/**
	 * Serializes the visual-word dictionary and saves it to given filename
	 * 
	 * @param filename
	 *            Filename for serialized destination file.
	 */
	//TODO get rid of try catch exception
	public void save(String filename) {
		try {
			ObjectOutputStream objOut = new ObjectOutputStream(
					new BufferedOutputStream(new FileOutputStream(filename)));
			objOut.writeObject(this);
			objOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads serialized visual word dictionary class from given filename.
	 * 
	 * @param filename
	 *            Source file containing serialized visual word dictionary.
	 * @return New visual word dictionary, if everything 
	 * went good, otherwise null
	 */
	//TODO get rid of try catch exception
	public static Dictionary load(String filename) {
		try {

			ObjectInputStream objIn = new ObjectInputStream(
					new BufferedInputStream(new FileInputStream(filename)));
			Dictionary dict = (Dictionary) objIn.readObject();
			objIn.close();
			return dict;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves the dictionary to given filename in .arff-format
	 * 
	 * @param destFile Filename of destination of arff-format dictionary
	 */
	//TODO method signature modification, get rid of thrown IOException
	public void toArff(String destFile) throws IOException {
		//TODO nice housekeeping? try catch?
		FileWriter fstream = new FileWriter(new File(destFile));
		BufferedWriter out = new BufferedWriter(fstream);
		Iterator iter = words.objectIterator();
		int wordCount = 0;
		while (iter.hasNext()) {
			FeatureVector word = (FeatureVector) iter.next();
			if (wordCount == 0)
				out.write(ArffWriter.arffHeader(0, word.values.length));
			out.write(ArffWriter.featureVectorToArff(word, -1));
			wordCount++;
		}
		out.close();
	}

	/**
	 * Loads Dictionary form given arff-file
	 * 
	 * @param arffFile Filename of arff-file
	 * @throws Exception
	 */
	//TODO get rid of exception
	public void loadArff(String arffFile) throws Exception {
		Database[] db = DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "id", false);
		words = (SequDB) db[0];		
	}
}
