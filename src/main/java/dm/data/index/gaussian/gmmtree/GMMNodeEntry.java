/*
 * Tree entry that additionally reports a size count for its subtree.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.NodeEntry;

public interface GMMNodeEntry extends NodeEntry {
    
    int size();
}
