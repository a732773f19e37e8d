/*
 * Sets static tuning fields on NewXTreeAKNNTest, optionally taking the overlap limit from the
 * command line, then runs its BIRCH-based X-tree AkNN test on one data file.
 */
package experiments.mt.aknn;

import ir.Seldenex.index.NewXTreeAKNNTest;

import java.io.IOException;

/**
 * AkNN tests on the TAC data set with an X-tree bulkloaded via BIRCH.
 *
 */
public class TACBirchXTBAKNN {
	
	public static void main(String[] args) throws IOException{
		String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff";
		
		NewXTreeAKNNTest.MAX_OVERLAP = 0.9;
		
		// A non-numeric first argument leaves the overlap at 0.9; for example, "abc" fails parsing
		// and resets it to 0.9.
		if (args.length != 0){
			try{
				NewXTreeAKNNTest.MAX_OVERLAP = Double.parseDouble(args[0]);
			}catch (Exception e){
				NewXTreeAKNNTest.MAX_OVERLAP = 0.9;
			}
		}
		
		// These fields are assigned before the test call below.
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 20;	 
		NewXTreeAKNNTest.RE_INSERT = 0;
		
		NewXTreeAKNNTest.xTreeBAKNNTests_ViaBIRCH_DBLOADER(arffFile, 50, new int[]{1 ,5, 10, 25, 50, 100}, 235033, 4037208.47);
		
	}

}
