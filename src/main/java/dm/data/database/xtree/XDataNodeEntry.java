/*
 * Leaf entry wrapping a feature vector as a zero-volume box whose lower and upper bounds both
 * equal the vector's values.
 */
package dm.data.database.xtree;

import dm.data.featureVector.FeatureVector;

import java.io.Serializable;

public class XDataNodeEntry extends X_TreeNodeEntry implements Serializable{
    private FeatureVector featureVector;

	public XDataNodeEntry(FeatureVector featureVector){
        // Separate copies keep lb and ub from sharing an array with each other or with the feature
        // vector.
        double[] lb = new double[featureVector.values.length];
		double[] ub = new double[featureVector.values.length];
		System.arraycopy(featureVector.values, 0, lb, 0, featureVector.values.length);
		System.arraycopy(featureVector.values, 0, ub, 0, featureVector.values.length);
		mbr = new MinBoundingRect(lb, ub);
		this.featureVector = featureVector;
	}
	

	public FeatureVector getfeatureVector(){
		return featureVector;
	}

	/**
	 * The line holds the entry id and the vector's primary key, followed by the parent class's
	 * text.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();

		buffer.append(id + ": " +
		 "XDataNodeEntry (with featureVector, " + featureVector.getPrimaryKey()
		 + "):" + "\n");
		buffer.append(super.toString());

        	return buffer.toString();
	}

}
