/*
 * Runs an external detector binary over a directory and blocks until the process exits. extract
 * builds one command string from the binary name, the single-quoted directory, the extension and
 * k, e.g. "./bin 'dir' png 3", and starts it through the shared ProcessBuilder.
 */
package ir.garnevik.kas;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class KasWrapper {
	private final Logger log = Logger.getLogger(KasWrapper.class.getName());
	private ProcessBuilder pb;
	private String binary;

	public KasWrapper(String binary, File path) throws IOException {
		
		throw new UnsupportedOperationException("DOES NOT YET WORK");
	}

	/**
	 * @param dir 
	 * @param extension - not null
	 * @param k
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public synchronized void extract(String dir, String extension, int k) throws IOException, InterruptedException {
		pb.command(new StringBuilder(String.valueOf(binary))
						.append(" '").append(dir).append("' ")
						.append(extension)
						.append(" ").append(k).toString());
		// Because the method is synchronized and waits for the process, one instance runs at most
		// one process at a time.
		Process p = pb.start();
		p.waitFor();
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		KasWrapper k = new KasWrapper("./detect_kas_exec_interface",
				new File("/home/group/someone/Eigene Dateien/imageprocessing/kAS-v1.02/"));
		k.extract("TryOnMe", "png", 3);
		
	}
}
