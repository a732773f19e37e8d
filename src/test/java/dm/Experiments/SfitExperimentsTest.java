/*
 * Runs the SfitExperiments and XtreeExperiments mains through MainRunner and checks the text they
 * print. Each test first builds a small ARFF data set in memory and writes it below the temporary
 * root at the relative path the main reads. It then runs the main with a working directory and
 * asserts on the returned output. The output is passed as the assertion message, so a failure
 * shows the whole run.
 */
package dm.Experiments;

import static org.junit.Assert.assertTrue;

import ir.garnevik.MainRunner;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SfitExperiments and XtreeExperiments jobs, each run in a working
 * directory holding the data at the path its code names.
 */
public class SfitExperimentsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void learnedKernelCrossValidation() throws Exception {
		// The fixed seed makes the Gaussian noise, and so the printed result, the same on every
		// run.
		Random r = new Random(5);
		StringBuilder sb = new StringBuilder("@relation mitest\n@attribute id string\n@attribute f1 numeric\n"
				+ "@attribute f2 numeric\n@attribute class {a,b}\n@data\n");
		// Twelve objects with five instances each share the key "objN". Even objects lie near (0,
		// 0) with class a, and odd ones near (0.6, 0.5) with class b, with noise of standard
		// deviation 0.05. With the classes that far apart, every object is expected to be
		// classified correctly.
		for (int o = 0; o < 12; o++)
			for (int i = 0; i < 5; i++)
				sb.append("obj").append(o).append(',').append((o % 2) * 0.6 + r.nextGaussian() * 0.05).append(',')
					.append((o % 2) * 0.5 + r.nextGaussian() * 0.05).append(o % 2 == 0 ? ",a\n" : ",b\n");
		MainRunner.write(new File(tmp.getRoot(), "data/arff/test/mitest.arff"), sb.toString());
		File work = tmp.newFolder("w");

		String out = MainRunner.run(work, SfitExperiments.class);
		assertTrue(out, out.contains("12 Objekte von 12 wurden erkannt"));
	}

	@Test
	public void plainVectorCrossValidation() throws Exception {
		StringBuilder sb = new StringBuilder("@relation plain\n@attribute id string\n@attribute f1 numeric\n"
				+ "@attribute class {a,b}\n@data\n");
		// One instance per object, so the classes stay apart. For example, o=4 gives 0.04 with
		// class a and o=3 gives 1.03 with class b. Class a spans 0.00 to 0.10 and class b spans
		// 1.01 to 1.11.
		for (int o = 0; o < 12; o++)
			sb.append("obj").append(o).append(',').append(o % 2 + o * 0.01).append(o % 2 == 0 ? ",a\n" : ",b\n");
		MainRunner.write(new File(tmp.getRoot(), "data/arff/test/plain.arff"), sb.toString());

		String out = MainRunner.run(tmp.newFolder("w"), SfitExperiments.class);
		assertTrue(out, out.contains("12 Objekte von 12 wurden erkannt"));
	}

	@Test
	public void xtreeAndSequentialScanQueries() throws Exception {
		String dir = "C:\\Forschung\\Data\\MR-Testbase\\newTestbase\\";
		// Moves the class declaration to just before @data and the class value from the first to
		// the last column of each row, so a row "red,x,y" becomes "x,y,red".
		String arff = ArtificialDistanceTuningTest.histograms().replace("@attribute class {red,green,blue}\n", "")
				.replace("@data\n", "@attribute class {red,green,blue}\n@data\n").replaceAll("(?m)^(red|green|blue),(.*)$", "$2,$1");
		// the main lists the folder, then reads folder name + file name as one path
		MainRunner.write(new File(new File(tmp.getRoot(), dir), "hist.arff"), arff);
		// Where a backslash is not a path separator, the line above creates a directory whose name
		// is the whole string, while this creates a single file with the string plus "hist.arff"
		// as its name. The main needs both.
		MainRunner.write(new File(tmp.getRoot(), dir + "hist.arff"), arff);

		String out = MainRunner.run(tmp.getRoot(), XtreeExperiments.class);
		assertTrue(out, out.contains("Inserted 45 Vectors."));
		// Splitting into three pieces means the timing line occurs exactly twice in the output.
		assertTrue(out, out.split("Time for 100 10NN-Qeuries").length == 3);
	}
}
