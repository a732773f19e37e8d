/*
 * Converts two tab-separated text files into an ARFF file. One file holds a line of feature values
 * per record, and the other holds a matching info line. write(dir) adds a trailing slash and picks
 * the fixed file names. write(features, info) then writes the header through writeHeader and emits
 * one data row per pair of lines read in lockstep. Set includeCoordinates and
 * includeAdditionalInfo before writing, because the header and the rows both read them and their
 * column order must agree.
 */
package dm.data.generator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class KDDConverter extends ArffWriter {
	public static String KDD_SEPARATOR = "\t";
	private BufferedReader in, inInfo;
	private String outputFile;
	
	public boolean includeCoordinates = false;
	public boolean includeAdditionalInfo = false;
	
	/**
	 * Every feature line must split into exactly this many values or write throws; the header also
	 * declares this many d attributes.
	 */
	public int dimensions = 117;  
	
	/**
	 * Info-line column indexes that form the id; a negative second index leaves the id as one
	 * part.
	 */
	public static int KDD_IDENTIFIER = 2;
	public static int KDD_IDENTIFIER2 = 4;
	
	public KDDConverter(String outputFile) {
		this.outputFile = outputFile;
	}
	
	public void write(String filename) throws IOException {
		if (filename.charAt(filename.length() - 1) != '/')
			filename += '/';
		write(filename + "Features.txt", filename + "Info.txt");
	}
	
	@Override
	public void write(String filename, String filenameInfo) throws IOException {
		in = new BufferedReader(new FileReader(filename));
		inInfo = new BufferedReader(new FileReader(filenameInfo));
		
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		// Declares exactly two classes, {0, 1}.
		writeHeader(out, 2);
		
		String featureLine = null;
		String infoLine = null;
		while ((featureLine = in.readLine()) != null &&
			(infoLine = inInfo.readLine()) != null) {
			
			String[] entry = infoLine.split(KDD_SEPARATOR);
			String classLabel = String.format("%.0f", Double.parseDouble(entry[0]));
			// For example, entry[2]="12.0" and entry[4]="3.0" give the id "12_3".
			String instance = String.format("%.0f", Double.parseDouble(entry[KDD_IDENTIFIER]));
			if (KDD_IDENTIFIER2 >= 0)
				instance += "_" + String.format("%.0f", Double.parseDouble(entry[KDD_IDENTIFIER2]));
				
			if (includeAdditionalInfo) {
				// Info columns 5 and 6 map, in order, to the header's left and MLO attributes.
				for (int i = 0; i < 2; i++)
					instance += ARFF_SEPARATOR + String.format(Locale.ENGLISH, "%.4f", Double.parseDouble(entry[5 + i]));
			}
			if (includeCoordinates) {
				// Info columns 7 to 10 map to coordX, coordY, nCoordX and nCoordY.
				for (int i = 0; i < 4; i++)
					instance += ARFF_SEPARATOR + String.format(Locale.ENGLISH, "%.4f", Double.parseDouble(entry[7 + i]));
			}
			
			entry = featureLine.split(KDD_SEPARATOR);
			if (entry.length != dimensions)
				throw new IllegalArgumentException("#entries must be equal to 'dimensions'");
			for (int i = 0; i < entry.length; i++)
				instance += ARFF_SEPARATOR + String.format(Locale.ENGLISH, "%.4f", Double.parseDouble(entry[i]));
			instance += ARFF_SEPARATOR + classLabel;
			
			out.write(instance);
			out.newLine();
		}
		
		out.flush();
		out.close();
	}
	
	@Override
	public void writeHeader(BufferedWriter out, int numberOfClasses) throws IOException {
		StringBuffer header = new StringBuffer();
		header.append("@relation kdd08-Features\n\n");
		header.append("@attribute id String\n");
		if (includeAdditionalInfo) {
			header.append("@attribute left numeric\n");
			header.append("@attribute MLO numeric\n");
		}
		if (includeCoordinates) {
			header.append("@attribute coordX numeric\n");
			header.append("@attribute coordY numeric\n");
			header.append("@attribute nCoordX numeric\n");
			header.append("@attribute nCoordY numeric\n");
		}
		for (int i = 0; i < dimensions; i++)
			header.append("@attribute d" + i + " numeric\n");
		// With zero classes, no class attribute is declared.
		if (numberOfClasses != 0) {
			header.append("@attribute class {0");
			for (int i = 1; i < numberOfClasses; i++)
				header.append(", " + i);
			header.append("}");
		}
		header.append("\n\n");
		header.append("@data\n");
		
		out.write(header.toString());
	}
	
	@Override
	public void writeObject(BufferedWriter out, File file, int classLabel) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static void main(String[] args) throws IOException {
		KDDConverter kc = new KDDConverter("P:/nfs/infdbs/WissProj/Theseus/Data/kdd08/kdd.arff");
		kc.write("P:/nfs/infdbs/WissProj/Theseus/Data/kdd08/");
	}
}
