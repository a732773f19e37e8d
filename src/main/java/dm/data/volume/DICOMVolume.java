/*
 * Presents a directory of DICOM files as one 3D volume, with each file one z slice in the order
 * FilenameComparator gives. A single ImageJ DICOM reader is shared by all methods and reopened for
 * each slice read, so spacing and offset reflect whichever file was opened last. Width and height
 * come from the first file only, and the depth is the file count. Voxels are read from disk one at
 * a time until getVoxels caches every slice, and gc drops that cache again.
 */
package dm.data.volume;

import dm.data.DataObject;
import dm.util.FilenameComparator;

import ij.measure.Calibration;
import ij.plugin.DICOM;

import ir.beldelix.FileInfo;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

public class DICOMVolume implements DataVolume {

	/**
	 * Always returns false, so a volume never counts as equal to any object, itself included.
	 */
	@Override
	public boolean equal(DataObject d) {
		return false;
	}
	private static final long serialVersionUID = -3885943776517820727L;
	private String key = null;
	private int classNr = 0;
	@SuppressWarnings("unused")
	String classAlias = null;
	@SuppressWarnings("unused")  // Possibility to set weights
	private double weight = 1.0;
	private String filename;
	/**
	 * Each open call replaces the reader's image and calibration, so the last opened file decides
	 * what getSpacing and getOffset return.
	 */
	private DICOM dicom = new DICOM();
	private File[] files;
	private int size, width, height;
	// all slices, filled lazily by getVoxels()
	private short[][] voxels = null;

	
	/**
	 * The path must name a non-empty directory, and every file in it is treated as a slice.
	 */
	public DICOMVolume(String filename) throws IOException {

		this.filename = filename;
		files = (new File(this.filename)).listFiles();

		if (files == null || files.length == 0) {
			if (new File(filename).isDirectory())
				throw new IllegalArgumentException("Directory '" + filename + "' is empty");
			else
				throw new IllegalArgumentException("'" + filename + "' is no directory");
		}
		Arrays.sort(files, new FilenameComparator());

		// A width of 0 after opening is taken as a failed read.
		dicom.open(files[0].getAbsolutePath());
		if (dicom.getWidth() == 0)
			throw new IOException("error opening file " + FileInfo.getInfo(files[0]));
		width = dicom.getWidth();
		height = dicom.getHeight();
		size = files.length;
		// The reader now holds file 0; this runs after the field initializer that sets -1.
		currentSlice = 0;
		dicom.getProperty("UISeries Instance UID");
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
		return "DICOM Volume: dim = " + Arrays.toString(getDimension()) + "\n              spacing = "
				+ Arrays.toString(getSpacing()) + "\n              offset = " + Arrays.toString(getOffset())
				+ "\n    File: " + filename + "\n    class: " + classNr;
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
	 * @see dm.data.volume.DataVolume#getDimension()
	 */
	@Override
	public int[] getDimension() {
		// Order is x, y, z; for example 40 files of 512 by 512 give [512, 512, 40].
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
		Calibration cal = dicom.getCalibration();
		return new double[] { cal.xOrigin, cal.yOrigin, cal.zOrigin };
	}

	/**
	 * Updated by the constructor and getSlice only; getVoxel and getVoxels reopen files without
	 * changing it.
	 */
	private int currentSlice = -1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getSlice(int)
	 */
	@Override
	public java.awt.Image getSlice(int i) throws NoSuchElementException {
		// Valid indexes run from 0 to size - 1; for 40 files that is 0 to 39.
		if (i < 0 || i > size - 1)
			throw new NoSuchElementException("Slice number must be in [0," + (size - 1) + "]");
		dicom.open(files[i].getAbsolutePath());
		if (dicom.getWidth() == 0)
			throw new NoSuchElementException("DICOM file " + files[i] + " seems to be empty");
		currentSlice = i;
		return dicom.getImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getSpacing()
	 */
	@Override
	public double[] getSpacing() {
		Calibration cal = dicom.getCalibration();
		return new double[] { cal.pixelWidth, cal.pixelHeight, cal.pixelDepth };

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getVoxel(int[])
	 */
	@Override
	public short getVoxel(int[] xyz) {
		// Coordinates are x, y, z and are not range-checked here, so bad values raise array index
		// errors.
		if (xyz.length != 3)
			throw new IllegalArgumentException("This voxel must be of length ");
		// shortcut -- use the voxels loaded by getVoxels()
		if (voxels != null)
			return voxels[xyz[2]][xyz[1] * width + xyz[0]];
		dicom.open(files[xyz[2]].getAbsolutePath());
		if (dicom.getWidth() == 0)
			throw new NoSuchElementException("DICOM file " + files[xyz[2]] + " seems to be empty");
		// The float pixel value is narrowed to short.
		return (short) dicom.getProcessor().getPixelValue(xyz[0], xyz[1]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dm.data.volume.DataVolume#getVoxels()
	 */
	@Override
	public short[][] getVoxels() {
		// The cast below requires 16-bit pixel arrays and throws ClassCastException otherwise.
		if (voxels == null) {
			voxels = new short[size][];
			for (int i = 0; i < files.length; i++) {
				dicom.open(files[i].getAbsolutePath());
				if (dicom.getWidth() == 0)
					throw new NoSuchElementException("DICOM file " + files[i] + " seems to be empty");
				voxels[i] = (short[]) dicom.getProcessor().getPixels();
			}
		}
		return voxels;
	}

	/*
	 * @see
	 * dm.data.volume.DataVolume#gc()
	 */
	@Override
	public void gc() {
		// After this, getVoxel reads from disk again and the next getVoxels call reloads every
		// slice.
		voxels = null;
	}

}
