package ir.brarezo.medico.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dm.data.MIObjects.MIArffReader;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArffFileTreatmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the loaders set the static ARFF options of MIArffReader; other tests expect them unchanged
	private final int offset = MIArffReader.ARFF_FEATURE_OFFSET;
	private final String sep = MIArffReader.ARFF_FEATURE_SEP;
	private final boolean noClass = MIArffReader.NO_CLASS_LABEL;

	@After
	public void tearDown() {
		// Restores the static options that getNumberOfFeatures overwrites.
		MIArffReader.ARFF_FEATURE_OFFSET = offset;
		MIArffReader.ARFF_FEATURE_SEP = sep;
		MIArffReader.NO_CLASS_LABEL = noClass;
	}

	private String arff(String header, String firstLine) throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// The data line follows an empty line after @data; it is the first data line that is read.
		w.write(header + "@data\n\n" + firstLine + "\n");
		w.close();
		return f.getPath();
	}

	/** counts the features besides ID and class, and finds the separator of the data */
	@Test
	public void numberOfFeaturesAndSeparator() throws Exception {
		boolean[] hasClass = new boolean[1];
		String f = arff("@attribute ID string\n@attribute a numeric\n@ATTRIBUTE b numeric\n@attribute class {0,1}\n", "x,1,2,0");
		// ID and class are not counted: 4 attributes, 2 features. getNumberOfAttributes counts all
		// 4.
		assertEquals(2, ArffFileTreatment.getNumberOfFeatures(f, hasClass));
		assertTrue(hasClass[0]);
		// The separator is taken from the first data line as a side effect.
		assertEquals(",", MIArffReader.ARFF_FEATURE_SEP);
		assertEquals(4, ArffFileTreatment.getNumberOfAttributes(f));

		// hasClass is an out-parameter; it is reset so the assertFalse below tests this call.
		hasClass[0] = false;
		// Set to 1 first, to show that a file without an ID attribute sets it back to 0.
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		f = arff("@attribute a numeric\n@attribute b numeric\n@attribute c numeric\n", "1 2 3");
		assertEquals(3, ArffFileTreatment.getNumberOfFeatures(f, hasClass));
		assertFalse(hasClass[0]);
		assertEquals(" ", MIArffReader.ARFF_FEATURE_SEP);
		// without ID attribute the features start at the first column
		assertEquals(0, MIArffReader.ARFF_FEATURE_OFFSET);
	}
}
