/*
 * Axis-aligned box stored as arrays of lower and upper bounds per dimension, with tests for
 * containment and intersection, overlap volume and overlap box, area, area increase, margin,
 * growth in place and squared minimum distance from a query point. Non-temporary rectangles get
 * "MBR_" ids from a static counter shared by all instances. getLb and getUb return the live
 * arrays, the Clone variants return copies, and the setters store the arrays passed in, so two
 * rectangles given the same array change together under adjustSize.
 */
package dm.data.database.xtree;

import java.io.Serializable;

public class MinBoundingRect implements Serializable {
	private String id;
	private double[] lb;	// lower bounds
	private double[] ub;	// upper bounds
	/**
	 * Shared id counter, increased by each non-temporary rectangle and by XDataNode when it names
	 * split rectangles.
	 */
	public static int mbrCounter = 0;
	//only temporarily created minimun bounding rectangles (no id needed)
	public static final boolean isTemp = true;

	/**
	 * A temporary rectangle has a null id and null bounds until setLb and setUb are called.
	 */
	public MinBoundingRect(boolean isTemp){
		if (!isTemp) {
			id = "MBR_" + MinBoundingRect.mbrCounter++;
		}	
	}
	
	public MinBoundingRect(double[] lb, double[] ub) {
		id = "MBR_" + MinBoundingRect.mbrCounter++;
		this.lb = lb;
		this.ub = ub;
	}

	/**
	 * Closed interval: both endpoints count as inside.
	 */
	private boolean contains(double interval_lb, double interval_ub, double value){
		if (value >= interval_lb && value <= interval_ub) return true;
		return false;
	}
	
	/**
	 * True when both corners of the argument lie within this box in every dimension; the dimension
	 * count comes from this box.
	 */
	public boolean contains(MinBoundingRect minBoundingRect){
		for (int i=0; i<getNrOfDimensions(); i++){
			if (!contains(lb[i], ub[i], minBoundingRect.getLb()[i])){
				return false; 
			}
			if (!contains(lb[i], ub[i], minBoundingRect.getUb()[i])){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Boxes that only touch at a boundary count as intersecting, since only strict separation in
	 * some dimension returns false.
	 */
	public boolean intersects(MinBoundingRect minBoundingRect){
		for (int i=0; i<getNrOfDimensions(); i++){
			if (lb[i] > minBoundingRect.getUb()[i]) return false;
			if (ub[i] < minBoundingRect.getLb()[i]) return false;
		}
		return true;
	}

	/**
	 * Squared Euclidean distance from the query to the nearest point of the box, 0 inside it; e.g.
	 * query (0,5) and box [2,4]x[1,3] give 2² + 2² = 8. A dimension mismatch prints a message and
	 * ends the JVM.
	 */
	public static double minDist(double[] query, MinBoundingRect minBoundingRect){
		double minDist = 0;
		if (query.length == minBoundingRect.getNrOfDimensions()){
			double temp=0;
			for (int i=0; i<query.length; i++){
				if (query[i] <= minBoundingRect.getLb()[i]){
					temp = minBoundingRect.getLb()[i] - query[i];
				}
				if (query[i] >= minBoundingRect.getLb()[i] && query[i] <= minBoundingRect.getUb()[i]){
					temp = 0;
				}
				if (query[i] >= minBoundingRect.getUb()[i]){
					temp = query[i] - minBoundingRect.getUb()[i];
				}
				if(temp!= 0){
					minDist += temp*temp;
				}
			}
		}
 else {
 System.out
  .println("minDist: euclidianDataObject.size != minBoundingRect.getNrOfDimensions");
 System.exit(1);
}
		return minDist;
	}
	
	/**
	 * Multiplies the per-dimension overlap lengths, picking the case by which endpoints of one
	 * interval lie in the other; e.g. [0,4] against [2,6] gives 4 - 2 = 2. One disjoint dimension
	 * makes the product 0.
	 */
	public double areaOverlap(MinBoundingRect mbr2){
        double overlap = 1;
        for (int i=0; i<getNrOfDimensions(); i++){
            if (contains(mbr2.getLb()[i], mbr2.getUb()[i], lb[i])){
                if (contains(mbr2.getLb()[i], mbr2.getUb()[i], ub[i])){
                        overlap *= ub[i] - lb[i];
                }
                  else overlap *= mbr2.getUb()[i] - lb[i];
            }
              else if (contains(mbr2.getLb()[i], mbr2.getUb()[i], ub[i])){
                      overlap *= ub[i] - mbr2.getLb()[i];
              }
                else if (contains(lb[i], ub[i], mbr2.getLb()[i])&&
             contains(lb[i], ub[i], mbr2.getUb()[i]))
                      overlap *= mbr2.getUb()[i] - mbr2.getLb()[i];
                else overlap = 0;
        }
        return overlap;
}
	
	/**
	 * Same case analysis as areaOverlap, but builds the shared box in freshly cloned arrays;
	 * returns null as soon as one dimension is disjoint.
	 */
	public MinBoundingRect minBoundingRectOverlap(MinBoundingRect mbr2){
		double[] lb = getLbClone();
		double[] ub = getUbClone();
		MinBoundingRect ret = null;
		for (int i=0; i<getNrOfDimensions(); i++){
			if (contains(mbr2.getLb()[i], mbr2.getUb()[i], this.lb[i])){
				if (contains(mbr2.getLb()[i], mbr2.getUb()[i], this.ub[i])){
					lb[i] = this.lb[i];
					ub[i] = this.ub[i];
				}
				else {
					lb[i] = this.lb[i];
					ub[i] = mbr2.getUb()[i];
				}
			}
			else if (contains(mbr2.getLb()[i], mbr2.getUb()[i], this.ub[i])){
						lb[i] = mbr2.getLb()[i];
						ub[i] = this.ub[i];
					}
			else if (contains(this.lb[i], this.ub[i], mbr2.getLb()[i])&&
			 contains(this.lb[i], this.ub[i], mbr2.getUb()[i])){
						lb[i] = mbr2.getLb()[i];
						ub[i] = mbr2.getUb()[i];
					}
			else return null;
		}
		ret = new MinBoundingRect(true);
		ret.setLb(lb);
		ret.setUb(ub);
		return ret;
	}
	
	
	public double area(){
		return area(lb, ub);
	}
	
	private double area(double[] lb, double[] ub){
		double area = 1;
		for (int i=0; i<getNrOfDimensions(); i++){
			area *= ub[i] - lb[i];
		}
		return area;
	}

	/**
	 * Volume of the box enclosing both minus the current volume; e.g. [0,2]x[0,2] with [1,3]x[0,1]
	 * grows to [0,3]x[0,2], so 6 - 4 = 2.
	 */
	public double areaIncrease(MinBoundingRect mbr){
		double[] lb_temp = getLbClone();
		double[] ub_temp = getUbClone();
		for (int i=0; i<getNrOfDimensions();i++){
			if (mbr.getLb()[i] < lb_temp[i])
				lb_temp[i] = mbr.getLb()[i];
			if (mbr.getUb()[i] > ub_temp[i])
				ub_temp[i] = mbr.getUb()[i];
		}
		return area(lb_temp, ub_temp) - area(lb, ub);
	}
	
	/**
	 * Sum of twice each edge length, which is the perimeter in two dimensions.
	 */
	public double margin(){
		double margin = 0;
		for (int i=0; i<getNrOfDimensions();i++){
			margin += 2*(ub[i] - lb[i]);
		}
		return margin;
	}
	
	/**
	 * Widens this box in place, looping over the argument's dimensions.
	 */
	public void adjustSize(MinBoundingRect mbr) {
		for (int i=0; i<mbr.getNrOfDimensions();i++){
			if (mbr.getLb()[i] < lb[i]){
				lb[i] = mbr.getLb()[i];
			}
			if (mbr.getUb()[i] > ub[i]){
				ub[i] = mbr.getUb()[i];
			}
		}
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public double[] getLbClone(){
		double[] lb = new double[this.lb.length];
		System.arraycopy(this.lb, 0, lb, 0, this.lb.length);
		return lb;
	}
	
	public double[] getLb(){
		return lb;
	}
	
	public double[] getUb(){
		return ub;
	}
	
	public double[] getUbClone(){
		double[] ub = new double[this.ub.length];
		System.arraycopy(this.ub, 0, ub, 0, this.ub.length);
		return ub;
	}
	
	public void setLb(double[] lb){
		this.lb = lb;
	}
	
	public void setUb(double[] ub){
		this.ub = ub;
	}
	
	/**
	 * Read from the lower-bound array, so lb must be set before any method that loops over
	 * dimensions.
	 */
	public int getNrOfDimensions(){
		return lb.length;
	}
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		String lb = "lb: ";
		String ub = "ub: ";
		for (int i=0; i<getNrOfDimensions(); i++){
			// Each bound is followed by ", " except the last, which ends with "//".
			lb += getLb()[i] +
                        ((i+1< getNrOfDimensions())? ", ":"//");
			ub += getUb()[i] +((i+1<getNrOfDimensions())? ", ":"//");
		}
		buffer.append(id + 
		", nrOfDimensions: " + 
		getNrOfDimensions() + 
		" " + lb + " " + ub + "\n");
		return buffer.toString();
	}
}
