/*
 * A serializable visual word, identified by an integer parsed from its string form.
 */
package ir.ixbelix;

import java.io.Serializable;

/**
 * Defines an visual word.
 * 
 */
public class Word implements Serializable {
	private static final long serialVersionUID = 1;
	
	public final int wordID;
	
	public Word(String wordId) {
		this.wordID = Integer.parseInt(wordId);
	}

}
