package ir.Seldenex.index;

import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EqualFCTest {
	
	/**
	 * Loads the forest10 dataset and prints every feature vector value array
	 * that occurs more than once, together with its number of occurrences.
	 * 
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// These static loader settings are assigned before the database is loaded.
		AvgLeafArea.offset = 0;
		AvgLeafArea.skip = 0;
		AvgLeafArea.instancesStop = 250000;
		SequDB<FeatureVector> db1 = AvgLeafArea.initSeqDB(10, 
			"/nfs/infdbs/Publication/SIGMOD09_ANN_RevPrun/datasets/forest10.arff");
		System.out.println("db1.s()"+db1.getCount());
		
		// arrays are keyed by their contents, so equal vectors are counted together
		Map<String, Integer> countDuplicates = new HashMap<String, Integer>();
		Iterator<FeatureVector> iterator = db1.iterator();
		while (iterator.hasNext()) {
			String val = Arrays.toString(iterator.next().values);
			Integer count = countDuplicates.get(val);
			if (count == null)
				countDuplicates.put(val, 1);
			else
				countDuplicates.put(val, count+1);
		}
		int i = 0;
		for (Iterator<Map.Entry<String, Integer>> it2 = countDuplicates.entrySet().iterator(); it2.hasNext();) {
			Map.Entry<String, Integer> e = it2.next();
			// Only value arrays seen more than once are printed, as key=count, in HashMap
			// iteration order.
			if(e.getValue() > 1)
				System.out.println(e.toString());
		}
	}

}
