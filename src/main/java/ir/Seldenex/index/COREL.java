/*
 * Sets logging, ARFF-reader and tree-test options in static fields, then starts one test run on a
 * comma-separated ARFF file, so every setting is assigned before that final call.
 */
package ir.Seldenex.index;

import dm.data.MIObjects.MIArffReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.LogManager;

public class COREL {
	public static void main(String[] args)
	throws IOException {
		// The path is relative to the working directory; if the file is missing, the IOException
		// escapes main.
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		
		String arffFile = NewXTreeAKNNTest.WIN_PREFIX+
		"/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
		MIArffReader.ARFF_FEATURE_OFFSET = 0;
		MIArffReader.NO_CLASS_LABEL = true;
		MIArffReader.ARFF_FEATURE_SEP = ",";
		
		AvgLeafArea.offset = 0;
		
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 6;
		NewXTreeAKNNTest.MAX_OVERLAP = .9d;
		if (args.length!=0) {
			try{
				// For example, "0.5" gives 0.5, while "abc" is caught and restores 0.9.
				NewXTreeAKNNTest.MAX_OVERLAP = Double.parseDouble(args[0]);
			}
			catch(Exception e) {
				NewXTreeAKNNTest.MAX_OVERLAP = .9d;
			}
		}
		
		NewXTreeAKNNTest.RE_INSERT = 6;
		NewXTreeAKNNTest.xTreeAll_AKNNTests_ViaAvgLeafArea(arffFile, 
				32, 18,	-1, 25000, 43040);
	}

}
