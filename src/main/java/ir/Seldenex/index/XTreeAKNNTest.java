package ir.Seldenex.index;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIArffReader;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.AKNNQueries;
import dm.data.database.index.xtree.XTree;
import dm.data.database.sstree.test.TestRun;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import ir.beldelix.tools.Zeit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

/**
 * Testing all-k-nearest-neighbor joins (aKNNs) on X-Trees.
 */
public class XTreeAKNNTest {

	static public boolean RUN_TIME_TEST = false;
	static public boolean VALIDATE      = false;
	static public int MIN_PAGE_SIZE = -1;
	static public boolean USE_NXNDIST = true;
	static public boolean VERBOSE = true;
	static public String SAVE_XTS = null;
	static public String WIN_PREFIX = "P:";

	/** each data set (outer and inner) is saved in a file of its own, named after its keys */
	static String saveFileOf(String saveXts, Database<?> db) {
		int keys = 1;
		for (Iterator<String> it = db.keyIterator(); it.hasNext(); )
			keys = 31 * keys + it.next().hashCode();
		return saveXts + "_" + db.getCount() + "_" + Integer.toHexString(keys);
	}

	public static XTree initXT(final int numFeatures, final int maxPageSize, final Database<FeatureVector> db) throws IOException {
		XTree xt;
		boolean mustStillInsert = true;
		Date jetzt = new Date();
		String saveAs = SAVE_XTS == null ? null : saveFileOf(SAVE_XTS, db);
		if(SAVE_XTS == null){
			int minPages = MIN_PAGE_SIZE;
			if(minPages == -1)
				minPages = (int)(maxPageSize/2);
			if(minPages > maxPageSize/2)
				throw new IllegalArgumentException("\"minPages\" must not be larger than \""+(int)(maxPageSize/2)+"\"");
			
			xt = new XTree(minPages, maxPageSize, numFeatures,0.1d, (int)(maxPageSize/6), db.getDistanceMeasure());
		}else if(!new File(saveAs).exists()){
			xt = new XTree(saveAs, (int)(maxPageSize/2), maxPageSize, numFeatures,0.1d, (int)(maxPageSize/6), db.getDistanceMeasure());
		}else {
			// an already saved tree is loaded and needs no further insertions
			xt = XTree.load_2(saveAs);
			mustStillInsert = false; 
			System.out.println("loaded Tree: mO="+xt.getMaxOverlap()+", M="+xt.getMaxEntries()+
					", fO="+xt.getMinFanout()+
					", d="+xt.getDimensionality());
		}
		int j = -1;
		
		for (Iterator<FeatureVector> inst = db.objectIterator() ; mustStillInsert && inst.hasNext(); ) {
			
			if(++j % 1000 == 0)
				System.out.println(j);
			
			FeatureVector fv = (FeatureVector) inst.next();
			xt.insert(fv);
		}
		

		if(VERBOSE){
			int[] dirDat = xt.getNumberOfNodes();
	
			System.out.println("#instances: " + xt.size()
					+ "; height: "
					+ xt.getHeight()
					+ ", dim: "
					+ xt.getDimensionality()
					+ ", maxE: "
					+ maxPageSize + "; took "
					+ Zeit.wieLange(jetzt));
			System.out.println("#directory nodes: " + (dirDat[0] ) + ", #supernodes: " + dirDat[1] + ", #data nodes: " + dirDat[2]);
		}
		
		if(SAVE_XTS != null)
			xt.commit();
		
		return xt;
	}
	
	/**
     * loads a Multi-Instance database (an arff file) and, for each
     * repetition, takes the instances of the next two Multi-Instance
     * objects as outer and inner set, builds an XTree on each and
     * executes an a-k-nearest neighbor join. The results are validated
     * if VALIDATE is set.<br/>
     * 
     * @param arffFile
     * @param maxPageSize
     * @param numFeatures
     * @param repetitions
     * @param k
     * @throws IOException
     * 
     * @see {@link AKNNQueries.kNNJoin}
     */ 
    public static void xTreeAKNNExecuteTest(final String arffFile, final int numFeatures, final int maxPageSize, final int repetitions, final int k) throws IOException{
    	SequDB<MultiInstanceObject<FeatureVector>> dbMI = MIArffReader.loadMISeqDB(arffFile, 50000, numFeatures, new SMD(new SqEuclidianDistance()));

    	Iterator<MultiInstanceObject<FeatureVector>> miIt = dbMI.objectIterator();
    	for (int i = 0; i < repetitions; i++) {
    		MultiInstanceObject<FeatureVector> mio1 = miIt.next(); 
    		MultiInstanceObject<FeatureVector> mio2 = miIt.next(); 
	    	SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
	    	SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
	    	for (Iterator it = mio1.instances().iterator(); it.hasNext();) {
				db1.insert((FeatureVector) it.next());
			}
	    	for (Iterator it = mio2.instances().iterator(); it.hasNext();) {
				db2.insert((FeatureVector) it.next());
			}
	    	
	    	TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String,PriorityQueue>> tr = new TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String,PriorityQueue>>(db1, db2, k, arffFile, "a-k-NN join on two multi-instance objects on an XTree", mio1.getPrimaryKey()+" vs. "+mio2.getPrimaryKey());
	    	tr.setResult(new HashMap<String,PriorityQueue>());
	    	XTree xt1 = initXT(numFeatures, maxPageSize, db1);
	    	XTree xt2 = initXT(numFeatures, maxPageSize, db2);
	    	
	    	AKNNQueries.kNNJoin(xt1, xt2, k, tr, USE_NXNDIST);

	    	System.out.println(tr.toString());
	    	
	    	if(VALIDATE){
		    	aKNNTest(tr.getResult(), db1, xt2, db2, k);
	    	}
    	}
    }
    

    /**
     * Loads a (Multi-Instance) arff-database (but loads
     * actually the instances [cast as feature vectors] of all Multi-Instance objects and puts
     * them each in the same regular database),<br/>
     * takes 1st 'x' and 2nd 'x' of these
     * instances as 'outer' and 'inner' set and 
     * from then on treats them as regular sets of 
     * feature vectors.<br/>
     * <br/>
     * An XTree is built on each set and an a-k-nearest neighbor join of the
     * 'outer' with the 'inner' set is executed.
     * This will be done for a number of 
     * repetitions, the following subsets being drawn from the
     * database in turn (starting over at its end).<br/><br/>
     * 
     * @param arffFile
     * @param maxPageSize
     * @param numFeatures
     * @param repetitions
     * @param k
     * @param subsetSize
     * @throws IOException
     * 
     * @see {@link AKNNQueries.kNNJoin}
     */
    public static void xTreeAKNNExecuteTest(final String arffFile, final int numFeatures, final int maxPageSize, final int repetitions, final int k, final int subsetSize) throws IOException{
    		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, (int)(3.5*subsetSize), numFeatures, new SMD(new SqEuclidianDistance())));

    	Iterator<FeatureVector> it = db.objectIterator();
    	for (int i = 0; i < repetitions; i++) {
	    	SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
	    	SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
	    	for (int j = 0; j < subsetSize; j++) {
	    		if(!it.hasNext())
	    			it = db.objectIterator();
	    		
	    		db1.insert(it.next());
			}
	    	for (int j = 0; j < subsetSize; j++) {
	    		if(!it.hasNext())
	    			it = db.objectIterator();
	    		
	    		db2.insert(it.next());
			}

	    	TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String,PriorityQueue>> tr = new TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String,PriorityQueue>>(db1, db2, k, arffFile, "a-k-NN join on two multi-instance objects on an XTree", "subset size "+subsetSize);
	    	tr.setResult(new HashMap<String,PriorityQueue>());
	    	XTree xt1 = initXT(numFeatures, maxPageSize, db1);
	    	XTree xt2 = initXT(numFeatures, maxPageSize, db2);

	    	AKNNQueries.kNNJoin(xt1, xt2, k, tr, USE_NXNDIST);

	    	System.out.println(tr.toString());
	    	if(VALIDATE){
		    	aKNNTest(tr.getResult(), db1, xt2, db2, k);
	    	}
    	}
    }
    
    /**
     * Loads a (Multi-Instance) arff-database (but loads
     * actually the instances [cast as feature vectors] of all Multi-Instance objects and puts
     * them each in the same regular database),<br/>
     * takes the first outerSet and the next innerSet of these
     * instances as 'outer' and 'inner' set and 
     * from then on treats them as regular sets of 
     * feature vectors.<br/>
     * <br/>
     * An XTree is built on each set and an a-k-nearest neighbor join of the
     * 'outer' with the 'inner' set is executed.
     * This will be done for a number of 
     * repetitions, the following sets being drawn from the
     * database in turn (starting over at its end).<br/><br/>
     * 
     * @param arffFile
     * @param maxPageSize
     * @param numFeatures
     * @param repetitions
     * @param k
     * @param outerSet
     * @param innerSet
     * @throws IOException
     * 
     * @see {@link AKNNQueries.kNNJoin}
     */
    public static void xTreeAKNNExecuteTest(final String arffFile, final int numFeatures, final int maxPageSize, final int repetitions, final int k, final int outerSet, final int innerSet) throws IOException{
    		SequDB<FeatureVector> db = MultiInstanceObject.resolveDB(MIArffReader.loadMISeqDB(arffFile, (int)(outerSet+innerSet+outerSet), numFeatures, new SMD(new SqEuclidianDistance())));

    	Iterator<FeatureVector> it = db.objectIterator();
    	System.out.println("DBSIZE: "+db.getCount());
    	for (int i = 0; i < repetitions; i++) {
	    	SequDB<FeatureVector> db1 = new SequDB<FeatureVector>(new SqEuclidianDistance());
	    	SequDB<FeatureVector> db2 = new SequDB<FeatureVector>(new SqEuclidianDistance());
	    	for (int j = 0; j < outerSet; j++) {
	    		if(!it.hasNext())
	    			it = db.objectIterator();
	    		
	    		db1.insert(it.next());
			}
	    	for (int j = 0; j < innerSet; j++) {
	    		if(!it.hasNext())
	    			it = db.objectIterator();
	    		
	    		db2.insert(it.next());
			}

	    	TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String,PriorityQueue>> tr = new TestRun<SequDB<FeatureVector>, SequDB<FeatureVector>, Map<String,PriorityQueue>>(db1, db2, k, arffFile, USE_NXNDIST?"NXN-XTree":"MaxMaxDist-XTree", "outer set "+db1.getCount()+", inner set "+db2.getCount());
	    	tr.setResult(new HashMap<String,PriorityQueue>());
	    	XTree xt1 = initXT(numFeatures, maxPageSize, db1);
	    	XTree xt2 = initXT(numFeatures, maxPageSize, db2);

	    	AKNNQueries.kNNJoin(xt1, xt2, k, tr, USE_NXNDIST);

	    	System.out.println(tr.toString());
	    	if(VALIDATE){
		    	aKNNTest(tr.getResult(), db1, xt2, db2, k);
	    	}
    	}
    }

    /** 
     * The test of every aKNN query (validation).
     * <br/><br/>
     * 
     * For every instance of db1 the k-nearest neighbors found by the aKNN query are
     * compared with those of a (save) kNN query on db2; every neighbor that is not
     * among them is printed and counted as missed.<br/>
     * If RUN_TIME_TEST is set, instead the kNN queries on db2 and on xt2 are only
     * timed and the number of accessed XTree pages is printed.
     * @param aKNNs		the result of the aKNNQuery, the k-nearest neighbors found, by the primaryKey of the instances in db1
     * @param db1		the queried database
     * @param xt2		the XTree corresponding to the other database, used to time kNN queries
     * @param db2		the other database, in which the neighbors are searched
     * @param k			the k of the kNNQuery
     * @return  true
     * @throws IOException
     */
    public static boolean aKNNTest(final Map<String,PriorityQueue> aKNNs, final SequDB<FeatureVector> db1, final XTree xt2, final SequDB<FeatureVector> db2, final int k) throws IOException {
		int numMissed = 0;
    	long time = 0;
    	for (Iterator<Map.Entry<String,PriorityQueue>> iterator = aKNNs.entrySet().iterator(); iterator.hasNext();) {

    		Map.Entry<String,PriorityQueue> entry = (Map.Entry<String,PriorityQueue>) iterator.next();
    		List<FeatureVector> knns = (List<FeatureVector>)entry.getValue().asList();
    		List<FeatureVector> kNNs ;
    		if(RUN_TIME_TEST){
    			long from = System.currentTimeMillis();
    			kNNs = db2.kNNQuery(db1.getInstance(entry.getKey()), k);
    			time += System.currentTimeMillis() - from;
    			kNNs.clear();
    			continue;
    		}else 
    			kNNs = db2.savekNNQuery(db1.getInstance(entry.getKey()), k);

			int i = 0;
    		for (Iterator<FeatureVector> iteratorS = knns.iterator(); iteratorS.hasNext(); ) {

    			FeatureVector fv = (FeatureVector) iteratorS.next(); 

    			assert db2.isIN(fv) : "not in db2, in db1? : "+db1.isIN(fv)
    				+"\nak-nn: "+toDOString(knns)
    				+"\n\tbetter: "+toDOString(kNNs);

    			boolean found = false;
    			for (Iterator<FeatureVector> sObs = kNNs.iterator(); sObs.hasNext(); ) {
    				FeatureVector sobj = (FeatureVector) sObs.next();
    				assert db2.isIN(sobj);

    				if(sobj.equal(fv)) {					
    					found = true;
    					break;
    				}
    			}

    			if(!found){
					numMissed++;
    				System.out.println("NF"+i+": "+fv.toString()+"\nfor"+db1.getInstance(entry.getKey()).toString()
    						+"\n\tbetter: "+toDOString(kNNs)
    						+"\nak-nn: "+toDOString(knns));
    			}
    			i++;
    		}
    	}
    	if(RUN_TIME_TEST){
    		System.out.println("n-knn-SequScan took "+Zeit.toTimeDiffString(time));

			Date jetzt = new Date();
    		long[] accessAndDist = new long[1];
	    	for (Iterator<FeatureVector> os1 = db1.iterator();os1.hasNext();) {
	    		FeatureVector fv = os1.next();
				xt2.kNNQuery(fv, k);
	    		accessAndDist[0] = accessAndDist[0] + xt2.getNodeAccesses();
	    	}
    		System.out.println("n-knn-XTreeScan took "+Zeit.wieLange(jetzt)+" #pages: "+accessAndDist[0]);
    	}else
			System.out.println("missed "+numMissed+" objects");
		assert (aKNNs.size()==db1.getCount());
		return true;
    }
    
    /**
     * uses the toString of a collection of data objects to create a String containing all of the collection's objects, thus split by a linebreak.
     * @param <T>
     * @param obj			the collection of data objects to get the full String of
     * @return 		a string containing all of the collection objects, thus split by a linebreak.
     */
    public static <T extends DataObject> String toDOString(final Collection<T> obj){
		String str = "";
		for(T t : obj)
			str += t.toString()+"\n";
		return str;
    }
    
    /**
     * uses the getPrimaryKey of a collection of data objects to create a String containing all of the collection's objects primary keys, thus split by a linebreak.
     * @param <T>
     * @param obj			the collection of data objects to get the full String of
     * @return 		a string containing all of the collection objects, thus split by a linebreak.
     */
    public static <T extends DataObject> String toPKString(final Collection<T> obj){
		String str = "";
		for(T t : obj)
			str += t.getPrimaryKey()+"\n";
		return str;
    }
    
    /**
     * uses the getPrimaryKey of the objects of a collection and their distance to a given data object to create a String containing all of the collection's objects primary keys, thus split by a linebreak.
     * @param <T>
     * @param obj			the collection of data objects to get the full String of
     * @param o2			the data object to get the distance from
     * @param dm1 		the distance measure to use to find the distance
     * @return 		a string containing all of the collection objects, thus split by a linebreak.
     */
    public static <T extends DataObject> String toPKString(final Collection<T> obj, final T o2, final DistanceMeasure<T> dm1){
		String str = "";
		for(T t : obj)
			str += t.getPrimaryKey()+": "+dm1.distance(t,o2)+"\n";
		return str;
    }

	public static void main(String[] args) throws IOException {
		LogManager.getLogManager().readConfiguration(new FileInputStream("./logging.properties"));
		RUN_TIME_TEST = true;

		USE_NXNDIST = true;
		String arffFile = 
			WIN_PREFIX + "/nfs/infdbs/Publication/SIGMOD09_ANN_RevPrun/datasets/forest10.arff";
		
		MIArffReader.ARFF_FEATURE_OFFSET = 0;
		MIArffReader.NO_CLASS_LABEL = true;
		MIArffReader.ARFF_FEATURE_SEP = ",";
		MIN_PAGE_SIZE = 20;
		
			xTreeAKNNExecuteTest(arffFile, 10, 50, 1, 1, 5000, 100000);
			
			USE_NXNDIST = false;
			xTreeAKNNExecuteTest(arffFile, 10, 50, 1, 1, 5000, 100000);
			
			System.out.println("DONE");
		}

}
