package dm.gui;

/**
 * Additional node information attached to the DefaultMutableTreeNode
 * of a treeP with a leaf.
 */
public class NodeInformation {

    /* Name of this node if it's a leaf.
     * */
    public String name;
    
    /* The class of this point.
     * */
    public int classNum;

    /* The reachability value of this point.
     * */
    public double reach;

    /* Its core distance.
     * */
    public double core;
    
    /* Whether this node is a leaf.
     * */
    public boolean instanceNode;

    public NodeInformation(String n, int cl, double r, double c, boolean in) {
        name = n;
        classNum = cl;
        reach = r;
        core = c;
        instanceNode = in;
    }

    public String toString() {
        return name;
    }
}
