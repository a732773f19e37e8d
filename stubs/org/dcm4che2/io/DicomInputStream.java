package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Stand-in for dcm4che2's org.dcm4che2.io.DicomInputStream (dcm4che2 is not served on Maven
 * Central): reads the elements of a DICOM file (optional preamble, file meta group, then the
 * data set in implicit VR little endian, explicit VR little endian or explicit VR big endian,
 * with sequences and encapsulated pixel data). For implicit VR the value representations are
 * taken from ImageJ's DICOM dictionary, the one ImageJ's DICOM reader uses.
 */
public class DicomInputStream extends FilterInputStream {

	private static final int UNDEFINED = -1;
	private static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";

	private static Properties dictionary;

	private long pos = 0;
	private boolean explicitVR = true;
	private boolean bigEndian = false;
	/** still in the file meta group, which is always explicit VR little endian */
	private boolean inMetaGroup = true;
	private String transferSyntax = null;

	public DicomInputStream(File f) throws IOException {
		super(new BufferedInputStream(new FileInputStream(f)));
		in.mark(132);
		byte[] head = new byte[132];
		int n = readFully(head, 0, 132, true);
		if (n == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M') {
			pos = 132;
		} else {
			in.reset();
			pos = 0;
			// no preamble: explicit VR if the bytes after the tag look like a VR
			explicitVR = n >= 6 && Character.isUpperCase(head[4]) && Character.isUpperCase(head[5]);
			inMetaGroup = n >= 2 && head[0] == 2 && head[1] == 0;
		}
	}

	/**
	 * Reads elements into dest.
	 * @param len the number of bytes to read, -1 for all up to the end of the stream
	 */
	public void readDicomObject(DicomObject dest, int len) throws IOException {
		readItem((BasicDicomObject) dest, len, true);
	}

	/** reads elements until len bytes are read, an item delimitation or (top level) the end of stream */
	private void readItem(BasicDicomObject dest, int len, boolean topLevel) throws IOException {
		long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
		while (pos < end) {
			byte[] t = new byte[4];
			int n = readFully(t, 0, 4, topLevel);
			if (n < 4) {
				if (n == 0 && topLevel) return;
				throw new EOFException("element header cut at position " + pos);
			}
			if (inMetaGroup && !((t[0] == 2 && t[1] == 0))) {
				// the data set begins: take on its transfer syntax
				inMetaGroup = false;
				if (transferSyntax != null) {
					explicitVR = !transferSyntax.equals("1.2.840.10008.1.2");
					bigEndian = transferSyntax.equals("1.2.840.10008.1.2.2");
				}
			}
			boolean be = bigEndian && !inMetaGroup;
			int tag = (u16(t, 0, be) << 16) | u16(t, 2, be);
			if (tag == Tag.ItemDelimitationItem) {
				readInt(be);
				return;
			}
			String vr;
			int vlen;
			if ((tag >>> 16) == 0xFFFE) {
				vr = "NONE";
				vlen = readInt(be);
			} else if (explicitVR || inMetaGroup) {
				byte[] v = new byte[2];
				readFully(v, 0, 2, false);
				vr = new String(v, "ISO-8859-1");
				if (LONG_VRS.indexOf(vr) >= 0) {
					readFully(v, 0, 2, false);
					vlen = readInt(be);
				} else {
					readFully(v, 0, 2, false);
					vlen = u16(v, 0, be);
				}
			} else {
				vlen = readInt(be);
				vr = implicitVR(tag);
				if (vlen == UNDEFINED && tag != Tag.PixelData) vr = "SQ";
			}
			DicomElement e;
			if (vr.equals("SQ")) {
				e = new DicomElement(tag, vr, be, vlen, null, readSequence(vlen), null);
			} else if (tag == Tag.PixelData && vlen == UNDEFINED) {
				e = new DicomElement(tag, vr, be, vlen, null, null, readFragments());
			} else {
				byte[] value = new byte[vlen];
				readFully(value, 0, vlen, false);
				e = new DicomElement(tag, vr, be, vlen, value, null, null);
				if (tag == Tag.TransferSyntaxUID) transferSyntax = new String(value, "ISO-8859-1").trim().replace("\0", "");
			}
			dest.add(e);
		}
	}

	private List<DicomObject> readSequence(int len) throws IOException {
		List<DicomObject> items = new ArrayList<DicomObject>();
		long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
		while (pos < end) {
			long offset = pos;
			int tag = readTag();
			int ilen = readInt(bigEndian);
			if (tag == Tag.SequenceDelimitationItem) break;
			if (tag != Tag.Item) throw new IOException(String.format("item expected at position %d, found (%04X,%04X)", offset, tag >>> 16, tag & 0xFFFF));
			BasicDicomObject item = new BasicDicomObject();
			item.setItemOffset(offset);
			readItem(item, ilen, false);
			items.add(item);
		}
		return items;
	}

	private List<byte[]> readFragments() throws IOException {
		List<byte[]> fragments = new ArrayList<byte[]>();
		for (;;) {
			long offset = pos;
			int tag = readTag();
			int flen = readInt(bigEndian);
			if (tag == Tag.SequenceDelimitationItem) return fragments;
			if (tag != Tag.Item) throw new IOException(String.format("fragment expected at position %d, found (%04X,%04X)", offset, tag >>> 16, tag & 0xFFFF));
			byte[] f = new byte[flen];
			readFully(f, 0, flen, false);
			fragments.add(f);
		}
	}

	/** the value representation of the tag in ImageJ's DICOM dictionary, UN if unknown */
	private static String implicitVR(int tag) {
		if ((tag & 0xFFFF) == 0) return "UL"; // group length
		Properties d = dictionary();
		String entry = d == null ? null : d.getProperty(String.format("%08X", tag));
		String vr = entry == null || entry.length() < 2 ? "UN" : entry.substring(0, 2);
		if (vr.equals("OX")) return "OW"; // OB or OW in the dictionary: implicit VR is OW
		return vr.matches("[A-Z][A-Z]") && !vr.equals("DL") ? vr : "UN";
	}

	private static synchronized Properties dictionary() {
		if (dictionary == null) {
			try {
				Class<?> c = Class.forName("ij.plugin.DicomDictionary");
				Constructor<?> con = c.getDeclaredConstructor();
				con.setAccessible(true);
				Method m = c.getDeclaredMethod("getDictionary");
				m.setAccessible(true);
				dictionary = (Properties) m.invoke(con.newInstance());
			} catch (Exception e) {
				throw new IllegalStateException("ImageJ's DICOM dictionary is not available", e);
			}
		}
		return dictionary;
	}

	private int readTag() throws IOException {
		byte[] t = new byte[4];
		readFully(t, 0, 4, false);
		return (u16(t, 0, bigEndian) << 16) | u16(t, 2, bigEndian);
	}

	private int readInt(boolean be) throws IOException {
		byte[] b = new byte[4];
		readFully(b, 0, 4, false);
		return be ? (u16(b, 0, true) << 16) | u16(b, 2, true) : (u16(b, 2, false) << 16) | u16(b, 0, false);
	}

	private static int u16(byte[] b, int off, boolean be) {
		return be ? ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF) : ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF);
	}

	/** reads len bytes; at the end of the stream returns the number read if eofOK, else throws */
	private int readFully(byte[] b, int off, int len, boolean eofOK) throws IOException {
		int n = 0;
		while (n < len) {
			int r = in.read(b, off + n, len - n);
			if (r < 0) {
				if (eofOK) break;
				throw new EOFException("stream ends at position " + (pos + n) + ", " + (len - n) + " bytes missing");
			}
			n += r;
		}
		pos += n;
		return n;
	}
}
