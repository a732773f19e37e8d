/*
 * Checks OPTICS plots made for density views. DensityMaker.main turns each ARFF file in the tmp
 * folder under user.home into a .optics plot file. DensityPlot.writeOpticsPlot writes one for
 * multi-instance bags, and the second test checks where its walks start and which core and
 * reachability values it writes, under two scan orders.
 */
package experiments.fg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dm.algorithms.DensityPlot;
import dm.algorithms.OPTICs;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DensityMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** DensityMaker.main: an OPTICS plot file for every ARFF file in ~/tmp */
    @Test
    public void opticsPlotOfArff() throws Exception {
        File dir = tmp.newFolder("tmp");
        StringBuilder sb = new StringBuilder("@RELATION x\n@ATTRIBUTE id STRING\n@ATTRIBUTE class {0,1}\n");
        sb.append("@ATTRIBUTE v0 NUMERIC\n@ATTRIBUTE v1 NUMERIC\n@DATA\n");
        for (int p = 0; p < 4; p++) {
            for (int s = 0; s < 5; s++) {
                // Four patients with five slices each give 20 rows: v0 is s + 0.1 p, v1 is s
                // squared and the class is p % 2.
                sb.append("'patient" + p + "/slice" + s + ".dcm'," + (p % 2) + "," + (s + p * 0.1) + "," + (s * s) + "\n");
            }
        }
        Files.write(new File(dir, "a.arff").toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        String home = System.getProperty("user.home");
        // main looks in ~/tmp, so user.home points at the temporary root, and the finally block
        // restores the real value for later tests.
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        try {
            DensityMaker.main(null);
        } finally {
            System.setProperty("user.home", home);
        }
        List<String> plot = Files.readAllLines(new File(dir, "a.arff.optics").toPath(), StandardCharsets.UTF_8);
        // One plot line per ARFF row.
        assertEquals(20, plot.size());
        // Each line starts with its position, 0 here, then the quoted key.
        assertTrue(plot.get(0), plot.get(0).startsWith("0;'patient"));
    }

    /**
     * Bags of one instance on a line, eps 1.5, 4 bags: p0..p3 (0, .4, .8, 1.2 apart from p0) are core
     * objects, d (1.4 from p3) and e (1.1 from d) are not: d is reached from p3 only and e is a start
     * of its own. The instance keys give the scan order: e first, then after the cluster.
     */
    @Test
    public void opticsPlotStartsAnewAfterEachNonCoreObject() throws Exception {
        // The same bags are run twice with only e's key prefix changed; the assertions carry the
        // prefix as message, so a failure names the run.
        for (String ePrefix : new String[] { "0", "9" }) {
            SequDB<MultiInstanceObject<FeatureVector>> db = new SequDB<MultiInstanceObject<FeatureVector>>(new SMD());
            String[] keys = { "1p0", "2p1", "3p2", "4p3", "5d", ePrefix + "e" };
            double[] xs = { -0.4, 0, 0.4, 0.8, 2.2, 3.3 };
            for (int i = 0; i < xs.length; i++) {
                MultiInstanceObject<FeatureVector> mio = new MultiInstanceObject<FeatureVector>();
                mio.instances().add(new FeatureVector(keys[i], new double[] { xs[i] }));
                // Bags are keyed "bag" plus their instance key.
                mio.setPrimaryKey("bag" + keys[i]);
                mio.setClassNr(0);
                db.insert(mio);
            }
            File out = tmp.newFile("plot" + ePrefix);
            new DensityPlot(db, 4, 1.5).writeOpticsPlot(out);
            int starts = 0;
            for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
                OPTICs.OpticsLine l = OPTICs.parseLine(line);
                // A reachability of UNDEFINED marks a line where the walk starts over; the two
                // expected are the cluster's start and e.
                if (l.reachability == DensityPlot.UNDEFINED) starts++;
                // p1 sits at 0 with distances 0, 0.4, 0.4 and 0.8 to itself, p0, p2 and p3, so its
                // fourth-smallest distance, 0.8, is its core distance.
                if (l.key.equals("2p1")) assertEquals(0.8, l.core, 1e-9);
                // 2.2 - 0.8 = 1.4, the distance from d to p3.
                if (l.key.equals("5d")) assertEquals(ePrefix, 1.4, l.reachability, 1e-9);
            }
            assertEquals(ePrefix, 2, starts);
        }
    }
}
