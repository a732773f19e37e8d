/*
 * Writes ArffExampleObject instances through ArffWriter into temporary files and reads them back
 * with Weka's Instances parser. The first test checks the counts, a string key, a nominal class
 * label and an array element; the second checks that a string containing an apostrophe survives
 * the round trip.
 */
package ir.io.arff;

import static org.junit.Assert.assertEquals;

import ir.io.arff.examples.ArffExampleObject;

import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;

/**
 * What the annotation-driven {@link ArffWriter} writes for the example object is a valid ARFF file.
 */
public class ArffWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exampleObjectsAreReadBackByWeka() throws Exception {
		File f = tmp.newFile("test.arff");
		ArffWriter<ArffExampleObject> aw = new ArffWriter<ArffExampleObject>(f, ArffExampleObject.class);
		// The nominal values of classNr are declared before any object is written.
		aw.setNominalValues("classNr", new Integer[] { 0, 1, 2, 3, 4 });
		aw.writeObject(new ArffExampleObject());
		// The array {0.2, 0.3} becomes the attributes dataArray0 and dataArray1, which is why
		// dataArray1 reads back as 0.3.
		aw.writeObject(new ArffExampleObject(2, "foo", 2, 3, 1.2, new double[] { 0.2, 0.3 }));
		aw.close();

		// The file is parsed only after close.
		Instances inst = new Instances(new FileReader(f));
		assertEquals(2, inst.numInstances());
		assertEquals(7, inst.numAttributes());
		assertEquals("foo", inst.instance(1).stringValue(inst.attribute("key")));
		// The nominal value is compared as its label, so the classNr 2 comes back as "2".
		assertEquals("2", inst.instance(1).stringValue(inst.attribute("classNr")));
		assertEquals(0.3, inst.instance(1).value(inst.attribute("dataArray1")), 1e-9);
	}

	@Test
	public void apostrophesInStringValuesAreReadBackByWeka() throws Exception {
		File f = tmp.newFile("quote.arff");
		ArffWriter<ArffExampleObject> aw = new ArffWriter<ArffExampleObject>(f, ArffExampleObject.class);
		aw.setNominalValues("classNr", new Integer[] { 0, 1, 2, 3, 4 });
		aw.writeObject(new ArffExampleObject(2, "o'brien", 2, 3, 1.2, new double[] { 0.2, 0.3 }));
		aw.close();

		Instances inst = new Instances(new FileReader(f));
		// Weka must parse the quoted value back to exactly the written text, apostrophe included.
		assertEquals("o'brien", inst.instance(0).stringValue(inst.attribute("key")));
	}
}
