/*
 * Arranges feature vectors along a Z-order curve for the one-dimensional clustering inherited from
 * OneDClusterer. Each constructor passes maxArea and maxNum to the superclass, inserts every
 * object into an AdaptiveZOrderDB and picks a distance measure. When initOrder is called, the
 * database is finalized, its hash-value order is built, and its z-ordered iterator is stored in
 * the inherited sortedDatabase. With normalization on, the unnormalized originals are kept in
 * previousValues, keyed by primary key.
 */
package ir.Seldenex.cluster;

import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.filterDBs.AdaptiveZOrderDB;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ZClusterer<T extends FeatureVector> extends OneDClusterer<T> {
	/**
	 * Filled only by the constructors and read again only in calculateZValues.
	 */
	private AdaptiveZOrderDB<T> aZODB;
	/**
	 * Distance measure of the source database, or squared Euclidean distance when built from a
	 * plain collection.
	 */
	private DistanceMeasure<T> dm_2;

    //Constructor with optional normalization
	public ZClusterer(Database<T> d, double maxArea, int maxNum, double dimMaxValue, boolean normalize) {
		super(maxArea, maxNum);
		if (normalize) {
            Database<T> normalized = SequDB.getNormalized(d);
            // Normalized values are indexed with 1 as the per-dimension maximum, so dimMaxValue is
            // ignored in this branch.
            aZODB = new AdaptiveZOrderDB<T>(1, 1, 1);
            previousValues = new HashMap<String, T>();
            Iterator<T> iter = normalized.objectIterator();
            while (iter.hasNext()) {
                T n = iter.next();
                // The original instance is looked up in d by the normalized vector's primary key;
                // if two vectors share a key, only the last one is kept.
                previousValues.put(n.getPrimaryKey(), d.getInstance(n.getPrimaryKey()));            

                aZODB.insert((T) n);
            }            
        } else {
            aZODB = new AdaptiveZOrderDB<T>(dimMaxValue, 1, 1);
            Iterator<T> iter = d.objectIterator();
            while (iter.hasNext())
                aZODB.insert(iter.next());
        }        
		dm_2 = d.getDistanceMeasure();
	}

    //Constructor without normalization
    public ZClusterer(Database<T> d, double maxArea, int maxNum, double dimMaxValue) {
        super(maxArea, maxNum);
        aZODB = new AdaptiveZOrderDB<T>(dimMaxValue, 1, 1);
        Iterator<T> iter = d.objectIterator();
        while (iter.hasNext())
            aZODB.insert(iter.next());
        
        dm_2 = d.getDistanceMeasure();
    }

    //Constructor for a plain collection, using squared Euclidean distance
    public ZClusterer(Iterable<T> d, double maxArea, int maxNum, double dimMaxValue) {
        super(maxArea, maxNum);
        aZODB = new AdaptiveZOrderDB<T>(dimMaxValue, 1, 1);
        Iterator<T> iter = d.iterator();
        while (iter.hasNext())
            aZODB.insert(iter.next());

        // An Iterable carries no distance measure, so squared Euclidean distance is fixed here.
        dm_2 = new SqEuclidianDistance<T>();
    }

	void calculateZValues() {
		// The database is finalized and its hash-value order is built before the z-ordered
		// iterator is taken; every insert has already happened in a constructor.
		aZODB.finalize();
		aZODB.initHashValueOrder();

		sortedDatabase = aZODB.iteratorByZOrder();
	}

	@Override
	protected void initOrder() {
		calculateZValues();
	}

    public static void main(String[] args) {
        List<FeatureVector> fvs = new ArrayList<FeatureVector>();
        fvs.add(new FeatureVector("1",new double[]{0.0,0.0}));
        fvs.add(new FeatureVector("2",new double[]{0.0,0.5}));
        fvs.add(new FeatureVector("3",new double[]{0.5,0.5}));
        fvs.add(new FeatureVector("4",new double[]{0.0,0.25}));
        fvs.add(new FeatureVector("5",new double[]{0.0,0.75}));
        fvs.add(new FeatureVector("6",new double[]{0.75,0.5}));
        fvs.add(new FeatureVector("7",new double[]{1,0.5}));
        fvs.add(new FeatureVector("8",new double[]{0.5,1.0}));
        fvs.add(new FeatureVector("9",new double[]{1.0,0.25}));

        // Nine points in the unit square, with dimMaxValue 1.0 and maxArea 0.25; maxNum is 2 here
        // and 3 in the second run, so the two printouts can be compared.
        ZClusterer<FeatureVector> zc = new ZClusterer<FeatureVector>(fvs,0.25,2,1.0);
        List<MBRList<FeatureVector>> clusters = zc.getClusters();

        System.out.println(clusters.size() + " clusters");

        for (MBRList<FeatureVector> list : clusters) {
            System.out.println("\nsize: "+list.size()+", "+list.getMBR().toString());
            for (FeatureVector fv : list) {
                System.out.print(fv.getPrimaryKey()+" ");
            }
        }        
        System.out.println("#################################");

        zc = new ZClusterer<FeatureVector>(fvs,0.25,3,1.0);
        clusters = zc.getClusters();

        System.out.println(clusters.size() + " clusters");

        for (MBRList<FeatureVector> list : clusters) {
            System.out.println("\nsize: "+list.size()+", "+list.getMBR().toString());
            for (FeatureVector fv : list) {
                System.out.print(fv.getPrimaryKey()+" ");
            }
        }
    }
}
