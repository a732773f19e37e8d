package dm.util;

import java.io.IOException;
import java.io.Serializable;

abstract public class AbstractDebugger implements Serializable {

	/**
	 * debug indicates whether messages shall be shown
	 */
	protected boolean debug;

	/**
	 * Creates a new Debugger with given indicators.
	 */
	public AbstractDebugger(Boolean debug) {
		this.debug = debug;
	}

	/**
	 * Shows the given string if debug is set.
	 */
	public void out(String s) {
		if (debug) {
			try {
				sout(s);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	abstract protected void sout(String s) throws IOException;
}
