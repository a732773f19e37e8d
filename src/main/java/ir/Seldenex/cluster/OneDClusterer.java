package ir.Seldenex.cluster;

import dm.algorithms.Clusterer;
import dm.data.DataObject;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.database.xtreeS.aknn.MBRList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements a One-Dimensional Clusterer with respect to the MBR
 * rules. The output is a list of clusters
 * 
 * The input is an ordered list determined by abstract methods.
 * 
 * The clustering rules are: (1) all clusters must not exceed "maxArea" as the
 * volume of their MBRs (2) all clusters must not have more than "maxNum"
 * objects.
 * 
 */
public abstract class OneDClusterer<T extends DataObject & MbrObject> implements
        Clusterer {

    /** list of current clusters. */
    protected ArrayList<MBRList<T>> clusters;

    /** maximum area for a cluster. */
    protected double maxArea;

    /** maximum number of objects in a cluster. */
    protected int maxNum;

    /** Sorted Iterator of Vectors specified by derived class. */
    protected Iterator<T> sortedDatabase;

    /** original objects by primary key, used to map the clusters back. */
    protected Map<String, T> previousValues;

    /**
     * Constructor: Initalisiert die Datenmembers / setzt die Parameter.
     */
    public OneDClusterer(double maxArea, int maxNum) {
        clusters = new ArrayList<MBRList<T>>();
        sortedDatabase = null;
        previousValues = null;
        this.maxArea = maxArea;
        this.maxNum = maxNum;
    }

    /**
     * Clustering Strategie: Der Ordnung nach wird immer in den momentanen
     * Cluster geschrieben bis die Regeln dies nicht mehr erlauben. Dann entsteht
     * ein neuer Cluster
     * 
     * @returns list of clusters with respect to primaryKey and MbrObject
     */
    @Override
    public List<MBRList<T>> getClusters() {
        if (clusters.size() != 0)
            return clusters;

        initOrder();

        int numelts = 0;
        while (sortedDatabase.hasNext()) {
            numelts++;
            T n = sortedDatabase.next();
            if (isLegalExtension(n)) {
                clusters.get(clusters.size() - 1).add(n);
            } else {
                MBRList<T> newCluster = new MBRList<T>();
                newCluster.add(n);
                clusters.add(newCluster);
            }
        }

        if (previousValues != null) {
            ArrayList<MBRList<T>> ncs = new ArrayList<MBRList<T>>();
            for (MBRList<T> list : clusters) {
                MBRList<T> origList = new MBRList<T>(list.size());
                for (T object : list) {
                    origList.add(previousValues.get(object.getPrimaryKey()));
                }
                ncs.add(origList);
            }
            clusters = ncs;
        }

        return clusters;
    }

    /**
     * initalize Order and whatever
     */
    protected abstract void initOrder();

    /**
     * @returns true if randomAcess=>n extends the current Cluster
     */
    protected boolean isLegalExtension(T n) {
        if (clusters.size() == 0)
            return false;

        if (clusters.get(clusters.size() - 1).size() >= maxNum)
            return false;

        MBR mbr = clusters.get(clusters.size() - 1).getMBR().clone();
        mbr.mergeInto(n.getMBR());
        if (mbr.getVolume() < maxArea)
            return true;
        else
            return false;
    }

    /**
     * @return the maxArea
     */
    public double getMaxArea() {
        return maxArea;
    }

    /**
     * @param maxArea the maxArea to set
     */
    public void setMaxArea(double maxArea) {
        this.maxArea = maxArea;
        clusters = new ArrayList<MBRList<T>>();
    }

    /**
     * @return the maxNum
     */
    public int getMaxNum() {
        return maxNum;
    }

    /**
     * @param maxNum the maxNum to set
     */
    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        clusters = new ArrayList<MBRList<T>>();
    }
}
