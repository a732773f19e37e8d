/*
 * Loads multi-instance objects from ARFF files into a sequential database, whose distance is an
 * SMD over squared Euclidean distances between instances, wrapped in a distance cache that is
 * saved to a file. It maps sequential numeric ids to the first column of an ID file. An
 * interactive console loop then reads an object id, lists its nearest neighbours, and starts an
 * external viewer on the mesh file of any rank the user picks. Entering a line starting with 'd'
 * instead asks for two ids and prints their distance.
 */
package ir.Seldenex.index;

import dm.data.CachedDistanceMeasure;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LiverRanking {
	private static final Logger log = Logger.getLogger(LiverRanking.class.getName());

	private String raw3dData = "dataRen/";
	private String format = ".vtk";
	private String mViewerExe = "P:/nfs/infdbs/WissProj/Theseus/Data/LeberMeshes/softw/mview.exe";
	private String originalIDFile = "old2newIDs.txt";
	private Map<String, String> id2vtkFile;
	private SequDB<MultiInstanceObject<FeatureVector>> db;
	private int rankingSize = 10;

	public LiverRanking(String objectDirectory, String arffFiles, int dim) throws IOException {
		// These reader settings are static, so they must be set before the load below and stay in
		// effect for the rest of the process.
		MIArffReader.NO_CLASS_LABEL = true;
		MIArffReader.ARFF_FEATURE_SEP = ",";
		MIArffReader.ARFF_FEATURE_OFFSET = 2;

		// Ensures the paths below join correctly, e.g. "data" becomes "data/" and raw3dData
		// becomes "data/dataRen/".
		if (!objectDirectory.endsWith("/"))
			objectDirectory += '/';
	    this.raw3dData = objectDirectory + raw3dData;
	    this.originalIDFile = objectDirectory + originalIDFile;

		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> dm1 =
			new SMD<FeatureVector>(new SqEuclidianDistance<FeatureVector>());
		db = MIArffReader.loadMISeqDBFromMultipleFiles(objectDirectory + "rendered/", arffFiles, Integer.MAX_VALUE, dim, dm1);
		// The cache is built over the loaded database and replaces the plain SMD measure, so the
		// cast on the next line relies on getting back the measure just set.
		db.setDistanceMeasure(new CachedDistanceMeasure<MultiInstanceObject<FeatureVector>>(db));
		((CachedDistanceMeasure<MultiInstanceObject<FeatureVector>>) db.getDistanceMeasure()).save(objectDirectory + "savedDistances_hog4_SMD.txt");
		log.fine("loaded DB of size " + db.getCount());
		initVTKIndex();
		System.out.println("first element: " + db.objectIterator().next().iterator().next().toString());
	}

	private void initVTKIndex() throws IOException {
		id2vtkFile = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new FileReader(originalIDFile));
		// Ids start at 1 after the skipped header, so the file's third line is stored under key
		// "2"; only its first tab-separated column is kept.
		int id = 1;
		// skip the header line
		String str = in.readLine();
		while ((str = in.readLine()) != null) {
			id2vtkFile.put("" + (id++), str.split("\t")[0]);
		}
		log.finer("initialized " + id2vtkFile.size() + " vtk files");		
	}

	/**
	 * Each round reads one id, lists up to rankingSize neighbours, then reads rank choices until
	 * an empty line or end of input. It then calls itself again, so every query adds a stack
	 * frame; an empty or missing id ends the whole chain.
	 */
	public void getRanking() throws IOException {
		String instanceID = null;
		System.out.println("Rank instance [from 1 to " + db.getCount() + "]: ");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		instanceID = in.readLine();

		if (instanceID == null || instanceID.equals(""))
			return;

		MultiInstanceObject<FeatureVector> mio = db.getInstance(instanceID);
		if (mio != null) {
			List<MultiInstanceObject<FeatureVector>> ranking = db.kNNQuery(mio, rankingSize);
			System.out.println("\tRanking for " + mio.getPrimaryKey() + ":");
			int rank = 0;
			for (MultiInstanceObject<FeatureVector> instance : ranking) {
				String next = instance.getPrimaryKey();
				System.out.println("\t" + rank++ + ":\t" + next + "\t(" + id2vtkFile.get(next) + ")");
			}
			System.out.print("\tSelect for closer view [ranks 0 to " + (rankingSize - 1) + "]:\n\t");

			String instanceRank = in.readLine();
			while (instanceRank != null && !instanceRank.equals("")) {
				// A line starting with 'd' or 'D' runs a distance query instead of being parsed as
				// a rank.
				if (instanceRank.charAt(0) == 'd' || instanceRank.charAt(0) == 'D') {
					distance();
					instanceRank = in.readLine();
					continue;
				}
				try {
					rank = Integer.parseInt(instanceRank);
				} catch (NumberFormatException e) {
					System.err.print("'" + instanceRank + "' is not an integer number\n\t");
					instanceRank = in.readLine();
					continue;
				}

				// Checked against the actual list size, which can be smaller than rankingSize; the
				// message below still quotes rankingSize - 1.
				if (rank >= 0 && rank < ranking.size()) {
					instanceID = ranking.get(rank).getPrimaryKey();
					// With id "5" the path is raw3dData + "5.vtk", e.g. "data/dataRen/5.vtk".
					if (!(new File(raw3dData + instanceID + format)).exists()) {
						System.err.print("no existing file for instance id + " + instanceID + " (" + raw3dData + instanceID + format + ")\n\t");
						instanceRank = in.readLine();
						continue;
					}
					// start() does not wait for the viewer, so the user can pick further ranks
					// while it runs.
					new ProcessBuilder(mViewerExe, raw3dData + instanceID + format).start();
					System.out.print(", ");
				} else {
					System.err.print("rank must be in {0;" + (rankingSize - 1) + "{\n\t");
				}
				instanceRank = in.readLine();
			}

		} else {
			System.err.println("Sorry, no instance of ID '" + instanceID + "' available (Example: " + db.objectIterator().next().getPrimaryKey() + ")");
		}
		getRanking();
	}

	public void distance() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Distance between :");
		String instanceID = in.readLine();
		if (instanceID == null || instanceID.equals(""))
			return;
		MultiInstanceObject<FeatureVector> mio = db.getInstance(instanceID);
		if (mio == null) {
			System.err.println("Sorry, no instance of ID '" + instanceID + "' available (Example: " + db.objectIterator().next().getPrimaryKey() + ")");
			// An unknown id restarts the whole query from the first prompt by recursion.
			distance();
			return;
		}

		System.out.print(" and ");
		instanceID = in.readLine();
		MultiInstanceObject<FeatureVector> mio2 = db.getInstance(instanceID);
		if (mio2 == null) {
			System.err.println("Sorry, no instance of ID '" + instanceID + "' available (Example: " + db.objectIterator().next().getPrimaryKey() + ")");
			distance();
			return;
		}

		// Distance comes from the cached measure set in the constructor.
		System.out.println("\tDistance: " + db.getDistanceMeasure().distance(mio, mio2));
	}

	public static void main(String[] args) throws IOException {
		// Read relative to the working directory; a missing file throws before anything loads.
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		EuclidianDistance.IGNORE_NANS = true;

		String liverDir = "P:/nfs/infdbs/WissProj/Theseus/Data/LeberMeshes/";
		String arffFile = "hog4.arff";
		int dim = 64;
		LiverRanking lr = new LiverRanking(liverDir, arffFile, dim);
		// The timing covers only the interactive session, not the database load.
		Date seit = new Date();
		lr.getRanking();
		System.out.println("took " + Zeit.wieLange(seit));
	}
}
