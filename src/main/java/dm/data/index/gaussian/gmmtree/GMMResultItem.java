/*
 * Pairs a probability with indexed data, whose retrieval may throw IOException.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

public interface GMMResultItem {
    
    double getProbability();
    
    MbrObject getData() throws IOException;

}
