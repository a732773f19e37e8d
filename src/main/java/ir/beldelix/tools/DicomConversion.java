package ir.beldelix.tools;

import dm.util.FilenameComparator;

import ij.io.FileSaver;
import ij.plugin.DICOM;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Conversion of dicom images to other image formats.
 * 
 */
public class DicomConversion {
	/** The instance of {@link DICOM} used to load the image. */
	DICOM dicom = new DICOM();

	/** The currently loaded image. */
	int currentImage = -1;
	/** The opened directory. */
	File directory = null;
	/** The content of the opened directory. */
	File[] content = null;

	/**
	 * Tries to read the directory into memory.
	 * 
	 * @param directory
	 * @throws IOException
	 *             if the loading failed
	 */
	private void openDirectory(File directory) throws IOException {
		// This is stored before validation, so it holds the path even when one of the checks below
		// throws.
		this.directory = directory;

		if (!directory.exists())
			throw new FileNotFoundException();
		if (!directory.isDirectory())
			throw new IOException("Please enter a correct directory");
		content = directory.listFiles();
		// An empty directory throws IllegalArgumentException rather than IOException.
		// convertAllDicomImages avoids this by skipping empty subdirectories.
		if (content.length == 0)
			throw new IllegalArgumentException(
					"Directory for DicomConversion must not be empty");

		// sort it
		Arrays.sort(content, new FilenameComparator());

		currentImage = 0;
	}

	/**
	 * Tries to open one file.
	 * 
	 * @param file
	 * @throws IOException
	 *             if the loading failed
	 */
	private void openFile(File file) throws IOException {
		dicom.open(file.getPath());
		// A width of 0 after open() is treated as a failed load.
		if (dicom.getWidth() == 0)
			throw new IOException("error when loading image (\"" + file.getPath() + "\")");
	}

	/**
	 * Tries to open one file.
	 * 
	 * @param file
	 * @throws IOException
	 *             if the loading failed
	 */
	private void openFile(String file) throws IOException {
		dicom.open(file);
		if (dicom.getWidth() == 0)
			throw new IOException("error when loading image (\"" + file + "\")");
	}

	/**
	 * Tries to save the current image. The filename specifies the file and the
	 * type of the image (.tiff, .gif, .jpeg, .jpg, .bmp, .pgm (PGM), .png).
	 * 
	 * @param filename
	 */
	private void saveImage(String filename) {
		FileSaver fs = new FileSaver(dicom);
		// The extension is matched only in all-lower or all-upper case. "scan.Png" or "scan.tif"
		// falls through to the IllegalArgumentException.
		if (filename.endsWith(".png") || filename.endsWith(".PNG"))
			fs.saveAsPng(filename);
		else if (filename.endsWith(".jpg") || filename.endsWith(".JPG")
				|| filename.endsWith(".jpeg") || filename.endsWith(".JPEG"))
			fs.saveAsJpeg(filename);
		else if (filename.endsWith(".pgm") || filename.endsWith(".PGM"))
			fs.saveAsPgm(filename);
		else if (filename.endsWith(".gif") || filename.endsWith(".GIF"))
			fs.saveAsGif(filename);
		else if (filename.endsWith(".tiff") || filename.endsWith(".TIFF"))
			fs.saveAsTiff(filename);
		else if (filename.endsWith(".bmp") || filename.endsWith(".BMP"))
			fs.saveAsBmp(filename);
		else
			throw new IllegalArgumentException(
					"Cannot save image of unspecified format");
	}

	/**
	 * Tries to save the current images in the stack. The filename specifies the
	 * file.
	 * 
	 * @param filename
	 */
	private void saveImages(String filename) {
		FileSaver fs = new FileSaver(dicom);
		// Any name not ending in .tiff gets the suffix appended, so "stack.tif" becomes
		// "stack.tif.tiff".
		if (!filename.endsWith(".tiff") && !filename.endsWith(".TIFF"))
			filename += ".tiff";
		fs.saveAsTiffStack(filename);
	}

	/**
	 * Converts a dicom image to an image of another image format. The other
	 * format must be specified in the extension of the new image.
	 * 
	 * @param dicomImage
	 *            dicom image
	 * @param otherFormat
	 *            the new image
	 * @throws IOException
	 */
	public static void convertDicomImage(String dicomImage, String otherFormat)
			throws IOException {
		// A fresh instance is made per call, so separate conversions share no loaded image.
		DicomConversion dc = new DicomConversion();
		dc.openFile(dicomImage);
		dc.saveImage(otherFormat);
	}

	/**
	 * Converts all dicom images in a directory and subdirectories to images of
	 * the specified format.
	 * 
	 * @param dicomDirectory
	 *            the directory to convert
	 * @param otherDirectory
	 *            the directory for the converted images
	 * @throws IOException
	 */
	public static void convertAllDicomImages(String dicomDirectory,
			String otherDirectory, String format) throws IOException {
		DicomConversion dc = new DicomConversion();
		dc.openDirectory(new File(dicomDirectory));

		// first create the directory
		File newDirectory = new File(otherDirectory);
		if (!newDirectory.exists())
			newDirectory.mkdirs();

		// Entries are handled in the order FilenameComparator sorted them. A single file that
		// fails to load aborts the rest of the run with an IOException.
		for (int i = 0; i < dc.content.length; i++) {
			// recursive if we get a directory
			if (dc.content[i].isDirectory()) {
				// Empty subdirectories are skipped because openDirectory rejects them. Non-empty
				// ones are mirrored by name under the output directory.
				if (dc.content[i].list().length > 0)
					convertAllDicomImages(dc.content[i].getPath(), newDirectory.getPath() + '/'
							+ dc.content[i].getName(), format);
			}

			else {
				// format must be an extension that saveImage accepts, such as "png". With "tif"
				// the call throws after the output directory has already been created.
				dc.openFile(dc.content[i]);
				System.out.println("saving to " + newDirectory.getPath() + "/"
						+ formatConversion(dc.content[i].getName(), format));
				dc.saveImage(newDirectory.getPath() + "/"
						+ formatConversion(dc.content[i].getName(), format));
			}
		}
	}

	/**
	 * Returns the filename to a given dicom-image to a specified new format by
	 * replacing a .dcm extension or adding a new extension.
	 * 
	 * @param dicomFile
	 * @param format
	 * @return the filename of the eventual direct converted image
	 */
	public static String formatConversion(String dicomFile, String format) {
		// Only an exact .dcm or .DCM suffix is replaced. ("scan.dcm", "png") gives "scan.png",
		// ("scan", "png") gives "scan.png", and ("scan.Dcm", "png") gives "scan.Dcm.png".
		if (dicomFile.endsWith(".dcm") || dicomFile.endsWith(".DCM"))
			dicomFile = dicomFile.substring(0, dicomFile.length() - 4);
		return dicomFile + '.' + format;
	}

	/**
	 * Get the image.
	 * 
	 * @param dicomImage
	 * @throws IOException
	 *             if the loading fails
	 */
	public static Image getImage(String dicomImage) throws IOException {
		DicomConversion dc = new DicomConversion();
		dc.openFile(dicomImage);
		return dc.dicom.getImage();
	}

	/**
	 * Main method for testing purposes.
	 * 
	 * @throws IOException
	 * 
	 */
	public static void main(String[] args) throws IOException {
		convertAllDicomImages(
				"//fileserver.example/public/images/batch_0807/23000YI0M6/20041207_Thorax__Thorax_Abdomen__Adult_",
				"data", "png");

		getImage("//fileserver.example/public/images/batch_0807/23000YI0M6/20041207_Thorax__Thorax_Abdomen__Adult_/"
				+ "Topogram__0.6__T20s_1.3.12.2.1107.5.1.4.54020.30000004120706441850000000009/"
				+ "1.3.12.2.1107.5.8.3.485257.835054.79844854.20080710003116610.dcm");
	}
}
