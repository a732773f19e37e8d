/*
 * Holds one SIFT-style descriptor (values plus position, scale, rotation, primary key, class
 * number and weight) and exposes it to an MBR-based index as a point. Equality depends only on the
 * descriptor values.
 */
package ir.Seldenex.xtree;

import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.util.Arrays;

public class SiftFeatureVector implements DataObject, MbrObject {
	private static final long serialVersionUID = 1L;
	
	double x;
	double y;
	double scale;
	double rotation;
	
	double vals[];
	String key;
	int classNr;
	double weight = 1;
	
	public SiftFeatureVector(String key, int classNr, double x, double y, double scale, double rotation, double vals[]){
		this.key = key;
		this.vals = vals;
		this.classNr = classNr;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.rotation = rotation;
	}
	
	@Override
	public MBR getMBR() {
		// Passing vals as both the lower and upper corner gives a box of zero extent, so the index
		// treats the descriptor as a single point.
		return new MBR(vals,vals);
	}

	@Override
	public String getPrimaryKey() {
		return key;
	}

	@Override
	public void setPrimaryKey(String key) {
		this.key = key;
	}

	@Override
	public int getClassNr() {
		return classNr;
	}

	@Override
	public boolean equal(DataObject other) {
		// Key, class number, position and weight are ignored, so two vectors with equal vals count
		// as equal.
		return other instanceof SiftFeatureVector && Arrays.equals(vals, ((SiftFeatureVector) other).vals);
	}

	@Override
	public double getWeight() {
		return weight;
	}

	@Override
	public void setWeight(double w) {
		weight = w;
	}

}
