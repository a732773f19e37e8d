package dm.tasks;

import static org.junit.Assert.assertEquals;

import ir.garnevik.MainRunner;
import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.texttype.TextDoc;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Plotter job: a text multi-instance ARFF file is loaded, resolved into
 * its documents and two documents are compared by the cosine coefficient.
 */
public class PlotterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void comparesTwoDocumentsOfTheResolvedDatabase() throws Exception {
		File arff = MainRunner.write(new File(tmp.getRoot(), "healthcare.sector.arff"),
				"@relation sector\n@attribute id string\n@attribute drug numeric\n@attribute health numeric\n"
						+ "@attribute class {pharma,provider}\n@data\n'2;www.abbott.com',1,1,pharma\n"
						+ "'2;www.lilly.com',4,0,pharma\n'1;www.clinic.com',0,2,provider\n");
		// The bags are resolved into their documents before the databases are united.
		Database[] db = DBLoader.loadMICosDataFromFile(arff);
		db = DBLoader.resolveDB(db);
		Database unionDb = DBLoader.uniteDBs(db);

		// The suffixes -0 and -1 follow the row order of the file.
		TextDoc doc1 = (TextDoc) unionDb.getInstance("2;www.abbott.com-0");
		TextDoc doc2 = (TextDoc) unionDb.getInstance("2;www.lilly.com-1");
		// sqrt(1*4) / (sqrt(1+1) * sqrt(4))
		assertEquals(1 - 1 / Math.sqrt(2), doc1.distance(doc2), 1e-9);
	}
}
