package dm.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Just a class to be a stream.. to do nothing with our gargabe-input
 */
public class Nirvana extends OutputStream {

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int arg0) throws IOException {
		;
	}

}
