package dm.data.database.xforest;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.MRObjects.MRDataObject;
import dm.data.MRObjects.MRDistanceMeasure;
import dm.data.MRObjects.MREuclidianDistance;
import dm.data.database.Database;
import dm.data.database.index.mbrtree.DataNode;
import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.DirectoryNode;
import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import ir.lorronia.NSIFTFeatureVector;
import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A database of multi-represented objects. Each representation of an instance is stored in its own
 * XTree, and query results from all trees are merged by instance key. Instances are also grouped
 * into MultiInstanceObjects by object ID.
 */
public class XForest<T extends MRDataObject> implements Database<T> {

	/** contain the actual data which again may be split into several thematically different sub-MROs (up to {@link #splits} many) */
	protected XTree[] xtrees;
	/** holds all instances primarly identified by their primary keys */
	protected Map<String, T>keyMap = new HashMap<String, T>();
	/** all instances, mapped by class ID */
	private Map<Integer, List<T>> classMap = null;
	/** the list of known class IDs */
	private List<Integer> classIDs = null;
	/** holds all MultiInstances objects primarily identified by common base names */
	protected Map<String, MultiInstanceObject<T>> keyMapMI = new HashMap<String, MultiInstanceObject<T>>();

	/** Counts per classID of the contained objects */
	protected Map<Integer, Integer>classCounts = new HashMap<Integer, Integer>();
	/** Counts per classID of the multi-instance objects created by grouping individual instances by their object IDs */
	protected Map<Integer, Integer>classCountsMI = new HashMap<Integer, Integer>();

	/** The DistanceMeasures, either one shared by all XTrees or one per XTree */
	protected DistanceMeasure<?>[]distMeasures = null;
	/** the multi instance distance measure. Defaults to SMD(MREuclidianDistance()) on first MI query */
	protected MIDistanceMeasure<MultiInstanceObject<T>>miDistMeasure = null;

	protected int treeDimension;
	/** maps each dimension of the original feature vector to the index
	 *  of the XTree (split group) in {@link #xtrees} it is stored in */
	protected int[]combinationMap = null;
	/** number of original feature vector dimensions per split group */
	protected int[]splitGroupFeatures = null;
	/** number of XTrees */
	protected int splits;
	/** can override the splits setting and force all sub-vectors to be stored in a single XTree */
	protected boolean allInOne = false;
	/** in case of allInOne forest, results are returned without the appended split group ID */
	protected boolean noOriginalData = false;

	public static String ARFF_SEP = " ";

	/**
	 * These settings are read only when trees are created, so changing them affects only forests
	 * built afterwards.
	 */
	public static int MIN_ENTRIES = 128;
	public static int MAX_ENTRIES = 256;
	public static double MAX_OVERLAP = 0.2;
	public static int MIN_FANOUT = 50;

	/** number of instances after which loading of an ARFF file is stopped */
	public static int STOP_NUM_INSTANCES = 12300;
	/** factor by which k is extended for the kNN queries on the individual XTrees */
	public static int EXTEND_K_BY = 1;

	/** merge type: an object must be found in every XTree in consecutive order */
	public static final int MERGE = 0;
	/** merge type: the distances of all XTrees are combined */
	public static final int JOIN = 1;

	/**
	 * Creates an empty XForest, used when loading a stored forest.
	 */
	protected XForest() {
		// no fields initialized
	}

	/**
	 * Prepares an empty XForest using Euclidean distance, ready to be filled with anything
	 * implementing MbrObject, using the insert(T) method.
	 * @param splits the nr of XTrees to be created
	 * @param treeDimension the XTree's vector dimension
	 * @param dbDir the directory for the xtrees, can be null for in-memory xtrees
	 * @throws IOException
	 */
	public XForest(int splits, int treeDimension, String dbDir) throws IOException {
		this.splits = splits;
		this.treeDimension = treeDimension;

		this.distMeasures = new DistanceMeasure[]{ new EuclidianDistance<T>() };
		this.xtrees = new XTree[splits];

		for(int i = 0; i < this.xtrees.length; i++) {
			if(dbDir == null)
				this.xtrees[i] = new XTree(MIN_ENTRIES, MAX_ENTRIES, treeDimension, MAX_OVERLAP, MIN_FANOUT, this.distMeasures[0]);
			else
				this.xtrees[i] = new XTree(dbDir + i + ".fse", MIN_ENTRIES, MAX_ENTRIES, treeDimension, MAX_OVERLAP, MIN_FANOUT, this.distMeasures[0]);
		}
	}

	/**
	 * Constructs an XForest by putting instances from ARFF file into XTrees, and
	 * grouping these instances into MultiInstanceObjects using the object prefix.<br/>
	 * Each feature vector is split into 'splits' consecutive sub vectors of equal dimension,
	 * one per XTree.<br/>
	 * Uses Euclidean Distance.
	 * @param arfffile - the (NS)IFT.arff file to read from
	 * @param dimension - the number of coordinate attributes following the object ID
	 * @param spatInfoSize - the number of spatial info attributes following the coordinates
	 * @param splits - the number of XTrees to build
	 * @param keepAdditionalFeatures whether or not to keep the coordinates
	 * @throws IOException
	 */
	public XForest(String arfffile, final int dimension, final int spatInfoSize, int splits, boolean keepAdditionalFeatures) throws IOException {
		this(arfffile, dimension, spatInfoSize, splits, keepAdditionalFeatures, new DistanceMeasure[]{new EuclidianDistance()}, null);
	}

	/**
	 * Constructs an XForest by putting instances from ARFF file into XTrees, and
	 * grouping these instances into MultiInstanceObjects using the object prefix.<br/>
	 * Each feature vector is split into 'splits' consecutive sub vectors of equal dimension,
	 * one per XTree.<br/>
	 * Uses Euclidean Distance.
	 * @param arfffile - the (NS)IFT.arff file to read from
	 * @param dimension - the number of coordinate attributes following the object ID
	 * @param spatInfoSize - the number of spatial info attributes following the coordinates
	 * @param splits - the number of XTrees to build
	 * @param keepAdditionalFeatures whether or not to keep the coordinates
	 * @param dbDir the directory for the xtrees, can be null for in-memory xtrees
	 * @throws IOException
	 */
	public XForest(String arfffile, final int dimension, final int spatInfoSize, final int splits, boolean keepAdditionalFeatures, String dbDir) throws IOException {
		this(arfffile, dimension, spatInfoSize, splits, keepAdditionalFeatures, new DistanceMeasure[]{new EuclidianDistance()}, dbDir);
	}

	/**
	 * Constructs an XForest by putting instances from ARFF file into XTrees, and
	 * grouping these instances into MultiInstanceObjects using the object prefix.<br/>
	 * Each feature vector is split into 'splits' consecutive sub vectors of equal dimension,
	 * one per XTree.
	 * @param arfffile - the (NS)IFT.arff file to read from
	 * @param dimension - the number of coordinate attributes following the object ID
	 * @param spatInfoSize - the number of spatial info attributes following the coordinates
	 * @param splits - the number of XTrees to build
	 * @param keepAdditionalFeatures whether or not to keep the coordinates
	 * @param dist the distance measure to be used
	 * @throws IOException
	 */
	public XForest(String arfffile, final int dimension, final int spatInfoSize, final int splits, boolean keepAdditionalFeatures, DistanceMeasure dist) throws IOException {
		this(arfffile, dimension, spatInfoSize, splits, keepAdditionalFeatures, new DistanceMeasure[]{dist}, null);
	}

	/**
	 * Constructs an XForest by putting instances from ARFF file into XTrees, and
	 * grouping these instances into MultiInstanceObjects using the object prefix.<br/>
	 * Each feature vector is split into 'splits' consecutive sub vectors of equal dimension,
	 * one per XTree.
	 * @param arfffile - the (NS)IFT.arff file to read from
	 * @param dimension - the number of coordinate attributes following the object ID
	 * @param spatInfoSize - the number of spatial info attributes following the coordinates
	 * @param splits - the number of XTrees to build
	 * @param keepAdditionalFeatures whether or not to keep the coordinates
	 * @param dist the distance measure to be used
	 * @param dbDir the directory for the xtrees, can be null for in-memory xtrees
	 * @throws IOException
	 */
	public XForest(String arfffile, final int dimension, final int spatInfoSize, final int splits, boolean keepAdditionalFeatures, DistanceMeasure dist, String dbDir) throws IOException {
		this(arfffile, dimension, spatInfoSize, splits, keepAdditionalFeatures, new DistanceMeasure[]{dist}, dbDir);
	}

	/**
	 * Constructs an XForest by putting instances from ARFF file into XTrees, and
	 * grouping these instances into MultiInstanceObjects using the object prefix.<br/>
	 * Each feature vector is split into 'splits' consecutive sub vectors of equal dimension,
	 * one per XTree.
	 * @param arfffile - the (NS)IFT.arff file to read from
	 * @param dimension - the number of coordinate attributes following the object ID
	 * @param spatInfoSize - the number of spatial info attributes following the coordinates
	 * @param splits - the number of XTrees to build
	 * @param keepAdditionalFeatures whether or not to keep the coordinates
	 * @param dist the distance measures to be used, either one for all XTrees or one per XTree
	 * @param dbDir the directory for the xtrees, can be null for in-memory xtrees
	 * @throws IOException
	 */
	public XForest(String arfffile, final int dimension, final int spatInfoSize, final int splits, boolean keepAdditionalFeatures, DistanceMeasure[]dist, String dbDir) throws IOException {
		int classId = -1;
		int numInstances = 0;
		int numAttributes = 0;
		int instCount = -1;
		boolean integerClassLabels = false;
		int dim = dimension;

		this.distMeasures = dist;
		if(this.distMeasures.length != splits && this.distMeasures.length != 1)
			throw new IllegalArgumentException("DistanceMeasure can be recycled but must be either of length '1' or 'splits'=" + splits);
		this.splits = splits;
		this.xtrees = new XTree[splits];
		if(dbDir != null) {
			// check dbDir formatting
			if(dbDir.charAt(dbDir.length()-1) != '/' && !dbDir.endsWith("\\"))
				dbDir += '/';
			new File(dbDir).mkdirs();
		}

		final Map<String, Integer>classIdMapping = new HashMap<String, Integer>();
		// keeps track of maximal instance IDs by object IDs, for the case of having several features per object ID / 'object'
        final Map<String, Integer>object2InstanceCount = new HashMap<String, Integer>();

        // read from arff file
		BufferedReader in = new BufferedReader(new FileReader(arfffile));
		String[] entry;
		String str;
		boolean data = false;
		while((str = in.readLine()) != null) {
			if(!data) {
				if(str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
					data = true;
//	@precondition
					assert((numAttributes-dim-spatInfoSize-2)%splits == 0);
					// Two attributes are neither coordinates, spatial info nor features: the
					// object ID (first column) and the class label (last column). Example: 134
					// attributes, dim=2, spatInfoSize=2, splits=16 gives (134-2-2-2)/16 = 8 values
					// per tree.
					this.treeDimension = (numAttributes - dim - spatInfoSize - 2) / splits;
					System.out.println("building " + this.xtrees.length + " xtrees of dimension " + this.treeDimension);
					for(int i = 0; i < this.xtrees.length; i++) {
						DistanceMeasure<?>dm = null;
						// A single MRDistanceMeasure is split into one instance distance per tree.
						// Any other single measure is shared by all trees; otherwise tree i uses
						// dist[i].
						if(this.distMeasures.length == 1) {
							// recycle dist measure (id double dispatching)
							dm = this.distMeasures[0];
							if(dm instanceof MRDistanceMeasure)
								dm =  ((MRDistanceMeasure)dm).getInstanceDistance(i);
						}
						else
							dm = this.distMeasures[i];
						if(dbDir == null)
							this.xtrees[i] = new XTree(MIN_ENTRIES, MAX_ENTRIES, treeDimension, MAX_OVERLAP, MIN_FANOUT, dm);
						else
							this.xtrees[i] = new XTree(dbDir + i + ".fse", MIN_ENTRIES, MAX_ENTRIES, treeDimension, MAX_OVERLAP, MIN_FANOUT, dm);
					}
				}
				// count attributes
				else if(str.startsWith("@attribute") || str.startsWith("@Attribute") || str.startsWith("@ATTRIBUTE"))
					numAttributes++;
			}
			else
			{
				entry = str.split(" ");

				// skip instances with class label "4"
				if (entry[entry.length - 1].equals("4"))
					continue;

				// This check comes after the label-"4" skip, so skipped rows do not count towards
				// STOP_NUM_INSTANCES.
				if(numInstances == STOP_NUM_INSTANCES)
					break; // manual stop trigger

				// Post-increment: progress is printed for the 1st, 101st, 201st… kept row, showing
				// the already incremented count.
				if(numInstances++ % 100 == 0)
					System.out.println("inst " + numInstances + " " + entry[0]);

//	@precondition
				assert(entry.length == dim + spatInfoSize + treeDimension * splits + 2); // comprises the additional spatInfoSize
																							// components not covered by splitting, and the additional dim components

				// get class ID
				try {
					// Labels are either all integers or textual. Once an integer label has been
					// read, a later textual label throws. Textual labels get IDs 0, 1, 2… in order
					// of first appearance.
					classId = Integer.parseInt(entry[entry.length - 1]);
					integerClassLabels = true;
				} catch(java.lang.NumberFormatException nfe) {
					if(integerClassLabels) {
						System.err.println("Error: cannot use integer class labels AND textual labels");
						throw nfe;
					}
					if(classIdMapping.containsKey(entry[entry.length - 1]))
						classId = classIdMapping.get(entry[entry.length - 1]);
					else
					{
						classId = classIdMapping.size();
						classIdMapping.put(entry[entry.length - 1], classId);
					}
				}

				// get coordinateS
				double[] coordinates = null;
				if(keepAdditionalFeatures && dim > 0) {
					coordinates = new double[dim];
					for(int i = 1; i <= dim; i++)
						coordinates[i-1] = Double.parseDouble(entry[i]);
				}

				// get spatInfo
				double[] spatialInfo = null;
				if(keepAdditionalFeatures && spatInfoSize > 0) {
					spatialInfo = new double[spatInfoSize];
					for(int i = 1+dim; i <= dim + spatInfoSize; i++)
						spatialInfo[i-1-dim] = Double.parseDouble(entry[i]);
				}

				// current number of features for this vector
                if(!object2InstanceCount.containsKey(entry[0]))
                	instCount = 1;
                else
                	instCount = object2InstanceCount.get(entry[0])+1;

                // construction of MRO: first structure
                object2InstanceCount.put(entry[0], instCount);
                // Instance keys are "objectID-n", with n counting the rows of one object ID from
                // 1. Representation keys add ":j" for tree j, e.g. "img7-3:5". objectID() and load
                // rely on this format, so object IDs must contain neither '-' nor ':'.
                T mro = (T) new MRDataObject<DataObject>(new NSIFTFeatureVector[xtrees.length], entry[0] + "-" + instCount, classId);

                // add entry to each xtrees on MRO and construct components
                for(int j=0; j < this.xtrees.length; j++) {
                	double[] values = new double[treeDimension];
	    			for(int i=0; i < treeDimension; i++ )
	    				values[i] = Double.parseDouble(entry[i+dim+spatInfoSize+1+j*treeDimension]);
                    mro.representations[j] = new NSIFTFeatureVector(entry[0] + "-" + instCount + ":" + j, values, coordinates, null, classId);

                    this.xtrees[j].insert((MbrObject)mro.representations[j]);
				}

                // completion of mapping data
                keyMap.put(entry[0] + "-" + instCount, mro);
                Integer count = classCounts.get(mro.getClassNr());
                if(count == null)
                	classCounts.put(mro.getClassNr(), 1);
                else
                	classCounts.put(mro.getClassNr(), count+1);

                // The MI class count is raised only when an object ID is first seen. The MIO takes
                // the class of that first row.
                MultiInstanceObject<T> mio = keyMapMI.get(entry[0]);
                if(mio == null) {
                	mio = new MultiInstanceObject<T>(new Vector<T>(), entry[0], classId);
                	keyMapMI.put(entry[0], mio);
                    count = classCountsMI.get(mro.getClassNr());
                    if(count == null)
                    	classCountsMI.put(mro.getClassNr(), 1);
                    else
                    	classCountsMI.put(mro.getClassNr(), count+1);
                }
                mio.instances().add(mro);
			}
		}

		in.close();
		if(dbDir != null) {
			// serialize/persist xforest props and distance measures
			this.finishSaving(dbDir);
		}
		for(int i = 0; i < this.splits; i++) {
			System.out.println("split " + i + ": " + this.xtrees[i].size());
		}
	}

	/**
	 * Constructs an XForest by putting instances from ARFF file into XTrees, and
	 * grouping these instances into MultiInstanceObjects using the object prefix.<br/>
	 * The feature vectors are split onto the XTrees according to the given combination map.
	 * @param arfffile - the (NS)IFT.arff file to read from
	 * @param dimension - the number of coordinate attributes following the object ID
	 * @param spatInfoSize - the number of spatial info attributes following the coordinates
	 * @param combinationMap an array of split group indices == how to split the arff file feature vectors onto the [0..(splits-1)] xtrees
	 * @param keepAdditionalFeatures whether or not to keep the coordinates
	 * @param dist the distance measures to be used, either one for all XTrees or one per XTree
	 * @param dbDir the directory for the xtrees, can be null for in-memory xtrees
	 * @throws IOException
	 */
	public XForest(String arfffile, final int dimension, final int spatInfoSize, int[]combinationMap, boolean keepAdditionalFeatures, DistanceMeasure<?>[]dist, String dbDir) throws IOException {
		int classId = -1;
		int numInstances = 0;
		int numAttributes = 0;
		int instCount = -1;
		boolean integerClassLabels = false;
		int dim = dimension;

		this.distMeasures = dist;

		this.combinationMap = combinationMap;

		// determines splits and allocates split group wise dimension
		final Map<Integer, Integer> split2Count = new HashMap<Integer, Integer>();
		// Counts the features per split group. Example: combinationMap [0,1,0,2] gives splits=3
		// and splitGroupFeatures [2,1,1].
		for(int i = 0; i < combinationMap.length; i++)
			if(!split2Count.containsKey(combinationMap[i]))
				split2Count.put(combinationMap[i], 1);
			else
				split2Count.put(combinationMap[i], split2Count.get(combinationMap[i])+1);
		this.splits = split2Count.size();
		// Group IDs must cover 0..splits-1 without gaps; [0,2] fails because group 1 is missing.
		for(int i = 0; i < this.splits; i++)
			if(!split2Count.containsKey(i))
				throw new IllegalArgumentException("Must give at least one feature per split group; '" + i + "' missing");
		this.splitGroupFeatures = new int[this.splits];
		for(int i = 0; i < this.splits; i++)
			this.splitGroupFeatures[i] = split2Count.get(i);

		if(this.distMeasures.length != splits && this.distMeasures.length != 1)
			throw new IllegalArgumentException("DistanceMeasure can be recycled but must be either of length '1' or 'splits'=" + splits);
		this.xtrees = new XTree[splits];
		if(dbDir != null) {
			// check dbDir formatting
			if(dbDir.charAt(dbDir.length()-1) != '/' && !dbDir.endsWith("\\"))
				dbDir += '/';
			new File(dbDir).mkdirs();
		}

		final Map<String, Integer>classIdMapping = new HashMap<String, Integer>();
		// keeps track of maximal instance IDs by object IDs, for the case of having several features per object ID / 'object'
        final Map<String, Integer>object2InstanceCount = new HashMap<String, Integer>();

        // read from arff file
		BufferedReader in = new BufferedReader(new FileReader(arfffile));
		String[] entry;
		String str;
		boolean data = false;
		while((str = in.readLine()) != null) {
			if(!data) {
				if(str.startsWith("@data") || str.startsWith("@Data") || str.startsWith("@DATA")) {
					data = true;
					// The trees below are sized by splitGroupFeatures[i], not by this even-split
					// value; treeDimension is still written to the properties file.
					this.treeDimension = (numAttributes - dim - spatInfoSize - 2) / splits;
					System.out.println("building " + this.xtrees.length + " xtrees of dimension " + this.treeDimension);
					for(int i = 0; i < this.xtrees.length; i++) {
						DistanceMeasure<?>dm = null;
						if(this.distMeasures.length == 1) {
							// recycle dist measure (id double dispatching)
							dm = this.distMeasures[0];
							if(dm instanceof MRDistanceMeasure)
								dm =  ((MRDistanceMeasure)dm).getInstanceDistance(i);
						}
						else
							dm = this.distMeasures[i];
						if(dbDir == null)
							this.xtrees[i] = new XTree(MIN_ENTRIES, MAX_ENTRIES, this.splitGroupFeatures[i], MAX_OVERLAP, MIN_FANOUT, dm);
						else
							this.xtrees[i] = new XTree(dbDir + i + ".fse", MIN_ENTRIES, MAX_ENTRIES, this.splitGroupFeatures[i], MAX_OVERLAP, MIN_FANOUT, dm);
					}
				}
				// count attributes
				else if(str.startsWith("@attribute") || str.startsWith("@Attribute") || str.startsWith("@ATTRIBUTE"))
					numAttributes++;
			}
			else
			{
				entry = str.split(" ");

//	@precondition
				assert(entry.length == dim + spatInfoSize + combinationMap.length + 2); // comprises the additional spatInfoSize
																							// components not covered by splitting, and the additional dim components

				// skip instances with class label "4"
				if (entry[entry.length - 1].equals("4"))
					continue;

				if(numInstances == STOP_NUM_INSTANCES)
					break; // manual stop trigger

				if(numInstances++ % 100 == 0)
					System.out.println("inst " + numInstances + " " + entry[0]);

				// get class ID
				try {
					classId = Integer.parseInt(entry[entry.length - 1]);
					integerClassLabels = true;
				} catch(java.lang.NumberFormatException nfe) {
					if(integerClassLabels) {
						System.err.println("Error: cannot use integer class labels AND textual labels");
						throw nfe;
					}
					if(classIdMapping.containsKey(entry[entry.length - 1]))
						classId = classIdMapping.get(entry[entry.length - 1]);
					else
					{
						classId = classIdMapping.size();
						classIdMapping.put(entry[entry.length - 1], classId);
					}
				}

				// get coordinateS
				double[] coordinates = null;
				if(keepAdditionalFeatures && dim > 0) {
					coordinates = new double[dim];
					for(int i = 1; i <= dim; i++)
						coordinates[i-1] = Double.parseDouble(entry[i]);
				}

				// get spatInfo
				double[] spatialInfo = null;
				if(keepAdditionalFeatures && spatInfoSize > 0) {
					spatialInfo = new double[spatInfoSize];
					for(int i = 1+dim; i <= dim + spatInfoSize; i++)
						spatialInfo[i-1-dim] = Double.parseDouble(entry[i]);
				}

				// current number of features for this vector
                if(!object2InstanceCount.containsKey(entry[0]))
                	instCount = 1;
                else
                	instCount = object2InstanceCount.get(entry[0])+1;

                // construction of MRO: first structure
                object2InstanceCount.put(entry[0], instCount);
                T mro = (T) new MRDataObject<DataObject>(new NSIFTFeatureVector[xtrees.length], entry[0] + "-" + instCount, classId);

                // construction of MRO: pre fill vectors with zero
                for(int j=0; j < this.xtrees.length; j++) {
                	double[] values = new double[splitGroupFeatures[j]];

                    mro.representations[j] = new NSIFTFeatureVector(entry[0] + "-" + instCount + ":" + j, values, coordinates, null, classId);
				}

                // construction of MRO: fill values
                int[] tempSGF = new int[this.splitGroupFeatures.length];
                Arrays.fill(tempSGF, 0);
                // tempSGF holds the next free slot per group. Example: with combinationMap
                // [0,1,0], feature 0 goes to group 0 slot 0, feature 1 to group 1 slot 0, and
                // feature 2 to group 0 slot 1.
                for(int i = 0; i < combinationMap.length; i++) {
					((FeatureVector)mro.representations[combinationMap[i]]).values[tempSGF[combinationMap[i]]++] = Double.parseDouble(entry[i+dim+spatInfoSize+1]);
				}
                assert (Arrays.equals(tempSGF, this.splitGroupFeatures));
                // insert the completed representations
                for(int j=0; j < this.xtrees.length; j++)
                    xtrees[j].insert((MbrObject)mro.representations[j]);

                // completion of mapping data
                keyMap.put(entry[0] + "-" + instCount, mro);
                Integer count = classCounts.get(mro.getClassNr());
                if(count == null)
                	classCounts.put(mro.getClassNr(), 1);
                else
                	classCounts.put(mro.getClassNr(), count+1);

                MultiInstanceObject<T> mio = keyMapMI.get(entry[0]);
                if(mio == null) {
                	mio = new MultiInstanceObject<T>(new Vector<T>(), entry[0], classId);
                	keyMapMI.put(entry[0], mio);
                    count = classCountsMI.get(mro.getClassNr());
                    if(count == null)
                    	classCountsMI.put(mro.getClassNr(), 1);
                    else
                    	classCountsMI.put(mro.getClassNr(), count+1);
                }
                mio.instances().add(mro);
			}
		}

		in.close();
		if(dbDir != null) {
			// serialize/persist xforest props and distance measures
			this.finishSaving(dbDir);
		}
		for(int i = 0; i < this.splits; i++) {
			System.out.println("split " + i + ": " + this.xtrees[i].size());
		}
	}

	/**
	 * Stores properties and Distance Measures to appropriate files.<br/>
	 * Called on construction, would be best invoked at the end of a with-insert-usage of this class.
	 * @param dbDir the directory to persist to
	 * @see dm.data.DistanceMeasure
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void finishSaving(String dbDir) throws FileNotFoundException, IOException {
		// Property names must match the ones read in load. "sizes" is written for reference only;
		// load recounts sizes by traversing the trees.
		Properties properties = new Properties();
		properties.setProperty("treeDimension", "" + this.treeDimension);
		properties.setProperty("splits", "" + this.splits);

		properties.setProperty("allInOne", "" + this.allInOne);
		properties.setProperty("noOriginalData", "" + this.noOriginalData);

		StringBuffer sizes = new StringBuffer();
		StringBuffer combMap = new StringBuffer();
		for(int i = 0; i < xtrees.length; i++) {
			sizes.append(xtrees[i].size());
			if(i != xtrees.length - 1)
				sizes.append(',');
		}
		if(combinationMap != null) {
			for(int i = 0; i < combinationMap.length; i++) {
				combMap.append(combinationMap[i]);
				if(i != combinationMap.length - 1)
					combMap.append(',');
			}
		}
		properties.setProperty("sizes", sizes.toString());
		if(combinationMap != null)
			properties.setProperty("combinationMap", combMap.toString());

		properties.store(new FileOutputStream(dbDir + "xforest.properties"), null);

		// store distance measures
		FileOutputStream file = new FileOutputStream(dbDir+"DistanceMeasures");
		ObjectOutputStream out = new ObjectOutputStream(file);
		out.writeObject(this.distMeasures);
		out.flush();
		out.close();
		file.flush();
		file.close();

		// Committing last means the trees are flushed after their properties and measures are
		// written.
		this.commit();
	}

	/**
	 * Commits any changes in the XTrees to their backend (if possible)
	 * @throws IOException
	 */
	protected void commit() throws IOException {
	    for(int i = 0; i < xtrees.length; i++)
			xtrees[i].commit();
	}

	/**
	 * Loads an XForest from files stored by {@link #finishSaving(String)}.
	 * @param dbDir an XForest directory
	 * @return the loaded XForest
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @see dm.data.DistanceMeasure
	 */
	public static <T extends MRDataObject> XForest<T> load(String dbDir) throws FileNotFoundException, IOException {
		// check dbDir formatting
		if(dbDir.charAt(dbDir.length()-1) != '/' && !dbDir.endsWith("\\"))
			dbDir += '/';
		final Properties p = new Properties();
		p.load(new FileInputStream(dbDir + "xforest.properties"));

		XForest<T>xf;
		// allInOne forests come back as XBundle with a single tree. Missing properties default to
		// false, 1 split and dimension 1.
		if(Boolean.parseBoolean(p.getProperty("allInOne", "false")))
			xf = new XBundle<T>();
		else
			xf = new XForest<T>();
		xf.allInOne = Boolean.parseBoolean(p.getProperty("allInOne", "false"));
		xf.noOriginalData = Boolean.parseBoolean(p.getProperty("noOriginalData", "false"));
		xf.splits = Integer.parseInt(p.getProperty("splits", "1"));
		xf.treeDimension = Integer.parseInt(p.getProperty("treeDimension", "1"));
		String cMap;
		if((cMap = p.getProperty("combinationMap")) != null) {
			String[] cM = cMap.split(",");
			xf.combinationMap = new int[cM.length];
			xf.splitGroupFeatures = new int[xf.splits];
			Arrays.fill(xf.splitGroupFeatures, 0); // for later increments
			for(int i = 0; i < cM.length; i++) {
				xf.combinationMap[i] = Integer.parseInt(cM[i]);
				xf.splitGroupFeatures[xf.combinationMap[i]]++; // used for determining vector size
				if(xf.combinationMap[i] >= xf.splits)
					throw new IllegalArgumentException("Only '" + xf.splits + "' split groups available; asked for index '" + xf.combinationMap[i] + "'");
			}
		}
		// An allInOne forest has one tree file, "0.fse", regardless of splits.
		xf.xtrees = new XTree[xf.allInOne?1:xf.splits];

		int count = 0;

		// read distance measure
		FileInputStream fIn = new FileInputStream(dbDir+"DistanceMeasures");
		ObjectInputStream in = new ObjectInputStream(fIn);
		try {
			xf.distMeasures = (DistanceMeasure<?>[])in.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IOException("Failed loading " + xf.getClass().getName() + " DistanceMeasures:\n" + e.getMessage());
		}
		in.close();
		fIn.close();

		// construct the mapping of split index interval to split group index
		Map<Long, Integer> splitIndex2splitGroup = new HashMap<Long, Integer>();
		if(xf instanceof XBundle) {
			fIn = new FileInputStream(dbDir + "splitIntervals");
			in = new ObjectInputStream(fIn);
			try {
				((XBundle)xf).splitIntervals = (long[])in.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new IOException("Failed loading XBundle splitIntervals:\n" + e.getMessage());
			}
			in.close();
			fIn.close();
			for(int i = 0; i < ((XBundle)xf).splitIntervals.length; i++)
				splitIndex2splitGroup.put(((XBundle)xf).splitIntervals[i], i);
		}
			int[] sizes = new int[xf.xtrees.length];
			int[] heights = new int[xf.xtrees.length];
		for(int i = 0; i < xf.xtrees.length; i++) {
			xf.xtrees[i] = XTree.load_2(dbDir + i + ".fse");

			// rebuild key maps by traversing the tree
			Stack<DirectoryNodeEntry> stack = new Stack<DirectoryNodeEntry>();
			stack.add(xf.xtrees[i].getRootEntry());
			// height stays 0 if the first node is a data node
			int height = 0;
			boolean firstLeaf = true;
			// The stack pops depth-first, so the directory nodes popped before the first leaf are
			// exactly one per level on a root-to-leaf path. Their count becomes the tree height.
			// count sums all popped nodes over all trees.
			while(!stack.isEmpty()) {
				count++;
				final DirectoryNodeEntry curEntry = stack.pop();
				final Node curNode = curEntry.getNode();
				if(curNode.isLeaf()) {
					// determine tree height safely
					if(firstLeaf) {
						heights[i] = height;
						firstLeaf = false;
					}
					for(DataNodeEntry entry : ((DataNode)curNode).getChildEntries()) {
						MbrObject mbro = entry.getData();
						assert(mbro != null);
						if(!(mbro instanceof FeatureVector))
							throw new ClassCastException("DataObject Type \"" + mbro.getClass().getName() + "\" cannot be treated yet");

						// add entry to its MRO
						sizes[i]++;
						final FeatureVector fv = (FeatureVector)mbro;
						String tempStr;
						// The ":j" suffix is cut off to recover the instance key shared by all
						// trees of one instance.
						int index = fv.getPrimaryKey().indexOf(':');
						if(index == -1)
							tempStr = fv.getPrimaryKey();
						 else
							 tempStr = fv.getPrimaryKey().substring(0, index);
						T mro = xf.keyMap.get(tempStr);
						if(mro == null) {
							DataObject[]dobj = new FeatureVector[xf.splits];
							mro = (T) new MRDataObject<DataObject>(dobj, tempStr, fv.getClassNr());
							xf.keyMap.put(tempStr, mro);
						}
						if(xf instanceof XBundle) {
							// In an XBundle the last vector component holds the split interval
							// value. It is looked up in splitIntervals to find the representation
							// slot.
							int groupIndex = splitIndex2splitGroup.get((long)fv.values[xf.treeDimension-1]);
							mro.representations[groupIndex] = fv;
						}
						else
							mro.representations[i] = fv;

						MultiInstanceObject<T> mio = xf.keyMapMI.get(objectID(tempStr));
						if(mio == null) {
							Vector<T>instances = new Vector<T>();
							instances.add(mro);
							mio = new MultiInstanceObject<T>(instances, objectID(tempStr), mro.getClassNr());
							xf.keyMapMI.put(mio.getPrimaryKey(), mio);
						}
						else
						{
							// An instance is met once per tree, so without this check its MIO
							// would list it once per tree.
							boolean contained = false;
							for(T elem : mio.instances()) {
								if(elem.getPrimaryKey().equals(tempStr)) {
									contained = true;
									break;
								}
							}
							if(!contained)
								mio.instances().add(mro);
						}
					}
				}
				else
				{
					if(firstLeaf)
						height++;
					for(DirectoryNodeEntry entry : ((DirectoryNode)curNode).getChildEntries())
						stack.push(entry);
				}
			}

			xf.xtrees[i].setHeight(heights[i]);
			xf.xtrees[i].setSize(sizes[i]);

			System.out.println("xf" + i + " size: " + xf.xtrees[i].getSize() + ", height: " + xf.xtrees[i].getHeight());
		}

		// Class counts are rebuilt from the MIOs after all trees are read. The instance count adds
		// one per MIO membership of an instance.
		Iterator<MultiInstanceObject<T>>mioIt = xf.keyMapMI.values().iterator();
		while(mioIt.hasNext()) {
			MultiInstanceObject<T>mio = mioIt.next();
			// inc multi instance count
			Integer ccount = xf.classCountsMI.get(mio.getClassNr());
            if(ccount == null)
            	xf.classCountsMI.put(mio.getClassNr(), 1);
            else
            	xf.classCountsMI.put(mio.getClassNr(), ccount+1);
            // increase each participating instance's count
			Iterator<T> iterator = mio.instances().iterator();
			while(iterator.hasNext()) {
				T obj = iterator.next();
				ccount = xf.classCounts.get(obj.getClassNr());
	            if(ccount == null)
	            	xf.classCounts.put(obj.getClassNr(), 1);
	            else
	            	xf.classCounts.put(obj.getClassNr(), ccount+1);
			}
		}
		System.out.println("#pages: " + count);
		return xf;
	}

	/**
	 * Transforms all different kinds of query objects into their corresponding MRDataObject representation
	 * @param query a String key, an MRDataObject or a FeatureVector
	 * @param keepAdditionalInfo wether or not additional information (coordinate and spatial info) will be kept
	 * @return an MRDataObject whose representations each correspond to one underlying XTree, according to combination mapping
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected T getQueryObjects(Object query, boolean keepAdditionalInfo) {

		DataObject[] queries = new DataObject[splits];

		if(query instanceof String)
			query = getInstance((String)query);

		if(query instanceof MRDataObject) {
			// already split; only the number of representations is checked
			final T element = (T)query;
			// An MRDataObject is returned as given; only its number of representations is checked.
			if(element.representations.length != splits)
				throw new IllegalArgumentException("Element to be inserted (size '" + element.representations.length + "') must contain the same number of representations as the XForest (size '" + splits + "')");
			return element;
		}
		else if(query instanceof FeatureVector) {
			// gen an MRO, create FeatureVectors, and split according to splits and this.treeDimension
			double[] coordinates = null;
			double[] spatialInfo = null;
			int classId = ((DataObject)query).getClassNr();
			if(keepAdditionalInfo && query instanceof NSIFTFeatureVector) {
				final NSIFTFeatureVector fv = (NSIFTFeatureVector)query;
				coordinates = fv.getCoordinates();
				spatialInfo = fv.getSpatialInfo();
			}

			FeatureVector fv = (FeatureVector)query;
			if(combinationMap == null) {
				// Without a combination map the vector must hold exactly splits*treeDimension
				// values, split into consecutive blocks. Example: 128 values and 16 splits give
				// tree 2 the values 16..23.
				if(!(fv.values.length % splits == 0 && fv.values.length % treeDimension == 0 && fv.values.length / splits == treeDimension))
					throw new IllegalArgumentException("Feature vector of query does not match XForest: values=" + fv.values.length + ", gtrees=" + splits + ", treeDimension=" + treeDimension);

				for(int i = 0; i < splits; i++) {
					double[] values = new double[treeDimension];
					for(int j =0; j < treeDimension; j++)
						values[j] = fv.values[i*treeDimension+j];
					queries[i] = new NSIFTFeatureVector(fv.getPrimaryKey() + ":" + i, values, coordinates, spatialInfo, classId);
				}
			}
			else
			{
				// With a combination map the query must have the original dimension. It is
				// scattered into groups exactly as rows are when built from an ARFF file.
				if(fv.values.length != combinationMap.length)
					throw new IllegalArgumentException("Feature vector of query has dimension '" + fv.values.length + "'; entries in XForest are split from vector of dimension '" + combinationMap.length + "'");
				for(int i = 0; i < splits; i++)
					queries[i] = new NSIFTFeatureVector(fv.getPrimaryKey() + ":" + i, new double[splitGroupFeatures[i]], coordinates, spatialInfo, classId);
				int[] tempSGF = new int[this.splitGroupFeatures.length];
				for(int i = 0; i < combinationMap.length; i++)
					((FeatureVector)queries[combinationMap[i]]).values[tempSGF[combinationMap[i]]++] = fv.values[i];
				assert (Arrays.equals(tempSGF, this.splitGroupFeatures));
			}
			return (T) new MRDataObject<DataObject>(queries, fv.getPrimaryKey(), fv.getClassNr());
		}
		else
		{
			throw new IllegalArgumentException("DataObject Type \"" + query.getClass().getName() + "\" cannot be treated yet");
		}
	}

	@Override
	public List epsRange(DataObject query, double range) {
		try {
			return epsRange(query, range, JOIN);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List epsRange(String query, double range) {
		try {
			return epsRange(query, range, JOIN);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Runs an epsRange query returning all elements fulfilling that query.<br/>
     * This version of the epsRange(range, query) method, also takes a merge type argument:
     * "JOIN" or "MERGE"
     * @param query - a String key, an MRDataObject or a FeatureVector
     * @param range - the query radius
     * @param mergeType - a string indicating a merge type e.g. "JOIN" or "MERGE"
     * @return the result, or null for an unknown merge type
     * @throws IOException
     */
    public List epsRange(final Object query, final double range, String mergeType) throws IOException {
		if(mergeType.equals("JOIN")) {
			return epsRange(query, range, JOIN);
		}
		else if(mergeType.equals("MERGE")) {
			return epsRange(query, range, MERGE);
		}
    	return null;
    }

    /**
     * Runs an epsRange query returning all elements fulfilling that query.<br/>
     * This version of the epsRange(range, query) method, also takes a merge type argument:
     * {@link #MERGE} or {@link #JOIN}.
     * @param query - a String key, an MRDataObject or a FeatureVector
     * @param range - the query radius
     * @param mergeType - an integer code indicating merge type
     * @return the result keys for a String query, the resulting objects otherwise
     * @throws IOException
     */
    public List epsRange(final Object query, final double range, int mergeType) throws IOException {
    	T queries = getQueryObjects(query, false);

    	final Map<String, double[]>distanceMap = new HashMap<String, double[]>();
    	double tempDouble = 0;
    	final double rangeSquared = range * range; // to avoid square rooting
		Collection<MbrObject> partialResults;
		// Each tree is queried with the full radius. When the combined distance is the root of the
		// summed squared per-tree distances, an object within range overall is within range in
		// every tree, so no candidate is lost.
		for(int i = 0; i < splits; i++)
		{
			// run range query
			if(allInOne)
				partialResults = xtrees[0].rangeQuery((MbrObject)queries.representations[i], range);
			else
				partialResults = xtrees[i].rangeQuery((MbrObject)queries.representations[i], range);

			DataObject res;
			String tempName;
			DistanceMeasure<?>dm = null;
			if(distMeasures.length == 1) {
				dm = distMeasures[0];
				if(dm instanceof MRDistanceMeasure)
					dm =  ((MRDistanceMeasure)dm).getInstanceDistance(i);
			}
			else
				dm = distMeasures[i];

			if(mergeType == JOIN) {
				// fill the distance map: one distance per tree
				for(Iterator<MbrObject>iterator = partialResults.iterator(); iterator.hasNext();) {
					try {
						res = (DataObject)iterator.next();
					} catch(ClassCastException e) {
						System.err.println("XTree must contain valid DataObject");
						throw e;
					}
					// Only the ":j" representation suffix is stripped. The hits of all trees for
					// one instance therefore share the keyMap key, e.g. "img7-3:0" and "img7-3:5"
					// both become "img7-3".
					tempName = objectID(res.getPrimaryKey(), false, true, false);

					if(distanceMap.containsKey(tempName))
						distanceMap.get(tempName)[i] = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
					else
					{
						// new entry for distanceMap(tempName)
						double[] distances = new double[splits];
						// Double.MAX_VALUE marks "not returned by this tree". Any slot still
						// holding it at the end rejects the object in JOIN.
						Arrays.fill(distances, Double.MAX_VALUE);
						distances[i] = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
						distanceMap.put(tempName, distances);
					}
				}
			}
			else if(mergeType == MERGE) {
				// fill the distance map: summed squared distance and index of the last tree
				for(Iterator<MbrObject>iterator = partialResults.iterator(); iterator.hasNext();) {
					try {
						res = (DataObject)iterator.next();
					} catch(ClassCastException e) {
						System.err.println("XTree must contain valid DataObject");
						throw e;
					}
					tempName = objectID(res.getPrimaryKey(), false, true, false);

					if(distanceMap.containsKey(tempName)) {
						double[] distances = distanceMap.get(tempName);
						// MERGE keeps distances[0] as the running sum of squared per-tree
						// distances and distances[1] as the index of the last tree that returned
						// the object. An object is extended only if it was also found in the
						// directly preceding tree. Example: found in trees 0 and 1 gives
						// distances[1]=1; if tree 2 misses it and tree 3 finds it, 1 != 2 and the
						// entry is dropped.
						if(distances[1] == i-1) {
							// add squared distance
							tempDouble = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
							distances[0] += tempDouble*tempDouble;
							// Partial sums only grow, so once the sum passes range² the object can
							// never qualify and is dropped early. Setting distances[1] afterwards
							// only touches the removed array.
							if(distances[0] > rangeSquared)
								distanceMap.remove(tempName);
 							distances[1] = i;
						}
						else {
							// missed in a previous tree
							assert (distances[1] != i);
							distanceMap.remove(tempName);
						}
					}
					else
					{
						// Only tree 0 may open a MERGE entry, so an object first met in a later
						// tree has already missed a tree and is ignored.
						if (i==0) {
							// new entry for distanceMap(tempName)
							tempDouble = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
							double[] distances = {tempDouble*tempDouble, 0};
							distanceMap.put(tempName, distances);
						}
					}
				}
			}
			else
			{
				throw new IllegalArgumentException("merge type \""+mergeType+"\" not supported");
			}
		}

		// validates results
		List<DataObject>results = new ArrayList<DataObject>();
		Set<String>resultKeySet = new HashSet<String>(distanceMap.keySet());
		for(Iterator<String>iterator = resultKeySet.iterator(); iterator.hasNext();) {
			String tempName = iterator.next();
			double[] distances = distanceMap.get(tempName);
			if(mergeType == MERGE) {
				// After the last tree, a surviving MERGE entry must carry index splits-1, meaning
				// it was found in every tree in order.
				if(distances[1] != splits-1) {
					// not found in all trees
					assert (distances[1] != splits);
	  				distanceMap.remove(tempName);
				}
			}
			else // must be merge == JOIN
			{
				boolean missingHits = false;
				double distance = 0;
				for(int i = 0; i < distances.length; i++) {
					if(distances[i] == Double.MAX_VALUE) {
						missingHits = true;
						break;
					}
  					// The JOIN distance is the sum of squared per-tree distances. It is compared
  					// against range² without a square root; for example, per-tree distances 3 and
  					// 4 give 25, accepted for range 5.
  					distance += distances[i] * distances[i];
				}
				if(missingHits || distance>rangeSquared)
					distanceMap.remove(tempName);
			}
		}

    	// Keys come out in hash order; epsRange does not rank its result by distance.
    	if(query instanceof String)
    	{
    		// return keys
    		List<String>sortedResultnames = new ArrayList<String>(distanceMap.size());
    		int i = 0;
    		for(String k : distanceMap.keySet())
    			sortedResultnames.add(i++, k);
    		return sortedResultnames;
    	}
    	else
    	{
    		// return objects
    		Iterator<String> iterator = distanceMap.keySet().iterator();
    		while(iterator.hasNext()) {
    			String id = iterator.next();
    			// In an allInOne forest with noOriginalData, the appended split group ID is cut
    			// from every representation before returning.
    			if(this.allInOne && this.noOriginalData)
    				results.add(removeSplitGroupID((T)getInstance(id)));
    			else
    			{
    				results.add(getInstance(id));
    			}
    		}
    		return results;
    	}
    }

    @Override
    public List kNNQuery(String key, int k) {
		try {
			return kNNQuery(key, k, MERGE);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    }

    @Override
    public List kNNQuery(DataObject query, int k) {
		try {
			return kNNQuery(query, k, MERGE);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    }

    /**
     * Runs an kNN query returning the k nearest neighbors of query within the XTrees.<br/>
     * This version of the kNNQuery(query, k) method, also takes a merge type argument:
     * "JOIN" or "MERGE"
     * @param query - a String key, an MRDataObject, a FeatureVector or a MultiInstanceObject
     * @param k the number of neighbors the result shall have, supposed to be >=1
     * @param mergeType a string indicating a merge type e.g. "JOIN" or "MERGE"
     * @return the result, or null for an unknown merge type
     * @see #MERGE
     * @see #JOIN
     * @throws IOException
     */
   @SuppressWarnings({"unchecked", "rawtypes"})
public List kNNQuery(Object query, int k, String mergeType) throws IOException {
	   if(mergeType.equals("JOIN")) {
		   return kNNQuery(query, k, JOIN);
	   }
	   else if(mergeType.equals("MERGE")) {
		   return kNNQuery(query, k, MERGE);
	   }
	   return null;
   }

   /**
    * Runs an kNN query returning the k nearest neighbors of query within the XTrees.<br/>
    * This version of the kNNQuery(query, k) method, also takes a merge type argument.
   	 * @param query - a String key, an MRDataObject, a FeatureVector or a MultiInstanceObject
   	 * @param k the number of neighbors the result shall have, supposed to be >=1
   	 * @param mergeType an integer code indicating a merge type (one of the static contants
   	 * 					{@link #MERGE}, {@link #JOIN})
   	 * @see #MERGE
	 * @see #JOIN
   * @return the result keys for a String query, a list of {@link MRDataObject} otherwise
   * @throws IOException
   */
  public List kNNQuery(Object query, int k, int mergeType) throws IOException {
	  // diversion in case of a multi-instance query
	  if(query instanceof MultiInstanceObject) {
		  MultiInstanceObject mio = (MultiInstanceObject)query;
		  // Only a multi-instance query whose first instance is an MRDataObject is diverted. Any
		  // other MultiInstanceObject falls through to getQueryObjects, which throws
		  // IllegalArgumentException for it.
		  if(mio.instances().get(0) instanceof MRDataObject)
			  return kNNQueryMI(mio, k, mergeType, false);
	  }

	  T queries = getQueryObjects(query, false);

   	final Map<String, double[]>distanceMap = new HashMap<String, double[]>();
   	double tempDouble = 0;

		Collection<MbrObject> partialResults;
		// Each tree returns only EXTEND_K_BY*k candidates, and an object must appear in every
		// tree's list. The merged result can therefore hold fewer than k objects, or none.
		for(int i = 0; i < splits; i++)
		{
			// run kNN query
			if(allInOne)
				partialResults = xtrees[0].kNNQuery((MbrObject)queries.representations[i], EXTEND_K_BY*k);
			else
				partialResults = xtrees[i].kNNQuery((MbrObject)queries.representations[i], EXTEND_K_BY*k);

			DataObject res;
			String tempName;
			DistanceMeasure<?>dm = null;
			if(distMeasures.length == 1) {
				dm = distMeasures[0];
				if(dm instanceof MRDistanceMeasure)
					dm =  ((MRDistanceMeasure)dm).getInstanceDistance(i);
			}
			else
				dm = distMeasures[i];

			if(mergeType == JOIN) {
				// fill the distance map: one distance per tree
				for(Iterator<MbrObject>iterator = partialResults.iterator(); iterator.hasNext();) {
					try {
						res = (DataObject)iterator.next();
					} catch(ClassCastException e) {
						System.err.println("XTree must contain valid DataObject");
						throw e;
					}
					tempName = objectID(res.getPrimaryKey(), false, true, false);

					if(distanceMap.containsKey(tempName))
						distanceMap.get(tempName)[i] = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
					else
					{
						// new entry for distanceMap(tempName)
						double[] distances = new double[splits];
						Arrays.fill(distances, Double.MAX_VALUE);
						distances[i] = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
						distanceMap.put(tempName, distances);
					}
				}
			}
			else if(mergeType == MERGE) {
				// fill the distance map: summed squared distance and index of the last tree
				for(Iterator<MbrObject>iterator = partialResults.iterator(); iterator.hasNext();) {
					try {
						res = (DataObject)iterator.next();
					} catch(ClassCastException e) {
						System.err.println("XTree must contain valid DataObject");
						throw e;
					}
					tempName = objectID(res.getPrimaryKey(), false, true, false);

					if(distanceMap.containsKey(tempName)) {
						double[] distances = distanceMap.get(tempName);
						if(distances[1] == i-1) {
							// add squared distance
							tempDouble = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
							distances[0] += tempDouble*tempDouble;

 							distances[1] = i;
						}
						else {
							// missed in a previous tree
							assert (distances[1] != i);
							distanceMap.remove(tempName);
						}
					}
					else
					{
						if (i==0) {
							// new entry for distanceMap(tempName)
							tempDouble = ((DistanceMeasure)dm).distance(res, queries.representations[i]);
							double[] distances = {tempDouble*tempDouble, 0};
							distanceMap.put(tempName, distances);
						}
					}
				}
			}
			else
			{
				throw new IllegalArgumentException("merge type \""+mergeType+"\" not supported");
			}
		}

		// validates results and sorts them by distance
		System.out.print("loaded :" + distanceMap.size());
		final PriorityQueue pq = new PriorityQueue(false, k);
		Set<String>resultKeySet = new HashSet<String>(distanceMap.keySet());
		for(Iterator<String>iterator = resultKeySet.iterator(); iterator.hasNext();) {
			String tempName = iterator.next();
			double[] distances = distanceMap.get(tempName);
			if(mergeType == MERGE) {
				if(distances[1] != splits-1) {
					// not found in all trees
					assert (distances[1] != splits);
	 				distanceMap.remove(tempName);
				}
				else
				{
					// adds and sorts according to distances
					pq.addSecure(distances[0], tempName, k);
				}
			}
			else // must be merge == JOIN
			{
				boolean missingHits = false;
				double distance = 0;
				for(int i = 0; i < distances.length; i++) {
					if(distances[i] == Double.MAX_VALUE) {
						missingHits = true;
						break;
					}
  					// With JOIN the queue gets the square root of the summed squares, e.g.
  					// per-tree 3 and 4 rank as 5. With MERGE the summed squares go in unrooted,
  					// e.g. 25. The order is the same either way, but the priority values differ
  					// between merge types.
  					distance += distances[i] * distances[i];
				}
				if(!missingHits)
				{
					// add element, if it fit on heap at all
					pq.addSecure(Math.sqrt(distance), tempName, k);
				}
			}
		}
		System.out.println(", accepted :" + pq.size());

    	final LinkedList<T>results = new LinkedList<T>();
    	// keys are returned for a query of type String
    	LinkedList<String>resultStrings = null;
    	if(query instanceof String)
    		resultStrings = new LinkedList<String>();

		String tempName;
    	// savekNNQuery and CoreDistance treat firstPriority() as the largest distance kept.
    	// Draining with removeFirst and prepending with addFirst therefore leaves the nearest
    	// neighbour at the head of the list.
    	while(!pq.isEmpty()) {
			tempName = (String)pq.removeFirst();

			if(resultStrings != null)
				resultStrings.addFirst(tempName);
			else
				results.addFirst(this.keyMap.get(tempName));
    	}

		if(resultStrings == null)
			return results;
		else
			return resultStrings;
	}

	   /**
	    * Multi-instance kNN query for merge type "JOIN" or "MERGE".
	    * @param query the multi-instance query object
	    * @param k the number of neighbors the result shall have, supposed to be >=1
	    * @param mergeType a string indicating a merge type e.g. "JOIN" or "MERGE"
	    * @param getFilteredMIO return the MIOs built from the hits instead of the stored MIOs
	    * @see #MERGE
		* @see #JOIN
	    * @return a list of {@link MultiInstanceObject}, or null for an unknown merge type
	    * @throws IOException
	    */
	   public List<MultiInstanceObject<T>> kNNQueryMI(MultiInstanceObject<T> query, int k, String mergeType, boolean getFilteredMIO) throws IOException {
		   if(mergeType.equals("JOIN"))
			   return kNNQueryMI(query, k, JOIN, getFilteredMIO);
		   else if(mergeType.equals("MERGE"))
			   return kNNQueryMI(query, k, MERGE, getFilteredMIO);
		   return null;
	   }

	   /**
	    * Multi-instance kNN query for specific merge type {@link #JOIN} or {@link #MERGE}.
	    * Runs a kNN query per instance, groups the hits by object ID and ranks the
	    * resulting MIOs by the multi instance distance measure.
	    * @param query the multi-instance query object
	    * @param k the number of neighbors the result shall have, supposed to be >=1
	    * @param mergeType an integer code indicating a merge type
	    * @param getFilteredMIO whether or not to return the MIOs built from the hits
	    * 		instead of the stored MIOs
	    * @see #MERGE
		* @see #JOIN
	    * @return a list of {@link MultiInstanceObject}
	    * @throws IOException
	    */
	   public List<MultiInstanceObject<T>> kNNQueryMI(MultiInstanceObject<T> query, int k, int mergeType, boolean getFilteredMIO) throws IOException {
	    	Map<String, Integer>indexedInstances = new HashMap<String, Integer>();
			List<T> res;
			String tempStr;
            Iterator<T>instIt = query.instances().iterator();

            if(miDistMeasure == null)
				miDistMeasure = new SMD<>(new MREuclidianDistance());

            Map<String, MultiInstanceObject<T>>hitMap = new HashMap<String, MultiInstanceObject<T>>(); // getOrCreat MIOs...
            while(instIt.hasNext()) {
            	////// GET RESULTS READY

            	T mro = instIt.next();
                // Each query instance gets its own kNN query. Hits are grouped by object ID into
                // fresh MIOs that hold only the hit instances. A hit found by several query
                // instances is added once per finding.
                res = this.kNNQuery(mro, k, mergeType);

            	System.out.print(" " + res.size());

				Iterator<T> iterator = res.iterator();
				while(iterator.hasNext())
				{
					T hit = iterator.next();

					// retrieve MIO instance
					tempStr = objectID(hit.getPrimaryKey());
					MultiInstanceObject<T> mio = hitMap.get(tempStr);
					if(mio == null)
					{
						mio = new MultiInstanceObject<T>(new Vector<T>(), tempStr, hit.getClassNr());
						hitMap.put(tempStr, mio);
					}
					mio.instances().add(hit);
				}
            }

            ////// FILTER RESULTS FOR TOP K

            System.out.println("hits: " + hitMap.size());
			final PriorityQueue pq = new PriorityQueue(false, k);
			for(Iterator<MultiInstanceObject<T>> iterator = hitMap.values().iterator(); iterator.hasNext();) {
				MultiInstanceObject<T> mio = iterator.next();
				pq.addSecure(miDistMeasure.distance(query, mio), mio, k);
			}

            ////// CREATE RETURN VALUES

	    	LinkedList<MultiInstanceObject<T>>res2 = new LinkedList<MultiInstanceObject<T>>();
	    	MultiInstanceObject<T> mio;
			while(!pq.isEmpty()) {
				mio = (MultiInstanceObject)pq.removeFirst();
				// With getFilteredMIO false, each ranked hit MIO is replaced by the stored MIO of
				// the same key, which holds all of that object's instances.
				if(getFilteredMIO)
					res2.addFirst(mio);
				else
					res2.addFirst(this.keyMapMI.get(mio.getPrimaryKey()));
			}

			return res2;
	   }

	    /**
		 * {@link #savekNNQuery(Object, int, int) For documentation see this method!}
		 */
		@Override
		public List savekNNQuery(String query, int k) {
			return savekNNQuery(query, k, JOIN);
		}

		/**
		 * {@link #savekNNQuery(Object, int, int) For documentation see this method!}
		 */
		@Override
		public List savekNNQuery(DataObject query, int k) {
			return savekNNQuery(query, k, JOIN);
		}

		/**
		 * {@link #savekNNQuery(Object, int, int) For documentation see this method!}<br/>
		 * Takes the merge type as "JOIN" or "MERGE"; returns null for an unknown merge type.
		 */
		public List savekNNQuery(Object query, int k, String mergeType) {
			if(mergeType.equals("JOIN")) {
				return savekNNQuery(query, k, JOIN);
			}
			else if(mergeType.equals("MERGE")) {
				return savekNNQuery(query, k, MERGE);
			}
	    	return null;
		}

		/**
		 * Finds and returns the nearest k neighbors of the query object.<br/>
		 * This kNN version scans ALL objects for comparison.
		 * @param query an MRDataObject, a FeatureVector or a String ID
		 * @param k integer saying how many neighbors to return
		 * @param mergeType either {@link #MERGE merge} or {@link #JOIN join}; distances are summed up in both cases
		 * @return the result keys for a String query, the resulting objects otherwise
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List savekNNQuery(Object query, int k, int mergeType) {
			// conv String
	    	T queries = getQueryObjects(query, false);
	    	final PriorityQueue pq = new PriorityQueue(false, k);

	    	double distance;
	    	for(T mro : keyMap.values()) {
		    	distance = 0.;

				// A single MRDistanceMeasure compares whole objects at once. Otherwise the plain
				// per-representation distances are summed, not squared, for both MERGE and JOIN.
				// An unknown mergeType is rejected only on this second path.
				if(distMeasures.length == 1 && distMeasures[0] instanceof MRDistanceMeasure)
						distance = ((DistanceMeasure)distMeasures[0]).distance(queries, mro);
				else {
			    	for(int i = 0; i < splits; i++) {
						if(mergeType == MERGE || mergeType == JOIN)
							distance += ((DistanceMeasure)(distMeasures.length == 1?distMeasures[0]:distMeasures[i])).distance(mro.representations[i], queries.representations[i]);
		    			else
		    				throw new IllegalArgumentException("mergeType '"+mergeType+"' not implemented");
			    	}
				}

		    	// sort for top kNN
		    	if(pq.size() < k)
		    		pq.add(distance, mro.getPrimaryKey());
		    	else
		    	{
		    		if(pq.firstPriority() > distance)
						pq.addSecure(distance, mro.getPrimaryKey(), k);
		    	}
	    	}

	    	final LinkedList<DataObject> results = new LinkedList<DataObject>();
	    	LinkedList<String> sortedIDs = new LinkedList<String>();
	    	String tempName;
			while(!pq.isEmpty()) {
				tempName = (String)pq.removeFirst();
				if(query instanceof String)
					sortedIDs.addFirst(tempName);
				else
	    			if(this.allInOne && this.noOriginalData)
						results.addFirst(removeSplitGroupID((T)getInstance(tempName)));
					else
						results.addFirst(getInstance(tempName));
			}

	    	if(query instanceof String)
	    		return sortedIDs;
			else
	    		return results;
		}

	    /**
		 * Calculates the core distance for this query object.
		 * @param query the key of the query object
		 * @param range a radius within the epsRange Query is to be executed
		 * @param minpoints the number of points, the radius of which sphere has to be returned
		 * @param erg an array of Lists: the List at index 0 is to be filled with String primary keys, the List at index 1 with double distances
		 * @return the core distance of query for given eps and minpoints params, -1 if there is none
		 */
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public double CoreDistance(final String query, final double range, final int minpoints, final List[] erg) {
			final T q = this.getInstance(query);
			boolean reset = false;
			if(noOriginalData) {
				reset = true;
				noOriginalData = true;
			}
			final List<T>mro = this.epsRange(q, range);
			if(reset)
				noOriginalData = true;
			double dist;
			Iterator<T> i = this.objectIterator();
			T d;
			double distance = -1;
			final PriorityQueue pq = new PriorityQueue(false, minpoints);
			while(i.hasNext()) {
				d = i.next();
				dist=0;
				if(distMeasures.length == 1 && distMeasures[0] instanceof MRDistanceMeasure)
					dist = ((DistanceMeasure)distMeasures[0]).distance(q, d);
				else
				{
					for(int j = 0; j < splits; j++)
						dist += ((DistanceMeasure)(distMeasures.length == 1?distMeasures[0]:distMeasures[j])).distance(q.representations[j],  d.representations[j]);
				}
				// erg[0] and erg[1] must be non-null lists; every stored object is appended, not
				// only the neighbours.
				erg[0].add(d.getPrimaryKey());
				erg[1].add(dist);

				// When fewer than minpoints objects lie in the eps range, the loop still fills erg
				// with every distance but never the queue. The method then returns -1.
				if(mro.size() < minpoints)
					continue;

				if(pq.size() < minpoints)
					pq.add(dist, d.getPrimaryKey());
				else {
					if(dist < pq.firstPriority()) {
						pq.removeFirst();
						pq.add(dist, d.getPrimaryKey());
					}
				}
			}
			// The result is the largest of the minpoints smallest distances, i.e. the minpoints-th
			// nearest object.
			if(pq.size() >= minpoints)
				distance = pq.firstPriority();
			return distance;
		}

	@Override
	public int getCount() {
		return keyMap.size();
	}

	/**
	 * Retrieves and returns a specific instance.
	 * @param key the instance's key of it's desired object
	 * @return the actual object
	 */
	@Override
	public T getInstance(String key) {
		return keyMap.get(key);
	}

    public MultiInstanceObject<T> getMInstance(String key) {
		return keyMapMI.get(key);
	}

    /**
	 * Inserts an MRDataObject, all instances of a MultiInstanceObject, or a FeatureVector,
	 * which is split into representations here.
	 * @param newInstance {@link MRDataObject} it must contain the same number
	 * 		of representations as there are xtrees in this XForest
	 * @return the Primary Key of an inserted MRDataObject, null otherwise
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public String insert(Object newInstance) {
		if(newInstance instanceof MRDataObject)
			return insert((T)newInstance);
		else if(newInstance instanceof MultiInstanceObject) {
			MultiInstanceObject<?> mio = (MultiInstanceObject)newInstance;
			// An empty MIO is rejected. The first instance decides how all instances are inserted.
			if(mio.instances().size() == 0)
				throw new IllegalArgumentException("Will not add empty element");
			if(mio.instances().get(0) instanceof MRDataObject) {
				for(Iterator<MRDataObject>iterator = (Iterator<MRDataObject>) mio.instances().iterator(); iterator.hasNext();)
					insert((MRDataObject)iterator.next());
			}
			else if(mio.instances().get(0) instanceof FeatureVector) {
				for(Iterator<FeatureVector>iterator = (Iterator<FeatureVector>) mio.instances().iterator(); iterator.hasNext();)
					insert((FeatureVector)iterator.next());
			}
			else
			{
				throw new ClassCastException("DataObject " + mio.instances().get(0).getClass().getName() + " not yet treated");
			}
			return null;
		}
		else if(newInstance instanceof FeatureVector) {
			insert(getQueryObjects(newInstance, false));
			return null;
		}
		else
		{
			throw new ClassCastException("DataObject " + newInstance.getClass().getName() + " not yet treated");
		}
	}

	/**
	 * Inserts an element into the key maps and its representations into the XTrees.
	 * @param element {@link MRDataObject} must contain as many representations as there are xtrees in this XForest
	 */
	@Override
	public String insert(T element) {
		keyMap.put(element.getPrimaryKey(), element);

		Integer count = classCounts.get(element.getClassNr());
		if(count == null)
			classCounts.put(element.getClassNr(), 1);
		else
			classCounts.put(element.getClassNr(), count + 1);
		// New instances invalidate the cached class ID list and class map; both are rebuilt lazily
		// on next use.
		classIDs = null;
		classMap = null;

		MultiInstanceObject<T> mio = keyMapMI.get(objectID(element.getPrimaryKey()));
		if(mio == null) {
			mio = new MultiInstanceObject<T>(new Vector<T>(), objectID(element.getPrimaryKey()));
			keyMapMI.put(objectID(element.getPrimaryKey()), mio);

			count = classCountsMI.get(element.getClassNr());
            if(count == null)
            	classCountsMI.put(element.getClassNr(), 1);
            else
            	classCountsMI.put(element.getClassNr(), count+1);
		}
		mio.instances().add(element);

		if(element.representations.length != splits)
			throw new IllegalArgumentException("Element to be inserted (size '" + element.representations.length + "') must contain the same number of representations as the XForest (size '" + splits + "')");
		// Representation i goes into tree i, so representation order must match tree order.
		for(int i = 0; i < element.representations.length; i++)
			try {
				xtrees[i].insert((MbrObject)element.representations[i]);
			} catch(IOException e) {
				e.printStackTrace();
			} catch(ClassCastException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("element representation must be in form of an MbrObject; is " + element.representations[i].getClass().getName());
			}

		return element.getPrimaryKey();
	}

	/**
	 * @param query a query object to query all underlying MR trees for the exact same object
	 * @return <b>true</b> if the nearest neighbor of the query equals the query,<br/>
	 * 			<b>false</b> otherwise!
	 */
	@Override
	public boolean isIN(DataObject query) {
		boolean reset = false;
		if(noOriginalData) {
			reset = true;
			noOriginalData = true;
		}
		T mro = getQueryObjects(query, false);
		final Collection<T> result = this.kNNQuery(mro, 1);
		if(reset)
			noOriginalData = true;
		DataObject resVect = null;
		Iterator<T> iter = result.iterator();
		if(iter.hasNext()) {
			resVect = iter.next();
			return resVect.equal(mro);
		}
		return false;
	}

	@Override
	public Iterator<String> keyIterator() {
		return keyMap.keySet().iterator();
	}

	@Override
	public Iterator<T> objectIterator() {
		return keyMap.values().iterator();
	}

	@Override
	public void setDistanceMeasure(DistanceMeasure d) {
		// Replaces all per-tree measures with one shared measure for the distances computed in
		// this class.
		this.distMeasures = new DistanceMeasure[]{d};
	}

	public void setDistanceMeasures(DistanceMeasure<?>[]ds) {
		this.distMeasures = ds;
	}

	@Override
	public DistanceMeasure<?> getDistanceMeasure() {
		// Only the first measure is returned, even when one measure per tree is set.
		return this.distMeasures[0];
	}
	/**
	 * @return the distanceMeasures
	 */
	public DistanceMeasure<?>[] getDistanceMeasures() {
		return distMeasures;
	}

	@Override
	public int getMemberCount(int classID) {
		final Integer count = classCounts.get(classID);
		return (count==null?0:count);
	}

	public int getMemberCountMI(int classID) {
		final Integer count = classCountsMI.get(classID);
		return (count==null?0:count);
	}

	@Override
	public int getNumClasses() {
		return classCounts.size();
	}

	/**
	 * @param longID an ID with an instance suffix after '-', a representation suffix after ':' and a class part from ';'
	 * @return just the ID string (without extensions)
	 */
	public static String objectID(String longID) {
		// Each step cuts the original string, not the previous result. "img7-3" gives "img7", but
		// "img7-3:5" gives "img7-3".
		String out = longID;
		// take MI string suffix off
		if (longID.indexOf('-') != -1) {
			out = longID.substring(0, longID.indexOf('-'));
		}
		// take MR string suffix off
		if (longID.indexOf(':') != -1) {
			out = longID.substring(0, longID.indexOf(':'));
		}
		// take CLASS string suffix off
		if (longID.indexOf(';') != -1) {
			out = longID.substring(longID.indexOf(';'));
		}
		return out;
	}

	/**
	 * Strips the suffixes from ID
	 * @param longID an ID with an instance suffix after '-', a representation suffix after ':' and a class part from ';'
	 * @param stripMI
	 * @param stripMR
	 * @param stripClass
	 * @return just the ID string (without suffixes)
	 */
	public static String objectID(String longID, boolean stripMI, boolean stripMR, boolean stripClass) {
		String out = longID;
		// take MI string suffix off
		if (stripMI && (longID.indexOf('-') != -1)) {
			out = longID.substring(0, longID.indexOf('-'));
		}

		// take MR string suffix off
		if(stripMR && (longID.indexOf(':') != -1)) {
			out = longID.substring(0, longID.indexOf(':'));
		}

		// take CLASS string suffix off
		if (stripClass && (longID.indexOf(';') != -1)) {
			out = longID.substring(longID.indexOf(';'));
		}
		return out;
	}

	/**
	 * Removes the split group ID from a descriptor and returns it
	 * @param dataObject a MRDataObject containing (implicitly) a split group ID in each representation's last component
	 * @return a MRDataObject whose representations' components exclude the appended split group ID
	 */
	protected static MRDataObject removeSplitGroupID(MRDataObject dataObject) {
		final DataObject[]objects = new DataObject[dataObject.representations.length];
		for(int i = 0; i < objects.length; i++) {
			if(!(dataObject.representations[i] instanceof FeatureVector))
				throw new ClassCastException("DataObject '" + dataObject.representations[0].getClass().getName() + "' not implemented yet.");
			final FeatureVector fv = (FeatureVector)dataObject.representations[i];
			// The split group ID is the last component. Example: 9 stored values give 8 returned
			// values. Every new FeatureVector carries the MRO's primary key.
			double[]values = java.util.Arrays.copyOfRange(fv.values, 0, fv.values.length-1);
			objects[i] = new FeatureVector(dataObject.getPrimaryKey(), values, fv.getClassNr());
		}
		final MRDataObject mro = new MRDataObject(objects);
		return mro;
	}

	/**
	 * @return the keyMap
	 */
	public Map<String, T> getKeyMap() {
		return keyMap;
	}

	/**
	 * @return the multi-instance key map
	 */
	public Map<String, MultiInstanceObject<T>> getKeyMapMI() {
		return keyMapMI;
	}

	public static void main(final String[] args) throws FileNotFoundException, IOException {
		Date seit = new Date();
	   	// Builds a forest, commits it, loads it back and reports every instance or MIO key that is
	   	// missing or unequal after loading.
	   	final XForest xf = new XForest("P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff", 2, 2, 16, false, "C:/WORK/Theseus/Experimente/Caltech5oeC/xforest2/");
		System.out.println("Building XForest took " + Zeit.wieLange(seit));
		seit = new Date();
		xf.commit();
	    System.out.println("Committing XForest took " + Zeit.wieLange(seit));
		seit = new Date();
	   	final XForest xf2 = XForest.load("C:/WORK/Theseus/Experimente/Caltech5oeC/xforest2/");
	    System.out.println("Loading XForest took " + Zeit.wieLange(seit));

	    Map<String, MRDataObject> km1 = xf.getKeyMap();
	    Map<String, MRDataObject> km2 = xf2.getKeyMap();
	    System.out.println("km1s=" + km1.size() + ", km2s=" + km2.size());
	    String id1;
	    MRDataObject mro1, mro2;
	    for(Iterator<String>iterator = km1.keySet().iterator(); iterator.hasNext();) {
	    	id1 = iterator.next();
	    	mro1 = km1.get(id1);
	    	mro2 = km2.get(id1);
	    	if(mro2 == null)
	    		System.err.println(id1 + " => null");
	    	else if(!mro1.equal(mro2))
	    		System.err.println(id1 + " => not equal");
	    }

	    Map<String,MultiInstanceObject<MRDataObject>> mm1 = xf.getKeyMapMI();
	    Map<String, MultiInstanceObject<MRDataObject>> mm2 = xf2.getKeyMapMI();
	    System.out.println("mm1s=" + mm1.size() + ", mm2s=" + mm2.size());
	    MultiInstanceObject<MRDataObject> m1, m2;
	    for(Iterator<String>iterator = mm1.keySet().iterator(); iterator.hasNext();) {
	    	id1 = iterator.next();
	    	m1 = mm1.get(id1);
	    	m2 = mm2.get(id1);
	    	if(m2 == null)
	    		System.err.println(id1 + " => null");
	    	else if(!m1.equal(m2))
	    		System.err.println(id1 + " => not equal ");
	    }

		System.out.println("wow");
	}

	public MIDistanceMeasure<MultiInstanceObject<T>> getMiDistMeasure() {
		return miDistMeasure;
	}

	public void setMiDistMeasure(MIDistanceMeasure<MultiInstanceObject<T>> miDistMeasure) {
		this.miDistMeasure = miDistMeasure;
	}

	public final XTree[] getXtrees() {
		return this.xtrees;
	}

	@Override
	public T getNext(T query, double maxDist, double[] distance) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void reset() {
		// nothing to do
	}
	
	@Override
	public void getInstanceSample(T[] sample) {
		Sampler.sample(sample, keyMap);
	}

	@Override
	public List<T> getStratifiedSample(int size) {
		// The class map is built once and reused until insert clears it.
		if(classMap == null)
		{
			Iterator<T> it = objectIterator();
			classMap = new TreeMap<Integer, List<T>>();
			while(it.hasNext())
			{
				T next = it.next();
				List<T> objects = classMap.get(next.getClassNr());
				
				if(objects == null)
				{
					objects = new ArrayList<T>();
					classMap.put(next.getClassNr(), objects);
				}
				objects.add(next);
			}
		}
		
		// Each class gets ceil(memberCount*size/count) objects, so rounding up can exceed size.
		// Example: classes of 33, 33 and 34 with size 10 give 4+4+4 = 12.
		double sampleFactor = ((double) size) / getCount();
		List<T> sample = new ArrayList<T>();
		
		for(Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<Integer, List<T>> entry = iterator.next();
			int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey()) * sampleFactor);
			
			if(subSampleSize > entry.getValue().size())
				subSampleSize--;
			
			sample.addAll(Sampler.sample(subSampleSize, entry.getValue()));
		}
		
		return sample;
	}
	
	@Override
	public List<Integer> getClassIDs() {
		// Sorted ascending and cached until the next insert.
		if(classIDs == null)
		{
			classIDs = new ArrayList<Integer>(classCounts.keySet());
			Collections.sort(classIDs);
		}
		return classIDs;
	}
}
