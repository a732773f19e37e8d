package dm.data.database.index.gaussian.gtree;

import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

public interface GTreeResultItem {
	
	/**
	 * Returns the probability for this query results.
	 * @return the probability for this query results. 
	 */
	public double getProbability();

	/**
	 * @return the data of the query result
	 */
	public MbrObject getData() throws IOException;

}
