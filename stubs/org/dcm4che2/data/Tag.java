package org.dcm4che2.data;

/**
 * Stand-in for dcm4che2's org.dcm4che2.data.Tag (dcm4che2 is not served on Maven Central):
 * the tag numbers that the callers and the stand-in reader use.
 */
public class Tag {

	public static final int TransferSyntaxUID = 0x00020010;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;
}
