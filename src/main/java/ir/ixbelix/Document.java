package ir.ixbelix;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Defines an Document
 * 
 */
public class Document implements Serializable {

	private static final long serialVersionUID = 2;

	private String documentID;

	private int classNr;

	// the words in a document
	private List<Word> words;

	// the number of word i in this document
	private TreeMap<Integer, Integer> sparseWordVector;

	/**
	 * Creates an Document
	 * 
	 * @param rawDocument
	 *            The document as set of Image-Features
	 * @param dictionary
	 *            The dictionary of predefined visual words for this document
	 * @param classNr
	 *            The class id of this document
	 */
	public Document(MultiInstanceObject rawDocument, Dictionary dictionary,
			int classNr) {
		this.words = new ArrayList<Word>();
		this.sparseWordVector = new TreeMap<Integer, Integer>();
		this.documentID = rawDocument.getPrimaryKey();

		// process rawDocument
		List<FeatureVector> instances = rawDocument.instances();
		Integer count;
		for (FeatureVector fv : instances) {
			Word newWord = new Word(dictionary.getWordId(fv.getValues()));
			this.words.add(newWord);
			count = this.sparseWordVector.remove(newWord.wordID);
			if (count == null) {
				count = 1;
			} else {
				++count;
			}
			this.sparseWordVector.put(newWord.wordID, count);
		}
		this.classNr = classNr;
	}

	/**
	 * Returns the total number of words in the whole document.
	 * 
	 * @return Total number of words
	 */
	public int totalNumberOfWords() {
		return this.words.size();
	}

	/**
	 * The primary key of the document.
	 * 
	 * @return
	 */
	public String getPrimaryKey() {
		return this.documentID;
	}

	/**
	 * Get all words contained in a document
	 * 
	 * @return Words contained in a document
	 */
	public List<Word> getWords() {
		return this.words;
	}

	/**
	 * Get the document as number of times term i appears in this document
	 * 
	 * @return Term frequency vector
	 */
	public Map<Integer, Integer> getSparseWordVector() {
		return this.sparseWordVector;
	}

	/**
	 * Get the class id
	 * 
	 * @return the class id
	 */
	public int getClassNr() {
		return this.classNr;
	}
	
	/**
	 * Get all words with word-id
	 * 
	 * @param wordID
	 *            The word-id
	 * @return List of all words
	 */
	public List<Word> getWords(int wordID) {
		List<Word> result = new ArrayList<Word>();
		for (Word word : words) {
			if (word.wordID == wordID) {
				result.add(word);
			}
		}
		return result;
	}

}
