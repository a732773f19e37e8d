package ir.garnevik.kas;

import static org.junit.Assert.assertEquals;

import ir.garnevik.MainRunner;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KasConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** main: per folder, the 3AS files starting with a digit, 4k-2 values a line after k+4 leading columns */
	@Test
	public void mainConvertsEachFolder() throws Exception {
		File work = tmp.newFolder("work");
		File dir = new File(work, "P:/Eigene Dateien/imageprocessing/3as bilder/mug");
		dir.mkdirs();
		for (String name : new String[] { "1_a.3AS", "2_b.3AS", "x_c.3AS" }) {
			PrintWriter pw = new PrintWriter(new File(dir, name));
			pw.println("0 0 0 0 0 0 0 0.1 0.2 0.3 0.4 0.5 0.6 0.7 0.8 0.9 1.0");
			pw.close();
		}

		MainRunner.run(work, KasConverter.class);

		List<String> lines = Files.readAllLines(new File(dir, "3as.arff").toPath());
		assertEquals(10, lines.stream().filter(l -> l.startsWith("@ATTRIBUTE values")).count());
		List<String> data = lines.subList(lines.indexOf("@DATA") + 1, lines.size());
		assertEquals(2, data.size());
		assertEquals("'0','0','0.10','0.20','0.30','0.40','0.50','0.60','0.70','0.80','0.90','1.00'", data.get(0));
	}
}
