/*
 * Runs a visual-word experiment. It loads multi-instance vectors from an ARFF file and splits them
 * into one database per class. It then clusters all vectors into a dictionary, or loads a saved
 * one. From the dictionary and class databases it builds or loads an inverted file, then computes
 * statistics. The dictionary and inverted-file paths act as caches: each is computed and saved
 * only when its file does not exist yet.
 */
package ir.ixbelix;

import dm.data.DBLoader;
import dm.data.database.Database;

import ir.beldelix.DataConverter;
import ir.beldelix.statistics.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.LogManager;

public class IxbeLixExperiments {

	public static void main(String[] args) throws Exception {
		// The logging configuration is read relative to the working directory; if the file is
		// absent, the stream constructor throws and main stops.
		LogManager.getLogManager().readConfiguration(
				new FileInputStream("./logging.properties"));

		/* general */
		// number of visual words
		int k = 20000;

		// preprocessed vectors
		String arffFile = "../data/arff/easy_caltech";

		// visual words dictionary
		String dictFileName = "../data/ixbeLix/dict/caltech_dict_20000.dat";

		// inverted file
		String invertedFileName = "../data/ixbeLix/invertedFile/invertedFile_easyCaltech.dat";

		// dispatch documents into classes
		System.out.println("Loading Arff-File");
		Database[] classDB = DataConverter.genericToSift(DBLoader
				.loadMIDataFromFile(new File(arffFile + ".arff"), "class", "id",
						false));

		/* Init dictionary */
		Dictionary dict = new Dictionary();
		if (!(new File(dictFileName)).exists()) {
			System.out.println("Creating Dictionary");
			// The per-class databases are merged so that k-means clusters the vectors of every
			// class together.
			Database unitedDB = DBLoader.uniteDBs(DBLoader.resolveDB(classDB));
			dict.initWithKMeans(unitedDB, k, 1);
			dict.save(new File(dictFileName));
			dict.toArff(new File("../data/ixbeLix/caltech_dict_20000.arff"));
		} else {
			System.out.println("Loading Dictionary");
			dict = Dictionary.load(dictFileName);
			System.out.println("Loaded Dict with " + dict.getSize()
					+ " words");
		}

		/* handling of inverted file */
		System.out.println("Creating Inverted File");
		InvertedFile invertedFile;
		// The existence check only looks at this file, so a saved inverted file is still loaded
		// after the dictionary has been regenerated.
		if (!(new File(invertedFileName)).exists()) {
			invertedFile = new InvertedFile(dict, classDB);
			invertedFile.save(invertedFileName);
		} else {
			invertedFile = InvertedFile.load(invertedFileName);
		}
		System.out.println("size of inverted File " + invertedFile.size());
		Statistics s = new Statistics();
		s.setK(505);
		s.getStatistics(dict, invertedFile, classDB);
	}
}
