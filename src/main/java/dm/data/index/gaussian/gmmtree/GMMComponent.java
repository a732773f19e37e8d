/*
 * Wraps one component of a stored mixture as a tree object: it records the mixture size and the
 * component index, and keeps the component vector itself, which also serves as a zero-extent
 * bounding box. The data object is transient, so when the tree is serialized, getData reloads it
 * through the tree by record id the first time it is needed.
 */
package dm.data.index.gaussian.gmmtree;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import java.io.IOException;

public class GMMComponent implements MbrObject {
    
    private static final long serialVersionUID = Long.parseLong("$Rev: 178 $".replaceAll( "\\D+", "" ));

    private transient GMMTree tree;
    
    private transient GMMData data;
    private long dataRecordID;
    private int gmmSize;
    private int index;
    private double[] component;
    
    private void init(GMMTree tree, GMMData data, int index) {
        final GMM gmm = data.getGMM();
        this.tree = tree;
        this.data = data;
        this.gmmSize = gmm.size();
        this.index = index;
        this.component = gmm.get(index);
    }
    
    public GMMComponent(GMMTree tree, GMMData data, long dataRecordID, int index) {
        init(tree, data, index);
        this.dataRecordID = dataRecordID;
    }
    
    public GMMComponent(GMMTree tree, GMMData data, int index) {
        // This form leaves dataRecordID at its default of 0.
        init(tree, data, index);
    }
    
    public MBR getMBR() {
        // Lower and upper corners are the same full vector, so the box covers every mean, variance
        // and weight coordinate as a single point.
        return new MBR(component, component);
    }
    
    public double[] getComponent() {
        return component;
    }
    
    public GMMData getData() throws IOException {
        if (tree.isSerialized()) {
            if (this.data == null) {
                this.data = (GMMData) tree.loadObject(dataRecordID);
            }
            return this.data;
        } else {
            return this.data;
        }
    }

    /**
     * Returns the record id or the hashcode of the wrapped {@link GMMData}
     * depending on the value of {@link GMMTree#isSerialized()}.
     * 
     * @return record id or hashcode of the wrapped data
     */
    public long getDataID() {
        return tree.isSerialized() ? dataRecordID : data.hashCode();
    }

    public int getGMMSize() {
        return gmmSize;
    }
    
    public int getIndex() {
        return index;
    }
}
