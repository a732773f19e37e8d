/*
 * Writes a small space-separated multi-instance ARFF file before each test and loads it into a
 * SequDB of MultiInstanceObjects, once plain and once with a property file. It checks grouping,
 * class numbers, instance values and properties, then feeds an id-stripped copy to FSProperties
 * and checks the property it selects first.
 */
package dm.data.MIObjects;

import static org.junit.Assert.assertEquals;

import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.EuclidianDistanceWithPropertyFilter;
import dm.data.featureVector.properties.FSProperties;
import dm.data.featureVector.properties.PropertyFeatureVector;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading multi-instance ARFF files (consecutive lines with one id form one object), with and
 * without a property mapping, and the property selection that rests on it.
 */
public class MIArffReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File arff;

	@Before
	public void setUp() throws Exception {
		// The reader's settings are static fields, so each test sets them again before loading.
		// The single-space separator matches the data lines below.
		MIArffReader.startingInstance = 1;
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		MIArffReader.ARFF_FEATURE_SEP = " ";
		MIArffReader.NO_CLASS_LABEL = false;
		MIArffReader.CLASS_POSITION = -1;
		// o0 and o2 span two lines each and o1 and o3 one each, which gives four objects; o2 is
		// class 1 and its second line holds 9 9.
		arff = write("mi.arff", "@relation r\n@attribute id string\n@attribute a numeric\n@attribute b numeric\n"
				+ "@attribute class {0,1}\n@data\n"
				+ "img/o0 1 2 0\nimg/o0 3 4 0\nimg/o1 5 6 0\nimg/o2 7 8 1\nimg/o2 9 9 1\nimg/o3 1 1 1\n");
	}

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void consecutiveLinesOfAnIdFormOneObject() throws Exception {
		SequDB<MultiInstanceObject<FeatureVector>> db = MIArffReader.loadMISeqDB(arff.getPath(), Integer.MAX_VALUE, 2,
				new SMD<FeatureVector>(new SqEuclidianDistance()));
		assertEquals(4, db.getCount());
		MultiInstanceObject<FeatureVector> o2 = db.getInstance("img/o2");
		assertEquals(2, o2.size());
		assertEquals(1, o2.getClassNr());
		Iterator<FeatureVector> it = o2.instances().iterator();
		it.next();
		assertEquals(Arrays.toString(new double[] { 9, 9 }), Arrays.toString(it.next().getValues()));
	}

	@Test
	public void propertiesAreFoundByTheFileNameAndSelectedByTheirClassCorrelation() throws Exception {
		// key in the 5th field, the properties last; property 0 marks exactly class 0
		File props = write("props.txt", "a;b;c;d;o0;0,2\na;b;c;d;o1;0,1\na;b;c;d;o2;1,2\na;b;c;d;o3;2\n");
		// The ids keep their img/ prefix while the keys are bare, so an object's properties are
		// matched by the name after the folder; o1 gets {0, 1}.
		SequDB<MultiInstanceObject<PropertyFeatureVector>> db = MIArffReader.loadMISeqDB(arff.getPath(),
				Integer.MAX_VALUE, 2, new SMD<PropertyFeatureVector>(new EuclidianDistanceWithPropertyFilter()),
				props.getPath());
		PropertyFeatureVector inst = db.getInstance("img/o1").instances().iterator().next();
		assertEquals(Arrays.asList(0, 1), Arrays.asList(inst.getPropertySet().toArray()));

		// The copy drops the "img/" prefix so that the ids read exactly like the keys of the
		// property file.
		File plain = write("plain.arff", new String(java.nio.file.Files.readAllBytes(arff.toPath())).replace("img/", ""));
		FSProperties fsp = new FSProperties(plain.getPath(), props.getPath());
		// Property 0 is held by o0 and o1, both of class 0, and by no class 1 object, so it is the
		// first one selected.
		assertEquals(Integer.valueOf(0), fsp.selectProperties(1).get(0));
	}
}
