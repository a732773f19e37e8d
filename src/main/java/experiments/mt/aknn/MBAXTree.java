/*
 * Sets the NewXTreeAKNNTest tuning fields, taking MAX_OVERLAP from the first argument if one is
 * given, then runs the MBA X-tree test on a fixed file with k values 1 to 100.
 */
package experiments.mt.aknn;

import ir.Seldenex.index.NewXTreeAKNNTest;

import java.io.IOException;

public class MBAXTree {

	public static void main(String[] args) throws IOException {
		
		String arffFile;
		arffFile = NewXTreeAKNNTest.WIN_PREFIX+"/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff";
		NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
		
		// Bad input falls back to 0.9.
		if(args.length != 0){
			try {
				NewXTreeAKNNTest.MAX_OVERLAP = Double.parseDouble(args[0]);
			} catch (Exception e) {
				NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
			}
		}
		
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 20;
		NewXTreeAKNNTest.RE_INSERT = 0;
		
		NewXTreeAKNNTest.xTree_MBATests_viaDBLoader(arffFile, 50, new int[]{1,5,10,25,50,100}, 235033);
	}
	
}
