/*
 * Turns text descriptor files, one descriptor per line, into FeatureVector objects and can also
 * write them to an ARFF file. Each file name becomes a nominal class: every line of a file gets
 * that file's index in the shared name list as its class number. A counter shared across all calls
 * hands out sequential primary keys. configWriter must run before convert for output to be
 * written; otherwise convert only returns the vectors. convertDir selects files by the k-specific
 * extension, applies an optional filter and can delete intermediate files afterwards, and close
 * releases the writer.
 */
package ir.garnevik.kas;

import dm.data.featureVector.FeatureVector;

import ir.io.arff.ArffWriter;
import ir.beldelix.FileExtensionFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * class will convert given kas files into featurevectors.
 * file structure needs to apply to output files by the Kas detector.
 * 
 */
public class KasConverter {

	private final Logger log = Logger.getLogger(KasConverter.class.getName());
	/**
	 * Ordered class names whose list position is the class number; names passed to the constructor
	 * come first, and entries are only ever added.
	 */
	private final List<String> nominalValues = new ArrayList<String>();
	private final int k;
	private final int descLength;
	/**
	 * Incremented for every converted line and never reset, so keys stay unique across files and
	 * across repeated convert calls on one instance.
	 */
	private int id = 0;
	private String classString = null;
	private ArffWriter<FeatureVector> aw = null;

	private KasConverter(int k, List<String> classes) throws IOException {
		this.k = k;
		// Length of each descriptor vector, 4k-2; for k=3 that is 10 values.
		this.descLength = 4 * k - 2;

		if (classes != null)
			this.nominalValues.addAll(classes);
	}

	public void configWriter(String classString, File target)
			throws IOException {
		this.classString = classString;
		aw = new ArffWriter<FeatureVector>(target, FeatureVector.class);
		aw.setDataSize("values", 4 * k - 2);
		aw.setComment("r_2^x / N_d\nr_2^y / N_d\n...\nr_k^x / N_d\nr_k^y / N_d"
				+ "\n\ntheta_1\n...\ntheta_k\n\nl_1 / N_d\n...\nl_k / N_d");
	}

	public List<FeatureVector> convert(File... asFiles)
			throws FileNotFoundException, IOException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		List<FeatureVector> list = new ArrayList<FeatureVector>();

		if (asFiles.length == 0)
			return list;

		// All names are registered before any file is read, so the class numbers and the nominal
		// range written later are fixed for this batch; a name already present keeps its old
		// index.
		for (File f : asFiles) {
			if (!nominalValues.contains(f.getName()))
				nominalValues.add(f.getName());
		}
		for (File f : asFiles) {
			this.log.fine(new StringBuilder("converting ").append(f.getName())
					.toString());
			list.addAll(toFeatureVector(f));
		}
		if (aw != null) {
			// The nominal attribute is declared as the integers 0..n-1 matching list positions,
			// e.g. three known names give {0,1,2}.
			Integer[] classNrs = new Integer[nominalValues.size()];
			for (int i = 0; i < classNrs.length; i++)
				classNrs[i] = i;
			aw.setNominalValues(classString, classNrs);
			aw.writeObject(list);
			aw.flush();
		}
		return list;
	}

	public List<FeatureVector> toFeatureVector(File asFile)
			throws FileNotFoundException, IOException {
		List<FeatureVector> list = new ArrayList<FeatureVector>();
		BufferedReader reader = new BufferedReader(new FileReader(asFile));
		FeatureVector kas;
		String line = null;
		// For k=3 the first 7 space-separated columns are skipped and the remaining ones fill the
		// 10 descriptor values.
		int offset = k + 4; // leading columns before the descriptor values

		while ((line = reader.readLine()) != null) {
			String[] parts = line.trim().split(" ");
			double[] values = new double[descLength];
			// Columns are split on single spaces, so double spaces yield empty tokens that fail
			// parsing. A line with fewer values leaves trailing zeros, and one with more than
			// descLength values throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < parts.length - offset; i++)
				values[i] = Double.parseDouble(parts[i + offset]);

			kas = new FeatureVector();
			kas.setValues(values);
			kas.setPrimaryKey(Integer.toString(this.id++));
			// The lookup by name relies on convert having registered the name first; calling this
			// directly with an unknown file gives class number -1.
			kas.setClassNr(this.nominalValues.indexOf(asFile.getName()));
			list.add(kas);
		}
		reader.close();
		return list;
	}

	public void convertDir(File dir, boolean cleanup, FileFilter filter)
			throws Exception {

		// For k=3 only names ending in .3AS are candidates, before the optional filter narrows
		// them further.
		List<File> files = Arrays.asList(dir
				.listFiles(new FileExtensionFilter("." + k + "AS")));

		if (filter != null) {
			List<File> filtered = new ArrayList<File>();
			for (File f : files) {
				if (filter.accept(f))
					filtered.add(f);
			}
			files = filtered;
		}

		convert(files.toArray(new File[0]));
		if (cleanup)
			cleanup(dir);
	}

	private void cleanup(File dir) {
		// Removes descriptor files and intermediate outputs with the listed suffixes; the boolean
		// result of delete is not checked.
		File[] files = dir.listFiles(new FileExtensionFilter(".mat",
				".segments", "_edges.tif", "." + k + "AS"));
		for (File f : files)
			f.delete();
	}

	public void close() throws IOException {
		if (aw != null)
			aw.close();
	}

	/** nace little example main... **/
	public static void main(String[] args) throws Exception {
		// The logging configuration is read from the working directory only when that file exists.
		if (new File("./logging.properties").exists())
			LogManager.getLogManager().readConfiguration(
					new FileInputStream("./logging.properties"));
		Logger log = Logger.getLogger(KasConverter.class.getName());

		File renderedBase = new File(
				"P:/Eigene Dateien/imageprocessing/3as bilder/");
		File[] dirs = renderedBase.listFiles(new FileFilter() {
			/**
			 * @see java.io.FileFilter#accept(java.io.File)
			 */
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		int k = 3;
		// Each subdirectory gets its own converter and writer, so class numbers and primary keys
		// restart per output file; only files whose names begin with a digit are converted.
		for (File dir : dirs) {
			log.info("processing " + dir.getName());
			File out = new File(dir, k + "as.arff");
			KasConverter c = new KasConverter(3, null);
			c.configWriter("classId", out);
			c.convertDir(dir, false, new FileFilter() {

				/**
				 * @see java.io.FileFilter#accept(java.io.File)
				 */
				@Override
				public boolean accept(File path) {
					return path.getName().matches("^\\d.*");
				}
			});
			c.close();
		}
	}
}
