/*
 * Runs each converter of dm.data.generator on tiny inputs in a temporary folder: KDDConverter,
 * ThumbnailsWriter, ToLibSVM, the two gSpan converters and DICOMThumbnailsGenerator. Each test
 * reads the result back either as text lines or through DBLoader. ArffWriter.EXTENSION_FILTER and
 * GSpan2AttrInstances.numProperties are static fields that the tests set, and their values stay
 * for later tests in the same JVM.
 */
package dm.data.generator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.PropertyFeatureVector;

import experiments.fg.dicom.TinyDicom;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converters of dm.data.generator, each on small input as their mains run them.
 */
public class GeneratorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void kddConverterMapsInfoAndFeatureFields() throws Exception {
		File dir = tmp.newFolder("kdd08");
		// Two feature rows of three tab-separated values, with two matching Info rows of five
		// fields each.
		write(new File(dir, "Features.txt"), "0.5\t1\t-2.25\n3\t4\t5\n");
		write(new File(dir, "Info.txt"), "1\t0\t17\t0\t2\n0\t0\t18\t0\t5\n");
		File arff = new File(dir, "kdd.arff");
		KDDConverter kc = new KDDConverter(arff.getPath());
		kc.dimensions = 3;
		kc.write(dir.getPath());

		List<String> out = lines(arff);
		// The first Info row "1 0 17 0 2" yields the key 17_2 from its third and fifth fields and
		// class 1 from its first field. The features are printed with four decimals. With two data
		// rows, this is the second-to-last line.
		assertEquals("17_2 0.5000 1.0000 -2.2500 1", out.get(out.size() - 2));
		// The second row, with 0 in the first Info field, is expected in db[0] under the key 18_5.
		Database[] db = DBLoader.loadDataFromFile(arff, "class", "id", false);
		assertArrayEquals(new double[] { 3, 4, 5 }, ((FeatureVector) db[0].getInstance("18_5")).getValues(), 0);
	}

	@Test
	public void kddConverterDeclaresTheColumnsInTheOrderOfTheRows() throws Exception {
		File dir = tmp.newFolder("kdd08");
		write(new File(dir, "Features.txt"), "0.5\n");
		// One Info row of eleven fields. The expected row carries fields six to eleven (1, 0, 10,
		// 20, 0.1, 0.2) in order, then the feature 0.5, then class 0 from the first field.
		write(new File(dir, "Info.txt"), "0\t0\t17\t0\t2\t1\t0\t10\t20\t0.1\t0.2\n");
		File arff = new File(dir, "kdd.arff");
		KDDConverter kc = new KDDConverter(arff.getPath());
		kc.dimensions = 1;
		kc.includeCoordinates = true;
		kc.includeAdditionalInfo = true;
		kc.write(dir.getPath());

		List<String> out = lines(arff);
		// The header lines from index 3 on must declare left, MLO and coordX in the same order as
		// their values appear in the data row.
		assertEquals(Arrays.asList("@attribute left numeric", "@attribute MLO numeric", "@attribute coordX numeric"), out.subList(3, 6));
		assertEquals("17_2 1.0000 0.0000 10.0000 20.0000 0.1000 0.2000 0.5000 0", out.get(out.size() - 1));
	}

	@Test
	public void thumbnailsWriterTakesOneClassPerFolder() throws Exception {
		File base = tmp.newFolder("16x16");
		int c = 0;
		// The running counter names the file in b_cars img0.jpg and the one in a_faces img1.jpg.
		for (String cls : new String[] { "b_cars", "a_faces" }) {
			File d = new File(base, cls);
			d.mkdir();
			BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
			// A 2x2 image that is black except for a light grey top-left pixel.
			img.setRGB(0, 0, new Color(200, 200, 200).getRGB());
			ImageIO.write(img, "jpg", new File(d, "img" + c++ + ".jpg"));
		}
		File arff = tmp.newFile("thumbs.arff");
		// Static filter, set before the write that lists the folders.
		ArffWriter.EXTENSION_FILTER = ".jpg"; // the DICOM generator sets it to ".dcm"
		new ThumbnailsWriter(true, 4).write(arff.getPath(), base.getPath());

		Database[] db = DBLoader.loadDataFromFile(arff, "class", "id", false);
		assertEquals(2, db.length);
		FeatureVector faces = (FeatureVector) db[0].getInstance("a_faces/img1.jpg");
		// 12 values are 4 pixels times 3 colour channels. The loose bounds allow for lossy JPEG:
		// the first value comes from the grey corner and the last from a black one.
		assertEquals(12, faces.getValues().length);
		assertTrue(faces.getValues()[0] > 150 && faces.getValues()[11] < 60);
		assertEquals(1, db[1].getCount());
	}

	@Test
	public void toLibSVMWritesTheNonZeroValuesOneBased() throws Exception {
		SequDB<FeatureVector> db = new SequDB<FeatureVector>(new SqEuclidianDistance());
		// The nonzeros sit at indices 1 and 3, so the line reads "2:..." and "4:..." after the
		// class label 1.
		db.insert(new FeatureVector("a", new double[] { 0, 2.5, 0, 1 }, 1));
		File svm = tmp.newFile("a.svm");
		ToLibSVM.save2LibSVM(db, svm);
		assertEquals(Arrays.asList("1 2:2.5000 4:1.0000"), lines(svm));
	}

	@Test
	public void gSpanOccurrencesBecomeCountsAndProperties() throws Exception {
		File gs = tmp.newFile("g.gs");
		File lab = tmp.newFile("g.lab");
		write(lab, "1\n0\n1\n");
		// Each {graph:count} pair gives how often a pattern occurs in a graph. Graph 2 holds
		// pattern 0 once and pattern 2 once, and with 2 passed below, it expects counts [1, 0] and
		// property set {2}.
		write(gs, "t # 0 * 2 {0:2 2:1}\nt # 1 * 1 {1:3}\nt # 2 * 1 {2:1}\n");
		GSpan2AttrInstances.numProperties = Integer.MAX_VALUE;
		Database<PropertyFeatureVector> db = GSpan2AttrInstances.parseGSpanOutput(gs.getPath(), lab.getPath(), 2);
		assertEquals(3, db.getCount());
		PropertyFeatureVector g2 = db.getInstance("2");
		assertEquals(1, g2.getClassNr());
		assertArrayEquals(new double[] { 1, 0 }, g2.getValues(), 0);
		assertEquals(Arrays.asList(2), Arrays.asList(g2.getPropertySet().toArray()));

		File arff = tmp.newFile("g.arff");
		GSpan2Arff.gSpanOutput2Arff(gs.getPath(), lab.getPath(), arff.getPath());
		List<String> out = lines(arff);
		// Graph 0 gives a tab-separated row: id 0, counts 2, 0 and 0 for the three patterns, and
		// label 1.
		assertTrue(out.contains("0\t2\t0\t0\t1"));
		assertTrue(out.contains("@attribute class {0, 1}"));
	}

	@Test
	public void dicomSlicesBecomeThumbnailsAndArffRows() throws Exception {
		File series = tmp.newFolder("series");
		// Pixel i lies at row i/8 and column i%8. For example, i=36 (row 4, column 4) is 4000 and
		// i=35 is 0.
		int[] px = new int[64]; // 8x8, bright bottom-right quarter
		for (int i = 0; i < 64; i++)
			px[i] = i / 8 >= 4 && i % 8 >= 4 ? 4000 : 0;
		TinyDicom.write(new File(series, "s1.dcm"), 8, 8, px, new double[3]);
		File thumbs = tmp.newFolder("thumbs");
		DICOMThumbnailsGenerator tg = new DICOMThumbnailsGenerator(false, 4, 4);
		tg.setThumbnailDirectory(thumbs.getPath());
		File arff = new File(thumbs, "t.arff");
		tg.write(arff.getPath(), series.getPath());

		BufferedImage png = ImageIO.read(new File(thumbs, "s1.png"));
		assertEquals(4, png.getWidth());
		// the whole slice scaled, not its top-left corner
		assertTrue((png.getRGB(3, 3) & 0xff) > 200 && (png.getRGB(0, 0) & 0xff) < 50);
		String row = lines(arff).get(lines(arff).size() - 1);
		// One row is the key, the 16 values of the 4x4 thumbnail, and the class: 18 fields.
		assertEquals(1 + 16 + 1, row.split(" ").length);
		assertTrue(row.startsWith("series/s1.dcm "));
	}

	@Test
	public void directoryStructureWritesEachDirectoryItsOwnSlices() throws Exception {
		File exam = tmp.newFolder("exam");
		File series = new File(exam, "series");
		series.mkdir();
		// One slice sits directly in exam and one in its subdirectory series.
		TinyDicom.write(new File(exam, "s1.dcm"), 8, 8, new int[64], new double[3]);
		TinyDicom.write(new File(series, "s2.dcm"), 8, 8, new int[64], new double[3]);
		File thumbs = tmp.newFolder("thumbs");
		DICOMThumbnailsGenerator tg = new DICOMThumbnailsGenerator(false, 4, 4);
		tg.setThumbnailDirectory(thumbs.getPath());
		tg.writeDirectoryStructure(new File(thumbs, "t").getPath(), exam);

		List<String> out = lines(new File(thumbs, "t_4x4.arff"));
		// Drops the header through @data. Only s1, which lies directly in exam, gives a row in
		// this file.
		out = out.subList(out.indexOf("@data") + 1, out.size());
		assertEquals(1, out.size());
		assertTrue(out.get(0).startsWith("exam/s1.png "));
		// s2's thumbnail is written under the mirrored subdirectory, not beside s1.
		assertTrue(new File(thumbs, "exam/series/s2.png").exists());
		assertFalse(new File(thumbs, "exam/s2.png").exists());
	}

	@Test
	public void directoryStructurePassesOverAnEmptyDirectory() throws Exception {
		File exam = tmp.newFolder("exam");
		// a stays empty while b holds one slice; the empty directory must not keep b's slice from
		// being converted.
		new File(exam, "a").mkdir();
		new File(exam, "b").mkdir();
		TinyDicom.write(new File(exam, "b/s.dcm"), 8, 8, new int[64], new double[3]);
		File thumbs = tmp.newFolder("thumbs");
		DICOMThumbnailsGenerator tg = new DICOMThumbnailsGenerator(false, 4, 4);
		tg.setThumbnailDirectory(thumbs.getPath());
		tg.writeDirectoryStructure(new File(thumbs, "t").getPath(), exam);

		assertTrue(new File(thumbs, "exam/b/s.png").exists());
	}
}
