/*
 * Loads logging settings, sets a static reInsert value on NewXTvsSeSc, then runs its
 * xtreeVsSeqScan on one fixed ARFF file for k from 2 to 10.
 */
package ir.Seldenex.index;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.LogManager;

public class ReInsertScreenings {

	public static void main(String[] args) throws SecurityException, FileNotFoundException, IOException {
		// The path is relative to the working directory, so a missing logging.properties throws
		// FileNotFoundException before any work starts.
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));

		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech.arff";
		
		int reInsert = 10;
		// The static field is assigned before xtreeVsSeqScan is called.
		NewXTvsSeSc.reInsert = reInsert;
		int startK = 2;
		int endK = 10; 
		NewXTvsSeSc.xtreeVsSeqScan(filename, startK, endK);
	}

}
