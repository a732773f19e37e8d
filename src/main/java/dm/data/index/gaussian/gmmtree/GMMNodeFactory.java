/*
 * Creates the mixture-tree node and entry types, all bound to one GMMTree. setTree must run before
 * any create method, since each one passes the stored tree to the new object.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.MBRTree;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.index.mbrtree.Node;
import dm.data.database.index.mbrtree.NodeFactory;

import java.io.IOException;

public class GMMNodeFactory implements NodeFactory {

    private GMMTree tree;
    
    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll( "\\D+", "" ));
	
    public GMMDataNode createDataNode() throws IOException {
        GMMDataNode node = new GMMDataNode(this.tree);
        // Nodes are updated once right after construction, before the caller receives them.
        node.update();
        return node;
    }

    public GMMDataNodeEntry createDataNodeEntry(MbrObject data) throws IOException {
        return new GMMDataNodeEntry(this.tree,data);
    }

    public GMMDirectoryNode createDirectoryNode() throws IOException {
        GMMDirectoryNode node = new GMMDirectoryNode(this.tree);
        node.update();
        return node;
    }

    public GMMDirectoryNodeEntry createDirectoryNodeEntry(Node node) throws IOException {
        return new GMMDirectoryNodeEntry(this.tree,node);
    }

    public void setTree(final MBRTree tree) {
        // Only a GMMTree is accepted, because the nodes and entries built here cast their tree to
        // that type.
        if (!(tree instanceof GMMTree)) throw new IllegalArgumentException("tree must be a GMMTree object.");
        this.tree = (GMMTree)tree;
    }

}
