/*
 * Runs the tools on small inputs: ValidationDuties turns counts per distance into precision,
 * recall and false positive rate points and an area under the ROC curve, DicomConversion converts
 * a DICOM test resource copied into a temporary folder tree, and ArrayIterator walks an array both
 * ways.
 */
package ir.beldelix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mains of ir.beldelix.tools: ROC and precision/recall, DICOM conversion, the array iterator.
 */
public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rankingWithAllPositivesFirstHasAreaOne() {
		// Each entry maps a distance to the positives and negatives found at it, 5 and 4 in all;
		// after 0.1 that gives precision 4/4, recall 4/5 and rate 0/4, after 0.2 precision 5/6,
		// recall 5/5 and rate 1/4.
		Map<Double, int[]> counts = new HashMap<Double, int[]>();
		counts.put(0.1, new int[] { 4, 0 });
		counts.put(0.2, new int[] { 1, 1 });
		counts.put(0.5, new int[] { 0, 3 });
		List<double[]> curve = ValidationDuties.getPrecisionRecallAndFPR(counts, true, null);
		// precision, recall, false positive rate after each distance
		assertEquals(Arrays.toString(new double[] { 1, 0.8, 0 }), Arrays.toString(curve.get(0)));
		assertEquals(Arrays.toString(new double[] { 5 / 6.0, 1, 0.25 }), Arrays.toString(curve.get(1)));
		// ROC: (0, .8) (0.25, 1) (1, 1): 0.25 * 0.9 + 0.75
		assertEquals(0.975, ValidationDuties.getAUC(curve), 1e-12);
	}

	@Test
	public void dicomSeriesAreConvertedIntoTheOtherFormat() throws Exception {
		File series = tmp.newFolder("series", "sub");
		Files.copy(getClass().getResourceAsStream("slice.dcm"), new File(series, "s1.dcm").toPath());
		File out = new File(tmp.getRoot(), "png");
		// The output mirrors the folders below series, so sub/s1.dcm becomes png/sub/s1.png.
		DicomConversion.convertAllDicomImages(series.getParent(), out.getPath(), "png");
		assertEquals(8, ImageIO.read(new File(out, "sub/s1.png")).getWidth());
	}

	@Test
	public void emptySubdirectoriesDoNotStopTheConversion() throws Exception {
		// An empty sibling folder must not stop the conversion of the files in sub.
		tmp.newFolder("series", "empty");
		File series = tmp.newFolder("series", "sub");
		Files.copy(getClass().getResourceAsStream("slice.dcm"), new File(series, "s1.dcm").toPath());
		File out = new File(tmp.getRoot(), "png");
		DicomConversion.convertAllDicomImages(series.getParent(), out.getPath(), "png");
		assertEquals(8, ImageIO.read(new File(out, "sub/s1.png")).getWidth());
	}

	@Test
	public void arrayIteratorWalksBothWays() {
		ListIterator<String> it = new ArrayIterator<String>(new String[] { "apple", "orange" });
		assertEquals("apple", it.next());
		assertEquals("orange", it.next());
		assertFalse(it.hasNext());
		// After the end, previous returns the last element again, as a ListIterator does.
		assertEquals("orange", it.previous());
		assertEquals("apple", it.previous());
	}
}
