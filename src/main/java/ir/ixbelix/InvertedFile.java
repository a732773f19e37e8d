package ir.ixbelix;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;

import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Defines an inverted-File .
 * 
 */
public class InvertedFile extends ArrayList<ArrayList<SimpleEntry<Document, Double>>> {

	private static final long serialVersionUID = 2;
	private transient Logger log = Logger.getLogger(InvertedFile.class.getName());

	/**
	 * Creates an Inverted-File with documents from images.
	 * 
	 * @param dictionary
	 *            The dictionary for defining the words of the inverted-file
	 * @param classDB
	 *            The documents-databases organized in classes
	 * 
	 */
	public InvertedFile(Dictionary dictionary, Database[] classDB) {
		int countDocuments = 0;

		// init inverted-File
		for (int i = 0; i < dictionary.getSize(); i++) {
			add(new ArrayList<SimpleEntry<Document, Double>>());
		}

		// insert documents
		log.info("Inserting documents");
		for (int classNr = 0; classNr < classDB.length; classNr++) {
			Iterator classIter = classDB[classNr].objectIterator();
			while (classIter.hasNext()) {
				insertDoc(new Document((MultiInstanceObject) classIter.next(), dictionary, classNr));
				countDocuments++;
			}
		}

		// normalize the given weights
		normalize(countDocuments);
	}
	/**
	 * Creates an Inverted-File with documents from images. The class id of
	 * each document is taken from its object.
	 * 
	 * @param dictionary
	 *            The dictionary for defining the words of the inverted-file
	 * @param classDB
	 *            The documents-database
	 * 
	 */
	public <T extends DataObject>  InvertedFile(Dictionary dictionary, Database<MultiInstanceObject<T>> classDB) {
		// init inverted-File
		for (int i = 0; i < dictionary.getSize(); i++) {
			add(new ArrayList<SimpleEntry<Document, Double>>());
		}
	
		// insert documents
		log.info("Inserting documents");
		Iterator<MultiInstanceObject<T>> it = classDB.objectIterator();
		while(it.hasNext()){
			MultiInstanceObject mio = it.next();
			insertDoc(new Document( mio, dictionary, mio.getClassNr()));
		}
	
		// normalize the given weights
		normalize(classDB.getCount());
	}

	/**
	 * Inserts a document into the inverted file.
	 * 
	 * @param d
	 *            The input document
	 */
	private void insertDoc(Document d) {
		Set<Entry<Integer, Integer>> words = d.getSparseWordVector().entrySet();
		for (Entry<Integer, Integer> word : words) {
			get(word.getKey()).add(new AbstractMap.SimpleEntry<Document, Double>(d, word.getValue().doubleValue()
					/ d.totalNumberOfWords()));
		}
	}

	/**
	 * Normalize the inverted file.
	 * 
	 * @param countDocuments
	 *            The total number of documents in Inverted-File
	 */
	private void normalize(int countDocuments) {
		log.info("Normalizing Inverted-file");
		int numberOfDocsContTerm;
		for (int term = 0; term < size(); term++) {
			numberOfDocsContTerm = get(term).size();
			for (int doc = 0; doc < numberOfDocsContTerm; doc++) {
				SimpleEntry<Document, Double> se = get(term).get(doc);
				double d = se.getValue().doubleValue() * Math.log((double) countDocuments / (double) numberOfDocsContTerm);
				se.setValue(d);
			}
		}
	}

	/**
	 * Removes the top/bottom.
	 * 
	 * @param topPercent
	 *            The top words to remove
	 * @param bottomPercent
	 *            The bottom words to be removed
	 */
	public void removeStopWords(double topPercent, double bottomPercent) {
		if ((topPercent > 1) || (topPercent < 0) || (bottomPercent > 1) || (bottomPercent < 0)) {
			throw new IllegalArgumentException("top/bottom must be in [0,1]");
		}
		// descending order of the number of documents
		Comparator<SimpleEntry<Integer, Integer>> cmp = new Comparator<SimpleEntry<Integer, Integer>>() {
			@Override
			public int compare(SimpleEntry<Integer, Integer> o1, SimpleEntry<Integer, Integer> o2) {
				return o2.getValue() - o1.getValue();
			}
		};
		// pairs of term and number of documents containing it
		ArrayList<SimpleEntry<Integer, Integer>> pq;
		pq = new ArrayList<SimpleEntry<Integer, Integer>>(100);
		int pos;
		List<SimpleEntry<Document, Double>> value;
		for (pos = 0; pos < size(); pos++) {
			value = get(pos);
			pq.add(new SimpleEntry<Integer, Integer>(pos, value.size()));
		}
		
		Collections.sort(pq, cmp);
		
		int removedTopTerms = 0;
		for (int i = 0; i < ((double) pq.size() * topPercent); i++) {
			pos = pq.get(i).getKey();
			get(pos).clear();
			removedTopTerms++;
		}
		int removedBottomTerms = 0;
		for (int i = (int) Math.round((double) pq.size() * (1 - bottomPercent)); i < pq.size(); i++) {
			pos = pq.get(i).getKey();
			get(pos).clear();
			removedBottomTerms++;
		}
		Logger.getLogger(InvertedFile.class.getName()).info("removed top/bottom terms " + removedTopTerms + " / " + removedBottomTerms);
	}

	/**
	 * Creates a document ranking from an inverted file.
	 * 
	 * @param document
	 *            The document to query from inverted file.
	 * @return document ranking document for the document query
	 */
	public UpdatablePriorityQueue<RankingDocument> getBestMatchingDocuments(Document document) {
		double weight;
		UpdatablePriorityQueue<RankingDocument> documentRanking;
		documentRanking = new UpdatablePriorityQueue<RankingDocument>(false);
		for (int term = 0; term < size(); term++) {
			if (document.getSparseWordVector().get(term) != null) {
				for (int doc = 0; doc < get(term).size(); doc++) {
					double doubleValue = document.getSparseWordVector().get(term).intValue();
					weight = (doubleValue / document.totalNumberOfWords()) * get(term).get(doc).getValue();
					documentRanking.insertAdditive(new RankingDocument(get(term).get(doc).getKey(), weight));
				}
			}
		}
		return documentRanking;
	}

	/**
	 * Saves up the inverted file to a specified file.
	 * 
	 * @param filename
	 *            The filename
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void save(String filename) throws FileNotFoundException, IOException {
		save(new File(filename));
	}

	/**
	 * Saves up the inverted file to a specified file.
	 * 
	 * @param filename
	 *            The filename
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void save(File filename) throws FileNotFoundException, IOException {
		ObjectOutputStream objOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
		objOut.writeObject(this);
		objOut.close();
	}

	/**
	 * Load up the inverted file from a specified file.
	 * 
	 * @param filename
	 *            The filename
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static InvertedFile load(String filename) throws FileNotFoundException, IOException, ClassNotFoundException {
		return load(new File(filename));
	}

	/**
	 * Load up the inverted file from a specified file.
	 * 
	 * @param filename
	 *            The filename
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static InvertedFile load(File filename) throws FileNotFoundException, IOException, ClassNotFoundException {
		ObjectInputStream objIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)));
		final InvertedFile invertedFile = (InvertedFile) objIn.readObject();
		objIn.close();
		return invertedFile;
	}

	/**
	 * Extension of the ranking object. An object representing an element in
	 * ranking of documents.
	 * 
	 */
	public static class RankingDocument extends RankingObject {
		Document document;

		public RankingDocument(Document document, double value) {
			super(document.getPrimaryKey(), value, document.getClassNr());
			this.document = document;
		}

		public Document getDocument() {
			return this.document;
		}
	}
}
