/*
 * Tests the relational jobs against a live database reached through DBFiller.connect: loading a
 * patient directory tree, reading SIFT features stored both as blobs and as columns, and the mass
 * DICOM conversion. Database tests create rows under keys of their own and delete them again in
 * finally blocks. Mains are started with MainRunner.run in a temporary working directory, and
 * their printed text is returned for the checks. The converter tests write small DICOM files with
 * TinyDicom, run the main once as a dry run, once for real and once with -r, and check both the
 * printed commands and the files written.
 */
package experiments.mt.db.relational;

import static ir.garnevik.MainRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starts of experiments.mt.db.relational against the MariaDB database sample_medll
 * (set up by .ci/mariadb.sh, reached through db.properties).
 */
public class DBJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void insertPatientFillsPatientExaminationSeriesAndSlices() throws Exception {
		// A 10-character id, T plus nine digits from the clock, so that repeated runs are unlikely
		// to meet rows from an earlier run.
		String patientID = String.format("T%09d", System.nanoTime() % 1000000000L);
		// Builds the tree patient / examination EXAM1 / series SCAN_<id> with three slice files.
		File scan = new File(tmp.getRoot(), patientID + "/EXAM1/SCAN_" + patientID);
		scan.mkdirs();
		for (int i = 0; i < 3; i++) new File(scan, "slice" + i + ".img").createNewFile();
		new File(tmp.getRoot(), patientID + "/notes.txt").createNewFile(); // files beside examinations are skipped

		Connection con = DBFiller.connect();
		try {
			DBFiller.insertPatient(new File(tmp.getRoot(), patientID).getPath(), con);
			assertEquals("EXAM1", single(con, "SELECT E_LABEL FROM examination WHERE P_ID = '" + patientID + "'"));
			assertEquals("1", single(con, "SELECT COUNT(*) FROM series s JOIN examination e ON s.E_ID = e.E_ID WHERE e.P_ID = '" + patientID + "'"));
			// The three slice files must come out numbered 0, 1 and 2.
			assertEquals("0,1,2", single(con, "SELECT GROUP_CONCAT(NR ORDER BY NR) FROM slice WHERE SERIES_ID = 'SCAN_" + patientID + "'"));
			// the patient is there once only
			try {
				DBFiller.insertPatient(new File(tmp.getRoot(), patientID).getPath(), con);
				fail("second insertion of the same patient must fail");
			} catch (java.sql.SQLException e) {
				// expected: primary key
			}
		} finally {
			// Runs even when an assertion fails. It deletes slices, series, examination and
			// patient in that order, so the test patient does not stay in the database.
			Statement st = con.createStatement();
			st.execute("DELETE FROM slice WHERE SERIES_ID = 'SCAN_" + patientID + "'");
			st.execute("DELETE FROM series WHERE SERIES_ID = 'SCAN_" + patientID + "'");
			st.execute("DELETE FROM examination WHERE P_ID = '" + patientID + "'");
			st.execute("DELETE FROM patient WHERE P_ID = '" + patientID + "'");
			con.close();
		}
	}

	@Test
	public void insertPatientRejectsNoDirectoryAndWrongIds() throws Exception {
		Connection con = DBFiller.connect();
		try {
			try {
				// A plain file with a 10-character name is not a directory and must give an
				// IOException.
				DBFiller.insertPatient(tmp.newFile("2300088DW0").getPath(), con);
				fail("a file is no patient directory");
			} catch (IOException e) {
				// expected
			}
			try {
				// A directory whose name has only 5 characters must be rejected with an
				// IllegalArgumentException.
				DBFiller.insertPatient(tmp.newFolder("23000").getPath(), con);
				fail("patient ids have 10 characters");
			} catch (IllegalArgumentException e) {
				// expected
			}
			DBTester.testBLOB(con);
		} finally {
			con.close();
		}
	}

	@Test
	public void siftTestReadsBlobsAndColumns() throws Exception {
		// a small SIFT arff at the path SIFTTest reads
		File work = tmp.newFolder("work");
		// The path is resolved under work, the directory SIFTTest is run in below.
		File arff = new File(work, "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff");
		arff.getParentFile().mkdirs();
		FileWriter w = new FileWriter(arff);
		w.write("@relation sift\n@attribute id string\n@attribute x numeric\n@attribute y numeric\n@attribute scale numeric\n@attribute rotation numeric\n");
		for (int i = 0; i < 128; i++) w.write("@attribute d" + i + " numeric\n");
		w.write("@attribute class {0,1}\n@data\n");
		// Three space-separated rows: id img0, the values 1 to 4, then descriptor i of row p set
		// to p + i, and class 0.
		for (int p = 0; p < 3; p++) {
			w.write("img0 1 2 3 4");
			for (int i = 0; i < 128; i++) w.write(" " + (p + i));
			w.write(" 0\n");
		}
		w.close();

		// key points 0..19 of image 0 as SIFTTest expects them: the blob is a serialized double[]
		Connection con = DBFiller.connect();
		try {
			// Removes any rows for image 0 left by an earlier run before inserting, so the inserts
			// do not meet existing rows.
			clearImage0(con);
			PreparedStatement blob = con.prepareStatement("INSERT INTO feature_sift_blob VALUES (0,?,1,2,3,4,?,0)");
			StringBuilder sql = new StringBuilder("INSERT INTO feature_sift_columns VALUES (0,?,1,2,3,4");
			for (int i = 0; i < 128; i++) sql.append(",?");
			PreparedStatement cols = con.prepareStatement(sql.append(",0)").toString());
			for (int p = 0; p < 20; p++) {
				// 132 slots: the first 4 stay 0 and the other 128 hold the descriptor, with value
				// p + i at slot 4 + i.
				double[] v = new double[132];
				for (int i = 0; i < 128; i++) v[4 + i] = p + i;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ObjectOutputStream o = new ObjectOutputStream(b);
				o.writeObject(v);
				o.close();
				blob.setInt(1, p);
				blob.setBytes(2, b.toByteArray());
				blob.execute();
				cols.setInt(1, p);
				for (int i = 0; i < 128; i++) cols.setInt(2 + i, p + i);
				cols.execute();
			}
			String s = run(work, SIFTTest.class);
			int[] expected = new int[128];
			// For point 19, descriptor i is 19 + i; the blob read and the column read must both
			// print it.
			for (int i = 0; i < 128; i++) expected[i] = 19 + i;
			assertTrue(s, s.contains("b(0,19): " + Arrays.toString(expected)));
			assertTrue(s, s.contains("c(0,19): " + Arrays.toString(expected)));
			assertTrue(s, s.contains("Read Columns; took"));
			assertFalse(s, s.contains("does not contain"));
		} finally {
			clearImage0(con);
			con.close();
		}
	}

	@Test
	public void dicomMassConverterRunsTheConverterPerDirectoryAndRemovesImgFiles() throws Exception {
		File work = tmp.newFolder("conv");
		// P1: three slices of 4x2 voxels at z = 0, -10, -20 with the gray value 100*i + voxel index
		for (int i = 0; i < 3; i++) {
			int[] px = new int[8];
			for (int j = 0; j < 8; j++) px[j] = 100 * i + j;
			// Slice i lies at z = -10 * i, so the slices are 10 apart along z.
			experiments.fg.dicom.TinyDicom.write(new File(work, "in/P1/s" + i + ".dcm"), 4, 2, px, new double[]{0, 0, -10 * i});
		}
		experiments.fg.dicom.TinyDicom.write(new File(work, "in/P2/s.dcm"), 4, 2, new int[8], new double[]{0, 0, 0});
		// A plain file in the input directory must not produce a command, as the check on readme
		// below shows.
		new File(work, "in/readme.txt").createNewFile();
		new File(work, "out").mkdirs();
		// the converter stand-in, in the working directory (run by its bare name: the test puts it on the PATH)
		java.nio.file.Files.copy(new File("stubs/slices2volume/Slices2Volume.exe").toPath(), new File(work, "Slices2Volume.exe").toPath());

		// With --dry the commands are only printed; the check on out/P1/Volume below confirms that
		// nothing was written.
		String s = run(work, DicomMassConverter.class, "in", "out", "--dry");
		assertTrue(s, s.contains("executing command: Slices2Volume.exe in/P1 out/P1"));
		assertTrue(s, s.contains("executing command: Slices2Volume.exe in/P2 out/P2"));
		assertFalse(s, s.contains("readme"));
		assertFalse(new File(work, "out/P1/Volume").exists());

		run(work, DicomMassConverter.class, "in", "out");
		dm.data.volume.IMGVolume v = new dm.data.volume.IMGVolume(work + "/out/P1/Volume/P1.0.1.1.img");
		assertEquals("[4, 2, 3]", Arrays.toString(v.getDimension()));
		// The slices lie 10 apart in z, hence a z spacing of 10.
		assertEquals("[1.0, 1.0, 10.0]", Arrays.toString(v.getSpacing()));
		// Voxel (1, 1, 0) has index 1 + 1 * 4 = 5 within its slice. Slice 0 of the volume is the
		// lowest one, z = -20, written with i = 2, so its value is 200 + 5 = 205.
		assertEquals(205, v.getVoxel(new int[]{1, 1, 0})); // the lowest slice first

		// With -r, the .img files of the converted volumes are deleted while the .mhd headers
		// stay.
		s = run(work, DicomMassConverter.class, "in", "out", "-r");
		assertTrue(s, s.contains("Deleted converted IMG files of in/P2"));
		assertFalse(new File(work, "out/P1/Volume/P1.0.1.1.img").exists());
		assertTrue(new File(work, "out/P1/Volume/P1.0.1.1.mhd").exists());
	}

	@Test
	public void dicomMassConverterPassesADirectoryWithASpaceWhole() throws Exception {
		File work = tmp.newFolder("conv");
		experiments.fg.dicom.TinyDicom.write(new File(work, "in/P 3/s.dcm"), 4, 2, new int[8], new double[]{0, 0, 0});
		new File(work, "out").mkdirs();
		java.nio.file.Files.copy(new File("stubs/slices2volume/Slices2Volume.exe").toPath(), new File(work, "Slices2Volume.exe").toPath());

		run(work, DicomMassConverter.class, "in", "out");
		// The directory name containing a space must reach the output path whole, in both the
		// directory and the file name.
		assertTrue(new File(work, "out/P 3/Volume/P 3.0.1.1.img").exists());
	}

	private static void clearImage0(Connection con) throws Exception {
		// Removes the blob and column rows of image 0, the only image this test writes.
		con.createStatement().execute("DELETE FROM feature_sift_blob WHERE IMG_ID = 0");
		con.createStatement().execute("DELETE FROM feature_sift_columns WHERE IMG_ID = 0");
	}

	/**
	 * Returns the first column of the first row as text, and fails when the query returns no row.
	 */
	private static String single(Connection con, String sql) throws Exception {
		ResultSet rs = con.createStatement().executeQuery(sql);
		assertTrue(sql, rs.next());
		return rs.getString(1);
	}
}
