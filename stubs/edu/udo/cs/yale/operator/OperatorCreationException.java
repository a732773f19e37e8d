package edu.udo.cs.yale.operator;

/**
 * Stand-in for OperatorCreationException of YALE 3, which is not served.
 */
public class OperatorCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorCreationException(String message) {
		super(message);
	}
}
