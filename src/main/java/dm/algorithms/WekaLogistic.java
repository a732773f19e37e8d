/*
 * Wraps Weka's multinomial Logistic regression as a classifier over either text documents or
 * fixed-length feature vectors. Training takes one database per class, and the array position
 * serves as the class label; each object becomes a Weka Instance whose last attribute is the
 * class, and the built Instances set is kept as the dataset that later query instances attach to.
 * Queries build an Instance the same way with a placeholder label and ask the trained model for a
 * class probability distribution. saveClassifier and the file constructor write and read the same
 * five fields in the same order, so both must change together.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;
import dm.data.text.FeatureSelector;
import dm.data.texttype.TextDoc;
import dm.util.MathUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;

import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class WekaLogistic implements Classifier {
	private Logistic function;
	private Instances instances;
	private FeatureSelector fs;
	private int classCount;
	private FastVector header;

	/**
	 * Builds one numeric attribute per feature-selector word in iteration order, and fs.update
	 * records each word's column so generateInstancefromTextDoc can place counts; the nominal
	 * class attribute comes last. Example: words [a, b] with cl=3 gives attributes a, b,
	 * class{"0","1","2"}.
	 */
	private FastVector getAttributeInfo(int cl){
		FastVector result = new FastVector(fs.getWordNumber());
		Iterator wIter = fs.getWords().iterator();
		int counter = 0;
		while ( wIter.hasNext() ) {
			String w = (String) wIter.next();
			Attribute attr = new Attribute(w);
			result.addElement(attr);
			fs.update(w,counter++);		
		}
		FastVector classValues = new FastVector();
		for ( int cc = 0; cc < cl; ++cc ) {
   			classValues.addElement(new Integer(cc).toString());
		}
		Attribute classAttribute = new Attribute("class",classValues);
		result.addElement(classAttribute);
		return result;	
	}
	/**
	 * Same layout for plain vectors, with attributes named Attribute0 up to Attribute(dim-1)
	 * before the class attribute.
	 */
	private FastVector getAttributeInfo(int cl, int dim){
		FastVector result = new FastVector(dim);
		for ( int d = 0; d < dim; ++d ) {
			String w = "Attribute"+d;
			Attribute attr = new Attribute(w);
			result.addElement(attr);
		}
		FastVector classValues = new FastVector();
		for ( int cc = 0; cc < cl; ++cc ) {
   			classValues.addElement(new Integer(cc).toString());
		}
		Attribute classAttribute = new Attribute("class",classValues);
		result.addElement(classAttribute);
		return result;	
	}

	private Instance generateInstancefromTextDoc(TextDoc doc,Instances instances,int cl){
		int numAttrs = instances.numAttributes();
		double[] values = new double[numAttrs];
		Iterator wIter = doc.getWords().entrySet().iterator();
		while ( wIter.hasNext() ) {
			Map.Entry e = (Map.Entry )wIter.next();
			String word = (String )e.getKey();
			Double wordCount = (Double)e.getValue();
			Integer index = fs.getIndex(word);

			// words unknown to the feature selector are skipped
			if (index != null) {
				values[index.intValue()] = wordCount.doubleValue();
			}
		}

		// Every instance gets weight 1.0, so all training objects count equally.
		Instance instance = new Instance(1.0,values); 

		instance.setDataset(instances);
		// The class value is set by its string label, which needs the dataset's nominal class
		// attribute, so setDataset must come first.
		instance.setValue(instances.numAttributes()-1,new Integer(cl).toString());

		return instance;
	}

	private Instance generateInstancefromEuc(FeatureVector vector,Instances instances,int cl){
		int numAttrs = instances.numAttributes();
		double[] values = new double[numAttrs];
		// Copies the vector into the leading columns; the vector is expected to have at most dim
		// entries so the class column at numAttrs-1 stays for the label.
		for ( int d = 0; d < vector.values.length; ++d ) {
			values[d] = vector.values[d];
		}

		Instance instance = new Instance(1.0,values); 

		instance.setDataset(instances);
		instance.setValue(instances.numAttributes()-1,new Integer(cl).toString());

		return instance;
	}

	public WekaLogistic(Database[] db,FeatureSelector fs,int exponent){
		this.fs = fs;
		int wpCount = 0;

		// The class label of each object is the index of its database in the array, so db[0] is
		// class "0".
		classCount =  db.length;

		header = getAttributeInfo(db.length);	
		
		// The total count is only the initial capacity of the Instances set.
		int sum = 0;
		for ( int cl = 0; cl < db.length; ++cl ) {
			sum += db[cl].getCount();
		}
		this.instances = new Instances("Dataset",header,sum);
		for ( int cl = 0; cl < db.length; ++cl ) {
			Iterator sIter = db[cl].objectIterator();
			while (  sIter.hasNext() ) {
				TextDoc td = (TextDoc)sIter.next();
				instances.add(generateInstancefromTextDoc(td,instances,cl));
			}
		}

		// The class index must be set before buildClassifier so Weka knows which attribute is the
		// target.
		instances.setClassIndex(instances.numAttributes()-1);

		function = new Logistic();

		try {
		    function.buildClassifier(instances);
		}
		catch (Exception e) {
		    e.printStackTrace();
		    throw new IllegalStateException("Logistic training failed", e);
		}
	}
	public WekaLogistic(String fileName){
		try {
			fileName+=".clf";
			FileInputStream   file = new FileInputStream(fileName);
			ObjectInputStream in   = new ObjectInputStream(file);

			// Reads fields in exactly the order saveClassifier writes them; any failure here ends
			// the process.
			classCount = (int)in.readInt();
			fs = (FeatureSelector)in.readObject();
			instances = (Instances)in.readObject();
			function = (Logistic)in.readObject();
			header = (FastVector) in.readObject();

			in.close();
			file.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	public WekaLogistic(Database[] db,int dim){

		classCount =  db.length;

		header = getAttributeInfo(db.length,dim);	
		
		int sum = 0;
		for ( int cl = 0; cl < db.length; ++cl ) {
			sum += db[cl].getCount();
		}
		this.instances = new Instances("Dataset",header,sum);
		for ( int cl = 0; cl < db.length; ++cl ) {
			Iterator sIter = db[cl].objectIterator();
			while (  sIter.hasNext() ) {
				FeatureVector td = (FeatureVector)sIter.next();
				instances.add(generateInstancefromEuc(td,instances,cl));
			}
		}

		instances.setClassIndex(instances.numAttributes()-1);

		function = new Logistic();

		try {
		    function.buildClassifier(instances);
		}
		catch (Exception e) {
		    e.printStackTrace();
		    throw new IllegalStateException("Logistic training failed", e);
		}
	}
	public double[] getDistribution(FeatureVector meta){
		// Label 0 only fills the class column; the model's prediction does not depend on it.
		Instance inst = generateInstancefromEuc(meta,instances,0);

		try {
			return function.distributionForInstance(inst);
		}
		catch (Exception e) {
			e.printStackTrace();
			// On failure an all-zero distribution of length classCount is returned instead of
			// throwing.
			return new double[classCount];
		}
	}	
	public double[] getDistribution(TextDoc meta){
		Instance inst = generateInstancefromTextDoc(meta,instances,0);

		try {
			return function.distributionForInstance(inst);
		}
		catch (Exception e) {
			e.printStackTrace();
			return new double[classCount];
		}
	}	
	public FeatureSelector getFeatureSelector(){
		return fs;
	}
   public int classify(DataObject o) {
	    return MathUtil.argmax( getDistribution( o));
   }
   /**
    * Tries the TextDoc path first; a failed cast or any other exception falls through to the
    * FeatureVector path, and if that fails too an all-zero distribution is returned.
    */
   public double[] getDistribution(DataObject o){
		try {
			return getDistribution((TextDoc)o);
		}
		catch(Exception e){
			try{ 
				return getDistribution((FeatureVector)o);
			}
			catch(Exception e1){
				e1.printStackTrace();
				return new double[classCount];
			}
		}
   }
   public int getClassNumber(){
	   return classCount;
   }
    public void saveClassifier(String fileName) {
        try {
        	System.out.println("Saving "+fileName+".clf");
       		FileOutputStream    file = new FileOutputStream(fileName+".clf");
       		ObjectOutputStream  out  = new ObjectOutputStream(file);

	        // Write order must match the reading order in the file constructor.
	        out.writeInt(classCount);
	        out.writeObject(fs);
	        out.writeObject(instances);
	        out.writeObject(function);
	        out.writeObject(header);

	     	out.flush();
	     	out.close();
	     	file.flush();
	     	file.close();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
    
    }
}
