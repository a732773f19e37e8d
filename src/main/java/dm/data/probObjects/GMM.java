package dm.data.probObjects;

import dm.data.DataObject;

import java.io.Serializable;
import java.util.List;

/**
	The GMM class is supposed to be able to save a GMM as a set of gaussian mixtures.
	@see MultiInstanceObject
*/
public class GMM implements DataObject, Serializable{
	private List<ProbabilisticObject> gaussians; 
	private String primaryKey;
	private int classID;
	private static final long serialVersionUID = 1L;

	public GMM(String name, List<ProbabilisticObject> gaussians, int classID){
		this.gaussians = gaussians;
		this.primaryKey = name;
		this.classID = classID;
	}
	
	public List<ProbabilisticObject> getGaussians(){
		return this.gaussians;
	}
	
	@Override
	public boolean equal(DataObject d) {
		return false;
	}

	@Override
	public int getClassNr() {
		return this.classID;
		
	}

	@Override
	public String getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public double getWeight() {
		return 0;
	}

	@Override
	public void setPrimaryKey(String newId) {
		this.primaryKey = newId;
	}

	@Override
	public void setWeight(double w) {
		
	}
}
