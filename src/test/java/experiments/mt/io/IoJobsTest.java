package experiments.mt.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che2.data.DicomObjectToStringParam;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starts of experiments.mt.io on small DICOM files (explicit VR little endian) and
 * a small .img/.mhd volume that the tests write.
 */
public class IoJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String NL = "\n";

	@Test
	public void readsElementsPixelsAndNestedItems() throws Exception {
		byte[] pixels = new byte[4 * 3 * 2];
		for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i * 5);
		File f = write("a.dcm", "1.2.840.10008.1.2.1", el(0x7FE0, 0x10, "OW", pixels));

		DicomGetter g = new DicomGetter(f.getPath());
		assertArrayEquals(pixels, g.getPixels());
		assertArrayEquals(pixels, DicomGetter.getPixels(f.getPath()));

		StringBuffer sb = new StringBuffer();
		int lines = DicomGetter.toStringBuffer(g.getDicomObject(), sb,
				new DicomObjectToStringParam(true, 64, 10, 100, 1000, "", NL));
		String s = sb.toString();
		assertTrue(s, s.contains("(0028,0010) US #2 [3] Rows" + NL));
		assertTrue(s, s.contains("(0010,0010) PN #12 [Test^Patient] Patient's Name" + NL));
		// the item of the sequence is written one level deeper
		assertTrue(s, s.contains(">(0008,0104) LO #8 [Abdomen] Code Meaning" + NL));
		assertEquals(s.split(NL).length, lines);
	}

	@Test
	public void toStringBufferStopsAtNumLinesAndListsFragments() throws Exception {
		// encapsulated pixel data: empty offset table, then a fragment of 3 bytes (written as 4)
		ByteArrayOutputStream frag = new ByteArrayOutputStream();
		frag.write(item(0));
		frag.write(item(3));
		frag.write(new byte[] { 1, 2, 3 });
		frag.write(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xDD, (byte) 0xE0, 0, 0, 0, 0 });
		byte[] pixelHeader = el(0x7FE0, 0x10, "OB", new byte[0]);
		pixelHeader[8] = pixelHeader[9] = pixelHeader[10] = pixelHeader[11] = (byte) 0xFF; // undefined length
		File f = write("b.dcm", "1.2.840.10008.1.2.4.50", cat(pixelHeader, frag.toByteArray()));
		DicomGetter g = new DicomGetter(f.getPath());

		StringBuffer sb = new StringBuffer();
		DicomGetter.toStringBuffer(g.getDicomObject(), sb, new DicomObjectToStringParam(false, 64, 10, 100, 1000, "", NL));
		assertTrue(sb.toString(), sb.toString().endsWith("(7FE0,0010) OB #-1 [2 fragments]" + NL
				+ ">ITEM #1 [0 bytes]" + NL + ">ITEM #2 [4 bytes]" + NL));

		sb = new StringBuffer();
		assertEquals(3, DicomGetter.toStringBuffer(g.getDicomObject(), sb, new DicomObjectToStringParam(false, 64, 10, 100, 3, "", NL)));
		String[] out = sb.toString().split(NL);
		assertEquals(3, out.length);
		assertEquals("...", out[2]);
	}

	@Test
	public void volumeCmpMadeItAndReadCDumpRunOnTheirPaths() throws Exception {
		File work = tmp.newFolder("work");
		String series = "C:/TEMP/Thor_Abd.__B41f_1.0__WT_1.3.12.2.1107.5.1.4.54020.30000008052220013501500001481";
		new File(work, series).mkdirs();
		// 701 small slices and the 512x512 slice that CmpWithDICOM reads
		for (int i = 0; i < 701; i++) {
			write(new File(work, series + "/1.3.12.2.1107.5.1.4.54020.3000000805222001350150000" + (1482 + i) + ".dcm"),
					"1.2.840.10008.1.2.1", 8, 8);
		}
		write(new File(work, series + "/1.3.12.2.1107.5.1.4.54020.30000008052220013501500002209.dcm"), "1.2.840.10008.1.2.1", 512, 512);
		// a volume of 702 slices of 64x64 little-endian shorts, value = voxel index % 1000
		File vol = new File(work, "C:/TEMP/MHT/new/Volume");
		vol.mkdirs();
		byte[] img = new byte[64 * 64 * 702 * 2];
		for (int i = 0; i < img.length / 2; i++) {
			img[2 * i] = (byte) (i % 1000);
			img[2 * i + 1] = (byte) ((i % 1000) >> 8);
		}
		FileOutputStream out = new FileOutputStream(new File(vol, "23000AA0YI.0004566444.9.1.img"));
		out.write(img);
		out.close();
		out = new FileOutputStream(new File(vol, "23000AA0YI.0004566444.9.1.mhd"));
		out.write(("NDims = 3\nDimSize = 64 64 702\nElementSpacing = 0.7 0.7 1.5\nOffset = 0 0 0\n"
				+ "ElementType = MET_SHORT\nElementDataFile = 23000AA0YI.0004566444.9.1.img\n").getBytes(StandardCharsets.US_ASCII));
		out.close();

		String s = run(work, VolumeTest.class);
		assertTrue(s, s.contains("DICOM Volume: dim = [8, 8, 702]"));
		assertTrue(s, s.contains("IMG Volume:   dim = [64, 64, 702]"));
		assertTrue(s, s.contains("701er index for IMG"));
		s = run(work, CmpWithDICOM.class);
		assertTrue(s, s.contains("w=512, h=512"));
		assertTrue(s, s.contains("length = 262144 ==? 262144"));
		// the first 512*512 shorts hold each of 0..999 262 or 263 times
		s = run(work, MadeIt.class);
		assertTrue(s, s.contains("    0:        263"));
		assertTrue(s, s.contains("  999:        262"));
		s = run(work, ReadCDump.class);
		assertTrue(s, s.contains("short value: 99 "));
		assertTrue(s, s.contains("read in 100 shorts"));
	}

	@Test
	public void readShortIsLittleEndianAndStopsAtAnIncompleteShort() throws Exception {
		InputStream in = new ByteArrayInputStream(new byte[] { 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0x01 });
		assertEquals(0x1234, MadeIt.readShort(in));
		assertEquals(-2, MadeIt.readShort(in));
		try {
			MadeIt.readShort(in);
			throw new AssertionError("a single byte left must give EOFException");
		} catch (EOFException e) {
			// expected
		}
	}

	/** runs the main in its own JVM from the given working directory (the mains read fixed relative paths) */
	private static String run(File workDir, Class<?> main) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-cp", cp, main.getName());
		pb.directory(workDir).redirectErrorStream(true);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		String text = out.toString();
		assertEquals(text, 0, p.waitFor());
		return text;
	}

	/** a w x h DICOM image, 16 bit, pixel value = index % 4096 */
	private void write(File f, String transferSyntax, int w, int h) throws Exception {
		byte[] pixels = new byte[w * h * 2];
		for (int i = 0; i < w * h; i++) {
			pixels[2 * i] = (byte) (i % 4096);
			pixels[2 * i + 1] = (byte) ((i % 4096) >> 8);
		}
		write(f, transferSyntax, w, h, el(0x7FE0, 0x10, "OW", pixels));
	}

	private File write(String name, String transferSyntax, byte[] pixelData) throws Exception {
		return write(tmp.newFile(name), transferSyntax, 4, 3, pixelData);
	}

	/** a DICOM file: preamble, meta group with the transfer syntax, a data set ending with pixelData */
	private static File write(File f, String transferSyntax, int w, int h, byte[] pixelData) throws Exception {
		byte[] metaBody = cat(el(2, 0x10, "UI", text(transferSyntax, true)));
		byte[] meta = cat(el(2, 0, "UL", le(metaBody.length, 4)), metaBody);
		byte[] itemBody = cat(el(8, 0x100, "SH", text("T-D0050", false)), el(8, 0x104, "LO", text("Abdomen", false)));
		byte[] seq = el(8, 0x2218, "SQ", cat(item(itemBody.length), itemBody));
		byte[] ds = cat(el(8, 0x60, "CS", text("CT", false)), seq, el(0x10, 0x10, "PN", text("Test^Patient", false)),
				el(0x28, 0x10, "US", le(h, 2)), el(0x28, 0x11, "US", le(w, 2)), el(0x28, 0x100, "US", le(16, 2)), pixelData);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[128]);
		out.write("DICM".getBytes(StandardCharsets.US_ASCII));
		out.write(meta);
		out.write(ds);
		out.close();
		return f;
	}

	private static byte[] el(int group, int element, String vr, byte[] value) {
		boolean longForm = "OB OW SQ UN UT".contains(vr);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(le(group, 2), 0, 2);
		b.write(le(element, 2), 0, 2);
		b.write(vr.getBytes(StandardCharsets.US_ASCII), 0, 2);
		if (longForm) {
			b.write(new byte[2], 0, 2);
			b.write(le(value.length, 4), 0, 4);
		} else {
			b.write(le(value.length, 2), 0, 2);
		}
		b.write(value, 0, value.length);
		return b.toByteArray();
	}

	private static byte[] item(int length) {
		return cat(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xE0 }, le(length, 4));
	}

	private static byte[] text(String s, boolean uid) {
		if (s.length() % 2 == 1) s += uid ? "\0" : " ";
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] le(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * i));
		return b;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.write(p, 0, p.length);
		return b.toByteArray();
	}
}
