/*
 * Runs each bulk extractor's main on one generated data tree and checks the ARFF files it writes.
 * Before any test, user.home is pointed at a class-wide temporary folder and TinyDicom writes 6
 * patients of 3 slices under it, so the mains read and write inside that tree; the old home is put
 * back after the class. Each ARFF is checked by taking the lines after @data and matching every
 * row's class value to the patient number in its key. All tests share the one tree, so files
 * written by one test stay there for the others.
 */
package experiments.fg.bulkExtractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import experiments.fg.dicom.TinyDicom;
import ir.garnevik.MainRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bulk extractors' mains on 6 patients of 3 tiny DICOM slices under
 * user.home/Eigene Dateien/data/patienten.
 */
public class BulkExtractorsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static String oldHome;
    private static File data;

    @BeforeClass
    public static void makePatients() throws IOException {
        oldHome = System.getProperty("user.home");
        // Must happen before any main runs, as the mains resolve their folders from user.home.
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        data = new File(tmp.getRoot(), "Eigene Dateien/data");
        // 6 patients times 3 slices of 24x24 pixels give the 18 rows that assertOneRowPerSlice
        // expects in every ARFF.
        TinyDicom.writePatients(new File(data, "patienten"), 6, 3, 24);
    }

    @AfterClass
    public static void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /** @return the data lines of an ARFF file */
    private static List<String> rows(File arff) throws IOException {
        List<String> rows = new ArrayList<String>();
        boolean data = false;
        for (String line : Files.readAllLines(arff.toPath(), StandardCharsets.UTF_8)) {
            if (data && !line.trim().isEmpty()) {
                rows.add(line);
            }
            // The flag is set after the check, so the @data line itself is never taken; rows start
            // on the next line, and blank lines are dropped.
            data |= line.trim().equalsIgnoreCase("@data");
        }
        return rows;
    }

    private static void assertOneRowPerSlice(File arff) throws IOException {
        List<String> rows = rows(arff);
        assertEquals(arff.getName(), 18, rows.size());
        for (String row : rows) {
            // key patientN/sliceM.dcm, class N
            String patient = row.substring(row.indexOf("patient") + 7, row.indexOf('/'));
            assertTrue(row, row.replace("'", "").contains(".dcm," + patient + ","));
        }
    }

    @Test
    public void histogramExtractor() throws Exception {
        File grays = new File(data, "arff/fg/grays");
        grays.mkdirs();
        // all but the first configuration exist already and are skipped
        for (int iq = 0; iq < 5; iq++) {
            for (int bins : new int[]{14, 13, 16, 17}) {
                // Files are not created when iq + bins is 14, which holds for 14 bins with iq 0
                // and for 13 bins with iq 1; every other combination gets an empty file.
                if (iq + bins != 14) {
                    new File(grays, String.format("pGrayHistogram-%d-%d.arff", bins, iq)).createNewFile();
                }
            }
        }
        HistogramExtractor.main(null);
        assertOneRowPerSlice(new File(grays, "pGrayHistogram-14-0.arff"));
        String log = new String(Files.readAllBytes(new File(grays, "nnResult.log").toPath()), StandardCharsets.UTF_8);
        // The extractor's result line for the written file must appear in nnResult.log in the same
        // folder.
        assertTrue(log, log.contains("pGrayHistogram-14-0.arff 1;"));
    }

    @Test
    public void phog3Extractor() throws Exception {
        Phog3Extractor.main(null);
        File arff = new File(data, "arff/fg/interpolated-phog3_1-0-7-5-3.arff");
        assertOneRowPerSlice(arff);
        // levels 0 and 1 with 5x5 regions of 7 bins
        String row = rows(arff).get(0);
        // A key field, a class field and (1 + 25) regions of 7 bins: 184 comma-separated fields.
        assertEquals(2 + (1 + 25) * 7, row.split(",").length);
    }

    @Test
    public void phogExtractor() throws Exception {
        PhogExtractor.main(new String[0]);
        assertOneRowPerSlice(new File(data, "arff/phogs4-12.arff"));
        assertOneRowPerSlice(new File(data, "arff/phogs5-12.arff"));
    }

    @Test
    public void imageDescriptorExtractor() throws Exception {
        ImageDescriptorExtractor.main(null);
        // each slice once, also in the ARFFs of the descriptor types
        for (String name : new String[]{"all", "filtered", "roughness", "facet", "polar"}) {
            assertOneRowPerSlice(new File(data, "arff/" + name + ".arff"));
        }
    }

    /** an image file that no reader decodes is skipped: null, not a NullPointerException that ends the run */
    @Test
    public void imageDescriptorExtractorSkipsUndecodableImage() throws Exception {
        File broken = tmp.newFile("broken.png");
        Files.write(broken.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // getImage must return null for bytes no image reader decodes.
        assertNull(new ImageDescriptorExtractor().getImage(broken));
    }

    /** in its own JVM, as it runs ./siftLinux (the stand-in stubs/sift) from the working directory */
    @Test
    public void siftExtractor() throws Exception {
        File work = tmp.getRoot();
        // The main runs with work as its working directory, so logging.properties and siftLinux
        // must lie there; siftLinux is also made executable.
        Files.copy(new File("logging.properties").toPath(), new File(work, "logging.properties").toPath());
        File sift = new File(work, "siftLinux");
        Files.copy(new File("stubs/sift").toPath(), sift.toPath());
        sift.setExecutable(true);
        MainRunner.run(work, SiftExtractor.class);
        List<String> rows = rows(new File(data, "arff/fg-now/sift.arff"));
        assertTrue(rows.size() > 0);
        for (String row : rows) {
            // Every row needs exactly 134 fields; String.split drops trailing empty strings, so an
            // empty last field lowers the count.
            assertEquals(row, 1 + 4 + 128 + 1, row.split(",").length);
        }
    }
}
