package ir.Seldenex.ixbelix;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;

import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class represents complete document database with all documents contained
 * in a table where each entry belongs to an index (word id). At each entry
 * of this table is referenced a list of tuples (W_dif, D_id) where for every 
 * document this term(word) occurs W_dif is the weight (relative frequency) and
 * D_id is document id of the belonging document in the database.
 * 
 * Methods for removing stop words and a method to get ranked List of the inverted
 * file are implemented.
 */

public class InvertedFile extends Vector<Vector<Tuple>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor method for a Inverted File. To initialize
	 * the inverted File the dictionary and the documents (instances of Document)
	 * needed to be given.
	 * 
	 * The documents will parsed to get Tuples (W_dif, D_id) for each 
	 * document where every word occurs at least one time.
	 * 
	 * This Tuples will added to the list entry belonging to
	 * the term id of the word.
	 * 
	 * @param dictionary
	 * @param classDB
	 */
	public InvertedFile(Dictionary dictionary, Database[] classDB){
		//initialize inverted file
		for(int i=0; i < dictionary.getSize(); i++){
			add(new Vector<Tuple>());
		}
		//parsing all documents and there words
		int countDocuments = 0;
		for(int classNr=0; classNr< classDB.length; classNr++){
			Iterator classIter = ((SequDB)classDB[classNr]).objectIterator();
			while(classIter.hasNext()){
				System.out.println("Inserting doc "+countDocuments+" into inverted-file");
				Document d = new Document((MultiInstanceObject)classIter.next(), dictionary, classNr);
				Set <Map.Entry<Integer, Integer>> words = d.getSparseWordVector().entrySet();
				Iterator <Map.Entry<Integer, Integer>> wordIter = words.iterator();
				while(wordIter.hasNext()){
					Map.Entry <Integer, Integer> word = wordIter.next();
					(get(word.getKey())).add(new Tuple(d, (double)word.getValue()/(double)d.totalNumberOfWords()));
				}
				countDocuments++;
			}
		}
		System.out.println("Normalizing Inverted-file");
		// normalize list weights with idf (IndexedDocuments/DocumentsContainingTerm)
		for(int term=0; term < size(); term++){
			System.out.println("Normalizing term: "+term);
			int numberOfDocsContTerm = get(term).size();
			for(int doc=0; doc < numberOfDocsContTerm; doc++){
				get(term).get(doc).value *= Math.log((double)countDocuments/(double)numberOfDocsContTerm);
			}
		}
	}
	
	/**
	 * Removes words from inverted file list which have
	 * the highest and lowest occurrence in sum over all documents. 
	 * 
	 * @param topPercent (percent of words which should removed from inverted file which occurs
	 * the most)
	 * @param bottomPercent
	 */
	//TODO make method small and slim (the whole program)
	public void removeStopWords( double topPercent, double bottomPercent){
		
		RankingList rList = new RankingList();
		for(int wordID = 0; wordID < size(); wordID++){
			rList.add(new Tuple(wordID ,get(wordID).size()));
		}
		int removedTerms = 0;
		for(int i = 0; i < rList.size()*topPercent; i++){
			get((Integer)rList.get(i).object).removeAllElements();
			removedTerms++;
		}
		System.out.println("Removed top"+removedTerms);
		removedTerms = 0;
		for(int i = rList.size()-1; i > rList.size()-rList.size()*bottomPercent; i--){
			get((Integer)rList.get(i).object).removeAllElements();
			removedTerms++;
		}
		System.out.print(" and bottom "+removedTerms+" terms");
	}
	
	/**
	 * Creates ranked document list from the inverted file.
	 * This ranking will be created by adding up the all weight from same 
	 * documents where at least the same one word occurs.
	 * 
	 * @param document
	 * @return ranked list of best matching documents
	 */
	public UpdatablePriorityQueue <RankingDocument> getBestMatchingDocuments(Document document){
		UpdatablePriorityQueue <RankingDocument> documentRanking = new UpdatablePriorityQueue<RankingDocument>(false);
		for(int term=0; term < size(); term++){
			if(document.getSparseWordVector().get(term)!=null){
				for(int doc = 0; doc < get(term).size(); doc++){
					double weight = ((double)document.getSparseWordVector().get(term) / (double)document.totalNumberOfWords()) * get(term).get(doc).value;
					documentRanking.insertAdditive(new RankingDocument(((Document)get(term).get(doc).object), weight ));
				}
			}
		}
		return documentRanking;
	}
	
	/**
	 * Serializes the given inverted file and saves it to the given filename
	 * 
	 * @param filename Where to store the serialized inverted file
	 */
	//TODO get rid of try catch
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
	 * Loads serialized inverted-file
	 * 
	 * @param filename Filename where the serialized inverted-file is stored.
	 * @return New inverted-file
	 */
	//TODO get rid of try catch
	public static InvertedFile load(String filename) {
		try {

			ObjectInputStream objIn = new ObjectInputStream(
					new BufferedInputStream(new FileInputStream(filename)));
			InvertedFile invertedFile = (InvertedFile) objIn.readObject();
			objIn.close();
			return invertedFile;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A RankingObject containing a Document with its accumulated weight
	 * and the class number of the document
	 */
	public static class RankingDocument extends RankingObject{
		
		Document document;
		
		public RankingDocument(Document document, double value){
			super(document.getPrimaryKey(), value, document.getClassNr());
			this.document = document;
		}
		
		public Document getDocument(){
			return document;
		}
	}
}
