package ir.Seldenex.ixbelix;

import java.util.Vector;

/**
 * Helper methods for testing.
 */
public class TestClass {
	
	// returns the document with the given id, or null if there is none
	public static Document getNumberOfWords(Vector<Document> documentVector, String docID) {
		for(int i=0; i<documentVector.size(); i++){
			if(documentVector.get(i).getPrimaryKey().equalsIgnoreCase(docID)) {
				return documentVector.get(i);
			}
		}
		return null;
	}
	
}
