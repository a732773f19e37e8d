/*
 * Parses DICOM files with dcm4che2 and exposes the raw PixelData bytes. An instance parses once in
 * its constructor; the static getPixels parses again on each call. toStringBuffer renders an
 * object's elements as indented text lines. For elements with items it delegates to
 * itemsToStringBuffer for nested objects or fragsToStringBuffer for encapsulated fragments, and
 * all of them share one line budget passed down as numLines minus lines already used. main reads
 * one file, prints its elements, and then prints that formatted dump.
 */
package experiments.mt.io;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

public class DicomGetter {

	
	private String filename;
	private DicomObject dcmObject;
	
	
	public DicomGetter(String filename) throws IOException {
		this.filename = filename;
		
		DicomObject dcmObj = new BasicDicomObject();
		DicomInputStream din = null;
		din = new DicomInputStream(new File(filename));
		// A length of -1 reads elements until the end of the stream.
		din.readDicomObject(dcmObj, -1);
		dcmObject = dcmObj;
	}
	
	
	public byte[] getPixels() {
		// The bytes come from the object parsed in the constructor; the file is not read again.
		return dcmObject.getBytes(Tag.PixelData);
	}
	
	public DicomObject getDicomObject() {
		return dcmObject;
	}
	
	public String getFilename() {
		return filename;
	}
	
	
	/**
	 * @return the dimensions
	 */
	public int[] getDimension() {
		return new int[0];
	}




	/**
	 * @return a raw byte array containing the pixeldata from a 
	 * dicom file.
	 * @throws IOException 
	 */
	public static byte [] getPixels(String filename) throws IOException {
		// The whole file is parsed again on every call.
		DicomObject dcmObj = new BasicDicomObject();
		DicomInputStream din = null;
		din = new DicomInputStream(new File(filename));
		din.readDicomObject(dcmObj, -1);
		
		System.out.println("outputting a byte array of size "+dcmObj.getBytes(Tag.PixelData).length);
		return dcmObj.getBytes(Tag.PixelData);
	}

	
	/**
	 * Writes the elements of a DICOM object into a string buffer,
	 * descending into nested items and fragments.
	 * @return the number of lines written
	 */
	public static int toStringBuffer(DicomObject dcmObj, StringBuffer sb, DicomObjectToStringParam param)
    {
		// param may be null and then falls back to the library default; sb may not.
		if (sb == null)
			throw new NullPointerException();

		if (param == null)
			param = DicomObjectToStringParam.getDefaultParam();

		int lines = 0;
		for (Iterator<DicomElement> it = dcmObj.iterator();
				lines < param.numLines && it.hasNext();) {
			DicomElement e = (DicomElement)it.next();
			// The last line of the budget becomes "..." instead of an element. With numLines 3,
			// two elements are printed and the third line is "...".
			if (++lines == param.numLines) {
				sb.append("...")
				.append(param.lineSeparator);
				break;
			}
			// The limit is taken before the indent is appended, so indent, element text and name
			// together are cut to lineLength characters.
			int maxLen = sb.length() + param.lineLength;
			sb.append(param.indent);
			e.toStringBuffer(sb, param.valueLength);
			if (param.name) {
				sb.append(" ");
				sb.append(dcmObj.nameOf(e.tag()));
			}
			if (sb.length() > maxLen)
				sb.setLength(maxLen);
			sb.append(param.lineSeparator);
			if (e.countItems() > 0) {
				// The child gets the remaining budget and one more '>' of indent, so the count of
				// '>' shows nesting depth.
				DicomObjectToStringParam childParam = new DicomObjectToStringParam(
						param.name, param.valueLength, param.numItems,
						param.lineLength, param.numLines - lines,
						param.indent + '>', param.lineSeparator);
				// Adding the child's line count shrinks the parent's remaining budget.
				lines += e.hasDicomObjects()
				? itemsToStringBuffer(e, sb, childParam)
						: fragsToStringBuffer(e, sb, childParam);
			}
		}
		return lines;
    }
	private static int fragsToStringBuffer(DicomElement e, StringBuffer sb, DicomObjectToStringParam param)
    {
		int lines = 0;
		for (int i = 0, n = e.countItems(); i < n; ++i) {
			// With >= the budget counts the "..." line itself; with numLines 1 only "..." is
			// written.
			if (++lines >= param.numLines) {
				sb.append("...")
				.append(param.lineSeparator);
				break;
			}
			sb.append(param.indent);
			sb.append("ITEM #");
			sb.append(i+1);
			// Items beyond numItems are cut off: "ITEM #n" is followed by "...", and the loop
			// stops.
			if (i >= param.numItems) {
				sb.append("...")
				.append(param.lineSeparator);
				break;
			}
			sb.append(" [");
			// The fragment length is rounded up to even, for example 5 to 6 while 6 stays 6.
			sb.append((e.getFragment(i).length + 1) & ~1);
			sb.append(" bytes]");
			sb.append(param.lineSeparator);
		}
		return lines;
    }
	private static int itemsToStringBuffer(DicomElement e, StringBuffer sb, DicomObjectToStringParam param)
    {
		int lines = 0;
		for (int i = 0, n = e.countItems(); i < n && lines < param.numLines; ++i) {
			if (++lines == param.numLines) {
				sb.append("...")
				.append(param.lineSeparator);
				break;
			}
			DicomObject item = e.getDicomObject(i);
			long off = item.getItemOffset();
			sb.append(param.indent);
			sb.append("ITEM #");
			sb.append(i+1);
			if (i >= param.numItems) {
				sb.append("...")
				.append(param.lineSeparator);
				break;
			}
			// An offset of -1 means none is known, so it is left out.
			if (off != -1) {
				sb.append(" @").append(off);
			}
			sb.append(":");
			sb.append(param.lineSeparator);

			DicomObjectToStringParam childParam = new DicomObjectToStringParam(
					param.name, param.valueLength, param.numItems,
					param.lineLength, param.numLines - lines,
					param.indent, param.lineSeparator);
			// The nested object formats itself with the library's own toStringBuffer, not this
			// class's static method.
			lines += item.toStringBuffer(sb, childParam);
		}
		return lines;
    }
	
	
	public static void main(String[] args) {
		
		DicomObject dcmObj = new BasicDicomObject();
		DicomInputStream din = null;
		try {
			din = new DicomInputStream(new File("P:/nfs/infdbs/WissProj/Theseus/Data/medico/36er/92000EI0E2/1.3.12.2.1107.5.1.4.54568.30000007112613241132800000001/1.3.12.2.1107.5.1.4.54568.30000007112613241132800000003.dcm"));
			
			din.readDicomObject(dcmObj, -1);
			System.out.println("#Elts = "+dcmObj.size());
			System.out.println(dcmObj.toString());
			for (Iterator elts = dcmObj.iterator(); elts.hasNext();) {
				DicomElement dice = (DicomElement) elts.next();
				System.out.println("\t"+dice.toString()+" "+dcmObj.nameOf(dice.tag()));
				if (dice.hasDicomObjects()) {
					System.out.print("\t#items:"+dice.countItems());
					// The no-argument getDicomObject yields the element's first item.
					System.out.println("\tobj:\n"+dice.getDicomObject().toString());
				}
				
			}
			File file = new File("C:/WORK/Theseus/LYMPHOM (D)/DICOM/07091317/02460000/");
			System.out.println("exists:"+file.exists());
			System.out.println("can read:"+file.canRead()+", isDir:"+file.isDirectory());
			File [] listings = file.listFiles();
			for (int i=0; i<listings.length; i++) {
			}
			System.out.println(dcmObj.getBytes(Tag.PixelData).length);
			// The arguments are, in order: names shown, values cut to 64 characters, 10 items,
			// 100-character lines, 10000 lines, empty indent and the platform line separator.
			DicomObjectToStringParam dotsp = new DicomObjectToStringParam(true, 64, 10, 100, 10000, "", System.getProperty("line.separator", "\n"));
			System.out.println("\n\n");
			StringBuffer sb = new StringBuffer();
			toStringBuffer(dcmObj, sb, dotsp);
			System.out.println(sb);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// The stream is closed in finally on both the success and the IOException paths.
			try {
				if (din != null) {
					din.close();
				}
			} catch (IOException ignore) {}
		}

	}
	
}
