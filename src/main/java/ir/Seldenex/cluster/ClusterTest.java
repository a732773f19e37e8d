/*
 * Loads multi-instance data from an ARFF file into an array of databases using the "class" and
 * "id" attributes, gives each a ClusterDist distance, then runs Statistics over all of them with k
 * set to 9150.
 */
package ir.Seldenex.cluster;

import dm.data.DBLoader;
import dm.data.database.Database;

import ir.beldelix.statistics.Statistics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ClusterTest {
	public static void main(String[] args) throws IOException, InterruptedException, ExecutionException, Exception {
		
		final String arff = "../data/arff/cluster_easy_caltech.arff";

		Database[] classDB = DBLoader.loadMIDataFromFile(new File(arff), "class", "id", true);
			
		for (int i = 0; i < classDB.length; i++) {
			classDB[i].setDistanceMeasure(new ClusterDist(200));
		}

		Statistics s = new Statistics();
		s.setK(9150);

		s.getStatistics(classDB);
		
	}
}
