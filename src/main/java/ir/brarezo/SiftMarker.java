/*
 * Draws SIFT keypoints from ARFF feature files onto images and relates keypoints between two
 * images through k-means clusters. findClusters clusters the first image's features and marks
 * those close to their centroid, one colour per cluster. It then passes the centroids to
 * findSameClustersOnImage, which marks features of a second image lying within epsilon of each
 * centroid in that centroid's colour. Matching colours therefore show matching clusters across
 * both images.
 */
package ir.brarezo;

import dm.algorithms.KMeansVrianceMinim;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;

import ir.lorronia.SiftFeatureVector;
import ir.beldelix.DataConverter;

import java.awt.Color;
import java.io.File;
import java.util.Iterator;
import java.util.List;

public class SiftMarker {
	public static void main(String[] args) throws Exception {
		String image = "../data/101_ObjectCategories/accordion/image_0002.jpg";
		String arff = "test.arff";

		findClusters(image, arff, 30, 250);
		visualizeSiftFeatures(image, arff);
	}

	public static void visualizeSiftFeatures(String image, String arff) throws Exception {
		ImageMarker im = new ImageMarker(image);

		// Only the first database from resolveDB is used.
		Database classDB[] = DBLoader.resolveDB(DataConverter.genericToSift(
				DBLoader.loadMIDataFromFile(new File(arff), "class", "id", false)));
		Iterator objectIter = classDB[0].objectIterator();
		while (objectIter.hasNext()) {
			SiftFeatureVector sfv = (SiftFeatureVector) objectIter.next();
			// Each mark uses the feature's position, its scale multiplied by 12 and its rotation.
			im.addMark((int) sfv.getX(), (int) sfv.getY(), (int) (sfv.getScale() * 12), sfv.getRotation(), Color.RED);
		}
	}


	public static void findClusters(String image, String arff, int k, int epsilon) throws Exception {
		ImageMarker im = new ImageMarker(image);

		Database classDB[] = DBLoader.resolveDB(DataConverter.genericToSift(
				DBLoader.loadMIDataFromFile(new File(arff), "class", "id", false)));

		//K-Means Query
		KMeansVrianceMinim kmeans = new KMeansVrianceMinim(classDB[0], k, new EuclidianDistance());
		kmeans.cluster();
		List clusters = kmeans.getClusters();
		int size = clusters.size();
		for (int c = 0; c < size; c++) {
			DataObject centroid = kmeans.getCentroids()[c];
			List clusterElements = (List) clusters.get(c);
			for (int e = 0; e < clusterElements.size(); e++) {
				SiftFeatureVector sfv = (SiftFeatureVector) clusterElements.get(e);
				// Only cluster members within epsilon of their own centroid are marked, so
				// outlying members stay unmarked.
				if (new EuclidianDistance().distance(sfv, centroid) < epsilon)
					im.addMark((int) sfv.getX(), (int) sfv.getY(), (int) (sfv.getScale() * 12), sfv.getRotation(), getDistinctiveColor(size, c));
			}
		}

		// The second image and its feature file are fixed paths; the centroids found here are
		// reused for that image.
		findSameClustersOnImage("../data/101_ObjectCategories/accordion/image_0001.jpg", "test1.arff", k, epsilon, kmeans.getCentroids());
	}

	private static void findSameClustersOnImage(String image, String arff, int k, int epsilon, DataObject[] centroids)
			throws Exception {
		ImageMarker im = new ImageMarker(image);
		Database classDB[] = DBLoader.resolveDB(DataConverter.genericToSift(
				DBLoader.loadMIDataFromFile(new File(arff), "class", "id", false)));

		for (int c = 0; c < centroids.length; c++) {
			DataObject d = centroids[c];
			// A range query around each centroid; a feature near several centroids is marked once
			// per centroid.
			List elements = classDB[0].epsRange(d, epsilon);
			for (int e = 0; e < elements.size(); e++) {
				SiftFeatureVector sfv = (SiftFeatureVector) elements.get(e);
				// Colour index c matches the index used for the same centroid in findClusters.
				im.addMark((int) sfv.getX(), (int) sfv.getY(), (int) (sfv.getScale() * 12), sfv.getRotation(), getDistinctiveColor(centroids.length, c));
			}
		}

	}


	private static Color getDistinctiveColor(int diffColors, int num) {
		// Up to eight colours use a fixed palette for indices 0 to 6; any other index falls back
		// to red.
		if (diffColors <= 8) {
			switch (num) {
				case 0: return Color.BLUE;
				case 1: return Color.GREEN;
				case 2: return Color.YELLOW;
				case 3: return Color.ORANGE;
				case 4: return Color.LIGHT_GRAY;
				case 5: return Color.PINK;
				case 6: return Color.WHITE;
			}
			return Color.RED;
		}
		// Splits the RGB cube into steps levels per channel and reads num as a base-steps number.
		// For example, 30 colours give steps 4 and stepSize 63, and num 29 gives digits 1, 3, 1,
		// so the colour is (63, 189, 63).
		int steps = (int) Math.ceil(Math.pow(diffColors, 1.0 / 3.0));
		int stepSize = 255 / steps;
		int red = num / (steps * steps);
		int temp = num % (steps * steps);
		int green = temp / steps;
		int blue = temp % steps;
		return new Color(red * stepSize, green * stepSize, blue * stepSize);
	}

}
