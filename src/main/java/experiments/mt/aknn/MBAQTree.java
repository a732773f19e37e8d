/*
 * Runs BinTreeTest.binTreeAKNN_viaDBLOADER once on a fixed file under WIN_PREFIX, with k values
 * from 1 to 100.
 */
package experiments.mt.aknn;

import ir.Seldenex.index.BinTreeTest;
import ir.Seldenex.index.NewXTreeAKNNTest;

import java.io.IOException;

public class MBAQTree {

	public static void main(String[] args) throws IOException {
		
		String arffFile;
		
		arffFile = NewXTreeAKNNTest.WIN_PREFIX+"/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff";
		BinTreeTest.binTreeAKNN_viaDBLOADER(arffFile, 50, new int[]{1,5,10,25,50,100}, 235033);
	}
	
}
