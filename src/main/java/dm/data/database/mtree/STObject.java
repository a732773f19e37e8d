/*
 * Extends the m-tree ball with a flag that marks whether it overlaps other balls. The flag
 * defaults to true and can be set in the constructor or changed later with setIsOverlapping.
 */
package dm.data.database.mtree;

import dm.data.featureVector.FeatureVector;

import java.util.List;

/**
 * Specialized Representative object in sparse tree
 */
public class STObject<T extends FeatureVector> extends MObject<T>{

	private boolean isOverlapping = true;

	/**
	 * Leaves isOverlapping at its default of true.
	 */
	public STObject(double[] center, double radius, MObject<T> parent, List<T> leafList){
		super(center, radius, parent, leafList);
	}
	
	public STObject(double[] center, double radius, MObject<T> parent,
						List<T> leafList, boolean isOverlapping) {
		super(center, radius, parent, leafList);
		this.isOverlapping = isOverlapping;
	}

	public boolean isOverlapping() {
		return isOverlapping;
	}

	public void setIsOverlapping(boolean isOverlapping) {
		this.isOverlapping = isOverlapping;
	}
}
