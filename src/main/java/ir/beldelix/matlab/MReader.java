package ir.beldelix.matlab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/*
 * This class is a MatlabReader for polygon data stored in Matlab 5.0 files.
 */

public class MReader {

	/*
	 * String with given filepath.
	 */
	private String strFilePath = "";
	/*
	 * A MatPolygon with all readed variables.
	 */
	private MatPolygon matlabPolygon = null;
	/*
	 * Constant values of the MAT-file format.
	 */
	private static final int miINT8 = 1; // 8 bit, signed
	private static final int miUINT8 = 2; // 8 bit, unsigned
	private static final int miUINT16 = 4; // 16 bit, unsigned
	private static final int miINT32 = 5; // 32 bit, signed
	private static final int miUINT32 = 6; // 32 bit, unsigned
	private static final int miDOUBLE = 9; // IEEE 754 double format
	private static final int miMATRIX = 14; // MATLAB array
	private static final int miCOMPRESSED = 15; // compressed Data

	// array types
	private static final int mxDOUBLE_CLASS = 6;

	/**
	 * Creates a new Reader for a Matlab file.
	 * 
	 * @param _filePath The path of the given Matlabfile.
	 */
	private MReader(String _filePath) {
		this.strFilePath = _filePath;
	}

	/**
	 * This method reads the matlab file and returns the MatPolygon.
	 * 
	 * @return A MatPolygon with all importand Matlab file elements in.
	 * @throws MReaderException So long the file is no valid mat file.
	 */
	private MatPolygon getMatPolygon() throws MReaderException {
		try {
			FileChannel fc = new RandomAccessFile(new File(strFilePath), "r").getChannel();
			// The whole file is mapped from offset 0. The mapped buffer starts big-endian, and
			// analyzeHeader switches it to little-endian only when the file is marked that way.
			ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int) fc.size());
			// read file header (header description)
			matlabPolygon = analyzeHeader(bb);
			// parse elements
			while (bb.remaining() > 0) {
				// Each call consumes exactly one top-level element, its tag plus its declared
				// length, so the position always lands on the next tag.
				analyzeElement(bb);
			}
			fc.close();
			matlabPolygon.finish();
			return matlabPolygon;
		} catch (IOException e) {
			throw new MReaderException("Error on reading file: " + strFilePath);
		}
	}

	/**
	 * This method analyzes the element header and parses the element content.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @throws MReaderException if the matlabfile didn t contains a array at this position
	 */
	private void analyzeElement(ByteBuffer bb) throws MReaderException {
		TagField tf = new TagField(bb);
		// The length is checked before allocating, so a negative or oversized length from a
		// corrupt tag is rejected instead of being allocated or read past the end.
		checkLength(bb, tf.iElemLength, 1);
		byte[] bElement = new byte[tf.iElemLength];
		// The element is copied into its own buffer, so padding left unread inside it cannot shift
		// the outer position.
		bb.get(bElement);
		if (tf.isCompressed)
			bElement = unzipElement(bElement).toByteArray();
		ByteBuffer bbElement = ByteBuffer.wrap(bElement);
		// ByteBuffer.wrap always starts big-endian. The element must inherit the file's order, or
		// every value in a little-endian file is misread.
		bbElement.order(bb.order());
		if (tf.isCompressed)
			tf = new TagField(bbElement);
		if (tf.iDataType != miMATRIX)
			throw new MReaderException("Unimplemented data type: " + tf.iDataType);
		analyzeMatrix(bbElement);
	}

	/**
	 * This method reads a matrix element and stores its data as box_coord or obj_contour.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @throws MReaderException if the matrix has an unsupported class, type or name
	 */
	private void analyzeMatrix(ByteBuffer bb) throws MReaderException {
		// get class and flag information
		int iArrayClass = analyzeArrayClass(bb);
		// Only double arrays are accepted, though the data itself may still be stored as miDOUBLE,
		// miUINT16 or miUINT8.
		if (iArrayClass != mxDOUBLE_CLASS)
			throw new MReaderException("Array class not implemented: " + iArrayClass);
		// get dimension
		int[] iArrayDim = analyzeArrayDim(bb);
		// get array name
		String strName = getArrayName(bb);
		// check for box_coord dimension
		if (strName.equals("box_coord"))
			if (iArrayDim[0] != 1)
				throw new MReaderException("box_coord dimension to big.");

		// The position is now on the data tag, because flags, dimensions and name were consumed in
		// the order the file stores them.
		TagField tf = new TagField(bb);

		switch (tf.iDataType) {
		case miDOUBLE:
			if (strName.equals("obj_contour")) {
				// Columns are points here, so at least three columns are required.
				if (iArrayDim[1] <= 2)
					throw new MReaderException(
							"Polygon not valid, not enough points");
				// The product is taken as long so large dimensions cannot overflow int; 65536 x
				// 65536 would wrap to 0 in int arithmetic.
				checkLength(bb, (long) iArrayDim[0] * iArrayDim[1], 8);
				double[][] cellData = new double[iArrayDim[0]][iArrayDim[1]];
				// The data is column-major: the row index changes fastest, so a 2x3 matrix is read
				// as (0,0),(1,0),(0,1),(1,1),(0,2),(1,2).
				for (int col = 0; col < cellData[0].length; col++) {
					for (int row = 0; row < cellData.length; row++) {
						cellData[row][col] = bb.getDouble();
					}
				}
				matlabPolygon.obj_contour = cellData;
			} else
				throw new MReaderException("miDOUBLE and not obj_contour, invalid format");
			break;
		case miUINT16:
			if (strName.equals("box_coord")) {
				// box_coord was checked above to have one row, so the column count is the value
				// count.
				checkLength(bb, iArrayDim[1], 2);
				double[] cellData = new double[iArrayDim[1]];
				for (int col = 0; col < cellData.length; col++) {
					cellData[col] = bb.getShort();
				}
				matlabPolygon.box_coord = cellData;
			} else
				throw new MReaderException("miUINT16 and not box_coord, invalid format");
			break;
		case miUINT8:
			if (strName.equals("box_coord")) {
				checkLength(bb, iArrayDim[1], 1);
				double[] cellData = new double[iArrayDim[1]];
				for (int col = 0; col < cellData.length; col++) {
					// Java bytes are signed, so the loop below maps negatives back to 0..255; for
					// example -56 becomes 200.
					cellData[col] = bb.get();
				}
				// parse byte to int 128-256 negativ int to int 0-128
				for (int i = 0; i < cellData.length; i++) 
					if (cellData[i] < 0)
						cellData[i] = 256+cellData[i];
				matlabPolygon.box_coord = cellData;
			} else
				throw new MReaderException("miUINT8 and not box_coord, invalid format");
			break;
		default:
			throw new MReaderException("Data type not implemented: " + tf.iDataType);
		}
	}

	/**
	 * This method reads the array name and checks for typ and length if it is right.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @return a String with the current Array name
	 * @throws MReaderException if there are no array name or the format of the field isn t valid.
	 */
	private String getArrayName(ByteBuffer bb) throws MReaderException {
		TagField tf = new TagField(bb);
		if (tf.iDataType != miINT8)
			throw new MReaderException("Got type " + tf.iDataType + ", expected " + miINT8);
		int nrChars = tf.iElemLength;
		checkLength(bb, nrChars, 1);
		byte[] bName = new byte[nrChars];
		for (int i = 0; i < nrChars; i++) {
			bName[i] = bb.get();
		}
		// The name data is padded to a multiple of 8 bytes: 9 chars skip 7, 11 chars skip 5, and
		// 16 chars skip none.
		int padding = 8 - (nrChars % 8);
		if (padding != 8)
			bb.position(bb.position() + padding);
		// The name is decoded with the platform default charset.
		String result = new String(bName);
		return result;
	}

	/**
	 * This method reads the array dimension and checks if there only two dimension for every
	 * array. If there has every array only two dimensions than this is a little routiner, but if
	 * are more dimensions there must added some things which control every dimension. This method
	 * controls the datatype and the length of the dimension record.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @return an array with all dimension information in 32-bit Integer values
	 * @throws MReaderException if there not an semantic value for dimension.
	 */
	private int[] analyzeArrayDim(ByteBuffer bb) throws MReaderException {
		TagField tf = new TagField(bb);
		if (tf.iDataType != miINT32)
			throw new MReaderException("Got type " + tf.iDataType + ", expected " + miINT32);
		// Each dimension is a 4-byte int, so two dimensions fill exactly 8 bytes and no padding
		// follows.
		int nrDims = tf.iElemLength / 4;
		if (nrDims != 2)
			throw new MReaderException("Only two dimensional matrices supported");
		int[] result = new int[nrDims];
		for (int i = 0; i < nrDims; i++) {
			result[i] = bb.getInt();
			if (result[i] < 0)
				throw new MReaderException("Invalid array dimension: " + result[i]);
		}
		if (nrDims != 2)
			throw new MReaderException("Please add padding and remove this exception");
		return result;
	}

	/**
	 * This method analyze the array class information and compares if the class information is
	 * for every array equal. Furthermore it controls the length of the information. Because every
	 * value need special handling in this case there are only implemented the type "double matrix"
	 * which is stored in the field 'box_coord' and 'obj_contour' in the matlab file.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @return an Integer with the matlab matrix class
	 * @throws MReaderException if there was an class information in the matlab which isn t
	 *           implemented or if the were an internal error which makes the arraylength invalid.
	 */
	private int analyzeArrayClass(ByteBuffer bb) throws MReaderException {
		TagField tf = new TagField(bb);
		if (tf.iDataType != miUINT32)
			throw new MReaderException("Got type " + tf.iDataType + ", expected " + miUINT32);
		if (tf.iElemLength != 8)
			throw new MReaderException("Array flags subelement length invalid");
		int iInfo = bb.getInt();
		// The low byte is the class. Only bits 9 to 15 are tested as flags, and any set bit there
		// rejects the array.
		int iClass = iInfo & 0x000000ff;
		int iFlags = (iInfo & 0x0000ff00) >> 9;
		if (iFlags != 0)
			throw new MReaderException("Flags not supported: " + iFlags);
		else
			bb.position(bb.position() + 4);
		return iClass;
	}

	/**
	 * Decompress this with Inflater.
	 * 
	 * @param bElement the compressed element data
	 * @return the decompressed bytes
	 * @throws MReaderException if the data cannot be decompressed
	 */
	private ByteArrayOutputStream unzipElement(byte[] bElement)
			throws MReaderException {
		Inflater unzip = new Inflater();
		unzip.setInput(bElement);
		ByteArrayOutputStream unzipResult = new ByteArrayOutputStream();
		// Output is produced in 128-byte chunks until the stream reports that it is finished.
		byte[] bUncompressed = new byte[128];
		int read = 0;
		try {
			while (!unzip.finished()) {
				read = unzip.inflate(bUncompressed);
				// A zero-byte result while input or a dictionary is needed means the stream cannot
				// make progress; without this check the loop would spin forever.
				if (read == 0 && (unzip.needsInput() || unzip.needsDictionary()))
					throw new MReaderException("Error on decompressing");
				unzipResult.write(bUncompressed, 0, read);
			}
		} catch (DataFormatException e) {
			throw new MReaderException("Error on decompressing");
		}
		unzip.end();
		return unzipResult;
	}

	/**
	 * This method analyze the starter header of every matlab file and checks if it is a matlab 5.0
	 * file.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @return MatPolygon which is the current matlab representation of the object
	 * @throws MReaderException if the header or a part of the header isn t valid.
	 */
	private MatPolygon analyzeHeader(ByteBuffer bb) throws MReaderException {
		// TODO "2D Polygon Matrices only work with the matlab version 5.0."
		byte[] bDescription = new byte[116];
		// The header is 128 bytes: 116 of text, 8 of subsystem offset, 2 of version and 2 of
		// endian indicator.
		bb.get(bDescription);
		String strDescription = new String(bDescription).trim();
		if (!strDescription.matches("MATLAB 5.0 MAT-file.*"))
			throw new MReaderException("No valid Matlab5 file.");
		MatPolygon matPolygon = new MatPolygon();
		matPolygon.strDescription = strDescription;
		byte[] bSubsystem = new byte[8];
		bb.get(bSubsystem);
		// trim() removes spaces and NUL bytes, so any other character in the offset rejects the
		// file.
		String strSubsystem = new String(bSubsystem).trim();
		if (strSubsystem.length() != 0)
			throw new MReaderException("Subsystem exist. Not yet implemented.");
		// skip two bytes
		bb.position(bb.position() + 2);
		// handle Endian of Matlab file
		byte[] bEndian = new byte[2];
		// 'IM' in file order means the writer was little-endian; any other value leaves the buffer
		// big-endian.
		bb.get(bEndian);
		// if big endian .mi otherwise little endian .im
		if (bEndian[0] == (byte) 'I' && bEndian[1] == (byte) 'M')
			bb.order(ByteOrder.LITTLE_ENDIAN);
		return matPolygon;
	}

	/**
	 * Checks that the given number of values of the given size is available in the buffer.
	 * 
	 * @param bb the current position of the ByteBuffer
	 * @param count the number of values to read
	 * @param size the size of one value in bytes
	 * @throws MReaderException if the count is negative or exceeds the remaining data
	 */
	private static void checkLength(ByteBuffer bb, long count, int size) throws MReaderException {
		// Dividing remaining by size, instead of multiplying count by size, avoids overflow; for
		// example 10 remaining bytes allow one 8-byte value.
		if (count < 0 || count > bb.remaining() / size)
			throw new MReaderException("Element length exceeds available data: " + count);
	}

	/**
	 * Access method for the MReader with all possible Exceptions.
	 * 
	 * @param strFile is the String to an existing file at which the MReader should work.
	 * @return a MatPolygon with all read values from a Matlab file.
	 * @throws MReaderException if the given file isn t valid or the file is corrupted.
	 */
	public static MatPolygon readMatPolygon(String strFile) throws MReaderException {
		// Each call uses a fresh reader, so no state carries over between files.
		return new MReader(strFile).getMatPolygon();
	}

	/**
	 * This class handles the Matlab 5.0 TagField. One of the most basic unit at reading Matlab
	 * files is the element. Every element begins with a 8 Byte TagField and is a container for
	 * other Matlabfile parts like matrix or miINT8. The datatyp and the length of the content can
	 * be read from the tag. If the length of the tag is less or equal 4 byte than we have an 4 byte
	 * short tag otherwise we have an 8 byte normal tag.
	 */
	private class TagField {

		private int iDataType;
		private int iElemLength;
		private boolean isCompressed = false;

		/**
		 * Sets the Tag part iDataType after reading the next 4 Byte. If the iDataType is greater
		 * than 20 we have a short tag and set iDataType and length from these 4 Byte as two 2 Byte
		 * values, otherwise we have a normal tag and set the iElemLength after we read another
		 * 4 Byte.
		 * 
		 * @param bb the byteBuffer at its current position
		 */
		public TagField(ByteBuffer bb) {
			iDataType = bb.getInt(); // Reads 4 Byte
			// In a short tag the nonzero length sits in the upper 16 bits of the int in either
			// byte order, which pushes the value above 20; the tag is then reread as two shorts.
			if (iDataType > 20) {
				// short tag: type and length share the first 4 bytes
				bb.position(bb.position() - 4);
				if (bb.order() == ByteOrder.BIG_ENDIAN) {
					iElemLength = bb.getShort(); // Reads 2 Byte
					iDataType = bb.getShort(); // Reads another 2 Byte
				} else {
					iDataType = bb.getShort(); // Reads 2 Byte
					iElemLength = bb.getShort(); // Reads another 2 Byte
				}
			} else {
				iElemLength = bb.getInt(); // Reads another 4 Byte
				// Only the flag is set here; the caller inflates the payload and reads the inner
				// tag.
				if (iDataType == miCOMPRESSED)
					isCompressed = true;
			}
		}
	}
}
