/*
 * Sets up logging from a properties file, configures static parsing and tree parameters for a
 * comma-separated ARFF file without class labels, then runs NewXTreeAKNNTest.xTree_MBATests. The
 * parameters must be set before that call, because it reads them.
 */
package ir.Seldenex.index;

import dm.data.MIObjects.MIArffReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.LogManager;

public class MBATests {
	
	public static void main (String[] args) throws IOException {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		
		String arffFile = NewXTreeAKNNTest.WIN_PREFIX
			+ "/nfs/infdbs/Publication/SIGMOD09_ANN_RevPrun/datasets/forest10.arff";

		// for Forest10.arff:
		MIArffReader.ARFF_FEATURE_OFFSET = 0;

		MIArffReader.NO_CLASS_LABEL = true;
		MIArffReader.ARFF_FEATURE_SEP = ",";
		AvgLeafArea.offset = 0;
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 20;
		NewXTreeAKNNTest.MAX_OVERLAP = 0.9;
		// An optional first argument replaces MAX_OVERLAP; if it cannot be parsed, the value stays
		// 0.9.
		if(args.length != 0) {
			try {
				NewXTreeAKNNTest.MAX_OVERLAP = Double.parseDouble(args[0]);
			} catch(Exception e) {
				NewXTreeAKNNTest.MAX_OVERLAP = 0.9;
			}
		}
		NewXTreeAKNNTest.RE_INSERT = 15;
		NewXTreeAKNNTest.xTree_MBATests(arffFile, 10, 50, -1, 250000, 331012);
	}

}
