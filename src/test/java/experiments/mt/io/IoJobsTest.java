/*
 * Builds the fixed directory tree that the io mains read under a temporary working directory. Each
 * main is then run there through MainRunner.run, and its printed text is checked. A second test
 * checks on raw bytes that MadeIt.readShort reads little-endian values and stops at an incomplete
 * value.
 */
package experiments.mt.io;

import static ir.garnevik.MainRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import experiments.fg.dicom.TinyDicom;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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

	@Test
	public void volumeCmpMadeItAndReadCDumpRunOnTheirPaths() throws Exception {
		File work = tmp.newFolder("work");
		// The series directory name is used exactly as written, since the mains read this path.
		String series = "C:/TEMP/Thor_Abd.__B41f_1.0__WT_1.3.12.2.1107.5.1.4.54020.30000008052220013501500001481";
		new File(work, series).mkdirs();
		// 701 small slices and the 512x512 slice that CmpWithDICOM reads
		for (int i = 0; i < 701; i++) {
			// The file names are the fixed prefix followed by 1482 + i, so they run from 1482 to
			// 2182; the larger slice is written separately below.
			TinyDicom.write(new File(work, series + "/1.3.12.2.1107.5.1.4.54020.3000000805222001350150000" + (1482 + i) + ".dcm"),
					8, 8, new int[64], new double[3]);
		}
		TinyDicom.write(new File(work, series + "/1.3.12.2.1107.5.1.4.54020.30000008052220013501500002209.dcm"), 512, 512,
				new int[512 * 512], new double[3]);
		// a volume of 702 slices of 64x64 little-endian shorts, value = voxel index % 1000
		File vol = new File(work, "C:/TEMP/MHT/new/Volume");
		vol.mkdirs();
		// 64 * 64 * 702 voxels of 2 bytes each.
		byte[] img = new byte[64 * 64 * 702 * 2];
		for (int i = 0; i < img.length / 2; i++) {
			// Low byte first, then high byte. For example, i = 1999 stores 999 = 0x3E7 as the
			// bytes 0xE7 and 0x03.
			img[2 * i] = (byte) (i % 1000);
			img[2 * i + 1] = (byte) ((i % 1000) >> 8);
		}
		FileOutputStream out = new FileOutputStream(new File(vol, "23000AA0YI.0004566444.9.1.img"));
		out.write(img);
		out.close();
		out = new FileOutputStream(new File(vol, "23000AA0YI.0004566444.9.1.mhd"));
		// The header names the .img file in the same directory, and its element type is MET_SHORT
		// to match the 2-byte values.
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
		// 262144 = 262 * 1000 + 144, so the values 0..143 occur 263 times and 144..999 occur 262
		// times.
		assertTrue(s, s.contains("    0:        263"));
		assertTrue(s, s.contains("  999:        262"));
		s = run(work, ReadCDump.class);
		// The first 100 shorts are 0..99, so the last one read is 99.
		assertTrue(s, s.contains("short value: 99 "));
		assertTrue(s, s.contains("read in 100 shorts"));
	}

	@Test
	public void readShortIsLittleEndianAndStopsAtAnIncompleteShort() throws Exception {
		// 0x34, 0x12 read as 0x1234. 0xFE, 0xFF form 0xFFFE, which is -2 as a signed short. The
		// lone 0x01 cannot form a short.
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
}
