/*
 * Computes a grayvalue feature vector for every .dcm file in the subdirectories of a base
 * directory and writes all vectors to one ARFF file, labelling each by its subdirectory's position
 * in sorted order. go creates the shared writer, submits one HistoTask per image to a fixed thread
 * pool, waits for the pool, then closes the writer. The tasks share the writer, the sorted class
 * list and the settings fields, so those must be set before go runs. main repeats this for each
 * pairing of quantile set and bin count, skipping existing outputs and running a nearest-neighbour
 * test on each new file.
 */
package experiments.fg.bulkExtractors;

import dm.data.featureVector.FeatureVector;

import experiments.fg.Collections2;
import experiments.fg.PGrayvalues;
import experiments.fg.dicom.DicomNNTest;

import ij.process.ImageProcessor;

import ir.io.arff.ArffWriter;
import ir.beldelix.ArrayUtils;
import ir.beldelix.DICOM2;
import ir.beldelix.FileExtensionFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class HistogramExtractor {
	private static Logger log = Logger.getLogger(PhogExtractor.class.getName());
	
	private List<File> classDirs;
	private ArffWriter<FeatureVector> aw;
	/**
	 * Counts submitted files whose task has not yet started: it rises before each submit and falls
	 * at the start of run, and is used only for progress logging.
	 */
	private AtomicInteger count = new AtomicInteger(0);
	private int endLevel = 0;
	private int startLevel = 1;
	private int bins = 12;
	private double[] quantile = {0, 0.33, 0.66, 1.0};
	private File baseClassDir;
	private File arffFile;
	private int threads = 1;
	
	private void go() throws IOException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, InterruptedException {
		
		arffFile.getParentFile().mkdirs();
		
		classDirs = Arrays.asList(baseClassDir.listFiles(new DirOnlyFilter()));
		// Sorting fixes each class directory's index, which HistoTask uses as the class label.
		Collections.sort(classDirs);
		classDirs = Collections.unmodifiableList(classDirs);
		aw = new ArffWriter<FeatureVector>(arffFile, FeatureVector.class);
		aw.setComment("config:\n" + 
				"startlevel: " + startLevel + "\n" + 
				"endlevel:   " + endLevel + "\n" + 
				"bins:       " + bins + "\n" +
				"quantiles:  " + ArrayUtils.join(quantile, "; "));
		// getNominal lists the same subdirectories and returns "0" to "n-1", matching the indices
		// into classDirs; three subdirectories give {"0","1","2"}.
		aw.setNominalValues("classId", getNominal(baseClassDir));
		
		ExecutorService es = Executors.newFixedThreadPool(threads);
		
		for (File classDir : classDirs) {
			for (File dcm : classDir.listFiles(new FileExtensionFilter(".dcm"))) {
				count.incrementAndGet();
				es.submit(new HistoTask(dcm));
			}
		}

		es.shutdown();
		// The writer is closed only after every queued task has finished, so no task writes after
		// close.
		es.awaitTermination(7, TimeUnit.DAYS);
		aw.close();
	}

	class HistoTask extends Thread {
		private File dcm;

		private HistoTask(File dcm) {
			this.dcm = dcm;
		}

		@Override
		public void run() {
			log.info(count.decrementAndGet() + " remaining");
			try {
				File parent = dcm.getParentFile();
				
				ImageProcessor ip = new DICOM2(dcm).getProcessor();
				ip.resetMinAndMax();
				
				PGrayvalues h = new PGrayvalues();
				h.setQuantiles(quantile);
				double[] values = h.makePhog(endLevel, startLevel, bins, ip);
				ArrayUtils.mul(values, 500.0);
				
				// A file img001.dcm in subdirectory 3 gets the key "3/img001.dcm".
				String key = parent.getName() + "/" + dcm.getName();
				// All pool threads share the writer, so the data size and the vector are written
				// under one lock to keep them paired and keep records from interleaving.
				synchronized (aw) {
					aw.setDataSize("values", values.length);
					aw.writeObject(new FeatureVector(key, values, Collections2
							.indexOf(classDirs, parent)));
				}
			} catch (Throwable t) {
				// A failure on one image is logged with its path, that image is left out of the
				// ARFF, and the other tasks carry on.
				log.log(Level.SEVERE, dcm.getAbsolutePath(), t);
			}
		}
	}

	private String[] getNominal(File f) {
		File[] dirs = f.listFiles(new DirOnlyFilter());
		String[] classes = new String[dirs.length];
		for (int i = 0; i < dirs.length; i++) {
			classes[i] = Integer.toString(i);
		}
		return classes;
	}

	public static void main(String[] args) throws Exception {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		File base = new File(System.getProperty("user.home"));
		double[][] quantiles = {
				{0.0, 0.33, 0.66, 1.0},
				{0.0, 0.25, 0.75, 1.0},
				{0.0, 0.4, 0.6, 1.0},
				{0.0, 0.25, 0.5, 0.75, 1.0},
				{0.0, 0.2, 0.4, 0.6, 0.8, 1.0},
		};
		File imgSrc = new File(base, "Eigene Dateien/data/patienten/");
		File arffBase = new File(base, "Eigene Dateien/data/arff/fg/grays/");
		
		for(int iq : new int[]{0,1,2,3,4})
		{
		for(int bins : new int[]{14,13,16,17}) 
		{

			// The name records the bin count and the quantile set index, so 13 bins with set 2
			// gives pGrayHistogram-13-2.arff.
			String name = String.format("pGrayHistogram-%d-%d.arff", bins, iq);
			File arff = new File(arffBase, name);
			
			// Skipping existing outputs lets a restarted run compute only the missing
			// combinations.
			if(arff.exists()) {
				log.info(arff.getName() + " exists - skipping");
				continue;
			}
			
			HistogramExtractor fe = new HistogramExtractor();
			fe.bins = bins;
			fe.quantile = quantiles[iq];
			fe.baseClassDir = imgSrc;
			fe.arffFile = arff;
			fe.threads = Runtime.getRuntime().availableProcessors() + 2;
			
			fe.go();
			
			log.info("performing NN test");
			DicomNNTest dnn = new DicomNNTest(new File(base, "Eigene Dateien/data/patienten/"), null,
					new File(arffBase, "nnResult.log"), Runtime.getRuntime().availableProcessors(), true);
			dnn.testAnArff(arff);
		}
		}
	}

	class DirOnlyFilter implements FileFilter {
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	}

	class FileOnlyFilter implements FileFilter {
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	}
}
