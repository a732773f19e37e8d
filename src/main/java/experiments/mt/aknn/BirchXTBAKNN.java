/*
 * Sets static tuning fields on NewXTreeAKNNTest, then runs its BIRCH-based test on one fixed file
 * with k values 1 to 100.
 */
package experiments.mt.aknn;

import ir.Seldenex.index.NewXTreeAKNNTest;

import java.io.IOException;

public class BirchXTBAKNN{
	public static void main(String []args) throws IOException {
		String arffFile = "../forest10.arff";
		NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
		
		// An unparsable first argument keeps the 0.9 default.
		if(args.length != 0){
			try {
				NewXTreeAKNNTest.MAX_OVERLAP = Double.parseDouble(args[0]);
			} catch (Exception e) {
				NewXTreeAKNNTest.MAX_OVERLAP = 0.9d;
			}
		}
		
		NewXTreeAKNNTest.MIN_PAGE_SIZE = 20;
		NewXTreeAKNNTest.RE_INSERT = 0;
		
		NewXTreeAKNNTest.xTreeBAKNNTests_ViaBIRCH_DBLOADER(arffFile, 50, new int[]{1,5,10,25,50,100}, 193670, 201.0995277d);
	}
}
