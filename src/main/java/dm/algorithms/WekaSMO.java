/*
 * Wraps a Weka SMO support vector machine as a classifier for either text documents or
 * fixed-length feature vectors. A training constructor builds a Weka header with one numeric
 * attribute per feature plus a nominal class attribute valued "0", "1", and so on. It turns every
 * object of each input database into an Instance labelled with that database's index, then trains
 * the SMO. Prediction converts a query the same way against the stored training Instances and
 * returns Weka's class distribution, and classify takes its argmax. The model state can be saved
 * to a ".clf" file and read back in the same field order.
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

import weka.classifiers.functions.SMO;
import weka.classifiers.functions.supportVector.RBFKernel;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class WekaSMO implements Classifier{
	
	
	private SMO SVM;
	private Instances instances;
	private FeatureSelector fs;
	private int classCount;
	private FastVector header;
	
	/**
	 * Columns follow the iteration order of fs.getWords(), and fs.update stores each word's column
	 * so later getIndex lookups hit the same attribute. This must run before any text instance is
	 * built.
	 */
	private FastVector getAttributeInfo(int cl){
		FastVector result =new FastVector(fs.getWordNumber());
		Iterator wIter=fs.getWords().iterator();
		Attribute attr;
		String w;
		int counter=0;
		while (wIter.hasNext()){
			w=(String)wIter.next();
			attr=new Attribute(w);
			result.addElement(attr);
			fs.update(w,counter++);
		}
		FastVector cv =new FastVector();
		for (int cc=0;cc<cl;cc++)
			cv.addElement(new Integer(cc).toString());
		Attribute cA= new Attribute("class", cv);
		result.addElement(cA);
		return result;
	}		
	/**
	 * Names the vector attributes "Attribute0" to "Attribute(dim-1)". Only their count and order
	 * matter, because values are copied by position.
	 */
	private FastVector getAttributeInfo(int cl,int dim){
		FastVector result =new FastVector(dim);
		Attribute attr;
		String w;
		for (int d=0;d<dim;d++){
			w="Attribute";
			w+=d;
			attr=new Attribute(w);
			result.addElement(attr);
		}
		FastVector cv =new FastVector();
		for (int cc=0;cc<cl;cc++)
			cv.addElement(new Integer(cc).toString());
		Attribute cA= new Attribute("class", cv);
		result.addElement(cA);
		return result;
	}	
	/**
	 * Words with no index in fs are skipped and stay 0. For example, counts {a=2.0} with "a" at
	 * column 3 give values[3]=2.0. The class is set by its string label, so cl must be below the
	 * number of class values.
	 */
	private Instance generateInstancefromTextDoc(TextDoc pm,Instances instances,int cl){
		int numA=instances.numAttributes();	     
	    double [] values =new double[numA];		     
		Iterator wIter=pm.getWords().entrySet().iterator();
		Map.Entry e;
		String word;
		Integer index;
		Double wc;
		while (wIter.hasNext()){
			e=(Map.Entry)wIter.next();
			word=(String)e.getKey();
			wc=(Double)e.getValue();
			index=fs.getIndex(word);
			if (index != null)
				values[index.intValue()]=wc.doubleValue();
		}
	    Instance instance=new Instance(1.0,values);
	    instance.setDataset(instances);
	    instance.setValue(instances.numAttributes()-1, new Integer(cl).toString()); 	
	    return instance;
	}
	/**
	 * Copies components into the leading columns. The last column is then overwritten by the class
	 * label.
	 */
	private Instance generateInstancefromEuc(FeatureVector pm,Instances instances,int cl){
		int numA=instances.numAttributes();	     
	    double [] values =new double[numA];		     
		for (int d=0; d<pm.values.length ; d++){
			values[d]=pm.values[d];
		}
	    Instance instance=new Instance(1.0,values);
	    instance.setDataset(instances);
	    instance.setValue(instances.numAttributes()-1, new Integer(cl).toString()); 	
	    return instance;
	}
	/**
	 * Each db[i] holds the training documents of class i. The summed counts only size the
	 * Instances capacity. A training failure is rethrown as IllegalStateException.
	 */
	public WekaSMO(Database[] db,FeatureSelector fs,int exponent){
		
		this.fs=fs;
		int wpCount=0,cl;	
		classCount=db.length;
		header =getAttributeInfo(db.length);
		int sum=0;
		for (cl=0;cl<db.length;cl++)
			sum+=db[cl].getCount();
		 	   
		instances = new Instances("Dataset",header,sum);
				
		for (cl=0;cl<db.length;cl++){
			Iterator sIter=db[cl].objectIterator();
		    while (sIter.hasNext()){
		    	TextDoc td=(TextDoc)sIter.next();
		    	instances.add(generateInstancefromTextDoc(td,instances,cl));
		    }
		}
		// Weka requires the class index to be set before buildClassifier.
		instances.setClassIndex(instances.numAttributes()-1);
		
		SVM=new SMO();
		SVM.setKernel(new RBFKernel());
		// Fits logistic models to the SVM outputs so distributionForInstance returns probability
		// estimates rather than 0/1 votes.
		SVM.setBuildLogisticModels(true);
		try{
			SVM.buildClassifier(instances);
		} catch (Exception e){
			e.printStackTrace();
			throw new IllegalStateException("SMO training failed", e);
		}
 	}
	/**
	 * Reads fields in exactly the order saveClassifier writes them. Any read or cast failure
	 * terminates the JVM.
	 */
	public WekaSMO(String fileName) { 
	   try{
		   fileName+=".clf";		   
	 	   FileInputStream file = new FileInputStream(fileName);
		   ObjectInputStream in=new ObjectInputStream(file);
		   classCount=in.readInt();
		   fs=(FeatureSelector)in.readObject();
		   instances=(Instances)in.readObject();
		   SVM=(SMO)in.readObject();
		   header=(FastVector)in.readObject();
		   in.close(); 
		   file.close();
		}catch (Exception e) {
		   e.printStackTrace();
		   System.exit(1);
		}
	}
	/**
	 * Vector variant that uses SMO's default kernel. Each db[i] holds class i and must contain
	 * FeatureVector objects.
	 */
	public WekaSMO(Database[] db,int exponent,int dim) {
		fs=fs;
		int wpCount=0,cl;	
		classCount=db.length; 
		header =getAttributeInfo(db.length,dim);
		int sum=0;  
		
		for (cl=0;cl<db.length;cl++)
			sum+=db[cl].getCount();  	   
		instances = new Instances("Dataset",header,sum);

		for (cl=0;cl<db.length;cl++){
			Iterator sIter=db[cl].objectIterator();
		    while (sIter.hasNext()){
		    	FeatureVector td=(FeatureVector)sIter.next();
		    	instances.add(generateInstancefromEuc(td,instances,cl));
		    }
		}
 		instances.setClassIndex(instances.numAttributes()-1);
 		SVM=new SMO();
 		try{
			SVM.buildClassifier(instances);
 		} catch (Exception e){
			e.printStackTrace();
			throw new IllegalStateException("SMO training failed", e);
		}
 	}	


	
	public double [] getDistribution(FeatureVector meta) {	
		// Class 0 is only a placeholder label. The instance is attached to the training Instances
		// so it shares their header.
		Instance inst = generateInstancefromEuc(meta,instances,0);		
		try{
			return SVM.distributionForInstance(inst);
		} catch (Exception e){
			e.printStackTrace();
			return new double[classCount];
		}
	}
	public double [] getDistribution(TextDoc meta) {
		Instance inst = generateInstancefromTextDoc(meta,instances,0);
		try{
			return SVM.distributionForInstance(inst);
		} catch (Exception e){
			e.printStackTrace();
			return new double[classCount];
		}	 
	}
	public FeatureSelector getFeatureSelector() {
		return fs;
	}
	@Override
	public int classify(DataObject o){
		return MathUtil.argmax(getDistribution(o));
	}
	@Override
	public double [] getDistribution(DataObject o){
		try{
			return getDistribution((TextDoc)o);
		}catch (Exception e){	
			try{
				return getDistribution((FeatureVector)o);
			}catch (Exception e1){
				e1.printStackTrace();
				return new double[classCount];
			}
		}	
	}
	public int getClassNumber(){
		return classCount;
	}	
	@Override
	public void saveClassifier(String fileName) { 
		try{
			System.out.println("Saving "+fileName+".clf");
			FileOutputStream file=new FileOutputStream(fileName+".clf");
			ObjectOutputStream out=new ObjectOutputStream(file);
			out.writeInt(classCount);
			out.writeObject(fs);
			out.writeObject(instances);
			out.writeObject(SVM);
			out.writeObject(header);
			out.flush();
			out.close();
			file.flush();
			file.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
