/*
 * Contract to reduce a data object, return its leftover part, and report output dimension.
 */
package dm.data.database.filterDBs;

import dm.data.DataObject;

public interface DataObjectFilter<T extends DataObject> {
	
	public T getFilteredObject(DataObject obj);
	
	public DataObject getUnFilteredObject(DataObject obj);
	
	public int getOutputDimension();
}
