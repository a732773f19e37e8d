package ir.Seldenex.cluster;

import dm.data.database.Database;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.hilbert.Converter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Clustering based on the position of points on a Hilbert curve.
 * Instead of following the curve point by point and (splitting off) forming a cluster together with consecutive
 * neighbours, it uses a predefined constraint to form large clusters in a lazy way. 
 */
public class HilbertClusterer<T extends FeatureVector> extends OneDClusterer<T> {

	/** Converter to use for creating the hilbert curve */
	private Converter<T> hConverter;
	
	/** Standard value for the number of bits per dimension used to Hilbert-code the Points. */
	public static int DEFAULT_DIM_BITS = 4;
	
	/** Stores the database 'D' in between */
	private Database<T> db = null;
	
	/** Stores the database 'List' in between */
	private List<T> it = null;
	
	/**
	 * Creates an Clustering object with given maximum cluster area.
	 */
	public HilbertClusterer(List<T> d, double maxArea, int maxNum) {
		super(maxArea, maxNum);
		if (! d.iterator().hasNext())
			throw new IllegalArgumentException("Won't cluster an empty database");		
		int dim = d.iterator().next().values.length;
		hConverter = new Converter<T>(dim, DEFAULT_DIM_BITS);
		it = d;
	}
	
	/**
	 * Creates an Clustering object with given maximum cluster area.
	 * 
	 * @param dimBits bits per dimension.
	 */
	public HilbertClusterer(List<T> d, double maxArea, int maxNum, int dimBits) {
		super(maxArea, maxNum);
		if (! d.iterator().hasNext())
			throw new IllegalArgumentException("Won't cluster an empty database");		
		int dim = d.iterator().next().values.length;
		hConverter = new Converter<T>(dim, dimBits);
		it = d;
	}
	
	/**
	 * Creates an Clustering object with given maximum cluster area.
	 */
	public HilbertClusterer(Database<T> d, double maxArea, int maxNum) {
		super(maxArea, maxNum);
		if (! d.objectIterator().hasNext())
			throw new IllegalArgumentException("Won't cluster an empty database");
		int dim = ((FeatureVector) d.objectIterator().next()).values.length;
		hConverter = new Converter<T>(dim, DEFAULT_DIM_BITS);
		db = d;
	}
	
	/**
	 * Creates an Clustering object with given maximum cluster area.
	 * 
	 * @param dimBits bits per dimension.
	 */
	public HilbertClusterer(Database<T> d, double maxArea, int maxNum, int dimBits) {
		super(maxArea, maxNum);
		if (! d.objectIterator().hasNext())
			throw new IllegalArgumentException("Won't cluster an empty database");		
		int dim = ((FeatureVector) d.objectIterator().next()).values.length;
		hConverter = new Converter<T>(dim, dimBits);
		db = d;
	}
	
	
	/**
	 * Forms the hilbert clustering which is the same as normal one-dimensionals clustering (OneDClusterering) 
	 * but takes the hilbert ordering as a basis instead of the order "on the Z-Axis"
	 */
	@Override
	protected void initOrder() {
		if (db != null) {
			sortedDatabase = hConverter.getHilbertOrdering(db).iterator();
		} else {
			sortedDatabase = hConverter.getHilbertOrdering(it).iterator();
		}
	}
	
	
	public static void main(String[] args) {		
		List<FeatureVector> fvs = new ArrayList<FeatureVector>();
        fvs.add(new FeatureVector("1", new double[] {0,0}));
        fvs.add(new FeatureVector("2", new double[] {0,0.5}));
        fvs.add(new FeatureVector("3", new double[] {0.5,0.5}));
        fvs.add(new FeatureVector("4", new double[] {0,0.25}));
        fvs.add(new FeatureVector("5", new double[] {0,0.75}));
        fvs.add(new FeatureVector("6", new double[] {0.75,0.5}));
        fvs.add(new FeatureVector("7", new double[] {1,0.5}));
        fvs.add(new FeatureVector("8", new double[] {0.5,1}));
        fvs.add(new FeatureVector("9", new double[] {1,0.25}));
        
        HilbertClusterer<FeatureVector> zc = new HilbertClusterer<FeatureVector>(fvs, 0.25, 2,  4);
        List<MBRList<FeatureVector>> clusters = zc.getClusters();
        System.out.println(clusters.size()+" clusters");
        
        Iterator it = clusters.iterator();
        while (it.hasNext()) {
        	MBRList<FeatureVector> list = (MBRList<FeatureVector>)it.next();
        	System.out.println("\nsize: " + list.size() + ", "+list.getMBR().toString());
        	Iterator<FeatureVector> it2 = list.iterator();
        	while (it2.hasNext()) 
        		System.out.print(it2.next().getPrimaryKey() + " ");
		}
        
        System.out.println("#################################");
        
        zc = new HilbertClusterer<FeatureVector>(fvs, 0.25, 3, 4);
        clusters = zc.getClusters();
        System.out.println(clusters.size()+" clusters");
        
        
        it = clusters.iterator();
        while (it.hasNext()) {
        	MBRList<FeatureVector> list = (MBRList<FeatureVector>)it.next();
        	System.out.println("\nsize: " + list.size() + ", "+list.getMBR().toString());
        	Iterator<FeatureVector> it2 = list.iterator();
        	while (it2.hasNext()) 
        		System.out.print(it2.next().getPrimaryKey() + " ");
		}
        
	}

}
