package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.xtreeS.XTree;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

/**
 * Class to evaluate the average volume of leaf nodes over all leafs.
 */
public class AvgLeafArea {
	/**
	 * The feature-separator characters for the data-files.
	 * <p> Default: ","
	 */
	public static String split = ",";
	
	/**
	 * The number of lines to skip at the beginning of the file. 
	 * <p> Default: 0
	 */
	public static int skip = 0;
	
	/**
	 * The instance count at which reading of the data stops (if unset, reads until eof).
	 * <p> Default: {@value Integer.MAX_VALUE}
	 */
	public static int instancesStop = Integer.MAX_VALUE;
	
	/**
	 * The index (starting from zero) of the first feature in the data-file OR
	 * the index of the first instance (only for MI data (ARFF)). 
	 * <p> E.g. for instance 2 0.5 1.5 5 (2=id 0.5 and 1.5 are features and 5 is the label) offset=1.
	 * <p> Default: 1
	 */
	public static int offset = 1;
	/**
	 * noClassLabel makes every label -1 instead of parsing the last field; noNaN drops any line
	 * holding a "?" feature instead of storing NaN.
	 */
	public static boolean noID = false, noClassLabel = false, noNaN = true,
		show_progress = false;
	/**
	 * When set, the tree is file-backed at WIN_PREFIX plus this name and is committed once it has
	 * been filled.
	 */
	public static String saveTree = null;
	/**
	 * Prepended to every data and tree path opened here.
	 */
	public static String WIN_PREFIX = "P:";

	
	/**
	 * Initializes an XTree for the given feature file.
	 * @param numFeatures
	 * @param maxPageSize
	 * @param minPageSize
	 * @param minFanout
	 * @param maxOverlap
	 * @param reInsert
	 * @param file
	 * @throws IOException
	 */
	public static XTree<FeatureVector> initXT(int numFeatures, int maxPageSize, int minPageSize,
			int minFanout, double maxOverlap, int reInsert, String file)
	throws IOException {
		// -1 selects half the page size, and anything above half is rejected; e.g. maxPageSize 50
		// allows at most 25.
		int minPages = minPageSize;
		if (minPages==-1) {
			minPages = maxPageSize/2;
		}
		
		if (minPages>maxPageSize/2) {
			throw new IllegalArgumentException("\"minPages\" must not be larger than \""+(maxPageSize/2)+"\"");
		}
		
		System.out.println("initializing with MO: "+maxOverlap);
		XTree<FeatureVector> xt;
		if (saveTree==null) {
			xt = new XTree<FeatureVector>(minPages, maxPageSize, numFeatures, maxOverlap, 
				minFanout, new SqEuclidianDistance());
		}
		else {
			xt = new XTree<FeatureVector>(WIN_PREFIX+saveTree, minPages, maxPageSize, 
					numFeatures, maxOverlap,minFanout, new SqEuclidianDistance());
		}
		xt.setReInsert(reInsert);
		
		fillXTree(xt, file, numFeatures);
		
		return xt;
	}
	
	/**
	 * Initializes an XTree for the given feature file.
	 * The minFanout is set from {@link NewXTreeAKNNTest#MIN_FANOUT}.
	 * @param numFeatures
	 * @param maxPageSize
	 * @param minPageSize
	 * @param maxOverlap
	 * @param reInsert
	 * @param file
	 * @throws IOException
	 */
	public static XTree<FeatureVector> initXT(int numFeatures, int maxPageSize, int minPageSize,
		double maxOverlap, int reInsert, String file)
	throws IOException {
		int minPages = minPageSize;
		if (minPages==-1) {
			minPages = maxPageSize/2;
		}
		
		if (minPages>maxPageSize/2) {
			throw new IllegalArgumentException("\"minPages\" must not be larger than \""+(maxPageSize/2)+"\"");
		}
		System.out.println("initializing with MO: "+maxOverlap);
		XTree<FeatureVector> xt;
		if (saveTree==null) {
			// With MIN_FANOUT set, the fanout is a sixth of the page size (50 gives 8); otherwise
			// it equals minPages.
			xt = new XTree<FeatureVector>(minPages, maxPageSize, numFeatures, maxOverlap,
				(NewXTreeAKNNTest.MIN_FANOUT)?(maxPageSize/6):minPages,
					new SqEuclidianDistance());
		}
		else {
			xt = new XTree<FeatureVector>(WIN_PREFIX+saveTree, minPages, maxPageSize, 
				numFeatures, maxOverlap, (NewXTreeAKNNTest.MIN_FANOUT)?(maxPageSize/6):minPages,
					new SqEuclidianDistance());
		}
		xt.setReInsert(reInsert);
		
		fillXTree(xt, file, numFeatures);
		return xt;
	}
	
	private static void fillXTree(XTree<FeatureVector> xt, String file, int numFeatures)
	throws IOException {
		Date jetzt = new Date();
		BufferedReader in = null;
		
		boolean data = false, skipInstance = false;
		int numInstances = 0, instCount = 0;
		String prevObjectID = "";
				
		in = new BufferedReader(new FileReader(WIN_PREFIX+file));
		String str;
		while( (str = in.readLine())!=null ) {
			if (data && str.trim().length() > 0) {
				numInstances++;
				// The counter is raised before this check, so with instancesStop 100 at most 99
				// data lines are read.
				if (numInstances==instancesStop) {
					break;
				}
				// Lines counted below skip are dropped, so skip 3 drops the first two data lines
				// and skip 0 drops none.
				if (numInstances<skip) {
					continue;
				}
				
				if (show_progress==true && numInstances%10000==0) {
					System.out.println("inst "+numInstances);
				}

				String[] entry = str.split(split);
				double[] values = new double[numFeatures];
				skipInstance = false;
				// Features are fields offset to offset+numFeatures-1, and fields missing from a
				// short line stay 0.0. E.g. with offset 1 and numFeatures 2, "7,0.5,1.5,3" gives
				// [0.5,1.5] with label 3.
				for (int i=0+offset; i<entry.length && i< numFeatures+offset; i++) {
					try {
						// try to cast data into numbers
						values[i-offset] = Double.parseDouble(entry[i]);
					}
					catch (NumberFormatException e) {
						if (entry[i].equals("?")) {
							if (noNaN)	{
								skipInstance = true;
								break;
							}
							else 
								// add NaN to denote an unknown number (w.r.t. distance measurements etc)
								values[i-offset] = Double.NaN;
						}
						else {
							// Only "?" is tolerated; any other non-numeric field aborts the whole
							// load.
							throw e;
						}
					}
				}
				if (skipInstance==false) {
					// use the progressive instance-ID to (re)name the different instances 
					if (!prevObjectID.equals(entry[0])) {
						prevObjectID = entry[0];
						instCount = 0;
					}
					
					xt.insert(new FeatureVector(
						entry[0]+"-"+(instCount++), values, (noClassLabel)?-1:Integer.parseInt(entry[entry.length-1])));
				}
			}
			// Checked after parsing, so the header line itself is never read as data; only these
			// three spellings match.
			if (str.startsWith("@data")||str.startsWith("@Data")||str.startsWith("@DATA")) {
				data = true;
			}
		}
		in.close();

		int[] dirDat = xt.getNumberOfNodes();
		System.out.println("#instances: "+xt.size()+"; height: "+xt.getHeight()
			+", dim: "+xt.getDimensionality()+", maxE: "
			+xt.getMaxEntries()+"; took "+Zeit.wieLange(jetzt));
		System.out.println("#directory nodes: "+dirDat[0]+", #supernodes: "+dirDat[1]+", #data nodes: "+dirDat[2]);
		if (saveTree!=null) {
			xt.commit();
		}
	}
	
	/**
	 * The dimensionality is taken from the first object's MBR, so the database must hold at least
	 * one object.
	 */
	public static <T extends DataObject & MbrObject> XTree<T> initXT(int maxPageSize, int minPageSize,
			int minFanout, double maxOverlap, int reInsert, Database<T> db)
	throws IOException {
		T obj = db.objectIterator().next();
		int numFeatures = obj.getMBR().getDimensionality();
		
		int minPages = minPageSize;
		if (minPages==-1) {
			minPages = maxPageSize/2;
		}
		
		if (minPages>maxPageSize/2) {
			throw new IllegalArgumentException("\"minPages\" must not be larger than \""+(maxPageSize/2)+"\"");
		}
		Date jetzt = new Date();
		
		XTree<T> xt;
		if (saveTree==null) {
			xt = new XTree<T>(minPages, maxPageSize, numFeatures, maxOverlap, 
				minFanout, new SqEuclidianDistance());
		}
		else {
			xt = new XTree<T>(WIN_PREFIX+saveTree, minPages, maxPageSize, 
					numFeatures, maxOverlap,minFanout, new SqEuclidianDistance());
		}
		xt.setReInsert(reInsert);

		int numInstances = 0;
		Iterator<T> objIter = db.objectIterator();
		while (objIter.hasNext()) {
			obj = objIter.next();
			if (show_progress==true) {
				numInstances++;
				if (numInstances%10000 == 0) {	System.out.println("inst "+numInstances); }
			}
			
			if (obj.getPrimaryKey().equals("accordion/image_0003.jpg-353")) {
				System.out.println("now!");
			}
			xt.insert(obj);
			if (obj.getPrimaryKey().equals("accordion/image_0003.jpg-353")) {
				System.out.println("contains? "+xt.isIN(obj));
			}
		}
		
		int[] dirDat = xt.getNumberOfNodes();
		System.out.println("\n#instances: "+xt.getCount()+"; #directory nodes: "+dirDat[0]+", #supernodes: "
			+dirDat[1]+", #datanodes: "+dirDat[2]+"; height: "+xt.getHeight()+", root.s()="+xt.getRootEntry().getNode().size()
			+"; took "+Zeit.wieLange(jetzt));
		if (saveTree!=null) {
			xt.commit();
		}
		return xt;
	}
	
	public static SequDB<FeatureVector> initSeqDB(int numFeatures, String file)
	throws IOException {
		// These reader settings are static and stay in effect for any later MIArffReader use.
		MIArffReader.ARFF_FEATURE_OFFSET = offset;
		MIArffReader.ARFF_FEATURE_SEP = split;
		MIArffReader.NO_CLASS_LABEL = noClassLabel;
		MIArffReader.startingInstance = skip;
		MIArffReader.KEEP_NANS = !noNaN;
		MIArffReader.VERBOSE = show_progress;
		
		SequDB<FeatureVector> sdb;
		// With offset 0 there is no id column, so the file is read as plain vectors; otherwise it
		// is read as multi-instance objects and flattened to their instances.
		if (offset==0) {
			sdb = MIArffReader.loadSeqDB(WIN_PREFIX+file, instancesStop, numFeatures, new SqEuclidianDistance<FeatureVector>());
		}
		else {
			sdb = MultiInstanceObject.resolveDB( 
			MIArffReader.loadMISeqDB(WIN_PREFIX+file, instancesStop, numFeatures, new SMD(new SqEuclidianDistance())));
		}
		
		return sdb;
	}
	

	
	public static void main(String[] args)throws IOException {
		// Set before loading, so reading stops just below this count.
		instancesStop = 250500;
		XTree<FeatureVector> xt = initXT(2, 50, 20, 0.1, 15, "/nfs/infdbs/WissProj/Theseus/Data/TAC/tac.arff");
		double avgsize = xt.getAverageLeafSize();
		System.out.println("avgsize: "+avgsize);
		System.out.println(xt.toString());
		
		SequDB<FeatureVector> sdb = initSeqDB(2, "/nfs/infdbs/WissProj/Theseus/Data/TAC/tac.arff");
		System.out.println(sdb.toString());
	}


}
