/*
 * Reads a 3-D volume of 16-bit little-endian voxels from a raw data file whose dimensions,
 * spacing, offset and data file name come from a companion .mhd header parsed as Java properties.
 * Slices are read on demand through one shared buffered stream whose position is tracked by
 * voxelNr and currentSlice. Forward requests skip ahead in that stream, while backward requests
 * reopen the file. Each loaded slice is cached under a soft reference, so the garbage collector
 * may drop it and a later request rereads it from disk. getSlice wraps the current slice in an
 * ImageJ ShortProcessor image, and getVoxel either reads a cached slice directly or seeks one
 * voxel in the stream.
 */
package dm.data.volume;

import dm.data.DataObject;

import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Reads .img volumes described by an .mhd header file.
 */
public class IMGVolume implements DataVolume {
	private static final long serialVersionUID = 592647706305140114L;
	private String key = null;
	private int classNr = 0;
	@SuppressWarnings("unused")
	String classAlias = null;
	@SuppressWarnings("unused")  // Possibility to set weights
	private double weight = 1.0;

	private String filename;
	private String imgFilename;
	private BufferedInputStream is = null;
	/**
	 * Counts shorts already consumed from is, so the byte position is 2 * voxelNr. After every
	 * full slice read, voxelNr / (width * height) - 1 equals currentSlice, which the asserts in
	 * loadSlice check.
	 */
	private long voxelNr = 0; // where we are in the .img file
	

	/**
	 * width, height and the number of slices, i.e. the depth.
	 */
	private int size, width, height;
	private double[] spacing = new double[3];
	private double[] offset = new double[3];
	/**
	 * -1 means nothing has been read from the current stream yet, so any slice counts as forward
	 * of it.
	 */
	private int currentSlice = -1;
	private Properties properties = new Properties();

	/**
	 * Keyed by slice index. Once the collector clears an entry, loadSlice and getVoxel treat that
	 * slice as not loaded.
	 */
	private Map<Integer, SoftReference<short[]>> images = new HashMap<>();
	/**
	 * Last slice made current by loadSlice. currentImage is reset to null whenever this changes,
	 * so getSlice renders each loaded slice at most once.
	 */
	private short[] currentData = null;
	private Image currentImage = null;

	private ColorModel colorModel;

	/**
	 * Accepts the header path or the data path. For "a.img" it requires "a.mhd" beside it and then
	 * reads that header. Reading slice 0 at the end makes a missing or too short data file fail
	 * here rather than on first access.
	 */
	public IMGVolume(String file) throws IOException {

		if (file.endsWith(".mhd") || file.endsWith(".MHD")) {
			initMHDFile(file);
		} else {
			if (file.endsWith(".img") || file.endsWith(".IMG")) {
				// try .mhd file instead:
				File f = new File(file.substring(0, file.length() - 4) + ".mhd");
				if (!(f.exists()))
					throw new FileNotFoundException("Cannot find an .mhd file for .img file '" + file + "'");
				file = file.substring(0, file.length() - 4) + ".mhd";
				initMHDFile(file);
			} else
				throw new IllegalArgumentException("File '" + file + "' has neither the ending of an .img nor an .mhd file");
		}
		currentSlice = -1;
		FileInfo fi = new FileInfo();
		fi.fileType = FileInfo.GRAY16_UNSIGNED;
		fi.whiteIsZero = false;
		// Built once and shared by every image that getSlice creates.
		colorModel = new FileOpener(fi).createColorModel(fi);
		loadSlice(0);
	}

	/**
	 * Each of DimSize, ElementSpacing and Offset needs at least three values separated by single
	 * whitespace characters, and values beyond the third are ignored. A missing key leaves value
	 * null, so the split throws a NullPointerException.
	 */
	private void initMHDFile(String file) throws IOException {
		filename = file;
		File mhdFile = new File(file);
		FileInputStream stream = new FileInputStream(mhdFile);
		properties.load(stream);
		stream.close();

		String value = properties.getProperty("DimSize");
		String[] parts = value.split("\\s");
		if (parts.length < 3)
			throw new IllegalArgumentException("parameter 'DimSize' in .mhd properties of '" + file + "' must have 3 dimensions");
		// DimSize is read in the order width, height, number of slices.
		width = Integer.parseInt(parts[0]);
		height = Integer.parseInt(parts[1]);
		size = Integer.parseInt(parts[2]);
		if (width <= 0 || height <= 0 || size <= 0)
			throw new IllegalArgumentException(".mhd file '" + filename + "' must contain positive dimensions; is [" + width + "," + height + "," + size + "]");

		value = properties.getProperty("ElementSpacing");
		parts = value.split("\\s");
		if (parts.length < 3)
			throw new IllegalArgumentException("parameter 'ElementSpacing' in .mhd properties of '" + file + "' must have 3 dimensions");
		spacing[0] = Double.parseDouble(parts[0]);
		spacing[1] = Double.parseDouble(parts[1]);
		spacing[2] = Double.parseDouble(parts[2]);
		if (spacing[0] <= 0 || spacing[1] <= 0 || spacing[2] <= 0)
			throw new IllegalArgumentException(".mhd file '" + filename + "' must contain positive spacing; is " + Arrays.toString(spacing));

		value = properties.getProperty("Offset");
		parts = value.split("\\s");
		if (parts.length < 3)
			throw new IllegalArgumentException("parameter 'Offset' in .mhd properties of '" + file + "' must have 3 dimensions");
		offset[0] = Double.parseDouble(parts[0]);
		offset[1] = Double.parseDouble(parts[1]);
		offset[2] = Double.parseDouble(parts[2]);
		// ElementDataFile is resolved against the header's directory, so the header and data file
		// are expected to sit side by side.
		imgFilename = new File(mhdFile.getParentFile(), properties.getProperty("ElementDataFile")).getPath();
	}

	private synchronized void loadSlice(int sliceNr) throws IOException {
		if (sliceNr < 0 || sliceNr >= size)
			throw new IllegalArgumentException("sliceNr must be in [0," + (size - 1) + "]");
		// get from cache, if it is already there
		SoftReference<short[]> entry = images.get(sliceNr);
		if (entry != null) {
			currentData = entry.get();
			// if it there, I am ready here:
			if (currentData != null) {
				currentImage = null;
				return;
			}
		}
		// stop is the number of voxels in one slice. The file is assumed to hold the slices back
		// to back, each stored row by row.
		int stop = width * height;
		int pixel = 0;

		// Now load in the slice.
		if (is != null && sliceNr > currentSlice) {
			// we can reuse the BufferedInputStream.
			if (voxelNr % stop != 0)
			{
				// the position is inside a slice; skip to the start of the next one
				long toGo = (stop - (voxelNr % stop));
				// Needed after getVoxel has left the stream inside a slice. With stop = 12 and
				// voxelNr = 70 (slice 5), toGo = 2 and voxelNr becomes 72, the start of slice 6.
				long skipped = is.skip(toGo * 2);
				if (skipped != toGo * 2)
					throw new IOException("attempt to skip " + (toGo * 2) + " bytes was not sucessful at repair skip; starting slice: " + currentSlice
							+ ", bytes skipped: " + skipped + ", voxels: " + voxelNr);
				voxelNr += toGo;
				assert currentSlice == (double) voxelNr / (double) stop - 1 : "cs=" + currentSlice + ", vNr=" + voxelNr + ", exp=" + ((double) voxelNr / (double) stop - 1);
			}
		} else { // start at the beginning of the file
			// Reached when no stream is open yet or the target lies at or before currentSlice,
			// since the stream can only move forward.
			currentSlice = -1;
			voxelNr = 0;
			is = new BufferedInputStream(new FileInputStream(new File(imgFilename)));
		}
		currentData = new short[stop];
		assert currentSlice == (double) voxelNr / (double) stop - 1 : "cs=" + currentSlice + ", vNr=" + voxelNr + ", exp=" + ((double) voxelNr / (double) stop - 1);
		if (sliceNr > currentSlice + 1) {
			// Skips the whole slices in between. With stop = 12, currentSlice = 1 and sliceNr = 4,
			// it skips 2 * 12 * 2 = 48 bytes and voxelNr moves from 24 to 48.
			long skipped = is.skip((sliceNr - currentSlice - 1) * stop * 2);
			if (skipped == -1)
				throw new IOException("attempt to skip " + ((sliceNr - currentSlice - 1) * stop * 2) + " bytes was not sucessful; starting slice: " + currentSlice
						+ ", target slice: " + sliceNr + ", step: " + stop);
			if (skipped != (sliceNr - currentSlice - 1) * stop * 2)
				throw new IOException("skipped an incorrect number of bytes (" + skipped + " instead of " + ((sliceNr - currentSlice - 1) * stop * 2) + "), ("
						+ (voxelNr + skipped) + " instead of " + (voxelNr + (sliceNr - currentSlice - 1) * stop) + ")");

			voxelNr += (sliceNr - currentSlice - 1) * stop;
		}

		short s;
		try {
			// Reads exactly stop shorts. A premature end of file turns into an IOException naming
			// how many shorts were read.
			do {
				s = readShort(is);
				currentData[pixel] = s;
				pixel++;
				voxelNr++;
				if (pixel == stop) {
					break;
				}
			} while (true);
		} catch (EOFException e) {
			throw new IOException("slice nr '" + sliceNr + "' read incomplete: reached the end of file at the " + pixel + "th short; require " + stop);
		}
		images.put(sliceNr, new SoftReference<short[]>(currentData));
		currentSlice = sliceNr;
		currentImage = null;
		assert currentSlice == (double) voxelNr / (double) stop - 1 : "cs=" + currentSlice + ", vNr=" + voxelNr + ", exp=" + ((double) voxelNr / (double) stop - 1);
	}

	/**
	 * Loads the entire IMG Volume. This will connect to the .img file without an offset.
	 * 
	 * @throws IOException
	 */
	public void load() throws IOException {
		// Opens a separate stream, so is, voxelNr and currentSlice are left as they were.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				new File(imgFilename)));
		load(in);
	}

	/**
	 * Takes a BufferedInputStream and loads it into the heap, with width * height voxels for each slice.
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void load(BufferedInputStream in) throws IOException {
		// Fills the cache slice by slice and stops after size slices, even if the stream holds
		// more. Hitting end of file earlier throws, but slices completed before that stay cached.
		final int stop = width * height;
		int pixel = 0;
		int s;
		short[] data = new short[stop];
		int sliceNr = 0;
		try {
			do {
				s = readShort(in);
				data[pixel] = (short) s;
				if (++pixel == stop) {
					images.put(sliceNr, new SoftReference<short[]>(data));
					sliceNr++;
					if (sliceNr == size)
						break;
					pixel = 0;
					data = new short[stop];
				}
			} while (true);
		} catch (EOFException e) {
			throw new IOException("slice nr '" + sliceNr + "' read incomplete: reached the end of file at the " + pixel + "th short; require " + stop);
		}
	}

	// Reads a little-endian short from the stream.
	public final static short readShort(InputStream in) throws IOException {
		// The low byte comes first. Bytes 0x34 then 0x12 give ch2 = 0x34 and ch1 = 0x12, which
		// yields 0x1234 = 4660.
		int ch2 = in.read();
		int ch1 = in.read();
		// read returns -1 at end of stream, so the OR is negative if either byte is missing.
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getDimension()
	 */
	@Override
	public int[] getDimension() {
		return new int[] { width, height, size };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getFilename()
	 */
	@Override
	public String getFilename() {
		return filename;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getOffset()
	 */
	@Override
	public double[] getOffset() {
		// Returns the internal array, so a caller's writes change this volume's offset. getSpacing
		// behaves the same way.
		return offset;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getSlice(int)
	 */
	@Override
	public Image getSlice(int i) throws NoSuchElementException {
		// Range errors surface as NoSuchElementException, while I/O failures are rethrown
		// unchecked.
		if (i < 0 || i >= size)
			throw new NoSuchElementException("Slice number must be in [0," + (size - 1) + "]");
		try {
			loadSlice(i);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Slice number " + i + " could not be loaded: " + e.getMessage());
		}
		// Non-null only if the same slice was rendered since the last loadSlice. Otherwise the
		// current data is rewrapped into a new image.
		if (currentImage == null) {
			ImageProcessor ip = new ShortProcessor(width, height, currentData, colorModel);
			currentImage = ip.createImage();
		}
		return currentImage;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getSpacing()
	 */
	@Override
	public double[] getSpacing() {
		return spacing;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.DataObject#equal(dm.data.DataObject)
	 */
	@Override
	public boolean equal(DataObject d) {
		// Reports every object, this one included, as unequal.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.DataObject#getPrimaryKey()
	 */
	@Override
	public String getPrimaryKey() {
		return key;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.DataObject#getWeight()
	 */
	@Override
	public double getWeight() {
		return weight;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.DataObject#setPrimaryKey(java.lang.String)
	 */
	@Override
	public void setPrimaryKey(String newId) {
		key = newId;
	}

	public Properties getProperties() {
		return properties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.DataObject#setWeight(double)
	 */
	@Override
	public void setWeight(double w) {
		weight = w;
	}

	@Override
	public String toString() {
		return "IMG Volume:   dim = " + Arrays.toString(getDimension()) + "\n              spacing = " + Arrays.toString(getSpacing())
				+ "\n              offset = " + Arrays.toString(getOffset()) + "\n    File: " + filename + "\n    class: " + classNr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.DataObject#getClassNr()
	 */
	@Override
	public int getClassNr() {
		return classNr;
	}

	public void setClassNr(int c) {
		classNr = c;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getVoxel(int[])
	 */
	@Override
	public short getVoxel(int[] xyz) {
		if (xyz.length != 3)
			throw new IllegalArgumentException("This voxel must be of length ");

		// first shortcut -- use preloaded slice
		int sliceNr = xyz[2];
		// xyz is ordered column, row, slice, and a cached slice is indexed row-major as row *
		// width + column.
		SoftReference<short[]> img = images.get(sliceNr);
		if (img != null) {
			short[] data = img.get();
			if (data != null)
				return data[xyz[1] * width + xyz[0]];
		}

		// Not preloaded; I need to find the correct voxel. Do that from the current position:
		long targetVoxel = sliceNr * width * height + xyz[1] * width + xyz[0];
		short voxel = -1;
		try {
			// The stream cannot move backward, so any target at or behind the current position
			// forces a reopen from the start.
			if (is == null || voxelNr >= targetVoxel) {
				// We need a new start
				is = new BufferedInputStream(new FileInputStream(new File(imgFilename)));
				voxelNr = 0;
				currentSlice = -1;
			}

			// skip until the voxel is reached.
			if (targetVoxel > voxelNr) {
				long skipped = is.skip((targetVoxel - voxelNr) * 2);
				if (skipped == -1)
					throw new IOException("attempt to skip " + ((targetVoxel - voxelNr) * 2) + " bytes was not sucessful; starting slice: " + currentSlice
							+ ", target slice: " + sliceNr + ", voxelNr: " + voxelNr);
			}

			voxel = readShort(is);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Voxel " + Arrays.toString(xyz) + " could not be loaded: " + e.getMessage(), e);
		}
		// Leaves the stream one voxel past the target and marks that slice as current. A later
		// loadSlice of a higher slice then first skips to the next slice boundary.
		voxelNr = targetVoxel + 1;
		currentSlice = sliceNr;
		return voxel;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getVoxels()
	 */
	@Override
	public short[][] getVoxels() {
		// Each row is the cached array itself, so writes into the result change what getVoxel and
		// getSlice return while that slice stays cached.
		short[][] voxels = new short[size][];
		for (int i = 0; i < size; i++) {
			try {
				loadSlice(i);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("IOException when (re-)loading slice " + i + " of '" + imgFilename + "': " + e.getMessage(), e);
			}
			voxels[i] = currentData;
		}
		return voxels;
	}

	/*
	 * @see dm.data.volume.DataVolume#gc()
	 */
	@Override
	public void gc() {
	}
}
