package edu.udo.cs.yale.operator;

/**
 * Stand-in for OperatorException of YALE 3, which is not served.
 */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}
}
