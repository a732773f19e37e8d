package experiments.fg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
                sb.append("'patient" + p + "/slice" + s + ".dcm'," + (p % 2) + "," + (s + p * 0.1) + "," + (s * s) + "\n");
            }
        }
        Files.write(new File(dir, "a.arff").toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        try {
            DensityMaker.main(null);
        } finally {
            System.setProperty("user.home", home);
        }
        List<String> plot = Files.readAllLines(new File(dir, "a.arff.optics").toPath(), StandardCharsets.UTF_8);
        assertEquals(20, plot.size());
        assertTrue(plot.get(0), plot.get(0).startsWith("0;'patient"));
    }
}
