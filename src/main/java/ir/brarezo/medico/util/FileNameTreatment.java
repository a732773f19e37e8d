package ir.brarezo.medico.util;

import java.io.File;
import java.io.IOException;

/**
 * Utilities for file names typed into the GUIs (e.g. to find the directory
 * a file chooser should start in).
 */
public class FileNameTreatment {

	/**
	 * Gets the base directory of a file name: the file itself if it is a
	 * directory, else the nearest existing directory above it.
	 * 
	 * @param fileName
	 *            name of a file or directory
	 * @return the base directory
	 * @throws IOException
	 *             if no existing directory belongs to the file name
	 */
	public static File getBaseDirectory(String fileName) throws IOException {
		if (fileName == null || fileName.length() == 0) {
			throw new IOException("No file name given");
		}
		File dir = new File(fileName).getAbsoluteFile();
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			throw new IOException("No existing directory for '" + fileName + "'");
		}
		return dir;
	}
}
