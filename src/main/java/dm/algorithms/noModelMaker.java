/*
 * ModelMaker that returns its input databases unchanged and ignores minVal.
 */
package dm.algorithms;

import dm.data.database.Database;

public class noModelMaker implements ModelMaker {
	
	@Override
	public Database[] make(Database[] data,double minVal){
		return data;
	}
}
