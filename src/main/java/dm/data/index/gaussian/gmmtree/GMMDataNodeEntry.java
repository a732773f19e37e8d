/*
 * Leaf-level entry wrapping one stored object, with an integer size counter that changes only
 * through incSize and setSize.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.DataNodeEntry;
import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

public class GMMDataNodeEntry extends DataNodeEntry implements GMMNodeEntry {

    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll( "\\D+", "" ));

    private int size;
    public GMMDataNodeEntry(MBRTree tree, MbrObject data) throws IOException {
        super(tree, data);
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
        this.size=size;
    }
    
    public int size() {
        return size;
    }

    public long getCompDataID() throws IOException {
        // The wrapped data must be a GMMComponent, otherwise the cast throws ClassCastException;
        // the id returned depends on whether the tree is serialized.
        return ((GMMComponent)this.getData()).getDataID();
    }
}
