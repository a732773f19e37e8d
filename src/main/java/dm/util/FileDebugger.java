/*
 * Writes each string passed to sout into a file, falling back to XTree_FileDebugger.txt for an
 * empty name and flushing after every write.
 */
package dm.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class FileDebugger extends AbstractDebugger {
	private BufferedWriter bufferedWriter;

	public FileDebugger(Boolean debug, String fileName) throws IOException {
		super(debug);
		bufferedWriter = new BufferedWriter(new FileWriter(fileName
				.length() == 0 ? "XTree_FileDebugger.txt" : fileName));
	}

	@Override
	protected void sout(String s) throws IOException {
		bufferedWriter.write(s + "\n");
		bufferedWriter.flush();
	}

}
