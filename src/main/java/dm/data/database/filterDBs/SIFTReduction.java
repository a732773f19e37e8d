/*
 * Builds a table of descriptor indices, then uses it to shrink a loaded database. main loads a
 * multi-instance ARFF file of 128-value vectors into a database and wraps build4Groups(null) in a
 * FeatureVectorFilter. It prints one sample before and after filtering, then copies every filtered
 * vector into a second database.
 */
package dm.data.database.filterDBs;

import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.io.IOException;
import java.util.Iterator;

public class SIFTReduction {

	/**
	 * A null selection defaults to offsets 0 through 7. The result has four rows per selected
	 * offset, and each row holds four input indices.
	 */
	public static int[][] build4Groups(int[] select) {
		if (select == null) {
			select = new int[8];
			for (int i=0; i<8; i++) select[i] = i;
		}
		int[][] groupFilter = new int[4*select.length][4];
		for (int k=0; k<4; k++) {
			for (int i=0; i<2; i++) {
				for (int j=0; j<select.length; j++) {
					// Odd k adds 16, k of 2 or more adds 64, i adds 8, and the second pair adds
					// 32. For example, k=0 and j=0 give row {0, 8, 32, 40}, while k=3 with offset
					// 7 gives {87, 95, 119, 127}, the last of 128 dimensions.
					groupFilter[select.length*k+j][i] = 	(k%2) * 16 +  (k<2 ? 0 : 64) + i * 8 + select[j];
					groupFilter[select.length*k+j][i+2] = 32 + (k%2) * 16 +  (k<2 ? 0 : 64) + i * 8 + select[j];
				}
			}
		}
		
		return groupFilter;
	}
		
	public static void main(String[] args) throws IOException {
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		String filename =
		"P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift_debugged.arff";	
		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(
									MIArffReader.loadMISeqDB(filename, Integer.MAX_VALUE, 128, 
																                          new SMD(new SqEuclidianDistance())));
		DataObjectFilter<FeatureVector> dof = new FeatureVectorFilter(build4Groups(null));

		
		// This first vector serves only as a printed sample.
		FeatureVector fv = db.objectIterator().next();
		System.out.println("input dimension: " + fv.getValues().length + ", "
							+ "output dimension: " + dof.getOutputDimension());
		System.out.println("example:\n" + fv.toString() + "\n" + "to:\n" + dof.getFilteredObject(fv).toString());
		

		SequDB<FeatureVector> dbF = new SequDB<FeatureVector>(new SqEuclidianDistance());
		// A new iterator walks the whole source database again, including that sample.
		for (Iterator<FeatureVector> iterator = db.objectIterator(); iterator.hasNext(); ) {
			fv = iterator.next();
			dbF.insert(dof.getFilteredObject(fv));
		}
		
		System.out.println("filled a DB of size "+dbF.getCount());
	}	

}
