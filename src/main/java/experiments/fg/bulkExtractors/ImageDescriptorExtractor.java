/*
 * Treats each subdirectory of a base directory as one class and submits one task per image with a
 * listed extension to a fixed thread pool. Each task loads the image, scales it to at most
 * MAX_WIDTH pixels wide, builds an ImageDescriptor and passes it to the synchronized writeData.
 * writeData appends one ARFF row per descriptor to a file named after it, plus rows for all values
 * joined, for values grouped by name prefix and for a filtered subset. Writers are opened lazily
 * with their header and closed by go once the pool has terminated.
 */
package experiments.fg.bulkExtractors;

import dm.data.featureVector.FeatureVector;

import ij.process.ImageProcessor;

import ir.garnevik.other.DescriptorInfo;
import ir.garnevik.other.ImageDescriptor;
import ir.beldelix.ArrayUtils;
import ir.beldelix.DICOM2;
import ir.beldelix.FileExtensionFilter;

import java.awt.Graphics2D;
import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Performs fast feature extraction without any interaction. Useful for larger
 * image-sets.
 * 
 */
public class ImageDescriptorExtractor {
	Logger log = Logger.getLogger(ImageDescriptorExtractor.class.getName());
	/**
	 * Images wider than this are scaled down to exactly this width, keeping their aspect ratio.
	 */
	public static final int MAX_WIDTH = 800;
	private String ALL_FV_NAME = "all";
	private String FILTER_FV_NAME = "filtered";

	/**
	 * Substrings matched against descriptor names to pick the values that go into the filtered
	 * file.
	 */
	private String[] filter_descriptors = { "haralick", "roughness", "facet", "polar" };

	private String[] extensions = { ".dcm", ".png", ".gif", ".jpg" };
	private File arffDir;
	private List<File> classDirs;
	/**
	 * One writer per output file name, keyed by descriptor name; it is only reached through
	 * writeData, which holds the instance lock.
	 */
	private Hashtable<String, BufferedWriter> writers = new Hashtable<String, BufferedWriter>();

	/**
	 * Submitted images not yet written, incremented in go and decremented and logged in writeData.
	 */
	AtomicInteger count = new AtomicInteger(0);

	void go(File baseClassDir, File arffDir, int threads) throws IOException, InterruptedException, ExecutionException {
		this.arffDir = arffDir;
		arffDir.mkdirs();
		classDirs = Arrays.asList(baseClassDir.listFiles(new DirFilter()));
		// Sorting fixes the class index as the alphabetical position of the directory, so
		// directories "a" and "b" get 0 and 1.
		Collections.sort(classDirs);
		classDirs = Collections.unmodifiableList(classDirs);

		ExecutorService es = Executors.newFixedThreadPool(threads);
		for (File classDir : classDirs) {
			for (File img : classDir.listFiles(new FileExtensionFilter(extensions))) {
				int classIndex = classDirs.indexOf(classDir);
				String key = classDir.getName() + "/" + img.getName();
				count.incrementAndGet();
				es.submit(new DescCall(img, classIndex, key));
			}
		}

		es.shutdown();
		// Writers are closed only after all tasks finish, so every row is written before the files
		// are closed.
		es.awaitTermination(7, TimeUnit.DAYS);

		for (BufferedWriter bw : writers.values()) {
			bw.close();
		}
	}

	/**
	 * Synchronized so the rows of one image are written together and the writer table is not
	 * changed by two threads at once.
	 */
	synchronized void writeData(int classIndex, String key, ImageDescriptor desc, File f) throws IOException {
		log.info(count.decrementAndGet() + " remaining");
		ArrayList<Double> allVals = new ArrayList<Double>(400);
		ArrayList<Double> filterVals = new ArrayList<Double>(205);
		SimpleMap<String, List<Double>> aggregate = new SimpleMap<String, List<Double>>();
		for (DescriptorInfo dInfo : desc.featureInfos) {
			BufferedWriter bw = getWriter(dInfo);
			bw.write(featureVectorToArff(new FeatureVector(key, dInfo.data, classIndex)));
			bw.newLine();
			addArray(allVals, dInfo.data);

			if (useDescriptor(dInfo.name)) {
				addArray(filterVals, dInfo.data);
			}

			// The prefix before the first underscore groups descriptors, so "haralick_3" adds to
			// "haralick"; a name without an underscore forms its own group.
			String type = dInfo.name.split("_")[0];
			List<Double> fv = aggregate.fetch(type);
			addArray(fv, dInfo.data);
		}

		// All Descriptors
		DescriptorInfo dInfo = new DescriptorInfo(ALL_FV_NAME, toArray(allVals));
		BufferedWriter bw = getWriter(dInfo);
		bw.write(featureVectorToArff(new FeatureVector(key, dInfo.data, classIndex)));
		bw.newLine();

		// Aggregated Features
		for (String descName : aggregate.keySet()) {
			DescriptorInfo aggInfo = new DescriptorInfo(descName, toArray(aggregate.fetch(descName)));
			BufferedWriter aggWriter = getWriter(aggInfo);
			aggWriter.write(featureVectorToArff(new FeatureVector(key, aggInfo.data, classIndex)));
			aggWriter.newLine();
		}

		// Filtered descriptors
		if (filter_descriptors != null && filter_descriptors.length > 0) {
			DescriptorInfo filterInfo = new DescriptorInfo(FILTER_FV_NAME, toArray(filterVals));
			BufferedWriter filterWriter = getWriter(filterInfo);
			filterWriter.write(featureVectorToArff(new FeatureVector(key, filterInfo.data, classIndex)));
			filterWriter.newLine();
		}
	}

	private boolean useDescriptor(String descName) {
		for (String f : filter_descriptors) {
			if (descName.contains(f)) return true;
		}
		return false;
	}

	private double[] toArray(List<Double> allVals) {
		double[] arr = new double[allVals.size()];
		for (int i = 0; i < allVals.size(); i++) {
			arr[i] = allVals.get(i);
		}
		return arr;
	}

	private void addArray(List<Double> allVals, double[] data) {
		for (double d : data) {
			allVals.add(d);
		}
	}

	/**
	 * The header's attribute count comes from the first descriptor seen under that name; later
	 * rows for the same name should have the same length.
	 */
	private BufferedWriter getWriter(DescriptorInfo di) throws IOException {
		BufferedWriter bw = writers.get(di.name);
		if (bw == null) {
			// Opened with append set to false, so an existing file of that name is overwritten.
			bw = new BufferedWriter(new FileWriter(new File(arffDir, di.name + ".arff"), false));
			writers.put(di.name, bw);

			bw.write(getHeader(di));
			bw.flush();
		}
		return bw;
	}

	/**
	 * Example: key "a/x.png", class 1 and values {0.5, 2} give 'a/x.png',1,0.500000, 2.000000;
	 * Locale.US keeps a dot as decimal separator.
	 */
	public String featureVectorToArff(FeatureVector fv) {
		StringBuilder arff = new StringBuilder(fv.values.length * 10);
		arff.append("'" + fv.getPrimaryKey() + "',");
		arff.append(fv.getClassNr() + ",");
		arff.append(ArrayUtils.join(fv.getValues(), ", ", "%.6f", Locale.US));
		return arff.toString();
	}

	/**
	 * The class attribute lists indices 0 to n-1 for n class directories, and the values are named
	 * v1 to vN.
	 */
	public String getHeader(DescriptorInfo di) {
		String[] classes = new String[classDirs.size()];
		for (int i = 0; i < classDirs.size(); i++) {
			classes[i] = Integer.toString(i);
		}

		String header = "";
		header += "@relation " + di.name + "\n";
		header += "@attribute id String\n";
		header += "@attribute classId {" + ArrayUtils.join(classes, ",") + "}\n";
		for (int i = 0; i < di.data.length; i++) {
			header += "@attribute v" + (i + 1) + " numeric\n";
		}
		header += "\n";
		header += "@data\n";
		return header;
	}

	/**
	 * Returns null when ImageIO has no reader for the file or on a CMMException or
	 * IndexOutOfBoundsException; the caller then skips the image.
	 */
	public BufferedImage getImage(File img) throws IOException {
		assert img != null : "img == null";

		try {
			BufferedImage bimg = null;

			if (img.getName().toLowerCase().endsWith(".dcm")) {
				ImageProcessor dcmip = new DICOM2(img).getProcessor();
				// Resets the display range to the pixel data before it is converted to a
				// BufferedImage.
				dcmip.resetMinAndMax();
				bimg = dcmip.getBufferedImage();
			} else {
				bimg = ImageIO.read(img);
				if (bimg == null) {
					log.severe("No reader could decode image " + img.getAbsolutePath() + " returning null");
					return null;
				}
			}

			log.fine(img.getParentFile().getName() + "/" + img.getName() + ": " + bimg.getWidth() + "x"
					+ bimg.getHeight());

			if (bimg.getWidth() > MAX_WIDTH) {
				log.info("image max width exceeded, rescaling image. Image: " + img.getName());
				// Example: a 1600x1200 image gives f = 0.5 and h = 600; the height is truncated by
				// the cast.
				double f = (double) MAX_WIDTH / bimg.getWidth();
				int h = (int) (f * bimg.getHeight());
				// The scaled copy is always ARGB, whatever the source type was.
				BufferedImage scaled = new BufferedImage(MAX_WIDTH, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.drawImage(bimg, 0, 0, MAX_WIDTH, h, null);
				g.dispose();
				bimg = scaled;
			}

			return bimg;
		} catch (CMMException ce) {
			log.severe("CMMException in image " + img.getAbsolutePath() + " returning null");
			return null;
		} catch (IndexOutOfBoundsException ex) {
			log.severe("IndexOutOfBoundsException in image " + img.getAbsolutePath() + " returning null");
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		File base = new File(System.getProperty("user.home"));
		ImageDescriptorExtractor e = new ImageDescriptorExtractor();
		e.go(new File(base, "Eigene Dateien/data/patienten/"), new File(base, "Eigene Dateien/data/arff/"), Runtime
				.getRuntime().availableProcessors() * 2);
	}

	/**
	 * One unit of work per image file, carrying its class index and its "class/file" key.
	 */
	class DescCall implements Runnable {
		File img;
		int classIndex;
		String key;

		DescCall(File imgFile, int classIndex, String key) {
			this.img = imgFile;
			this.classIndex = classIndex;
			this.key = key;
		}

		public void run() {
			try {
				BufferedImage bimg = getImage(img);
				if (bimg == null) return;

				ImageDescriptor desc = new ImageDescriptor(bimg);

				bimg = null;
				writeData(classIndex, key, desc, img);
				desc = null;

			} catch (Throwable ex) {
				System.err.println(ex.getMessage());
				Logger.getLogger(ImageDescriptorExtractor.class.getName()).log(Level.SEVERE, img.getAbsolutePath(), ex);
				System.exit(1);
			}
		}
	}

	class DirFilter implements FileFilter {
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	}

	class FileOnlyFilter implements FileFilter {
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	}

	/**
	 * fetch stores and returns a new empty list the first time a key is asked for, so callers can
	 * append without checking for null.
	 */
	class SimpleMap<K, V extends List<Double>> extends HashMap<K, V> {
		@SuppressWarnings("unchecked")
		public V fetch(K key) {
			V v = super.get(key);
			if (v == null) {
				v = (V) new ArrayList<Double>();
				this.put(key, v);
			}
			return v;
		}
	}
}
