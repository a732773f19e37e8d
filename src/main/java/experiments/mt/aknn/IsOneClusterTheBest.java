/*
 * Builds a WhyBirch with fixed settings, loads its databases from one file and runs
 * simplyOneCluster for k values 1 through 100.
 */
package experiments.mt.aknn;

import java.io.IOException;

public class IsOneClusterTheBest {
	
	public static void main(String[] args) throws IOException {
		
		int[] ks = new int[]{1,5,10,25,50,100};
		String arffFile = "P:/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/forest10.arff";
		
		WhyBirch wb = new WhyBirch(50, 20, 0.2d, 0, 8);
		wb.loadDatabases(arffFile, 193670);
		
		wb.simplyOneCluster(ks);
		
	}
}
