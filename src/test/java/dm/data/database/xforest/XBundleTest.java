package dm.data.database.xforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dm.data.MRObjects.MRDataObject;
import dm.data.featureVector.FeatureVector;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XBundle on small ARFF files (key, splits x feature values, class).
 */
public class XBundleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** an object whose representations lack the split column keeps its key and class */
	@Test
	public void insertWithoutSplitColumnKeepsKeyAndClass() throws Exception {
		File arff = tmp.newFile("b.arff");
		Files.write(arff.toPath(), ("@relation b\n@attribute id string\n@attribute f0 numeric\n@attribute f1 numeric\n"
				+ "@attribute class numeric\n@data\nimg 1 2 0\nimg 3 4 0\n").getBytes());
		XBundle<MRDataObject> xb = new XBundle<MRDataObject>(arff.getPath(), 0, 0, 2, false);
		FeatureVector[] reps = { new FeatureVector("a", new double[] { 5 }), new FeatureVector("b", new double[] { 6 }) };
		xb.insert(new MRDataObject<FeatureVector>(reps, "new-1", 1));
		assertNotNull(xb.getInstance("new-1"));
		assertEquals(1, xb.getMemberCount(1));
		assertEquals(3, xb.getCount());
	}
}
