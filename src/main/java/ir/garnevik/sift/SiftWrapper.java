package ir.garnevik.sift;

import ir.lorronia.SiftFeatureVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Runs the outside SIFT key point program (D. Lowe's demo: <code>sift
 * &lt;image.pgm &gt;image.key</code>) on a PGM file and reads the key points it
 * writes: the number of key points and the descriptor length, then for each
 * key point its row, column, scale and orientation (radians) followed by the
 * descriptor values.
 */
public class SiftWrapper {
	private final Logger log = Logger.getLogger(SiftWrapper.class.getName());
	private final String siftExec;

	public SiftWrapper(String siftExec) {
		this.siftExec = siftExec;
	}

	public ArrayList<SiftFeatureVector> getFeatures(File pgm) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(siftExec);
		pb.redirectInput(pgm);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		ArrayList<SiftFeatureVector> list;
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			list = readKeys(in);
		} finally {
			in.close();
		}
		int exit = p.waitFor();
		if (exit != 0) {
			throw new IOException(siftExec + " exited with " + exit + " on " + pgm);
		}
		log.fine(list.size() + " key points in " + pgm);
		return list;
	}

	/**
	 * reads key points in Lowe's key format
	 */
	static ArrayList<SiftFeatureVector> readKeys(BufferedReader in) throws IOException {
		StreamTokenizer st = new StreamTokenizer(in);
		st.resetSyntax();
		st.wordChars('!', '~');
		st.whitespaceChars(0, ' ');
		int count = (int) next(st);
		int length = (int) next(st);
		ArrayList<SiftFeatureVector> list = new ArrayList<SiftFeatureVector>(count);
		for (int k = 0; k < count; k++) {
			double row = next(st);
			double col = next(st);
			double scale = next(st);
			double orientation = next(st);
			double[] values = new double[length];
			for (int i = 0; i < length; i++) {
				values[i] = next(st);
			}
			list.add(new SiftFeatureVector(null, 0, col, row, scale, orientation, values));
		}
		return list;
	}

	private static double next(StreamTokenizer st) throws IOException {
		if (st.nextToken() != StreamTokenizer.TT_WORD) {
			throw new IOException("unexpected end of key point data");
		}
		return Double.parseDouble(st.sval);
	}
}
