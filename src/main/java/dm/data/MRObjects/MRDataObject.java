/*
 * Bundles several representations of one object under a single primary key, weight and class
 * number, optionally with one distance cache per representation.
 */
package dm.data.MRObjects;

import dm.data.DataObject;
import dm.data.database.DistanceCache;

public class MRDataObject<T extends DataObject> implements DataObject{
	
	public MRDataObject(){
		
	}
	
	
	/**
	 * Taken from the first representation when not passed in, so those constructors need a
	 * non-empty array.
	 */
	String key;
	double weight=1;
	int classNr;
	/**
	 * Indexed like representations; distance code in this package uses an entry when present
	 * instead of computing the distance.
	 */
	protected DistanceCache[] caches;
	public T[] representations;
	
	
	public MRDataObject(T[] reps, DistanceCache[] cache){
		key=reps[0].getPrimaryKey();
		representations=reps;
		caches=cache;
	}
	
	public MRDataObject(T[] reps){
		key=reps[0].getPrimaryKey();
		representations=reps;
		
	}
	
	public MRDataObject(T[] reps, int classNr){
		key=reps[0].getPrimaryKey();
		representations=reps;
		this.classNr=classNr;
	}
	
	public MRDataObject(T[] reps,String primaryKey){
		key=primaryKey;
		representations=reps;
		
	}
	
	public MRDataObject(T[] reps,String primaryKey,int classNr){
		key=primaryKey;
		representations=reps;
		this.classNr=classNr;
	}
	
	@Override
	public String getPrimaryKey() {
		return key;
	}

	@Override
	public void setPrimaryKey(String newId) {
		key=newId;
	}

	@Override
	public boolean equal(DataObject d) {
		if (!(d instanceof MRDataObject)){
			return false;
		}
		MRDataObject obj = (MRDataObject)d;
		for(int i=0; i<representations.length;i++){
			if(!obj.representations[i].equal(this.representations[i])){
				return false;
			}
		}
		return true;
	}

	@Override
	public double getWeight() {
		return weight;
	}

	@Override
	public void setWeight(double w) {
		weight = w;		
	}
	@Override
	public int getClassNr(){
		return classNr;
	}
	
	
	public void setClassNr(int classNr) {
		this.classNr = classNr;
	}

}
