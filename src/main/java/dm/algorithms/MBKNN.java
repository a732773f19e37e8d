package dm.algorithms;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.util.MathUtil;
import dm.util.PriorityQueue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 *	Classifies an object by the distance weighted votes of the k objects which are nearest to the object.
 */
public class MBKNN implements Classifier{
	public Database[] data;	//a set of 'number of classes' Databases with objects
	public int k;				//k of knnQuery at a Database
	/*
	 * Creates an unitialized MBKNN.
	 */
	public MBKNN(int k){
		this.k = k;
	}
	/**
	 * Creates a MBKNN with the given model stored in a file.
	 * @param filename
	 */
	public MBKNN(String filename){		
		try{
			filename+=".clf";
			System.out.println("Read "+filename);
			FileInputStream file = new FileInputStream(filename);
			ObjectInputStream in = new ObjectInputStream(file);		
			k = in.readInt();
			int classNum = in.readInt();
			data = new Database[classNum];
			for (int c=0;c<classNum;c++)
				data[c]=(Database)in.readObject();			
			in.close();
			file.close();
		}catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Builds the model with the given ModelMaker.
	 */
	public void train(Database[] trainData, ModelMaker mm, double percentage) {
		data = mm.make(trainData, percentage);
		
		double min=Double.MAX_VALUE, sum=0;
		for (int i=0;i<data.length;i++){
			min=Math.min(min, data[i].getCount());
			sum+=1.0;
		}
	}	
	/* (non-Javadoc)
	 * @see Classifier#classify(dm.data.DataObject)
	 */
	public int classify(DataObject featureVector){
		 return MathUtil.argmax(getDistribution(featureVector));  
	}
	/**
	 * Returns the probabilities for the classes normed according to the distances
	 * to the nearest objects to each class.
	 * A class label is included, if its distance is smaller or equal to the k-quantil.
	 * The k-quantil is calculated over all selected objects and labels at the database.
	 * A distance of 0 is set to 10^(-5).
	 * @param d
	 * @return
	 */
	public double[] confidence(DataObject d){		
		double[] erg = new double[data.length];
		
		int sum = 0;
		for (int c=0;c<data.length;c++)
			sum += data[c].getCount();	
// 		all selected objects, used for finding knnDist
		PriorityQueue pq1 = new PriorityQueue(true, sum);
		// all selected objects which are in the knnDist of sample d, used for confidences
		PriorityQueue pq2 = new PriorityQueue(false,k);
		
		for (int c=0;c<data.length;c++){
			List l = data[c].savekNNQuery(d,k);
			Iterator i = l.iterator();
			while (i.hasNext()){
				DataObject o = (DataObject) i.next();
				double dist = data[c].getDistanceMeasure().distance(o,d);
				pq1.add(dist,new Integer(c));
				if (pq2.size()<k)
					pq2.add(dist, new Integer(c));
				else if (pq2.firstPriority()> dist){
					pq2.removeFirst();
					
					pq2.add(dist,new Integer(c)); 
				}
			}			
		}
		Double knnDist = new Double(pq2.firstPriority());
		while (!pq1.isEmpty()&& (knnDist.equals(new Double(pq1.firstPriority())) || pq1.firstPriority()< pq2.firstPriority()) ){
			double d1 = pq1.firstPriority();
			if (d1==0)
				d1=0.00001;
			int i = ((Integer) pq1.removeFirst()).intValue();	
			erg[i]+= 1/(d1*d1);
		}
		MathUtil.normalize(erg);	
		return erg;
		
	}
	/* (non-Javadoc)
	 * @see Classifier#getDistribution(dm.data.DataObject)
	 */
	public double[] getDistribution(DataObject d){
		return confidence(d);		
	}
	/**
	 * Saves a model to a file.
	 * @param filename
	 */
	public void saveClassifier(String filename) {
		try {
			System.out.println("Saving "+filename+".clf");
			FileOutputStream file = new FileOutputStream(filename+".clf");			
			ObjectOutputStream out = new ObjectOutputStream(file);
			out.writeInt(k);
			out.writeInt(data.length);
			for (int c=0;c<data.length;c++)
				out.writeObject(data[c]);
			
			
			out.flush();
			out.close();
			file.flush();			
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		

	}

}
