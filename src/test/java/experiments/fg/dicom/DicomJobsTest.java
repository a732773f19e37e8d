/*
 * Runs the DICOM jobs on fixed data. Before each test writeMaps gives 6 patients a map.txt of 5
 * slices, and arff writes feature vectors that depend mostly on the slice index, so for every
 * slice the nearest slice of each other patient lies at the same position and each position
 * deviation is 0. The last test calls DicomProcessor's private processDir through reflection on
 * one generated DICOM file.
 */
package experiments.fg.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import experiments.fg.MREuclidianDistanceSI;

import ir.beldelix.statistics.SummaryItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DicomJobsTest {

    private static final int PATIENTS = 6, SLICES = 5;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File patients;

    /** map.txt of every patient: slice s lies at (s + 0.5) / SLICES */
    @Before
    public void writeMaps() throws IOException {
        patients = tmp.newFolder("patienten");
        for (int p = 0; p < PATIENTS; p++) {
            StringBuilder map = new StringBuilder();
            for (int s = 0; s < SLICES; s++) {
                // For slice 2 of 5 the position is (2 + 0.5) / 5 = 0.5.
                map.append("slice" + s + ".dcm=" + (s + 0.5) / SLICES + "\n");
            }
            File dir = new File(patients, "patient" + p);
            dir.mkdirs();
            Files.write(new File(dir, "map.txt").toPath(), map.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * an ARFF file whose vectors depend on the slice position (plus a little per
     * patient): the nearest slice of every other patient lies at the same position
     */
    private File arff(String name, double scale) throws IOException {
        // The class values 0 to 5 are the patient numbers that the rows use.
        StringBuilder sb = new StringBuilder("@RELATION 'FeatureVector'\n@ATTRIBUTE id STRING\n@ATTRIBUTE classId {0,1,2,3,4,5}\n");
        sb.append("@ATTRIBUTE values0 NUMERIC\n@ATTRIBUTE values1 NUMERIC\n@DATA\n");
        for (int p = 0; p < PATIENTS; p++) {
            for (int s = 0; s < SLICES; s++) {
                // With scale 1, slices differ by 1 in each value while patients differ by at most
                // 0.05, so the nearest vector of another patient always has the same slice index;
                // Locale.US keeps the decimal point as a dot.
                sb.append(String.format(java.util.Locale.US, "'patient%d/slice%d.dcm',%d,%.3f,%.3f%n", p, s, p, s * scale + p * 0.01, -s * scale));
            }
        }
        File f = tmp.newFile(name);
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** DicomNNTest.main: two representations merged per slice, nearest slices of the other patients */
    @Test
    public void nearestNeighboursOfOtherPatientsLieAtTheSamePosition() throws Exception {
        File out = tmp.newFile("representations.log");
        DicomNNTest<MRDataObject<FeatureVector>> dnn = new DicomNNTest<MRDataObject<FeatureVector>>(patients, null, out, 2);
        MREuclidianDistanceSI<MRDataObject<FeatureVector>> mrd = new MREuclidianDistanceSI<MRDataObject<FeatureVector>>();
        // Two ARFF files with scales 1 and 3 give two representations of each slice, grouped into
        // one database per patient.
        List<Database<MRDataObject<FeatureVector>>> mrdb = DbConverter.toMR(mrd, arff("a.arff", 1), arff("b.arff", 3));
        assertEquals(PATIENTS, mrdb.size());
        List<SummaryItem> si = dnn.testDBs(mrdb, "unweighted");
        assertEquals("k = 5 nearest neighbours", 5, si.size());
        for (SummaryItem i : si) {
            assertTrue(i.getCount() > 0);
            // A maximum deviation of 0 means that no neighbour lies at another position.
            assertEquals(0.0, i.getMax(), 1e-9);
        }
        assertEquals("two representations measured", 2, mrd.si.size());
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // The second log line holds the run's name followed by zero statistics.
        assertTrue(lines.get(1), lines.get(1).startsWith("unweighted 1;0.00;0.00;0.00;0.00;"));
    }

    /** BodyRegionsTest.main: deviation of the nearest neighbour's position per body region */
    @Test
    public void bodyRegions() throws Exception {
        File out = new File(tmp.getRoot(), "bodyRegions.log");
        new BodyRegionsTest(patients, arff("phog.arff", 1), out, 2).go();
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // Two header lines followed by 200 result rows.
        assertEquals(2 + 200, lines.size());
        int counted = 0;
        for (String line : lines.subList(2, lines.size())) {
            String[] f = line.split(";");
            // Field 5 holds a row's count and field 3 its deviation; rows without slices are not
            // checked.
            int count = Integer.parseInt(f[5]);
            if (count > 0) {
                assertEquals(line, "0.00", f[3]);
                counted += count;
            }
        }
        assertEquals("every slice tested once", PATIENTS * SLICES, counted);
    }

    /** DicomProcessor.main: one PNG per DICOM file: slice, bones, skeleton side by side */
    @Test
    public void dicomProcessor() throws Exception {
        File src = tmp.newFolder("dicoms");
        int[] px = new int[100 * 80];
        for (int i = 0; i < px.length; i++) {
            int x = i % 100, y = i / 100;
            // A bright disc of squared radius 150 around (50, 30) on a background that grows by 5
            // per column.
            px[i] = (x - 50) * (x - 50) + (y - 30) * (y - 30) < 150 ? 3500 : 200 + 5 * x;
        }
        TinyDicom.write(new File(src, "a.dcm"), 100, 80, px, new double[]{-50, -480, -900});
        File dst = new File(src, "conv");
        // processDir is private, so it is made accessible and called through reflection.
        Method m = DicomProcessor.class.getDeclaredMethod("processDir", File.class, File.class);
        m.setAccessible(true);
        m.invoke(new DicomProcessor(), src, dst);
        BufferedImage png = ImageIO.read(new File(dst, "a.dcm.png"));
        BufferedImage skeleton = ImageIO.read(DicomProcessor.class.getResource("skeleton.png"));
        // The slice and the bones image are 100 pixels wide each, next to the skeleton image.
        assertEquals(100 + 100 + skeleton.getWidth(), png.getWidth());
        assertEquals(Math.max(80, skeleton.getHeight()), png.getHeight());
    }
}
