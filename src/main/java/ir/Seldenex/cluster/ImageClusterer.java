/*
 * Replaces each image's SIFT instances with a smaller set of k-means centroids and writes the
 * result to a new ARFF file. Each image's instances go into their own Euclidean database and are
 * clustered into k groups. A centroid becomes an instance of the new image only if its epsilon
 * range holds more than minPoints instances. The new images go into per-class databases, which
 * ArffWriter writes out with 128 dimensions.
 */
package ir.Seldenex.cluster;

import dm.algorithms.KMeansVrianceMinim;
import dm.data.DBLoader;
import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.lorronia.SiftFeatureVector;
import ir.beldelix.ArffWriter;
import ir.beldelix.DataConverter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ImageClusterer {
	/**
	 * Transforms each image in the database into a cluster image. The clustered
	 * multi instance object is given by each cluster centers instances.
	 * @param args
	 * @throws IOException
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws IOException, Exception {
		int k = 30;
		int epsilon = 250;
		int minPoints = 10;
		
		String arff = "../data/arff/easy_caltech.arff";
		String destArff = "../data/arff/cluster_easy_caltech.arff";
		int dimensions = 128;
		
		Database[] classDB = DataConverter.genericToSift(DBLoader.loadMIDataFromFile(new File(arff), "class", "id", true));
		Database[] resultDB = new Database[classDB.length];
		for (int i = 0; i < classDB.length; i++) {
			// Each result database reuses its source class's distance measure, so resultDB lines
			// up index for index with classDB.
			resultDB[i] = new SequDB(classDB[i].getDistanceMeasure());
		}
		int counter = 0;
		for (int classNr = 0; classNr < classDB.length; classNr++) {
			Iterator iter = classDB[classNr].objectIterator();
			while (iter.hasNext()) {
				
				System.out.println("Processing Image: " + counter++);
				MultiInstanceObject mi = (MultiInstanceObject)iter.next();
				// A fresh database per image means k-means only ever sees that one image's
				// instances.
				Database clusterDB = new SequDB<FeatureVector>(new EuclidianDistance());
				List instances = mi.instances();
				for (int i = 0; i < instances.size(); i++) {
					clusterDB.insert((SiftFeatureVector)instances.get(i));
				}
				KMeansVrianceMinim kmeans = new KMeansVrianceMinim(clusterDB, k, new EuclidianDistance<FeatureVector>());
				kmeans.cluster();
				
				Vector<DataObject> newInst = new Vector<DataObject>();
				
				for (int c = 0, size =kmeans.getClusters().size(); c <size; c++) {
					DataObject d = kmeans.getCentroids()[c];
					// The centroid is the query over this image's instances; with minPoints at 10
					// a centroid needs at least 11 instances within epsilon, so an image can end
					// up with fewer than k instances, or none.
					List elements = clusterDB.epsRange(d, epsilon);
					if (elements.size() > minPoints) {
						// The kept instance takes the centroid's values together with the image's
						// primary key and class number, so all centroids kept for one image share
						// the same key.
						FeatureVector fv = new FeatureVector(
								mi.getPrimaryKey(), 
								((FeatureVector)(kmeans.getCentroids()[c])).values,
								classNr);
						newInst.add(fv);
					}
				}
				MultiInstanceObject mio = new MultiInstanceObject(newInst, mi.getPrimaryKey(), classNr);
				resultDB[classNr].insert(mio);
				
			}
		}
		ArffWriter.writeMiDbToArff(resultDB, destArff, dimensions);
		
	}
}
