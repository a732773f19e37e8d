/*
 * Reads a semicolon-separated class dictionary, loads a multi-instance dataset of 128-dimensional
 * feature vectors, and writes every instance twice, to two ARFF files. The first file labels each
 * instance with its old class id, the second with its new id. For each writer, writeHeader must be
 * called before any writeInstance, because it emits the attribute list and the @data marker that
 * the data lines follow. Every instance of an object takes the object's primary key as its id.
 */
package ir.Seldenex.index;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReLabelArffFile {

	public static String ARFF_SEPARATOR = " ";
	
	/**
	 * Declares one numeric attribute per dimension (d0, d1, …) and a nominal class in the set's
	 * iteration order. For example, dimensions 2 and classes {3, 5} give d0, d1 and "{3, 5}". An
	 * empty set gives "{}".
	 */
	public static void writeHeader(BufferedWriter out, Set<Integer> classes, int dimensions) throws IOException {
		StringBuffer header = new StringBuffer();

		header.append("@relation confSift\n\n");
		header.append("@attribute id String\n");
		for(int i = 0; i < dimensions; i++) {
			header.append("@attribute d" + i + " numeric\n");
		}
		header.append("@attribute class {");
		Iterator<Integer> iterator = classes.iterator();
		while(iterator.hasNext())	{
			header.append(iterator.next());
			if(iterator.hasNext())	{
				header.append(", ");
			}
		}
		header.append("}\n\n");
		header.append("@data\n");

		out.write(header.toString());
	}

	public static void writeInstance(BufferedWriter out, FeatureVector fv) throws IOException {
		StringBuffer header = new StringBuffer();

		header.append(fv.getPrimaryKey());
		for (int i = 0; i < fv.values.length; i++) {
			// "%.0f" rounds each value to a whole number, so 2.6 is written as "3" and fractions
			// are lost.
			header.append(String.format(ARFF_SEPARATOR + "%.0f", fv.values[i]));
		}

		header.append(ARFF_SEPARATOR + fv.getClassNr() + "\n");
		out.write(header.toString());
	}
	
	/**
	 * Writes the same line as the overload above, but takes its id from the caller.
	 */
	public static void writeInstance(BufferedWriter out, FeatureVector fv, String primaryKey) throws IOException {
		StringBuffer header = new StringBuffer();

		header.append(primaryKey);
		for (int i = 0; i < fv.values.length; i++) {
			header.append(String.format(ARFF_SEPARATOR + "%.0f", fv.values[i]));
		}

		header.append(ARFF_SEPARATOR + fv.getClassNr() + "\n");
		out.write(header.toString());
	}
	
	public static void relabelConf() throws IOException {
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift.arff";
		String classDictionary = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/Conf_Images/8Classes.txt";
		String saveTo = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift_debugged.arff";
		String saveTo2 = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift_8c.arff";
		
		Map<Integer, Integer> old2new = new HashMap<>();
		Map<String, Integer> image2old = new HashMap<>();
		
		BufferedReader in = new BufferedReader(new FileReader(classDictionary));
		String str;
		while ((str = in.readLine()) != null) {
			String[] columns = str.split(";");
			// Column 2 holds the old id, column 0 the new id and column 4 the image key. A line
			// with fewer than five columns, even an empty one, throws.
			Integer oldId = Integer.parseInt(columns[2]);
			// The first row for an old id decides its new id. The assert checks that later rows
			// agree, but only when assertions are enabled.
			if (!old2new.containsKey(oldId)) {
				old2new.put(oldId, Integer.parseInt(columns[0]));
			}
			assert(old2new.get(oldId) == Integer.parseInt(columns[0]));
			
			image2old.put(columns[4], oldId);
		}
		in.close();
		
		MMDTests.FILTER_4 = false;
		Database<MultiInstanceObject<FeatureVector>> dbs = MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE, 128, null);
		BufferedWriter out = new BufferedWriter(new FileWriter(saveTo));
		BufferedWriter out2 = new BufferedWriter(new FileWriter(saveTo2));
		// The first header lists the old ids. The second lists the new ids, with duplicates
		// removed by the HashSet.
		ReLabelArffFile.writeHeader(out, old2new.keySet(), 128);
		ReLabelArffFile.writeHeader(out2, new HashSet<Integer>(old2new.values()), 128);
		
		Iterator<MultiInstanceObject<FeatureVector>> iterator = dbs.objectIterator();
		while(iterator.hasNext()) {
			MultiInstanceObject<FeatureVector> obj = iterator.next();
			// With assertions disabled, an image missing from the dictionary yields null labels
			// here.
			Integer classLabel = image2old.get(obj.getPrimaryKey());
			assert(classLabel != null);
			Integer newLabel = old2new.get(classLabel);
			assert(newLabel != null);
			
			String primaryKey = obj.getPrimaryKey();
			Iterator<FeatureVector> iterator2 = obj.instances().iterator();
			while(iterator2.hasNext()) {
				FeatureVector fv = iterator2.next();
				// The vector itself is changed, so the old label must be written before it is
				// replaced by the new one.
				fv.setClassNr(classLabel);
				
				ReLabelArffFile.writeInstance(out, fv, primaryKey);
				
				fv.setClassNr(newLabel);
				
				ReLabelArffFile.writeInstance(out2, fv, primaryKey);
			}
		}
		
		out.flush();
		out.close();
		out2.flush();
		out2.close();
		
		System.out.println("Done!");
	}
	
	public static void main(String[] args) throws IOException {
		relabelConf();
	}
	
	
}
