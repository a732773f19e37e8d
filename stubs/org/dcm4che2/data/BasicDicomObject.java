package org.dcm4che2.data;

import ij.util.DicomTools;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stand-in for dcm4che2's org.dcm4che2.data.BasicDicomObject (dcm4che2 is not served on Maven
 * Central): a DICOM data set filled by {@link org.dcm4che2.io.DicomInputStream}; the names of the
 * tags come from ImageJ's DICOM dictionary.
 */
public class BasicDicomObject implements DicomObject {

	/** elements by tag, in unsigned tag order as in the stream */
	private final TreeMap<Integer, DicomElement> elements = new TreeMap<Integer, DicomElement>(
			new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return Long.compare(a & 0xFFFFFFFFL, b & 0xFFFFFFFFL);
				}
			});
	private long itemOffset = -1;

	public BasicDicomObject() {
	}

	/** called by the reader */
	public void add(DicomElement e) {
		elements.put(e.tag(), e);
	}

	/** called by the reader */
	public void setItemOffset(long offset) {
		itemOffset = offset;
	}

	public int size() {
		return elements.size();
	}

	public Iterator<DicomElement> iterator() {
		return elements.values().iterator();
	}

	public byte[] getBytes(int tag) {
		DicomElement e = elements.get(tag);
		return e == null ? null : e.getBytes();
	}

	public String nameOf(int tag) {
		String name = DicomTools.getTagName(String.format("%04X,%04X", tag >>> 16, tag & 0xFFFF));
		return name == null ? "?" : name;
	}

	public long getItemOffset() {
		return itemOffset;
	}

	public int toStringBuffer(StringBuffer sb, DicomObjectToStringParam param) {
		if (param == null) param = DicomObjectToStringParam.getDefaultParam();
		int lines = 0;
		for (Iterator<DicomElement> it = iterator(); it.hasNext();) {
			DicomElement e = it.next();
			if (++lines >= param.numLines) {
				sb.append("...").append(param.lineSeparator);
				break;
			}
			int maxLen = sb.length() + param.lineLength;
			sb.append(param.indent);
			e.toStringBuffer(sb, param.valueLength);
			if (param.name) sb.append(" ").append(nameOf(e.tag()));
			if (sb.length() > maxLen) sb.setLength(maxLen);
			sb.append(param.lineSeparator);
			for (int i = 0; e.hasDicomObjects() && i < e.countItems() && lines < param.numLines; i++) {
				if (i >= param.numItems) {
					sb.append(param.indent).append(">...").append(param.lineSeparator);
					break;
				}
				sb.append(param.indent).append(">ITEM #").append(i + 1).append(param.lineSeparator);
				lines++;
				lines += e.getDicomObject(i).toStringBuffer(sb, new DicomObjectToStringParam(param.name,
						param.valueLength, param.numItems, param.lineLength, param.numLines - lines,
						param.indent + '>', param.lineSeparator));
			}
		}
		return lines;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb, null);
		return sb.toString();
	}
}
