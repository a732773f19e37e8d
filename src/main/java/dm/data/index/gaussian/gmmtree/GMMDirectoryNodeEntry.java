/*
 * Directory-level entry pointing to a child node, with a size counter that starts at 0 and that
 * the node classes keep equal to that node's entry count.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.DirectoryNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.Node;

import java.io.IOException;

public class GMMDirectoryNodeEntry extends DirectoryNodeEntry implements GMMNodeEntry {

    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll( "\\D+", "" ));
    private int size;
    
    public GMMDirectoryNodeEntry(MBRTree tree, Node node) throws IOException {
        super(tree, node);
    }
    
    public GMMTree getTree() {
        return (GMMTree) super.getTree();
    }

    /**
     * Increases the size of the referenced subtree by one.
     */
    public void incSize() {
        size++;    
    }

    public void setSize(int size) {
        // Used after wholesale entry replacement, where a single increment would miscount.
        this.size = size;
    }

    public int size() {
        return size;
    }

}
