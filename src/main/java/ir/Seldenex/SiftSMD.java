/*
 * Loads a multi-instance ARFF file into one database per class, gives every class database a
 * PartDist distance measure, and prints the statistics that Statistics computes over all the class
 * databases with k set to 180. The logging configuration is read first, from a properties file in
 * the working directory.
 */
package ir.Seldenex;

import dm.data.DBLoader;
import dm.data.database.Database;

import ir.talnovel.PartDist;
import ir.beldelix.statistics.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.LogManager;

public class SiftSMD {
	public static void main(String[] args) throws IOException, InterruptedException, ExecutionException, Exception {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		
		final String arff = "../data/arff/conf_mi_sift_oC.arff";
		
		Database[] classDB = DBLoader.loadMIDataFromFile(new File(arff), "class", "id", true);
		for (int i = 0; i < classDB.length; i++) {
			classDB[i].setDistanceMeasure(new PartDist(150));
		}

		System.out.println("Generating statistis");
		Statistics s = new Statistics();
		s.setK(180);
		System.out.println(s.getStatistics(classDB));
	}
}
