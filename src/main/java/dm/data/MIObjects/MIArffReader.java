package dm.data.MIObjects;

import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.data.featureVector.properties.EuclidianDistanceWithPropertyFilter;
import dm.data.featureVector.properties.PropertyFeatureVector;
import dm.util.FilenameComparator;
import dm.util.io.AttributeParser;

import ir.Seldenex.index.MMDTests;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MIArffReader {

	/** The index of the first instance to be loaded (inclusive)
	 * 
	 */
	public static int startingInstance = 1;

	/** Offset for reading a feature vector from a arff entry
	 * Subclasses may change this value
	 */
	public static int ARFF_FEATURE_OFFSET = 5;
	
	/** Separator for a feature vector from a arff entry
	 * Subclasses may change this value
	 */
	public static String ARFF_FEATURE_SEP = " ";
	
	/** Whether instances of class 4 should be skipped
	 * Subclasses may change this value
	 */
	public static boolean FILTER_4 = false;
	
	/** The position of a class label within an arff entry. if less than zero, it is assumed to be the last element of the arff entry
	 * Subclasses may change this value
	 */
	public static int CLASS_POSITION = -1;
	
	/** Boolean value, whether classIDs are provided
	 * Subclasses may change this value
	 */
	public static boolean NO_CLASS_LABEL = false;
	
	/** int value, where properties start
	 * Subclasses may change this value
	 */
	public static int PROPERTY_OFFSET = 1;
	
	/** Whether debug output should be generated
	 */
	public static boolean VERBOSE = false;
	
	/** Whether '?' symbols are read in as NaN instead of skipping the instance
	 */
	public static boolean KEEP_NANS = false;
	
	/** Loads a sequential database of instances from a specified ARFF file.
	 * The lines are assumed to be of the form:
	 * [objectID] [attribute1] ... [attributeN]
	 * where attributeI is a numeric attribute, e.g. an entry 
	 * <pre>
	 * 1 10 5 3 4
	 * </pre>
	 * would be translated to an object with ID 1 and feature vector (5, 3, 4)
	 * All feature vectors are assumed to using the same DistanceMeasure specified. 
	 * 
	 * @param arffFile the arffFile to load
	 * @param instancesStop number of instances (instances with this ID will be added as well)
	 * @param numFeatures number of features for the feature vector
	 * @param distanceMeasure distance measure for the instances
	 * @return database containing loaded instances
	 * @throws IOException 
	 */
	public static SequDB<FeatureVector> loadSeqDB(String arffFile, int instancesStop, int numFeatures, DistanceMeasure<FeatureVector> distanceMeasure) throws IOException {
		
		if (startingInstance > instancesStop) {
			throw new IllegalArgumentException("the last id of the instances to be parsed (" + instancesStop + ") must be at least the starting index (" + startingInstance + ")");
		}
		
	    BufferedReader reader = new BufferedReader ( new FileReader (arffFile));
	    
	    String line, prevObjectID = "ART_ID";
	    
	    boolean data = false;
	    boolean artificialIDs = ARFF_FEATURE_OFFSET == 0;
	    boolean skipInstance = false;
	    
	    int numInstances = 0;
	    
	    FeatureVector featureVector;
	    
	    SequDB<FeatureVector> seq = new SequDB<FeatureVector>(distanceMeasure);
	    
	    while ((line = reader.readLine()) != null ) {
		    
	    	if (!data) {
	    		
	    		if (line.startsWith("@data") || line.startsWith("@Data") || line.startsWith("@DATA") ) {
	    			data = true;
	    		}
	    		
	    		continue;
	    	}
	    	
	    	if (line.equals("")) {
	    		continue;
	    	}
	    	
	    	numInstances++;
	    	if (startingInstance > numInstances) {
	    		continue;
	    	}
	    	
	    	String [] entry = line.split(ARFF_FEATURE_SEP);
	    	
	    	int classIDPos = entry.length - 1;
	    	
	    	if (CLASS_POSITION >= 0) {
	    		classIDPos = CLASS_POSITION;
	    	}
	    	
	    	if (FILTER_4) {
	    		// skip instances of class 4
	    		if (entry[classIDPos].equals("4")) {
	        		numInstances--;
	        		continue;
	        	}
	    	}
	    	
	    	if (VERBOSE && (numInstances % 1000 == 0)) {
	    		System.out.println("inst " + numInstances);
	    	}
	    	
	    	if (ARFF_FEATURE_OFFSET > 0 && prevObjectID.equals(entry[0]) && !artificialIDs) {
	    		// old object
	    		continue;
	    	}
	    	
	    	double [] values = new double[numFeatures];
	    	
	    	for (int i=ARFF_FEATURE_OFFSET; i<entry.length && i<numFeatures + ARFF_FEATURE_OFFSET; i++) {
	    		try {
	    			values[i-ARFF_FEATURE_OFFSET] = Double.parseDouble(entry[i]);
	    		}
	    		catch (NumberFormatException e) {
	    			if (!entry[i].equals("?")) {
	    				throw e;
	    			}
	    			
	    			if (KEEP_NANS) {
	    				values[i-ARFF_FEATURE_OFFSET] = Double.NaN;
	    			}
	    			else {
	    				skipInstance = true;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	if (skipInstance) {
	    		skipInstance = false;
	    		continue;
	    	}
	    	
	    	// create new object id
	    	if (ARFF_FEATURE_OFFSET > 0)
	    		prevObjectID = entry[0];
	    	
	    	featureVector = new FeatureVector(artificialIDs? prevObjectID + numInstances:prevObjectID, values, NO_CLASS_LABEL? 0:(entry[classIDPos].equals("?")? 0:Integer.parseInt(entry[classIDPos])));
	    	seq.insert(featureVector);
	    	
	    	if (numInstances == instancesStop)
	    		break;
	    }
	   
	    reader.close();
	    
	    if (VERBOSE) {
	    	System.out.println("SIZE " + seq.getCount());
	    }
	    
	    return seq;
    }
	
	/** Loads a sequential database of MultiInstance objects containing instances represented by feature vectors from a specified ARFF file.
	 * The lines are assumed to be of the form:
	 * [objectID] [attribute1] ... [attributeN]
	 * where attributeI is a numeric attribute, e.g. an entry 
	 * <pre>
	 * 1 10 5 3 4 5
	 * </pre>
	 * would be translated to an object with ID 1 and feature vector (5, 3, 4, 5)
	 * All feature vectors are assumed to using the same MIDistanceMeasure specified. 
	 * Multiple instances must be consecutive in the arffFile! otherwise the behavior 
	 * of this method is undefined.
	 * 
	 * @param arffFile the arffFile to load
	 * @param instancesStop number of instances (instances with this ID will be added as well)
	 * @param numFeatures number of features for the feature vector
	 * @param distanceMeasure MIDistance measure for the instances
	 * @return database containing loaded instances
	 * @throws IOException 
	 */
	public static SequDB<MultiInstanceObject<FeatureVector>> loadMISeqDB(String arffFile, int instancesStop, int numFeatures, MIDistanceMeasure<MultiInstanceObject<FeatureVector>> distanceMeasure) throws IOException {
		
		if (startingInstance > instancesStop) {
			throw new IllegalArgumentException("the last id of the instances to be parsed (" + instancesStop + ") must be at least the starting index (" + startingInstance + ")");
		}
		
	    BufferedReader reader = new BufferedReader ( new FileReader (arffFile));
	    
	    String line, prevObjectID = "ART_ID";
	    
	    boolean data = false;
	    boolean artificialIDs = ARFF_FEATURE_OFFSET == 0;
	    boolean skipInstance = false;
	    
	    int numInstances = 0, instCount = 0;
	    
	    FeatureVector featureVector;
	    
	    SequDB<MultiInstanceObject<FeatureVector>> seq = new SequDB<MultiInstanceObject<FeatureVector>>(distanceMeasure);
	    List<FeatureVector> instances = new Vector<FeatureVector>();

	    while ((line = reader.readLine()) != null ) {
		    
	    	if (!data) {
	    		
	    		if (line.startsWith("@data") || line.startsWith("@Data") || line.startsWith("@DATA") ) {
	    			data = true;
	    		}
	    		
	    		continue;
	    	}
	    	
	    	if (line.equals("")) {
	    		continue;
	    	}
	    	
	    	numInstances++;
	    	
	    	String [] entry = line.split(ARFF_FEATURE_SEP);
	    	
	    	int classIDPos = entry.length - 1;
	    	
	    	if (CLASS_POSITION >= 0) {
	    		classIDPos = CLASS_POSITION;
	    	}
	    	
	    	if (FILTER_4) {
	    		// skip instances of class 4
	    		if (entry[classIDPos].equals("4")) {
	        		numInstances--;
	        		continue;
	        	}
	    	}
	    	
	    	if (startingInstance > numInstances) {
	    		continue;
	    	}
	    	
	    	if (VERBOSE && (numInstances % 1000 == 0)) {
	    		System.out.println("inst " + numInstances);
	    	}
	    	
	    	double [] values = new double[numFeatures];
	    	
	    	for (int i=ARFF_FEATURE_OFFSET; i<entry.length && i<numFeatures + ARFF_FEATURE_OFFSET; i++) {
	    		try {
	    			values[i-ARFF_FEATURE_OFFSET] = Double.parseDouble(entry[i]);
	    		}
	    		catch (NumberFormatException e) {
	    			if (!entry[i].equals("?")) {
	    				throw e;
	    			}
	    			
	    			if (KEEP_NANS) {
	    				values[i-ARFF_FEATURE_OFFSET] = Double.NaN;
	    			}
	    			else {
	    				skipInstance = true;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	if (skipInstance) {
	    		skipInstance = false;
	    		continue;
	    	}
	    	
	    	if (ARFF_FEATURE_OFFSET > 0 && !prevObjectID.equals(entry[0])) {
	    		// old object is finished
	    		if (!artificialIDs && numInstances != startingInstance) {	    		
		    		MultiInstanceObject<FeatureVector> mio = new MultiInstanceObject<FeatureVector>(instances, prevObjectID);
					seq.insert(mio);
					
					instances = new Vector<FeatureVector>();
			    }
		    	prevObjectID = entry[0];
		    	instCount = 0;
	    	}
	    	
	    	//create instance object
	    	featureVector = new FeatureVector(prevObjectID + "-" + (instCount++), values, NO_CLASS_LABEL? 0:(entry[classIDPos].equals("?")? 0:Integer.parseInt(entry[classIDPos])));
	    	instances.add(featureVector);
	    	
	    	if (numInstances == instancesStop)
	    		break;
	    }
	   
	    reader.close();
	    
	    // create last multi instance object
	    MultiInstanceObject<FeatureVector> mio = new MultiInstanceObject<FeatureVector>(instances, prevObjectID);
	    seq.insert(mio);
		
	    if (VERBOSE) {
	    	System.out.println("SIZE " + seq.getCount());
	    }
	
	    
	    return seq;
	}
	
public static SequDB<MultiInstanceObject<PropertyFeatureVector>> loadMISeqDB(String arffFile, int instancesStop, int numFeatures, MIDistanceMeasure<MultiInstanceObject<PropertyFeatureVector>> distanceMeasure, String propertyMappingFile) throws IOException {
		
		if (startingInstance > instancesStop) {
			throw new IllegalArgumentException("the last id of the instances to be parsed (" + instancesStop + ") must be at least the starting index (" + startingInstance + ")");
		}
		
	    BufferedReader reader;
	    
	    String line, prevObjectID = "ART_ID";
	    
	    boolean data = false;
	    boolean artificialIDs = ARFF_FEATURE_OFFSET == 0;
	    boolean skipInstance = false;
	    
	    int numInstances = 0, instCount = 0;
	    
	    PropertyFeatureVector featureVector;
	    
	    SequDB<MultiInstanceObject<PropertyFeatureVector>> seq = new SequDB<MultiInstanceObject<PropertyFeatureVector>>(distanceMeasure);
	    List<PropertyFeatureVector> instances = new Vector<PropertyFeatureVector>();
	    
	    Map<String,Set<Integer>> properties;
	    Set<Integer> propSet = null;
	    
	    if (propertyMappingFile.endsWith(".arff") || propertyMappingFile.endsWith(".ARFF")) {
	    	properties = AttributeParser.parseProperties(propertyMappingFile, AttributeParser.ARFF);
	    }
	    else {
	    	properties = AttributeParser.parseProperties(propertyMappingFile, AttributeParser.CSV);
	    }

	    
	    reader = new BufferedReader ( new FileReader (arffFile));

	    while ((line = reader.readLine()) != null ) {
		    
	    	if (!data) {
	    		
	    		if (line.startsWith("@data") || line.startsWith("@Data") || line.startsWith("@DATA") ) {
	    			data = true;
	    		}
	    		
	    		continue;
	    	}
	    	
	    	if (line.equals("")) {
	    		continue;
	    	}
	    	
	    	numInstances++;
	    	
	    	String [] entry = line.split(ARFF_FEATURE_SEP);
	    	
	    	int classIDPos = entry.length - 1;
	    	
	    	if (CLASS_POSITION >= 0) {
	    		classIDPos = CLASS_POSITION;
	    	}
	    	
	    	if (FILTER_4) {
	    		// skip instances of class 4
	    		if (entry[classIDPos].equals("4")) {
	        		numInstances--;
	        		continue;
	        	}
	    	}
	    	
	    	if (startingInstance > numInstances) {
	    		continue;
	    	}
	    	
	    	if (VERBOSE && (numInstances % 1000 == 0)) {
	    		System.out.println("inst " + numInstances);
	    	}
	    	
	    	double [] values = new double[numFeatures];
	    	
	    	for (int i=ARFF_FEATURE_OFFSET; i<entry.length && i<numFeatures + ARFF_FEATURE_OFFSET; i++) {
	    		try {
	    			values[i-ARFF_FEATURE_OFFSET] = Double.parseDouble(entry[i]);
	    		}
	    		catch (NumberFormatException e) {
	    			if (!entry[i].equals("?")) {
	    				throw e;
	    			}
	    			
	    			if (KEEP_NANS) {
	    				values[i-ARFF_FEATURE_OFFSET] = Double.NaN;
	    			}
	    			else {
	    				skipInstance = true;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	if (skipInstance) {
	    		skipInstance = false;
	    		continue;
	    	}
	    	
	    	if (ARFF_FEATURE_OFFSET > 0 && !prevObjectID.equals(entry[0])) {
	    		// new object
	    		if (!artificialIDs && numInstances != startingInstance) {	    		
		    		MultiInstanceObject<PropertyFeatureVector> mio = new MultiInstanceObject<PropertyFeatureVector>(instances, prevObjectID);
					seq.insert(mio);
					
					instances = new Vector<PropertyFeatureVector>();
					
			    }

	    		propSet = properties.get(entry[0]);
	    		if (propSet == null) {
	    			String [] pathDissolved = entry[0].split("/");
	    			propSet = properties.get(pathDissolved[pathDissolved.length-1]);
	    		}

	    		if (propSet == null)
	    			throw new IllegalArgumentException("Property file '" + propertyMappingFile + "' does not contain any property entry for '" + entry[0] + "'");
        			
		    	prevObjectID = entry[0];
		    	instCount = 0;
	    	}
	    	
	    	//create instance object
	    	featureVector = new PropertyFeatureVector(prevObjectID + "-" + (instCount++), values, NO_CLASS_LABEL? 0:(entry[classIDPos].equals("?")? 0:Integer.parseInt(entry[classIDPos])), propSet);
	    	instances.add(featureVector);
	    	
	    	if (numInstances == instancesStop)
	    		break;
	    }
	   
	    reader.close();
	    
	    // create last multi instance object
	    MultiInstanceObject<PropertyFeatureVector> mio = new MultiInstanceObject<PropertyFeatureVector>(instances, prevObjectID);
	    seq.insert(mio);
		
	    return seq;
	}

	/** Helper function for retrieving a database of MultiInstanceObject distributed over multiple files containing each one instance.
	 * 
	 * Assumption: each directory in arffFileBasicDir contains a single object of the database
	 * 
	 * @param arffFileBasicDir basic directory containing the directory structure for the object
	 * @param instancesStop the maximal number of instances to be loaded
	 * @param numFeatures number of features for the feature vector
	 * @param distanceMeasure distance measure for the instances
	 * @return database containing loaded instances
	 */
	public static SequDB<MultiInstanceObject<FeatureVector>> loadMISeqDBFromMultipleFiles(String arffFileBasicDir, String arffFile, int instancesStop, int numFeatures, MIDistanceMeasure<MultiInstanceObject<FeatureVector>> distanceMeasure) throws IOException {
		
		if (startingInstance > instancesStop) {
			throw new IllegalArgumentException("the last id of the instances to be parsed (" + instancesStop + ") must be at least the starting index (" + startingInstance + ")");
		}
		
		SequDB<MultiInstanceObject<FeatureVector>> seq = new SequDB<MultiInstanceObject<FeatureVector>>(distanceMeasure);
		BufferedReader reader;
		
		File dir = new File(arffFileBasicDir);
		
		if (!dir.exists()) {
			throw new IllegalArgumentException("directory '" + arffFileBasicDir + "' does not exist");
		}
		
		File [] files = dir.listFiles();
		Arrays.sort(files, new FilenameComparator());
		
		for (int fileI=0; fileI<files.length; fileI++) {
		
		    reader = new BufferedReader ( new FileReader (files[fileI].getAbsolutePath()+"/"+arffFile));
		    
		    String line, prevObjectID = files[fileI].getName();
		    
		    boolean data = false;
		    boolean skipInstance = false;
		    
		    int numInstances = 0, instCount = 0;
		    
		    FeatureVector featureVector;
		    List<FeatureVector> instances = new Vector<FeatureVector>();

		    while ((line = reader.readLine()) != null ) {
		    	
		    	if (!data) {
		    		
		    		if (line.startsWith("@data") || line.startsWith("@Data") || line.startsWith("@DATA") ) {
		    			data = true;
		    		}
		    		
		    		continue;
		    	}
		    	
		    	if (line.equals("")) {
		    		continue;
		    	}
		    	
		    	numInstances++;
		    	
		    	String [] entry = line.split(ARFF_FEATURE_SEP);
		    	
		    	int classIDPos = entry.length - 1;
		    	
		    	if (CLASS_POSITION >= 0) {
		    		classIDPos = CLASS_POSITION;
		    	}
		    	
		    	if (FILTER_4) {
		    		// skip instances of class 4
		    		if (entry[classIDPos].equals("4")) {
		        		numInstances--;
		        		continue;
		        	}
		    	}
		    	
		    	if (startingInstance > numInstances) {
		    		continue;
		    	}
		    	
		    	if (VERBOSE && (numInstances % 1000 == 0)) {
		    		System.out.println("inst " + numInstances);
		    	}
		    	
		    	double [] values = new double[numFeatures];
		    	
		    	for (int i=ARFF_FEATURE_OFFSET; i<entry.length && i<numFeatures + ARFF_FEATURE_OFFSET; i++) {
		    		try {
		    			values[i-ARFF_FEATURE_OFFSET] = Double.parseDouble(entry[i]);
		    		}
		    		catch (NumberFormatException e) {
		    			if (!entry[i].equals("?")) {
		    				throw e;
		    			}
		    			
		    			if (KEEP_NANS) {
		    				values[i-ARFF_FEATURE_OFFSET] = Double.NaN;
		    			}
		    			else {
		    				skipInstance = true;
		    				break;
		    			}
		    		}
		    	}
		    	
		    	if (skipInstance) {
		    		skipInstance = false;
		    		continue;
		    	}

		    	//create instance object
		    	featureVector = new FeatureVector(prevObjectID + "-" + (instCount++), values, NO_CLASS_LABEL? 0:(entry[classIDPos].equals("?")? 0:Integer.parseInt(entry[classIDPos])));
		    	instances.add(featureVector);
		    	
		    	if (numInstances == instancesStop)
		    		break;
		    }
		    
		    // create multi instance object
		    MultiInstanceObject<FeatureVector> mio = new MultiInstanceObject<FeatureVector>(instances, prevObjectID);
		    seq.insert(mio);
		    instances = new Vector<FeatureVector>();
		   
		    reader.close();
		}
			
	    if (VERBOSE) {
	    	System.out.println("SIZE " + seq.getCount());
	    }
	
	    
	    return seq;
	}

	public static void main(String [] args) throws IOException {
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Caltech_Benchmark/Arff/caltech_5_of_each_class.arff";
		
		MIDistanceMeasure<MultiInstanceObject<FeatureVector>> distanceMeasure = new SMD<FeatureVector>(new SqEuclidianDistance());
		
		
		Database<MultiInstanceObject<FeatureVector>> db = MIArffReader.loadMISeqDB(filename, Integer.MAX_VALUE, 128, distanceMeasure);
		System.out.println("DB of size " + db.getCount() + " # classes: " + db.getNumClasses());
		
		db = MIArffReader.loadMISeqDB(filename, 12300, 128, distanceMeasure);
		System.out.println("DB of size " + db.getCount() + " # classes: " + db.getNumClasses());
		
		db = MIArffReader.loadMISeqDB(filename, 51450, 128, distanceMeasure);
		System.out.println("DB of size " + db.getCount() + " # classes: " + db.getNumClasses());
		
		startingInstance = 51451;
		db = MIArffReader.loadMISeqDB(filename, 115278, 128, distanceMeasure);
		System.out.println("DB of size " + db.getCount() + " # classes: " + db.getNumClasses());
		startingInstance = 1;
		
		filename = "P:/nfs/infdbs/WissProj/Theseus/Data/musk1_mi.arff";
		MMDTests.ARFF_FEATURE_OFFSET = 1;
		MMDTests.ARFF_FEATURE_SEP = ",";
		
		db = MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE, 166, distanceMeasure);
		System.out.println("DB of size " + db.getCount() + " # classes: " + db.getNumClasses());
		
		String propertyMappingFile = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/Conf_Images/8ClassesWithProperties.txt";
		filename = "P:/nfs/infdbs/WissProj/Theseus/Data/eigeneDaten/conf_sift_8c.arff";
		Database<MultiInstanceObject<PropertyFeatureVector>> propertyDb = MIArffReader.loadMISeqDB(filename, Integer.MAX_VALUE, 128, new SMD<PropertyFeatureVector>(new EuclidianDistanceWithPropertyFilter()), propertyMappingFile);
		System.out.println("DB of size " + propertyDb.getCount() + " # classes: " + propertyDb.getNumClasses());
		
		propertyMappingFile = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/Reduced3.Text.arff";
		filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/colormoment_hsv.arff";
		ARFF_FEATURE_OFFSET = 1;
		propertyDb = MIArffReader.loadMISeqDB(filename, Integer.MAX_VALUE, 12, new SMD<PropertyFeatureVector>(new EuclidianDistanceWithPropertyFilter()), propertyMappingFile);
		System.out.println("DB of size " + propertyDb.getCount() + " # classes: " + propertyDb.getNumClasses());
	}
}
