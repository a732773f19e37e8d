package dm.data.database.xforest;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.xtree.XTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.lorronia.NSIFTFeatureVector;
import ir.beldelix.tools.Zeit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class XBundle<T extends MRDataObject> extends XForest<T> {

	/* ++++Variables++++++++++++++++++++ */
	/** additional info representing spatial relations between representations */
	protected long[] splitIntervals;
	public static long DEFAULT_SPLIT_SEPARATION = 1;

	/* ++++Constructors/Start Build++++++++++++++++++++ */
	/** Empty XBundle constructor */
	public XBundle() {
	}

	/**
	 * creates and initializes an XBundle where only one XTree is used which
	 * uses the first column as key and has an imaginary column
	 * added to differentiate specific splits
	 * <p>
	 * used Distance Measure is a standard L2 metric
	 * 
	 * @param arfffile
	 *            path to .arff file with all elements of the database
	 * @param dimension
	 *            the number of coordinate values following the key in each
	 *            line
	 * @param splits
	 *            the amount of representations the elements of the databases
	 *            will get
	 * @throws IOException
	 *             thrown by
	 *             {@link java.io.BufferedReader#readLine BufferedReader.readLine()}
	 */
	public XBundle(String arfffile, int dimension, int spatInfoSize, int splits,
			boolean keepAdditionalFeatures) throws IOException {
		this(
				arfffile,
				dimension,
				spatInfoSize,
				splits,
				keepAdditionalFeatures,
				((DistanceMeasure<FeatureVector>) new EuclidianDistance<FeatureVector>()));
	}

	/**
	 * creates and initializes an XBundle where only one XTree is used which
	 * uses the first column as key and has an imaginary column
	 * added to differentiate specific splits
	 * <p>
	 * 
	 * @param arfffile
	 *            path to .arff file with all elements of the database
	 * @param dimension
	 *            the number of coordinate values following the key in each
	 *            line
	 * @param splits
	 *            the amount of representations the elements of the databases
	 *            will get
	 * @param dist
	 *            distance measure used in an XTree
	 * @throws IOException
	 *             thrown by
	 *             {@link java.io.BufferedReader#readLine BufferedReader.readLine()}
	 */
	public XBundle(String arfffile, int dimension, int spatInfoSize, int splits,
			boolean keepAdditionalFeatures, DistanceMeasure<?> dist)
			throws IOException {
		this(arfffile, dimension, spatInfoSize, splits,
				keepAdditionalFeatures, dist, null);
	}

	/**
	 * creates and initializes an XBundle where only one XTree is used which
	 * uses the first column as key and has an imaginary column
	 * added to differentiate specific splits
	 * <p>
	 * 
	 * @param arfffile
	 *            path to .arff file with all elements of the database
	 * @param dimension
	 *            the number of coordinate values following the key in each
	 *            line
	 * @param splits
	 *            the amount of representations the elements of the databases
	 *            will get
	 * @param dist
	 *            distance measure used in an XTree
	 * @param splitIntervals
	 *            the spatial relations between representations
	 * @throws IOException
	 *             thrown by
	 *             {@link java.io.BufferedReader#readLine BufferedReader.readLine()}
	 */
	@SuppressWarnings({ "unchecked" })
	public XBundle(String arfffile, int dimension, int spatInfoSize, int splits,
			boolean keepAdditionalFeatures, DistanceMeasure<?> dist,
			long[] splitIntervals) throws IOException {
		this(arfffile, dimension, spatInfoSize, splits,
				keepAdditionalFeatures,
				new DistanceMeasure[] { (DistanceMeasure<FeatureVector>) dist },
				splitIntervals);
	}

	/**
	 * creates and initializes an XBundle where only one XTree is used which
	 * uses the first column as key and has an imaginary column
	 * added to differentiate specific splits
	 * <p>
	 * 
	 * @param arfffile
	 *            path to .arff file with all elements of the database
	 * @param dimension
	 *            the number of coordinate values following the key in each
	 *            line
	 * @param splits
	 *            the amount of representations the elements of the databases
	 *            will get
	 * @param dists
	 *            the one distance measure used in this instance
	 * @param splitIntervals
	 *            the spatial relations between representations
	 * @throws IOException
	 *             thrown by
	 *             {@link java.io.BufferedReader#readLine BufferedReader.readLine()}
	 */
	public XBundle(String arfffile, int dimension, int spatInfoSize, int splits,
			boolean keepAdditionalFeatures, DistanceMeasure<?>[] dists,
			long[] splitIntervals) throws IOException {
		this(arfffile, dimension, spatInfoSize, splits,
				keepAdditionalFeatures, dists, splitIntervals, null);
	}

	/**
	 * creates and initializes an XBundle where only one XTree is used which
	 * uses the first column as key and has an imaginary column
	 * added to differentiate specific splits
	 * <p>
	 * 
	 * @param arfffile
	 *            path to .arff file with all elements of the database
	 * @param dimension
	 *            the number of coordinate values following the key in each
	 *            line
	 * @param splits
	 *            the amount of representations the elements of the databases
	 *            will get
	 * @param dists
	 *            the one distance measure used in this instance
	 * @param splitIntervals
	 *            the spatial relations between representations
	 * @param dbDir
	 *            the directory to save the forest in
	 * @throws IOException
	 *             thrown by
	 *             {@link java.io.BufferedReader#readLine BufferedReader.readLine()}
	 */
	public XBundle(String arfffile, int dimension, int spatInfoSize, int splits,
			boolean keepAdditionalFeatures, DistanceMeasure<?>[] dists,
			long[] splitIntervals, String dbDir) throws IOException {
		allInOne = true;
		noOriginalData = true;
		keyMap = new TreeMap<String, T>();
		keyMapMI = new HashMap<String, MultiInstanceObject<T>>();
		this.distMeasures = dists;

		if (distMeasures == null) {
			distMeasures = new DistanceMeasure[] { new EuclidianDistance<FeatureVector>() };
		}
		if (distMeasures.length != 1) {
			throw new IllegalArgumentException(
					"Can only use exactly one DistanceMeasure for XBundle, gave "
							+ distMeasures.length);
		}

		// set the amount of splits then (e.g., pirmary key=id:split)
		this.splits = splits;

		if (dbDir != null) {
			if (dbDir.charAt(dbDir.length() - 1) != '/'
					&& !dbDir.endsWith("\\")) {
				dbDir += '/';
			}

			new File(dbDir).mkdirs();
		}

		if (splitIntervals == null) {
			this.splitIntervals = new long[splits];
			for (int i = 0; i < this.splitIntervals.length; i++) {
				this.splitIntervals[i] = i * DEFAULT_SPLIT_SEPARATION;
			}
		} else {
			this.splitIntervals = splitIntervals;
		}

		// create trees
		xtrees = new XTree[1]; // build 1 tree with a dimension
		// corresponding of the
		// dimensionality of one
		// feature vector for one split plus the split column
		// build up the tree, read all feature vectors at once and split them
		// according to the split amount before inserting into the actual
		// tree(s)

		int classId = -1;
		int inst = 0;
		int attrs = 0;
		int instCount = -1;
		boolean integerClassLabels = false;
		treeDimension = 0;
		Map<String, Integer> classIdMapping = new HashMap<String, Integer>();

		BufferedReader reader = new BufferedReader(new FileReader(arfffile));
		String line;
		String[] entry;
		Integer count;
		MultiInstanceObject<T> mio;

		boolean inData = false;
		while ((line = reader.readLine()) != null) {
			// if not yet in actual data, just read header to get attribute
			// counts
			if (!inData) {
				if (line.startsWith("@data") || line.startsWith("@Data")
						|| line.startsWith("@DATA")) {
					inData = true;
					assert (attrs - dimension - spatInfoSize - 2) % splits == 0;
					treeDimension = 1 + (attrs - dimension - spatInfoSize - 2)
							/ splits;
					System.out.println("building 1 xtree of dimension "
							+ treeDimension);

					if (dbDir == null) {
						xtrees[0] = new XTree(MIN_ENTRIES, MAX_ENTRIES,
								treeDimension, MAX_OVERLAP, MIN_FANOUT,
								distMeasures[0]);
					} else {
						xtrees[0] = new XTree(dbDir + "0.fse", MIN_ENTRIES,
								MAX_ENTRIES, treeDimension, MAX_OVERLAP,
								MIN_FANOUT, distMeasures[0]);
					}

					continue;
				} else if (line.startsWith("@attribute")
						|| line.startsWith("@Attribute")
						|| line.startsWith("@ATTRIBUTE")) {
					attrs++;
					continue;
				} else {
					continue;
				}
			}

			entry = line.split(" ");

			if (inst == STOP_NUM_INSTANCES) {
				break;
			}

			if (inst++ % 100 == 0)
				System.out.println("inst " + inst + " " + entry[0]);

			// a line holds the primary key, the coordinates, the spatial
			// info, splits x (treeDimension - 1) feature values and the
			// class info
			assert entry.length == dimension + spatInfoSize
					+ (treeDimension - 1) * splits + 2;

			// get class Id
			try {
				classId = Integer.parseInt(entry[entry.length - 1]);
				integerClassLabels = true;
			} catch (NumberFormatException e) {
				// caught number format exception, class nr must be non-integer
				if (integerClassLabels) {
					System.err
							.println("Error: cannot use integer class labels AND textual labels");
					throw e;
				} else {
					if (classIdMapping.containsKey(entry[entry.length - 1])) {
						classId = classIdMapping
								.get(entry[entry.length - 1]).intValue();
					} else {
						classId = classIdMapping.size();
						classIdMapping.put(entry[entry.length - 1], classId);
					}
				}
			}

			// get coordinates, if "keepAdditionalFeatures" is set to true
			double[] coordinates = (double[]) null;
			if (keepAdditionalFeatures && dimension > 0) {
				coordinates = new double[dimension];
				for (int i = 1; i <= dimension; i++) {
					coordinates[i - 1] = Double.parseDouble(entry[i]);
				}
			}

			// get SIFTSpatInfo, if "keepAdditionalFeatures" is set to true
			double[] spatialInfo = (double[]) null;
			if (keepAdditionalFeatures && spatInfoSize > 0) {
				spatialInfo = new double[spatInfoSize];
				for (int i = 1 + dimension; i <= (dimension + spatInfoSize); i++) {
					spatialInfo[i - 1 - dimension] = Double.parseDouble(entry[i]);
				}
			}

			// increase class counter for this element
			count = classCounts.get(classId);
			if (count == null) {
				classCounts.put(classId, 1);
			} else {
				classCounts.put(classId, ++count);
			}

			// look up the multi instance object with this key
			mio = keyMapMI.get(entry[0]);
			if (mio == null) {
				// Create this multi instance object
				mio = new MultiInstanceObject<T>(new Vector<T>(), entry[0],
						classId);
				keyMapMI.put(entry[0], mio);
				instCount = 1;
				// count the new multi instance object for its class
				count = classCountsMI.get(classId);
				if (count == null) {
					classCountsMI.put(classId, 1);
				} else {
					classCountsMI.put(classId, ++count);
				}
			} else {
				// this instance number exists already, increase
				instCount = mio.instances().size() + 1;
			}

			T mro = (T) new MRDataObject<DataObject>(
					new NSIFTFeatureVector[splits], entry[0] + "-" + (instCount)
							+ "", classId);

			// for every split, create a representation and an mbr object
			// for the tree
			for (int j = 0; j < splits; j++) {
				double[] values = new double[treeDimension];
				for (int i = 0; i < treeDimension - 1; i++) {
					values[i] = Double
							.parseDouble(entry[i
									+ dimension
									+ spatInfoSize
									+ 1
									+ j
									* (treeDimension - 1)]);
				}
				values[(treeDimension - 1)] = this.splitIntervals[j];
				mro.representations[j] = new NSIFTFeatureVector(entry[0] + "-"
						+ (instCount) + ":" + j, values, coordinates, null,
						classId);
				xtrees[0].insert((MbrObject) mro.representations[j]);
			}
			keyMap.put(entry[0] + "-" + (instCount) + "", mro);
			mio.instances().add(mro);
		}

		reader.close();

		// save everything if the XForest shall be saved
		if (dbDir != null) {
			finishSaving(dbDir);
		}

	}

	/**
	 * saves the special features of an XBundle
	 */
	@Override
	protected void finishSaving(String dbDir) throws FileNotFoundException,
			IOException {
		super.finishSaving(dbDir);

		// write split intervals file
		FileOutputStream fileOut = new FileOutputStream(dbDir
				+ "splitIntervals");
		ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
		objectOut.writeObject(splitIntervals);
		objectOut.flush();
		objectOut.close();
		fileOut.flush();
		fileOut.close();
	}

	/**
	 * inserts a new {@link dm.data.MRObjects.MRDataObject} into the index
	 * 
	 * @param element
	 *            the element to be inserted
	 * @return the key of the inserted element
	 */
	@Override
	public String insert(T element) {
		if (element.representations[0] instanceof FeatureVector) {
			// add the split column if it is missing
			FeatureVector fv = (FeatureVector) element.representations[0];
			if (fv.values.length == (treeDimension - 1)) {
				DataObject[] elements = new FeatureVector[element.representations.length];
				for (int i = 0; i < element.representations.length; i++) {
					double[] values = Arrays.copyOf(
							((FeatureVector) element.representations[i]).values,
							treeDimension);
					values[treeDimension - 1] = splitIntervals[i];
					elements[i] = new FeatureVector(element.getPrimaryKey()
							+ ':' + i, values, element.getClassNr());
				}
				element = (T) new MRDataObject(elements,
						element.getPrimaryKey(), element.getClassNr());
			}
			// make new key map entry
			keyMap.put(element.getPrimaryKey(), element);

			// increase class counter for this element
			Integer count = classCounts.get(element.getClassNr());
			if (count == null) {
				classCounts.put(element.getClassNr(), (Integer) 1);
			} else {
				classCounts.put(element.getClassNr(), count + 1);
			}

			// insert into multi instance object (or create new)
			MultiInstanceObject<T> mio = keyMapMI.get(objectID(element
					.getPrimaryKey()));
			if (mio == null) {
				mio = new MultiInstanceObject<T>(new Vector<T>(),
						objectID(element.getPrimaryKey()), element.getClassNr());
				keyMapMI.put(objectID(element.getPrimaryKey()), mio);

				// count the new multi instance object for its class
				count = classCountsMI.get(element.getClassNr());
				if (count == null) {
					classCountsMI.put(element.getClassNr(), 1);
				} else {
					classCountsMI.put(element.getClassNr(), count + 1);
				}
			}
			mio.instances().add(element);

			if (element.representations.length != splits) {
				throw new IllegalArgumentException(
						"Element to be inserted (size '"
								+ element.representations.length
								+ "') "
								+ "must contain the same number of "
								+ "representations as the XForest (size '"
								+ splits + "')");
			}

			// insert every representation into the one tree
			for (int i = 0; i < element.representations.length; i++) {
				try {
					xtrees[0].insert((MbrObject) element.representations[i]);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassCastException e) {
					e.printStackTrace();
					throw new IllegalArgumentException(
							"element representation must be "
									+ "in form of an MbrObject; is "
									+ element.representations[i].getClass()
											.getName());
				}
			}

			return element.getPrimaryKey();
		} else {
			throw new ClassCastException("DataObject '"
					+ element.representations[0].getClass().getName()
					+ "' not implemented yet.");
		}
	}

	/*
	 * ++++General XForest Methods++++++++++++++++++++++++++ (non-Javadoc)
	 * 
	 * @see
	 * dm.data.database.xforest.XForest#getQueryObjects(java.lang.Object,
	 * boolean)
	 */
	@Override
	protected T getQueryObjects(Object query, boolean keepAdditionalInfo) {
		DataObject[] queries = new DataObject[splits];

		if (query instanceof String) {
			query = getInstance((String) query);
		}

		// two major cases:
		// --- 1) query "element" is a FeatureVector
		if (!(query instanceof MRDataObject)) {
			if (query instanceof FeatureVector) {
				double[] coordinates = (double[]) null;
				double[] spatialInfo = (double[]) null;
				int classId = -1;
				if (keepAdditionalInfo
						&& query instanceof NSIFTFeatureVector) {
					NSIFTFeatureVector fv = (NSIFTFeatureVector) query;
					coordinates = fv.getCoordinates();
					spatialInfo = fv.getSpatialInfo();
					classId = fv.getClassNr();
				}

				FeatureVector fv = (FeatureVector) query;
				if (fv.values.length % splits != 0
						|| fv.values.length % (treeDimension - 1) != 0 || fv.values.length
						/ splits != treeDimension - 1) {
					throw new IllegalArgumentException(
							"Feature vector of query"
									+ " does not match XBundle: values="
									+ fv.values.length + ", gtrees=" + splits
									+ ", treeDimension=" + treeDimension);
				}

				for (int i = 0; i < splits; i++) {
					double[] values = new double[treeDimension];
					for (int j = 0; j < treeDimension - 1; j++) {
						values[j] = fv.values[i * (treeDimension - 1) + j];
					}
					values[treeDimension - 1] = splitIntervals[i];
					queries[i] = new NSIFTFeatureVector(fv.getPrimaryKey()
							+ ":" + i, values, coordinates, spatialInfo,
							classId);
				}
			} else {
				throw new IllegalArgumentException("DataObject Type \""
						+ query.getClass().getName()
						+ "\" cannot be treated yet");
			}
			// --- 2) query "element" is another mrdataobject
		} else {
			MRDataObject element = (MRDataObject) query;
			if (element.representations.length != splits) {
				throw new IllegalArgumentException(
						"Element to be inserted (size '"
								+ element.representations.length
								+ "') "
								+ "must contain the same number of "
								+ "representations as the XForest (size '"
								+ splits + "')");
			}

			for (int i = 0; i < element.representations.length; i++) {
				if (element.representations[i] instanceof FeatureVector) {
					FeatureVector fv = (FeatureVector) element.representations[i];
					if (fv.values.length == treeDimension) {
						// nothing needs to be done
						// but if there are additional cases
						// they may go here
						queries[i] = element.representations[i];
					} else if (fv.values.length == treeDimension - 1) {
						double[] values = Arrays.copyOf(fv.values,
								treeDimension);
						values[treeDimension - 1] = splitIntervals[i];
						queries[i] = new FeatureVector(
								element.getPrimaryKey() + ':' + i, values,
								element.getClassNr());
					} else {
						throw new ClassCastException("DataObject '"
								+ element.representations[0].getClass()
										.getName() + "' not implemented yet.");
					}
				}
			}
		}

		return (T) new MRDataObject<DataObject>(queries,
				((DataObject) query).getPrimaryKey(),
				((DataObject) query).getClassNr());
	}

	/* ====EXAMPLES==================== */
	/**
	 * builds and saves an XBundle, loads it again and compares both
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		Date seit = new Date();
		XForest xf = new XBundle<MRDataObject<NSIFTFeatureVector>>(
				"P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/"
						+ "caltech_5_of_each_class.arff", 2, 2, 16, false,
				(DistanceMeasure<?>[]) null, null,
				"C:/WORK/Theseus/Experimente/Caltech5oeC/xbundle2/");
		System.out.println("Building XBundle took " + Zeit.wieLange(seit));

		seit = new Date();
		XForest xf2 = XForest
				.load("C:/WORK/Theseus/Experimente/Caltech5oeC/xbundle2/");
		System.out.println("Loading XBundle took " + Zeit.wieLange(seit));

		seit = new Date();
		System.out.println(xf2.xtrees[0].size());

		Map<String, MRDataObject> km1 = xf.getKeyMap();
		Map<String, MRDataObject> km2 = xf2.getKeyMap();
		MRDataObject mro1, mro2;
		System.out.println("km1s=" + km1.size() + ", km2s=" + km2.size());

		for (String id1 : km1.keySet()) {
			mro1 = km1.get(id1);
			mro2 = km2.get(id1);
			if (mro2 == null) {
				System.err.println(id1 + " => null");
				continue;
			}
			if (!mro1.equal(mro2)) {
				System.err.println(id1 + " => not equal");
			}
		}

		Map<String, MultiInstanceObject<MRDataObject>> mm1 = xf.getKeyMapMI();
		Map<String, MultiInstanceObject<MRDataObject>> mm2 = xf2.getKeyMapMI();
		MultiInstanceObject m1, m2;
		System.out.println("mm1s=" + mm1.size() + ", mm2s=" + mm2.size());

		for (String id1 : mm1.keySet()) {
			m1 = mm1.get(id1);
			m2 = mm2.get(id1);
			if (m2 == null) {
				System.err.println(id1 + " => null");
				continue;
			}
			if (!m1.equal(m2)) {
				System.err.println(id1 + " => not equal ");
			}
		}

		System.out.println("wow");
	}
	/* ====EXAMPLES==================== */

}
