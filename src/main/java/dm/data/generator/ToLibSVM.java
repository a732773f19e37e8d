/*
 * Writes feature vectors from a database to a sparse text format, one line per object: the class
 * number followed by index:value pairs.
 */
package dm.data.generator;

import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

public class ToLibSVM {
	
	/**
	 * Decimal places of each written value; 0 rounds to whole numbers.
	 */
	public static int PRECISION = 4;
	
	public static String WIN_PREFIX = "P:";

	public static <T extends FeatureVector> void save2LibSVM(Database<T> db, File file) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		
		Iterator<T> iterator = db.objectIterator();
		while (iterator.hasNext()) {
			T fv = iterator.next();
			double[] values = fv.getValues();
			StringBuffer sb = new StringBuffer(fv.getClassNr() + "");
			for (int i = 0; i < values.length; i++)
				if (values[i] != 0)
					sb.append(String.format(Locale.ENGLISH, " %d:%." + PRECISION + "f", i+1, values[i]));
			
			out.write(sb.toString());
			out.newLine();
		}
		out.close();
	}
	
	public static void main(String[] args) throws IOException {
		String arffFile = WIN_PREFIX + "/nfs/infdbs/WissProj/Theseus/Data/medico/some_thumbnails/thumbnails16x16.arff";
		// The reader settings are static fields and are set before the load call; PRECISION is
		// likewise set before saving.
		MIArffReader.ARFF_FEATURE_OFFSET = 1;
		MIArffReader.NO_CLASS_LABEL = false;
		MIArffReader.ARFF_FEATURE_SEP = " ";
		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(
				MIArffReader.loadMISeqDB(arffFile, Integer.MAX_VALUE, 256, new SMD(new SqEuclidianDistance())));
		
		PRECISION = 0;
		save2LibSVM(db, new File(WIN_PREFIX + "/nfs/infdbs/WissProj/Theseus/Data/medico/some_thumbnails/thumbnails16x16.svm"));
	}
}
