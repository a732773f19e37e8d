package ir.beldelix;

import java.util.ArrayList;

/**
 *
 * Just an arraylist with elements that are insertable with a priority value.
 *
 */
public class PriorityList<T> {
    ArrayList<PriorityTuple<T>> priorityList = new ArrayList<PriorityTuple<T>>();

    /**
     * Adds a object with a priority into the sorted list -here: lowest dist 0 at pos 0
     * 
     *  
     * @param p
     * @param obj
     */
    public void add(T obj, double p) {
	int lb = 0;
	int ub = priorityList.size()-1;
	int midIndex = 0;
	while (lb <= ub) {
		midIndex = lb + (ub - lb) / 2;
		if (getPriority(midIndex) < p)
			lb = midIndex + 1;
		else
			ub = midIndex - 1;
	}	
	priorityList.add (lb, new PriorityTuple<T>(obj, p));
    }
        
    /**
     * Adds a object with a priority into the sorted list -here: lowest dist 0 at pos 0
     * Secured:
     * maximum list size is given by parameter {max} 
     * 
     * 
     * @param p
     * @param obj
     */
    public void addSecure(T obj, double p, int max) {
	int lb = 0;
	int ub = priorityList.size()-1;
	int midIndex = 0;
	while (lb <= ub) {
		midIndex = lb + (ub - lb) / 2;
		if (getPriority(midIndex) < p)
			lb = midIndex + 1;
		else
			ub = midIndex - 1;
	}	
	priorityList.add (lb, new PriorityTuple<T>(obj, p));	
    	
	while (size()>max) {
		priorityList.remove(max);
	}
    }
    
    
    public T removeFirst () {
	return priorityList.remove(0).object;
    }
    
    public double getPriority(int index) {
	return priorityList.get(index).priority;
    }
    
    public T getObject(int index) {
	return priorityList.get(index).object;
    }
    
    public T removeObject(int index) {
	return priorityList.remove(index).object;
    }
    
    public ArrayList<T> getSortedObjects() {
	ArrayList<T> sortedList = new ArrayList<T>();
	for (int i = 0;i<priorityList.size();i++) {  
	    PriorityTuple<T> tuple = priorityList.get(i);
	    sortedList.add(i, tuple.object);
	}
	return sortedList;
    }
    
    public int size() {
	return priorityList.size();
    }
    
    private class PriorityTuple<S extends T> {
	S object;
	double priority;
	public PriorityTuple (S object, double priority) {
	    this.object = object;
	    this.priority = priority;
	}
	public T getObject() {
	    return null;
	}
    }
}
