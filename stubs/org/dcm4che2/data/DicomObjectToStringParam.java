package org.dcm4che2.data;

/**
 * Stand-in for dcm4che2's org.dcm4che2.data.DicomObjectToStringParam (dcm4che2 is not served on
 * Maven Central): how a DICOM object is written as text.
 */
public class DicomObjectToStringParam {

	private static final DicomObjectToStringParam DEFAULT = new DicomObjectToStringParam(
			true, 64, 10, 78, 50, "", System.getProperty("line.separator", "\n"));

	/** append the name of the element */
	public final boolean name;
	/** at most this many characters of a value */
	public final int valueLength;
	/** at most this many items of a sequence */
	public final int numItems;
	/** at most this many characters a line */
	public final int lineLength;
	/** at most this many lines */
	public final int numLines;
	public final String indent;
	public final String lineSeparator;

	public DicomObjectToStringParam(boolean name, int valueLength, int numItems,
			int lineLength, int numLines, String indent, String lineSeparator) {
		this.name = name;
		this.valueLength = valueLength;
		this.numItems = numItems;
		this.lineLength = lineLength;
		this.numLines = numLines;
		this.indent = indent;
		this.lineSeparator = lineSeparator;
	}

	public static DicomObjectToStringParam getDefaultParam() {
		return DEFAULT;
	}
}
