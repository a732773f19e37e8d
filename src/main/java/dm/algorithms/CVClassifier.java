package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Set;

public interface CVClassifier<T extends DataObject> extends Classifier<T>{
	/**
	 * Classifies an Object using a CountVector
	 * @param object the object to classify
	 * @param set a CountVector representation of the NominalValues of an Object
	 * @return the number of the class the object was assigned to
	 */
	public int classify(T object, Set<String> set);
	
	/**
	 * Returns the distribution of the probabilities for classifying an Object into a class using a CountVector
	 * @param object the object to classify
	 * @param set a CountVector representation of the NominalValues of an Object
	 * @return the probability-distribution of the classifying
	 */
	public double[] getDistribution(T object, Set<String> set);
	
	public double getCertainty();
	
	public void setDistanceMeasure(DistanceMeasure<T> measure);
}
