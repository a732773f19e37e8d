package ir.beldelix.matlab;

public class MReaderException extends Exception {

	/**
	 * Creates a new Exception for errors generated from the MReader Class
	 * 
	 * @param _strErrMsg is the ErrorMessage
	 */
	public MReaderException(String _strErrMsg) {
		super(_strErrMsg);
	}
	
	/**
	 * Returns the error message
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
