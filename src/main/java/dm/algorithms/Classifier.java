package dm.algorithms;

import dm.data.DataObject;

/**
 * 
 * This interface should be implemented by every Classifying Algorithm!
 *
 */
public interface Classifier<T extends DataObject> {
	
	/**
	 * Returns the distribution of the probabilities for classifying an Object into a class 
	 * @param obj the Object of the original Database (not the classified!)
	 * @return the probability-distribution of the classifying
	 */
	public double[] getDistribution(T obj);
	
	/**
	 * Classifies an Object
	 * @param obj the Object of the original Database (not the classified!)
	 * @return the number of the class the object was assigned to
	 */
	public int classify(T obj);
	
	/**
	 * Saves a Classifier to an HD-location
	 * @param filename the filename of the Classifier
	 */
	public void saveClassifier(String filename);
}
