package dm.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts all files whose name ends with the given extension (ignoring case),
 * e.g. <code>folder.listFiles(new ExtensionFilter(".jpg"))</code>.
 */
public class ExtensionFilter implements FileFilter {

	/** the extension in lower case */
	private final String extension;

	/**
	 * @param extension
	 *            the extension including the leading dot, e.g. ".jpg"
	 */
	public ExtensionFilter(String extension) {
		if (extension == null)
			throw new NullPointerException("extension must not be null");
		this.extension = extension.toLowerCase();
	}

	@Override
	public boolean accept(File file) {
		return file.getName().toLowerCase().endsWith(extension);
	}
}
