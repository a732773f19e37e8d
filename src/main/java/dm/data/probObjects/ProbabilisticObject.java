package dm.data.probObjects;

import dm.data.DataObject;

import java.io.Serializable;

/**
	The ProbabilisticObject class is supposed to be able to represent (mono-modal) Gaussians inside GMMs (Gaussian Mixture Models).
	@see MultiInstanceObject
*/
public class ProbabilisticObject implements DataObject, Serializable {
	
	public double[] expectation; // expectation value of probability function
	public double[] variance; // variances of probability function
	public double weight;
	String primaryKey;
	int classID;
	
	/**
		Constructor
	*/
	public ProbabilisticObject(double[] exp, double[] var, double w){
		this.expectation=exp;
		this.variance=var;
		this.weight = w;
	}
	
	public ProbabilisticObject(double[] exp, double[] var ,double w, int classID){
		this(exp, var, w);
		this.classID = classID;
	}
	
	public ProbabilisticObject(String name, double[] exp, double[] var ,double w, int classID){
		this(exp, var, w, classID);
		this.primaryKey = name;
	}
	
	@Override
	public boolean equal(DataObject d) {
		return false;
	}

	@Override
	public int getClassNr() {
		return classID;
	}

	@Override
	public String getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public double getWeight() {
		return this.weight;
	}

	@Override
	public void setPrimaryKey(String newId) {
		this.primaryKey = newId;
	}

	@Override
	public void setWeight(double w) {
		
	}
}
