package dm.util;

import java.io.Serializable;

public class ConsoleDebugger extends AbstractDebugger implements Serializable {

	/**
	 * Creates a new ConsoleDebugger with given parameters.
	 */
	public ConsoleDebugger(Boolean debug) {
		super(debug);
	}

	@Override
	protected void sout(String s) {
		System.out.println(s);
	}
}
