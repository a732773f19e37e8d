package org.dcm4che2.data;

import java.util.Iterator;

/**
 * Stand-in for dcm4che2's org.dcm4che2.data.DicomObject (dcm4che2 is not served on Maven Central):
 * a DICOM data set, i.e. its elements ordered by tag.
 */
public interface DicomObject {

	/** @return the number of elements */
	int size();

	/** @return the elements in ascending tag order */
	Iterator<DicomElement> iterator();

	/** @return the raw value of the element with the given tag, or null if there is none */
	byte[] getBytes(int tag);

	/** @return the dictionary name of the tag */
	String nameOf(int tag);

	/** @return the position of this item in the stream it was read from, or -1 */
	long getItemOffset();

	/**
	 * Writes the elements as text into sb.
	 * @return the number of lines written
	 */
	int toStringBuffer(StringBuffer sb, DicomObjectToStringParam param);
}
