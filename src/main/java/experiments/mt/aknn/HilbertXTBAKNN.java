/*
 * Sets the ARFF reader fields and the NewXTreeAKNNTest fields, then runs the Hilbert-diameter
 * X-tree test on one fixed file with k values 1 to 100; unlike the BIRCH runner, RE_INSERT is 15
 * here.
 */
package experiments.mt.aknn;

import dm.data.MIObjects.MIArffReader;

import ir.Seldenex.index.AvgLeafArea;
import ir.Seldenex.index.NewXTreeAKNNTest;

import java.io.IOException;

public class HilbertXTBAKNN{
	public static void main(String []args) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 0;
		MIArffReader.NO_CLASS_LABEL = true;
		MIArffReader.ARFF_FEATURE_SEP = ",";
		AvgLeafArea.offset = 0;
		String arffFile = NewXTreeAKNNTest.WIN_PREFIX+"/nfs/infdbs/Publication/SIGMOD09_ANN_RevPrun/datasets/forest10.arff";
		NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
		
		// A first argument that cannot be parsed keeps MAX_OVERLAP at 0.9.
		if(args.length != 0){
			try {
				NewXTreeAKNNTest.MAX_OVERLAP = Double.parseDouble(args[0]);
			} catch (Exception e) {
				NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
			}
		}
		
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 20;
		NewXTreeAKNNTest.RE_INSERT = 15;
		
		NewXTreeAKNNTest.xTreeBAKNNTests_ViaHilbertDiameter_DBLOADER(arffFile, 50, new int[]{1,5,10,25,50,100}, 193670, 839.9581933736986d);
	}
}
