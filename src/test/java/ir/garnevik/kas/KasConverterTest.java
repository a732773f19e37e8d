package ir.garnevik.kas;

import static org.junit.Assert.assertEquals;

import ir.garnevik.MainRunner;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;

public class KasConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * main: per folder, the 3AS files starting with a digit, 4k-2 values a line after k+4 leading
	 * columns; Weka loads each ARFF and each row's class is its file's number
	 */
	@Test
	public void mainConvertsEachFolder() throws Exception {
		File work = tmp.newFolder("work");
		// The fixed path the main reads, placed under its working directory.
		File base = new File(work, "P:/Eigene Dateien/imageprocessing/3as bilder");
		for (String folder : new String[] { "mug", "cup" }) {
			File dir = new File(base, folder);
			dir.mkdirs();
			// x_c.3AS does not start with a digit and must be skipped, so each folder gives 2
			// rows.
			for (String name : new String[] { "1_a.3AS", "2_b.3AS", "x_c.3AS" }) {
				PrintWriter pw = new PrintWriter(new File(dir, name));
				// With k = 3: 7 leading columns, then 4*3-2 = 10 values, 17 columns in all.
				pw.println("0 0 0 0 0 0 0 0.1 0.2 0.3 0.4 0.5 0.6 0.7 0.8 0.9 1.0");
				pw.close();
			}
		}

		MainRunner.run(work, KasConverter.class);

		for (String folder : new String[] { "mug", "cup" }) {
			Instances data = new Instances(new FileReader(new File(base, folder + "/3as.arff")));
			// The 10 values stand from index 2 on, after two further attributes.
			assertEquals(12, data.numAttributes());
			data.setClass(data.attribute("classId"));
			assertEquals(2, data.numInstances());
			for (int i = 0; i < 2; i++)
				assertEquals(Integer.toString(i), data.instance(i).stringValue(data.classIndex()));
			assertEquals(0.1, data.instance(0).value(2), 1e-9);
		}
	}
}
