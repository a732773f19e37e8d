package org.dcm4che2.data;

import java.util.List;

/**
 * Stand-in for dcm4che2's org.dcm4che2.data.DicomElement (dcm4che2 is not served on Maven Central):
 * one element of a DICOM data set: tag, value representation and either the raw value,
 * the items of a sequence or the fragments of encapsulated pixel data.
 */
public class DicomElement {

	private static final String TEXT_VRS = "AE AS CS DA DS DT IS LO LT PN SH ST TM UC UI UR UT";

	private final int tag;
	private final String vr;
	private final boolean bigEndian;
	private final int length;
	private final byte[] value;
	private final List<DicomObject> items;
	private final List<byte[]> fragments;

	/** value read from the stream: exactly one of value, items, fragments is not null */
	public DicomElement(int tag, String vr, boolean bigEndian, int length, byte[] value,
			List<DicomObject> items, List<byte[]> fragments) {
		this.tag = tag;
		this.vr = vr;
		this.bigEndian = bigEndian;
		this.length = length;
		this.value = value;
		this.items = items;
		this.fragments = fragments;
	}

	public int tag() {
		return tag;
	}

	byte[] getBytes() {
		return value;
	}

	public boolean hasDicomObjects() {
		return items != null;
	}

	/** @return the number of items or fragments, -1 for a plain value */
	public int countItems() {
		if (items != null) return items.size();
		if (fragments != null) return fragments.size();
		return -1;
	}

	public DicomObject getDicomObject() {
		return items == null || items.isEmpty() ? null : items.get(0);
	}

	public DicomObject getDicomObject(int index) {
		return items.get(index);
	}

	public byte[] getFragment(int index) {
		return fragments.get(index);
	}

	/** Writes "(gggg,eeee) VR #length [value]", the value cut after maxValLen characters. */
	public StringBuffer toStringBuffer(StringBuffer sb, int maxValLen) {
		sb.append(String.format("(%04X,%04X) ", tag >>> 16, tag & 0xFFFF));
		sb.append(vr).append(" #").append(length).append(" [");
		if (items != null) {
			sb.append(items.size()).append(items.size() == 1 ? " item" : " items");
		} else if (fragments != null) {
			sb.append(fragments.size()).append(fragments.size() == 1 ? " fragment" : " fragments");
		} else {
			String s = promptValue();
			if (s.length() > maxValLen) s = s.substring(0, maxValLen) + "...";
			sb.append(s);
		}
		return sb.append("]");
	}

	public String toString() {
		return toStringBuffer(new StringBuffer(), 64).toString();
	}

	private String promptValue() {
		if (TEXT_VRS.indexOf(vr) >= 0) {
			String s = new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
			int end = s.length();
			while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) end--;
			return s.substring(0, end);
		}
		int width = vr.equals("US") || vr.equals("SS") || vr.equals("OW") ? 2
				: vr.equals("UL") || vr.equals("SL") || vr.equals("FL") || vr.equals("OF") || vr.equals("AT") ? 4
				: vr.equals("FD") || vr.equals("OD") ? 8 : 1;
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off + width <= value.length && sb.length() <= 1024; off += width) {
			long v = unsigned(off, width);
			if (sb.length() > 0) sb.append('\\');
			if (vr.equals("US") || vr.equals("UL")) sb.append(v);
			else if (vr.equals("SS")) sb.append((short) v);
			else if (vr.equals("SL")) sb.append((int) v);
			else if (vr.equals("FL") || vr.equals("OF")) sb.append(Float.intBitsToFloat((int) v));
			else if (vr.equals("FD") || vr.equals("OD")) sb.append(Double.longBitsToDouble(v));
			else if (vr.equals("AT")) sb.append(String.format("(%04X,%04X)", unsigned(off, 2), unsigned(off + 2, 2)));
			else sb.append(String.format(width == 2 ? "%04X" : "%02X", v));
		}
		return sb.toString();
	}

	/** the unsigned number of width bytes at off, in the byte order of the stream */
	private long unsigned(int off, int width) {
		long v = 0;
		for (int i = 0; i < width; i++) {
			v = (v << 8) | (value[off + (bigEndian ? i : width - 1 - i)] & 0xFF);
		}
		return v;
	}
}
