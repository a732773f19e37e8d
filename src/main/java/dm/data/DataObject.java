package dm.data;

/**
 * Interface for objects, stored in DataSet.
 */
public interface DataObject{
	
	/**
	 * returns primary key, which must be unique in DataSet
	 */
	public String getPrimaryKey();

    /**
     * Set the primary key of this object to 'key'.
     */
    public void setPrimaryKey(String key);

	/** Returns the class of the object. Returns -1 if this object has
     * no class. */
	public int getClassNr();

    /**
     * Return true, iff other is equal to this object.
     */
    public boolean equal(DataObject other);

    public double getWeight();

    /**
     * Set the weight of this object to 'w'.
     */
    public void setWeight(double w);
}
