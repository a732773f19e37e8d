/*
 * Loads a multi-instance ARFF dataset as per-class databases, then builds or loads a dictionary
 * and an inverted file over them, caching each on disk so later runs reuse it. The dictionary
 * comes from k-means over all classes' instances united into one database. The inverted file is
 * built from that dictionary and the class databases, so the dictionary must exist first. Stop
 * words are then removed and the remaining size is printed.
 */
package ir.Seldenex.ixbelix;

import dm.data.DBLoader;
import dm.data.database.Database;

import ir.beldelix.DataConverter;
import ir.beldelix.statistics.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.LogManager;

public class IxbeLixExperiments {
	
	public static void main(String[] args) throws Exception {
		//Load logging configuration
		LogManager.getLogManager().readConfiguration(
				new FileInputStream("./logging.properties"));
		
		// Cluster count for k-means, and so the dictionary size; only read when no cached
		// dictionary file exists, so changing it needs that file deleted.
		int k = 20000;
		String arffFile = "../data/arff/conf_data";
		String dictFileName = "../data/ixbeLix/dict/conf_dict_20000.dat";
		String invertedFileName = "../data/ixbeLix/invertedFile/invertedFile_conf.dat";
		
		System.out.println("Loading Arff-File");
		Database[] classDB = DataConverter.genericToSift(DBLoader
				.loadMIDataFromFile(new File(arffFile + ".arff"), "class", "id", false));

		Dictionary dict = new Dictionary();
		if (!(new File(dictFileName)).exists()) {
			System.out.println("Creating Dictionary");
			Database unitedDB = DBLoader.uniteDBs(DBLoader.resolveDB(classDB));
			dict.initWithKMeans(unitedDB, k);
			dict.save(dictFileName);

			dict.toArff("../data/ixbeLix/caltech_dict_20000.arff");
		} else {
			System.out.println("Loading Dictionary");
			dict = Dictionary.load(dictFileName);
			System.out.println("Loaded Dict with " + dict.getSize()
					+ " words");
		}

		System.out.println("Creating Inverted File");
		InvertedFile invertedFile;
		// A cached inverted file is loaded even if the dictionary was just rebuilt, so both files
		// must be removed together to stay consistent.
		if (!(new File(invertedFileName)).exists()) {
			invertedFile = new InvertedFile(dict, classDB);
			invertedFile.save(invertedFileName);
		} else {
			invertedFile = InvertedFile.load(invertedFileName);
		}

		System.out.println("Removing Stop Words");

		// Runs after saving, so the stored inverted file keeps its stop words and they are removed
		// again on every run.
		invertedFile.removeStopWords(0.05, 0.1);
		
		System.out.println("size of inverted File "+invertedFile.size());

		Statistics s = new Statistics();
		s.setK(505);
	}
}
