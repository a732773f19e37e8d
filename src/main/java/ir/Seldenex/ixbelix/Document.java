package ir.Seldenex.ixbelix;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.FeatureVector;

import ir.lorronia.SiftFeatureVector;

import java.io.Serializable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class represents a single document. The document
 * can be stored in different formats. For ranking of documents
 * Tuples of the fotmat (W_difD, D_id) are needed (term frequency-weight
 * and document). So the Document class has to be able to return 
 * all words with total number of words for every word in this document. 
 * 
 * To provide Query Expansion the document has the ability to give to 
 * every word their k - spatial nearest neighbor words.
 *
 */
public class Document implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String documentID;
	private int classNr;
	private Vector<SiftWord> words;
	private TreeMap<Integer, Integer> sparseWordVector;
	
	/**
	 * @param rawDocument MultiinstanceObject which represents the document
	 * @param dictionary visual word dictionaray 
	 * @param classNr classNumber of the document
	 */
	//TODO check options of dictionary
	public Document(MultiInstanceObject rawDocument, Dictionary dictionary, int classNr){
		this.documentID = rawDocument.getPrimaryKey();
		List  <FeatureVector> instances = rawDocument.instances();
		words = new Vector<SiftWord>();
		sparseWordVector = new TreeMap<Integer, Integer>();
		for(int i = 0; i < instances.size(); i++) {
			SiftWord newWord = new SiftWord((SiftFeatureVector) instances.get(i), dictionary);
			words.add(newWord);
			if(sparseWordVector.containsKey(newWord.wordID)){
				int count = sparseWordVector.remove(newWord.wordID);
				sparseWordVector.put(newWord.wordID, count+1);
			}else{
				sparseWordVector.put(newWord.wordID, 1);
			}
		}
		this.classNr = classNr;
	}
	
	/**
	 * @return number of visual words in this document
	 */
	public int totalNumberOfWords(){
		return words.size();
	}
	
	/**
	 * @return Key of the document
	 */
	public String getPrimaryKey() {
		return documentID;
	}
	
	/**
	 * @return Vector of all SiftWords of this document
	 */
	public Vector<SiftWord> getWords(){
		return this.words;
	}
	
	/**
	 * @return sparse bag-of-words vector containing wordid
	 * and number of occurrences of word in this document
	 */
	public TreeMap<Integer, Integer> getSparseWordVector(){
		return this.sparseWordVector;
	}

	/**
	 * @return number of class this document belongs to
	 */
	public int getClassNr() {
		return classNr;
	}

	/**
	 * @param x global x position of word
	 * @param y global y position of word
	 * @param k number of results
	 * @return k nearest neighbored words of this document for a position x, y
	 */
	public Vector<SiftWord> getSpatialKNN(double x, double y, int k) {
		double distance;
		RankingList ranking = new RankingList();
		for(int i = 0; i < words.size(); i++){
			distance = Math.pow((words.get(i).x - x)*(words.get(i).x - x)+(words.get(i).y - y)*(words.get(i).y - y), 0.5);
			ranking.add(new Tuple(words.get(i), distance));
		}
		Vector<SiftWord> result = new Vector<SiftWord>();
		Vector<Tuple> temp =  ranking;
		for(int i = 0; i < temp.size() && i < k; i++) {
			result.add((SiftWord) temp.get(i).object);
		}
		return result;
	}
	
	/**
	 * @param wordID ID of the word
	 * @return vector with SiftWords consists of the word with ID wordID
	 */
	public Vector<SiftWord> getWords(int wordID) {
		Vector<SiftWord> result = new Vector<SiftWord>();
		for(int i = 0; i < words.size(); i++) {
			if(words.get(i).wordID == wordID) {
				result.add(words.get(i));
			}
		}
		return result;
	}
	
	public int getVotes(Document queryDoc) {
		int votes = 0;
		Vector<SiftWord> docRegion;
		Vector<SiftWord> queryRegion;
		Vector<SiftWord> potentialMatches;
		for(int i = 0; i < words.size(); i++) {
			docRegion = getSpatialKNN(words.get(i).x, words.get(i).y, 15);
			potentialMatches = queryDoc.getWords(words.get(i).wordID);
			for(int j = 0; j < potentialMatches.size(); j++) {
				queryRegion = queryDoc.getSpatialKNN(potentialMatches.get(j).x , potentialMatches.get(j).y, 15);
				for(int k = 0; k < docRegion.size(); k++){
					for(int l = 0; l < queryRegion.size(); l++) {
						if(docRegion.get(k).wordID == queryRegion.get(l).wordID)
							votes++;
					}
				}
			}
		}
		return votes;
	}
}
