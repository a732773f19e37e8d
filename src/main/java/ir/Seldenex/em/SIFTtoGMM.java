/*
 * Describes images by the gradient structure around their SIFT keypoints. processImage runs an
 * external SIFT extractor through SiftUtils, then for each keypoint cuts a square patch from the
 * 8-bit grayscale image, rotates it by the keypoint's rotation and takes horizontal and vertical
 * derivatives. It fits an EM mixture of emClusterNumber components to the 16 x 16 grid of
 * derivative pairs, giving one GMM per keypoint. runGmmTest gathers these GMM lists as
 * multi-instance objects, one database per class folder, and passes them to Statistics. speedTest
 * times a nearest-neighbour query over the raw keypoints of one image, and main loads the logging
 * configuration before running it.
 */
package ir.Seldenex.em;

import dm.algorithms.EMCluster;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.probObjects.GMM;
import dm.data.probObjects.ProbabilisticObject;
import dm.data.probObjects.SimilarityMeasure;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;

import ir.lorronia.SiftFeatureVector;
import ir.garnevik.sift.SiftUtils;
import ir.beldelix.Miscellaneous;
import ir.beldelix.statistics.StatisticalQueryResult;
import ir.beldelix.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;

public class SIFTtoGMM {

	/**
	 * Components per keypoint mixture; as an instance field, each SIFTtoGMM object uses its own
	 * count.
	 */
	int emClusterNumber = 10;

	public static void main(String[] args) throws IOException,
			InterruptedException, ExecutionException {
		// Reads logging.properties from the working directory; a missing file throws
		// FileNotFoundException before any test runs.
		LogManager.getLogManager().readConfiguration(
				new FileInputStream("./logging.properties"));
		speedTest();
	}

	public static void runGmmTest() throws SecurityException,
			FileNotFoundException, IOException, InterruptedException,
			ExecutionException {

		// =====================================================================
		// 1. Create SIFT-keypoints from images
		// =====================================================================

		String destFile = "../data/arff/sift_gmm.arff";
		int dimensions = 2;

		FileWriter fstream = new FileWriter(new File(destFile));
		BufferedWriter out = new BufferedWriter(fstream);
		SIFTtoGMM s = new SIFTtoGMM();

		Vector<File> folders = Miscellaneous.getFolders(new File(
				"../data/conf_data/"));
		// One database per class folder, compared with SMD over SimilarityMeasure; the folder
		// index fo is both the array slot and the class number of each object.
		Database[] db = new SequDB[folders.size()];
		for (int c = 0; c < db.length; c++) {
			db[c] = new SequDB<MultiInstanceObject>(new SMD(
					new SimilarityMeasure()));
		}
		for (int fo = 0; fo < folders.size(); fo++) {

			Vector<File> files = Miscellaneous.getFilesFromFolder(folders
					.get(fo));

			for (int fi = 0; fi < files.size(); fi++) {

				long now = System.currentTimeMillis();
				// Elapsed time is cut to whole seconds by integer division, e.g. 2999 ms prints 2
				// seconds.
				List<GMM> gmms = s.processImage(files.get(fi).getAbsolutePath());
				System.out.println("Processing: "
						+ files.get(fi).getName()
						+ " took "
						+ ((System.currentTimeMillis() - now) / 1000 + " seconds"));

				// Each image becomes one multi-instance object whose instances are its keypoint
				// GMMs, keyed by file name.
				db[fo].insert(new MultiInstanceObject<GMM>(gmms, files.get(fi)
						.getName(), fo));

				System.gc();
			}
		}

		// Runs once every folder is loaded, as Statistics receives all class databases together.
		s.runStatistics(db);
		out.close();
	}

	/**
	 * transform the image into a set of siftkeypoints and builds a gmm
	 * representation of it
	 * 
	 * @param image
	 *            - the source image
	 * @return a List of GMMs
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private List<GMM> processImage(String image) throws IOException,
			InterruptedException {
		System.out.println("Processing Image " + image);
		List<GMM> gmms = new ArrayList<GMM>();

		// SIFT extraction runs the executable at this path, relative to the working directory.
		SiftUtils su = new SiftUtils("./SiftWin32.exe");

		BufferedImage img = ImageIO.read(new File(image));
		ArrayList<SiftFeatureVector> list = su.extract(img);

		// 3x3 kernels for the horizontal and vertical derivation
		int[] derivationX = { 0, 0, 0, -1, 0, 1, 0, 0, 0 };
		// Central differences: derivationX subtracts the left neighbour from the right one,
		// derivationY the upper neighbour from the lower one.
		int[] derivationY = { 0, -1, 0, 0, 0, 0, 0, 1, 0 };
		final double scaleFactor = 6;
		final int regionSize = 16;

		// The same file is opened again through ImageJ and converted to 8-bit gray, and keypoint
		// coordinates are used directly as pixel positions in this processor.
		ImagePlus ip = new ImagePlus(image);
		ImageConverter ic = new ImageConverter(ip);
		ic.convertToGray8();
		ByteProcessor bp = (ByteProcessor) ip.getProcessor();

		for (SiftFeatureVector sfv : list) {

			// construct a db, containing the XY-derivation-values
			Database<FeatureVector> XYderivation = new SequDB<FeatureVector>(
					new EuclidianDistance());

			int xPos = (int) sfv.getX();
			int yPos = (int) sfv.getY();
			// The patch side is 12 times the keypoint scale, and the ROI uses the patch's diagonal
			// so the central square still has image data after rotation. E.g. scale 1.5 gives
			// patchSize 18 and diagonal ceil(25.46) = 26, a 26 x 26 ROI centred on the keypoint.
			int patchSize = (int) (2 * sfv.getScale() * scaleFactor);
			int diagonal = (int) Math.ceil(Math.sqrt(2) * patchSize);

			// set roi
			bp.setRoi(xPos - diagonal / 2, yPos - diagonal / 2, diagonal,
					diagonal);
			// Resizes the ROI with its aspect ratio kept so patchSize maps to regionSize: 26 / 18
			// * 16 = 23.1, giving a 23 x 23 copy.
			ByteProcessor bpX = (ByteProcessor) bp
					.resize((int) ((double) diagonal / (double) patchSize * regionSize));
			bpX.rotate(sfv.getRotation());
			// The copy is taken after rotation so both derivatives see the same rotated patch.
			ByteProcessor bpY = (ByteProcessor) bpX.duplicate();

			// calculate derivation
			bpX.convolve3x3(derivationX);
			bpY.convolve3x3(derivationY);

			// Centres a regionSize square in the resized patch: (23 - 16) / 2 = 3, so x and y run
			// from 3 to 18, giving 256 derivative pairs.
			int start = (bpX.getWidth() - regionSize) / 2;
			for (int x = start; x < start + regionSize; x++) {

				for (int y = start; y < start + regionSize; y++) {

					double[] vals = { bpX.getPixel(x, y),
							bpY.getPixel(x, y) };
					XYderivation.insert(new FeatureVector(x + "_" + y, vals));
				}
			}

			// cluster the database
			EMCluster em = new EMCluster(XYderivation, emClusterNumber, 0.0001,
					40);
			em.cluster();

			// add calculated GMM to list
			List<ProbabilisticObject> converted = new ArrayList<ProbabilisticObject>();
			List<EMCluster.ProbabilisticCluster> pc = em.getClusters();
			for (int i = 0; i < pc.size(); i++) {

				// Components with zero weight are left out of the GMM.
				if (pc.get(i).clusterWeight != 0)
					converted.add(new ProbabilisticObject(
							pc.get(i).expectation.values, pc.get(i).variance,
							pc.get(i).clusterWeight));
			}
			// The GMM carries the keypoint's primary key and class number.
			gmms.add(new GMM(sfv.getPrimaryKey(), converted, sfv.getClassNr()));

			// Prints every derivative pair of this keypoint.
			diplay2DDatabase(XYderivation);
		}

		return gmms;
	}

	/**
	 * testing some speeds and stuff
	 * 
	 * @throws InterruptedException
	 */
	public static void speedTest() throws IOException, InterruptedException {

		String testFile = "../data/test/DSC03736.JPG";

		SiftUtils su = new SiftUtils("./SiftWin32.exe");

		// run the test
		BufferedImage img = ImageIO.read(new File(testFile));
		// The keypoint list is used both as the stored object and, below, as the query.
		ArrayList<SiftFeatureVector> list = su.extract(img);
		System.out.println(list.size());
		Database[] siftDB = new SequDB[1];
		siftDB[0] = new SequDB<MultiInstanceObject<SiftFeatureVector>>(new SMD(
				new EuclidianDistance()));
		siftDB[0].insert(new MultiInstanceObject<SiftFeatureVector>(list,
				"sifttest", 0));

		SIFTtoGMM s1 = new SIFTtoGMM();
		// Builds GMMs from the same file to fill the second database.
		List<GMM> gmms = s1.processImage(testFile);
		Database[] gmmDB = new SequDB[1];
		gmmDB[0] = new SequDB<MultiInstanceObject<GMM>>(new SMD(
				new SimilarityMeasure()));
		gmmDB[0].insert(new MultiInstanceObject<GMM>(gmms, "gmmtest", 0));

		System.out.println("Now testing time for distance-computation");
		System.out.println("SIFT...");

		long t1 = System.currentTimeMillis();
		// Runs a 1-nearest-neighbour query with the stored keypoint list, timed as t2 - t1.
		siftDB[0].kNNQuery(
				new MultiInstanceObject<SiftFeatureVector>(list, "stest", 0), 1);

		System.out.println("GMM...");
		long t2 = System.currentTimeMillis();
		long t3 = System.currentTimeMillis();
		System.out.println("SIFT: " + (t2 - t1) + " - GMM: " + (t3 - t2));

	}

	/**
	 * runs the GMM-test
	 * 
	 * @param db
	 *            - the array of databases containing MIO's holding a list of
	 *            GMMs
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public void runStatistics(Database<MultiInstanceObject<GMM>>[] db)
			throws IOException, InterruptedException, ExecutionException {

		// Delegates to Statistics over all class databases and prints the result's string form.
		Statistics s = new Statistics();
		StatisticalQueryResult sqr = s.getStatistics(db);
		System.out.println(sqr);
	}

	public static void diplay2DDatabase(Database<FeatureVector> db) {

		Iterator<FeatureVector> iter = db.objectIterator();

		System.out.println("");
		System.out.println("Image Patch");

		while (iter.hasNext()) {

			FeatureVector fv = iter.next();
			// Prints only the first two values, which for patches from processImage are the
			// horizontal and vertical derivatives.
			System.out.println(fv.values[0] + " " + fv.values[1]);
		}
	}
}
