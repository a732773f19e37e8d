package ir.Seldenex.ixbelix;

import ir.lorronia.SiftFeatureVector;

import java.io.Serializable;

/**
 * The class SiftWord represents one visual word of a document.
 * To identify a sift word in a document (x,y, word-Id) are needed.
 * Is a global feature vector has to mapped to the nearest neighbor of
 * the features of the dictionary is needed.
 * 
 * To avoid a calculation every time its needed the class
 * represents a lookup table for this mapping.
 * 
 *
 */
//TODO noFile dependency
public class SiftWord implements Serializable {
	private static final long serialVersionUID = 1L;
	public int wordID; // Number of visual word in dictionary
	public double x; // x-position of word in document
	public double y; // y-position of word in document

	public SiftWord(SiftFeatureVector sfv, Dictionary dictionary) {
		wordID = Integer.parseInt(dictionary.getWordId(sfv.values));
		this.x = sfv.getX();
		this.y = sfv.getY();
	}
}
