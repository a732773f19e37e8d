/*
 * Turns images into Gaussian mixture models of their colours and writes each mixture component as
 * one ARFF row. main reads every class subfolder of an image directory and feeds each image's
 * pixels to EMCluster as (r, g, b) vectors with five components. It writes one row per component
 * whose weight is non-zero and not NaN, labelled with the folder index. A second path loads
 * multi-instance ARFF data, converts every instance from RGB to HSV and clusters each object's
 * instances the same way. Both paths share arffHeader, whose column order must match the row
 * layout of expectations, then variances, then weight.
 */
package ir.Seldenex.em;

import dm.algorithms.EMCluster;
import dm.data.DBLoader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.ArffWriter;
import ir.beldelix.Miscellaneous;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

public class RGBtoGMM {

	public static void main(String[] args) throws IOException {
		/*
		 * caltech data
		 */
		createGmmFromImages("../data/101_ObjectCategories/",
				"../data/arff/RGB_GMM_caltech_5.arff");
	}

	/**
	 * creates a GMM-representation for an image-set, where one gmm for a whole
	 * image was created a ARFF-output was created
	 * 
	 * @param imageFolder
	 *            - the folder containing the folders with the images in it
	 * @param destFile
	 *            - the destination-file
	 * @throws IOException
	 */
	private static void createGmmFromImages(String imageFolder, String destFile)
			throws IOException {

		// Number of EM components per image and length of each colour vector; dimensions fixes
		// both the header columns and the row width 2 * dimensions + 1, so with 3 each row holds 3
		// expectations, 3 variances and a weight.
		int clusters = 5;
		int dimensions = 3;

		FileWriter fstream = new FileWriter(new File(destFile));
		BufferedWriter out = new BufferedWriter(fstream);

		final int RED_SHIFT = 16;
		final int GREEN_SHIFT = 8;
		final int BLUE_SHIFT = 0;

		// Each subfolder is one class, and its index in this Vector is the label written with
		// every row, so labels follow the order getFolders returns.
		Vector<File> folders = Miscellaneous.getFolders(new File(imageFolder));
		out.write(arffHeader(folders.size(), dimensions));

		for (int classFolder = 0; classFolder < folders.size(); classFolder++) {

			File subfolder = folders.get(classFolder);
			Vector<File> files = Miscellaneous.getFilesFromFolder(subfolder);

			// The folder at index 4 is skipped, so none of its images produce rows.
			if (classFolder != 4) {

				for (int fileNr = 0; fileNr < files.size(); fileNr++) {

					// The backslash-joined path is only written as the row id; the image itself is
					// opened through the File object.
					String fileName = subfolder + "\\"
							+ files.get(fileNr).getName();
					System.out.println("Processing " + fileName);

					// Every file in a class folder must be an image ImageIO can decode, since read
					// returns null otherwise and getWidth would then throw.
					BufferedImage image = ImageIO.read(files.elementAt(fileNr));

					// A fresh database per image, so each mixture models the pixels of one image
					// only.
					Database db = new SequDB<FeatureVector>(
							new EuclidianDistance());

					int width = image.getWidth();
					int height = image.getHeight();

					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							int rgb = image.getRGB(x, y);

							// getRGB packs the pixel as ARGB; shifting and masking with 0xFF keeps
							// one 8-bit channel and drops alpha, e.g. 0xFF336699 gives r = 51, g =
							// 102, b = 153.
							int r = (rgb >> RED_SHIFT) & 0xFF;
							int g = (rgb >> GREEN_SHIFT) & 0xFF;
							int b = (rgb >> BLUE_SHIFT) & 0xFF;

							double[] temp = { r, g, b };

							// The id is the row-major pixel index, e.g. x = 3, y = 2 in a 100-wide
							// image gives 203, so ids are unique within an image.
							db.insert(new FeatureVector(Integer
									.toString(width * y + x), temp));
						}
					}

					// cluster the database

					EMCluster em = new EMCluster(db, clusters, 0.0001, 40);
					em.cluster();

					List<EMCluster.ProbabilisticCluster> cluster = em
							.getClusters();

					for (int i = 0; i < cluster.size(); i++) {

						EMCluster.ProbabilisticCluster c = cluster.get(i);
						// Packs one component as [mean r, g, b, variance r, g, b, weight], the
						// same order as the expectation, variance and weight attributes of
						// arffHeader.
						double[] vals = new double[2 * dimensions + 1];
						System.arraycopy(c.expectation.values, 0, vals, 0,
								dimensions);
						System.arraycopy(c.variance, 0, vals, dimensions,
								dimensions);
						vals[2 * dimensions] = c.clusterWeight;

						// Components with zero or NaN weight are not written, so an image can
						// yield fewer rows than clusters.
						if (c.clusterWeight != 0
								&& !Double.isNaN(c.clusterWeight))
							out.write(ArffWriter.featureVectorToArff(
									new FeatureVector(fileName, vals),
									classFolder));
					}

					// Flushing after each image puts its rows in the file before the next image is
					// read.
					out.flush();
				}
			}
		}

		out.close();
	}

	/**
	 * creates a GMM-representation for each Image-tile and writes the result to
	 * an ARFF-file
	 * 
	 * @throws Exception
	 */
	private static void createGmmFromArff() throws Exception {

		String source = "../data/arff/color_conf.arff";
		String destFile = "../data/arff/colorEM_conf_5.arff";

		int clusters = 5;
		int dimensions = 3;

		FileWriter fstream = new FileWriter(new File(destFile));
		BufferedWriter out = new BufferedWriter(fstream);

		// load the image database and convert it from a RGB-Color-Model to HSV
		Database[] classDB = DBLoader.loadMIDataFromFile(new File(source),
				"class", "id", false);
		// Must run before clustering so the mixtures are fitted in HSV, where every value lies
		// between 0 and 1.
		convertDBfromRGBtoHSV(classDB);

		out.write(arffHeader(classDB.length, dimensions));

		int counter = 0;

		for (int classNr = 0; classNr < classDB.length; classNr++) {

			Iterator<MultiInstanceObject> iter = classDB[classNr]
					.objectIterator();
			while (iter.hasNext()) {

				System.out.println("Processing image " + ++counter);

				MultiInstanceObject mio = iter.next();
				Database db = mioToDB(mio);

				// cluster the database

				EMCluster em = new EMCluster(db, clusters, 0.0001, 40);
				em.cluster();

				List<EMCluster.ProbabilisticCluster> cluster = em.getClusters();

				for (int i = 0; i < cluster.size(); i++) {

					EMCluster.ProbabilisticCluster c = cluster.get(i);
					double[] vals = new double[2 * dimensions + 1];
					System.arraycopy(c.expectation.values, 0, vals, 0,
							dimensions);
					System.arraycopy(c.variance, 0, vals, dimensions, dimensions);
					vals[2 * dimensions] = c.clusterWeight;

					// Same row layout and weight filter as the image path; here the id is the
					// object's primary key and the label is its index in the loaded array.
					if (c.clusterWeight != 0 && !Double.isNaN(c.clusterWeight))
						out.write(ArffWriter.featureVectorToArff(
								new FeatureVector(mio.getPrimaryKey(), vals),
								classNr));
				}

				out.flush();
			}
		}

		out.close();
	}

	/**
	 * converts the database from the RGB-Color-Model (from range 0-255) to the
	 * HSV-Color-Model (range 0-1)
	 * 
	 * @param classDB
	 *            - the database
	 */
	private static void convertDBfromRGBtoHSV(Database[] classDB) {

		for (int classNr = 0; classNr < classDB.length; classNr++) {

			Iterator<MultiInstanceObject> iter = classDB[classNr]
					.objectIterator();
			while (iter.hasNext()) {

				MultiInstanceObject mio = iter.next();
				List<FeatureVector> instances = mio.instances();

				for (int i = 0; i < instances.size(); i++) {

					// Reads the first three values as r, g, b and replaces the array with the
					// 3-element HSV result, so any values past index 2 are dropped.
					double[] v = instances.get(i).values;
					instances.get(i).values = RGBtoHSV(v[0], v[1], v[2]);
				}
			}
		}
	}

	/**
	 * converts from RGB-Color-Model (0-255) to HSV-Color-Model (0-1)
	 * 
	 * @param r
	 * @param g
	 * @param b
	 * @return the value in the HSV-Color-Space
	 */
	private static double[] RGBtoHSV(double r, double g, double b) {

		double[] hsv = new double[3];
		double min, max;
		min = Math.min(r, Math.min(g, b));
		// Hue depends on which channel is largest; equal max and min, as for any gray including
		// black, gives hue 0 because the divisions below would divide by zero. E.g. (255, 128, 0):
		// red is max, hue = 128 / 255 * 60 ≈ 30.1 degrees.
		max = Math.max(r, Math.max(g, b));
		// compute hue
		if (max == min)
			hsv[0] = 0.0;
		else if (r == max)
			hsv[0] = ((g - b) / (max - min)) * 60;
		else if (g == max)
			hsv[0] = (2 + (b - r) / (max - min)) * 60;
		else if (b == max)
			hsv[0] = (4 + (r - g) / (max - min)) * 60;
		// Only the red branch can go negative, e.g. (255, 0, 128) gives about -30.1, which wraps
		// to 329.9 degrees.
		if (hsv[0] < 0)
			hsv[0] += 360;

		// Scales degrees to 0-1, e.g. 30.1 / 360 ≈ 0.084. Saturation is already 0-1 at any input
		// scale and is 0 for black to avoid dividing by zero; value is divided by 255, so inputs
		// must lie in 0-255.
		hsv[0] /= 360;
		// compute saturation
		hsv[1] = (max != 0.0) ? ((max - min) / max) : 0.0;
		// compute value
		hsv[2] = max / 255;

		return hsv;
	}

	/**
	 * converts from a MIO to a DB
	 * 
	 * @param mio
	 *            - the MIO
	 * @return the db
	 */
	private static Database mioToDB(MultiInstanceObject mio) {

		List<FeatureVector> instances = mio.instances();
		// Gives EMCluster a Euclidean database holding the object's instances.
		SequDB db = new SequDB<FeatureVector>(new EuclidianDistance());
		for (int i = 0; i < instances.size(); i++) {
			db.insert(instances.get(i));
		}

		return db;
	}

	/**
	 * Builds the header: a string id, dimensions expectation columns, dimensions variance columns,
	 * a weight and a nominal class listing 0 to classes - 1, e.g. classes = 3 gives {0, 1, 2}.
	 */
	public static String arffHeader(int classes, int dimensions) {

		String header = "";

		header += "@relation em-features\n\n";
		header += "@attribute id String\n";
		for (int i = 0; i < dimensions; i++)
			header += "@attribute expectation" + i + " numeric\n";
		for (int i = 0; i < dimensions; i++)
			header += "@attribute variance" + i + " numeric\n";
		header += "@attribute weight numeric\n";
		if (classes != 0) {
			header += "@attribute class {0";
			for (int i = 1; i < classes; i++)
				header += ", " + i;
		}
		header += "}\n\n";
		header += "@data\n";

		return header;
	}
}
