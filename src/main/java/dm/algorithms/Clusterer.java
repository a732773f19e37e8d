package dm.algorithms;

import java.util.List;

/**
 * This interface should be implemented by every Clustering Algorithm
 */

public interface Clusterer {
	public List getClusters();

}
