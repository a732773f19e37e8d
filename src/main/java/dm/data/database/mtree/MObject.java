/*
 * Models a ball in an m-tree: a center vector and a radius, with an optional list of leaf feature
 * vectors and the class number, key and weight that DataObject requires. The shorter constructors
 * all chain to the four-argument one, so an object built without a key gets an empty key and class
 * number -1. The parent, lc and rc links are only read and written through their accessors here,
 * so the tree they form is built entirely by callers.
 */
package dm.data.database.mtree;

import dm.data.DataObject;
import dm.data.featureVector.FeatureVector;

import java.util.List;

/**
 * Representative objects in m-tree
 * Each node can either represent a complete cluster - in this case
 * parent is null - or a subtree object. In this case parent is a pointer to the parent cluster object
 *
 */
public class MObject<T extends FeatureVector> implements DataObject {
	/**
	 * The center and radius together define the ball; equal compares only these two fields.
	 */
	protected double[] center;
	protected double radius;
	/**
	 * Stays null unless it is passed to the four-argument parent constructor or to setLeafList.
	 */
	protected List<T> leafList = null;
	protected int classNr;
	protected String primaryKey;
	/**
	 * Starts at 0 and changes only through setWeight; no constructor sets it.
	 */
	private double weight = 0;
	
	/* these fields are only necessary for MTree construction */
	protected MObject<T> parent = null;
	/**
	 * The child links start null and are set only through setLc and setRc.
	 */
	protected MObject<T> lc = null;
	protected MObject<T> rc = null;

	public MObject(double[] center, double radius, String key, int classNr) {
		this.center = center;
		this.radius = radius;	
		this.primaryKey = key;
		this.classNr = classNr;
	}

	public MObject(double[] center, double radius) {
		// Without a key or class, the object gets the empty key and class number -1.
		this(center, radius, "", -1);
	}

	public MObject(double[] center, double radius, MObject<T> parent) {
		this(center, radius, "", -1);
		this.parent = parent;
	}

	public MObject(double[] center, double radius, MObject<T> parent, List<T> leafList) {
		this(center, radius, "", -1);
		this.parent = parent;
		this.leafList = leafList;
	}
		
	public T getCenterFeature() {
		// Wraps the center array in a new FeatureVector with an empty key and casts it to T, so
		// each call returns a fresh wrapper object.
		return (T)new FeatureVector("", this.center);
	}

	@Override
	public boolean equal(DataObject d) {
		if(d instanceof MObject<?>) {
			MObject<?> mo = (MObject<?>)d;
			if(radius != mo.radius)
				return false;
			
			if(center.length != mo.center.length)
				return false;
			
			for(int i=0; i<center.length; i++) {
				if(center[i] != mo.center[i])
					return false;
			}
			return true;
		}
		else
			return false;
	}

	@Override
	public int getClassNr() {
		return classNr;
	}

	@Override
	public String getPrimaryKey() {
		return primaryKey;
	}
	
	@Override
	public double getWeight() {
		return weight;
	}

	@Override
	public void setPrimaryKey(String newId) {
		this.primaryKey = newId;
	}

	@Override
	public void setWeight(double w) {
		this.weight = w;
	}

	public double[] getCenter() {
		return center;
	}

	public void setCenter(double[] center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
	
	public MObject<T> getParent() {
		return parent;
	}

	public void setParent(MObject<T> parent) {
		this.parent = parent;
	}
	
	public MObject<T> getLc() {
		return lc;
	}

	public void setLc(MObject<T> lc) {
		this.lc = lc;
	}

	public MObject<T> getRc() {
		return rc;
	}

	public void setRc(MObject<T> rc) {
		this.rc = rc;
	}

	public List<T> getLeafList() {
		return leafList;
	}

	public void setLeafList(List<T> leafList) {
		this.leafList = leafList;
	}
}
