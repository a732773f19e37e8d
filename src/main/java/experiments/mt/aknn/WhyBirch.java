/*
 * Loads one data file, splits its objects into an outer query set held in a SequDB and an inner
 * set indexed in an XTree, then times nearest-neighbour joins of the outer set against the tree.
 * Each test method groups the outer set in its own way (radius-bounded MBR lists from Converter,
 * Hilbert clusters bounded by area or diameter, one single cluster, or no grouping for mKNN). It
 * wraps the groups in a TestRun and prints one result line per k. The static scenario methods fix
 * the tree parameters, outer set size and thresholds for each dataset. They must call
 * loadDatabases before any test, because every test reads the shared outerSet, innerSet, arffFile
 * and MAX_PAGE_SIZE.
 */
package experiments.mt.aknn;

import dm.data.DBLoader;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.sstree.knnJoin.Converter;
import dm.data.database.sstree.test.TestRun;
import dm.data.database.xtreeS.XTree;
import dm.data.database.xtreeS.aknn.AKNNQueries;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.SqEuclidianDistance;
import dm.util.PriorityQueue;

import ir.Seldenex.cluster.HilbertClusterer;
import ir.Seldenex.cluster.HilbertDiagonalClusterer;
import ir.Seldenex.index.NewXTreeAKNNTest;
import ir.beldelix.tools.Zeit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WhyBirch {
	
	/**
	 * Tree parameters given to the XTree constructor in loadDatabases; MAX_PAGE_SIZE is also
	 * passed to the Hilbert clusterers on every hilbertTests call, which is why the scenario
	 * methods change it between calls.
	 */
	private int MAX_PAGE_SIZE = 0;
	private int MIN_PAGE_SIZE = -1;
	private double MAX_OVERLAP = 0.1;
	/**
	 * Applied through setReInsert after the tree is constructed, not through the constructor.
	 */
	private int RE_INSERT = 0;
	private int MIN_FANOUT = -1;

	/**
	 * Both are filled by loadDatabases and read by every test method; calling a test first ends in
	 * a NullPointerException on getCount.
	 */
	private Database<FeatureVector> outerSet = null;
	private Database<FeatureVector> innerSet = null;
	/**
	 * Kept only so each TestRun can be labelled with the source file.
	 */
	private String arffFile = null;
	
	public WhyBirch(int maxps, int minps, double maxo, int reins, int minfo) {
		this.MAX_PAGE_SIZE = maxps;
		this.MIN_PAGE_SIZE = minps;
		this.MAX_OVERLAP = maxo;
		this.RE_INSERT = reins;
		this.MIN_FANOUT = minfo;
	}
	
	public void loadDatabases(String arffFile, int outerSetSize) throws IOException {
        // Drops the previous databases before loading, so an old tree can be collected before a
        // new one is built when an instance loads twice.
        outerSet = null;
        innerSet = null;
        System.gc();

        this.arffFile = arffFile;

        Database<FeatureVector> dbAll;
        try {
            dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File(arffFile), "[no Class]", "[artificial id]", false));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("some exception thrown by DBLoader", e);
        }
        // The dimension comes from the first object's value array; the XTree constructor needs it
        // before any insert.
        int dim = dbAll.objectIterator().next().values.length;
        System.out.println("Dim="+dim);
        // Declared as a Database but built as an XTree; every cast to XTree elsewhere in the class
        // relies on this.
        innerSet = new XTree<FeatureVector>(MIN_PAGE_SIZE, MAX_PAGE_SIZE, dim, MAX_OVERLAP, MIN_FANOUT, new SqEuclidianDistance());
        ((XTree<FeatureVector>)innerSet).setReInsert(RE_INSERT);
        outerSet = new SequDB<FeatureVector>(new SqEuclidianDistance());

        // the first outerSetSize objects form the outer set, the rest goes into the X-tree
        Iterator<FeatureVector> it = dbAll.objectIterator();
        // Takes the first outerSetSize objects in iterator order; if the data holds fewer,
        // it.next() throws NoSuchElementException as the Iterator contract requires, and with 0
        // every object goes into the tree.
        for (int outerCount = 0;outerCount < outerSetSize;outerCount++) {
            outerSet.insert(it.next());
        }
        
        // The start time is taken after the outer set is filled, so the reported duration covers
        // only the tree inserts.
        Date jetzt = new Date();
        while (it.hasNext()) {
            innerSet.insert(it.next());
        }
        // Index 0 holds directory nodes, 1 supernodes and 2 data nodes, matching the print below.
        int[] dirDat = (((XTree<FeatureVector>)innerSet).getNumberOfNodes());
        System.out.println("#instances: " + innerSet.getCount() + 
        		"; height: " + ((XTree<FeatureVector>)innerSet).getHeight() + 
        		", dim: " + ((XTree<FeatureVector>)innerSet).getDimensionality() + 
        		", maxE: " + MAX_PAGE_SIZE + 
        		"; took " + (Zeit.wieLange(jetzt)));
        System.out.println("#directory nodes: " + dirDat[0] +
        		", #supernodes: " + dirDat[1] +
        		", #data nodes: " + dirDat[2]);
	}
	
	public void birchTests(int[] ks, double maxRadius) throws IOException {
        System.out.println("forming BIRCH clusters for outer set of size '" + outerSet.getCount() + "', maxRadius=" + maxRadius);
        // Each MBRList returned here becomes one query block for bKNNJoin, so a larger maxRadius
        // gives fewer, wider blocks.
        List<MBRList<FeatureVector>> cl1 = Converter.<FeatureVector> makeDataMBRs(outerSet, maxRadius);
        System.out.println("formed " + cl1.size() + " clusters");

        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
            new TestRun((List) cl1, (XTree) innerSet, 0, arffFile, "BKNN-XTree_BIRCH", "outer set "+outerSet.getCount()+", inner set "+innerSet.getCount());

        // One result map is set before the loop and stays on the TestRun for every k; the line
        // printed after each join is tr.toString().
        tr.setResult(new HashMap<String, PriorityQueue>());
        
        // With ks {1,5,10,25,50,100} this runs six joins over the same clusters, so clustering is
        // done once per call.
        for (int i = 0;i < ks.length;i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());
        }
	}
	
	/**
	 * maxArea is an area bound when isDiagonal is false and a diameter bound when it is true; the
	 * clusterer also receives the current MAX_PAGE_SIZE and the constant 3.
	 */
	public void hilbertTests(int[] ks, double maxArea, boolean isDiagonal) throws IOException {
		System.out.println("forming Hilbert clusters, " + 
				(isDiagonal ? "maxDiameter=" : "maxArea=")  + maxArea);
		List<MBRList<FeatureVector>> cl1 = null;
		if (isDiagonal)
			cl1 = new HilbertDiagonalClusterer<FeatureVector>(outerSet, maxArea, MAX_PAGE_SIZE, 3).getClusters();
		else
			cl1 = new HilbertClusterer<FeatureVector>(outerSet, maxArea, MAX_PAGE_SIZE, 3).getClusters();
		System.out.println("formed " + cl1.size() + " clusters");

		TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
            new TestRun((List) cl1, (XTree) innerSet, 0, arffFile, "BKNN-XTree_HILBERT"+(isDiagonal ? "D" : "A"), "outer set "+outerSet.getCount()+", inner set "+innerSet.getCount());

        tr.setResult(new HashMap<String, PriorityQueue>());
        
        for (int i = 0;i < ks.length;i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());
        }
	}
	
	/**
	 * Queries every outer object separately through mKNN with no grouping, so its result map holds
	 * lists instead of priority queues.
	 */
	public void mnnTests(int[] ks) throws IOException {
        System.out.println("MNN queries:");
        TestRun<SequDB<FeatureVector>, XTree<FeatureVector>, Map<String, List>> tr0 =
                new TestRun((SequDB) outerSet, (XTree) innerSet, 0, arffFile, "MNN-XTree", "outer set "+outerSet.getCount()+", inner set "+innerSet.getCount());
        tr0.setResult(new HashMap<String, List>());
        for (int i = 0;i < ks.length;i++) {
            tr0.setK(ks[i]);
            AKNNQueries.mKNN(tr0);
            System.out.println(tr0.toString());
        }
	}
	
	public void simplyOneCluster(int[] ks) throws IOException {
        System.out.println("BKNN queries for 1 query cluster:");
        List<MBRList<FeatureVector>> cl1 = new ArrayList<MBRList<FeatureVector>>();
        // The whole outer set goes into one MBRList, presized to the outer count, so the join runs
        // with a single query block.
        MBRList<FeatureVector> cl = new MBRList<FeatureVector>(outerSet.getCount());
        Iterator<FeatureVector> iterator = outerSet.objectIterator();
        while (iterator.hasNext()) {
            cl.add(iterator.next());
        }
        cl1.add(cl);
        TestRun<List<MBRList<FeatureVector>>, XTree<FeatureVector>, Map<String, PriorityQueue>> tr =
            new TestRun((List) cl1, (XTree) innerSet, 0, arffFile, "BKNN-XTree_ONECL", "outer set "+outerSet.getCount()+", inner set "+innerSet.getCount());
        tr.setResult(new HashMap<String, PriorityQueue>());
        for (int i = 0;i < ks.length;i++) {
            tr.setK(ks[i]);
            AKNNQueries.bKNNJoin(tr);
            System.out.println(tr.toString());
        }
	}
	
	/**
	 * Both Hilbert thresholds are read from the tree after loading, so they exist only once
	 * loadDatabases has run.
	 */
	public static void tac() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff";
        WhyBirch wb = new WhyBirch(50,20,0.2,0,8);
        wb.loadDatabases(arffFile, 235033);
        
        double maxArea = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafSize();
        wb.hilbertTests(ks, maxArea, false);
        // The tree is already built, so Integer.MAX_VALUE reaches only the clusterer; restoring
        // the field keeps the diameter run below at the original 50.
        int oldMPS = wb.MAX_PAGE_SIZE;
        wb.MAX_PAGE_SIZE = Integer.MAX_VALUE;
        // Four times the average leaf size, e.g. an average of 10 gives a bound of 40.
        wb.hilbertTests(ks, 4*maxArea, false);
        wb.MAX_PAGE_SIZE = oldMPS;
        
        double maxDiameter = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafDiameter();
        wb.hilbertTests(ks, maxDiameter, true);
        oldMPS = wb.MAX_PAGE_SIZE;
        wb.MAX_PAGE_SIZE = Integer.MAX_VALUE;
        // Twice the average leaf diameter, again with the page-size argument lifted to
        // Integer.MAX_VALUE.
        wb.hilbertTests(ks, 2*maxDiameter, true);
        wb.MAX_PAGE_SIZE = oldMPS;
        // The radius is a fixed literal passed straight through, not derived from the tree.
        wb.birchTests(ks, 4037208.47);
        wb.mnnTests(ks);
	}
	
	/**
	 * Same sequence as tac, with 193670 outer objects and its own radius.
	 */
	public static void fc() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/forest10.arff";
        WhyBirch wb = new WhyBirch(50,20,0.2,0,8);
        wb.loadDatabases(arffFile, 193670);
        
        double maxArea = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafSize();
        wb.hilbertTests(ks, maxArea, false);
        int oldMPS = wb.MAX_PAGE_SIZE;
        wb.MAX_PAGE_SIZE = Integer.MAX_VALUE;
        wb.hilbertTests(ks, 4*maxArea, false);
        wb.MAX_PAGE_SIZE = oldMPS;
        
        double maxDiameter = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafDiameter();
        wb.hilbertTests(ks, maxDiameter, true);
        oldMPS = wb.MAX_PAGE_SIZE;
        wb.MAX_PAGE_SIZE = Integer.MAX_VALUE;
        wb.hilbertTests(ks, 2*maxDiameter, true);
        wb.MAX_PAGE_SIZE = oldMPS;
        wb.birchTests(ks, 201.0995277);
        wb.mnnTests(ks);
	}
	
	/**
	 * Smaller pages (16 max, 5 min) and fanout 2, with 22680 outer objects.
	 */
	public static void corel() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
        WhyBirch wb = new WhyBirch(16,5,0.2,0,2);
        wb.loadDatabases(arffFile, 22680);
        
        double maxArea = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafSize();
        wb.hilbertTests(ks, maxArea, false);
        int oldMPS = wb.MAX_PAGE_SIZE;
        wb.MAX_PAGE_SIZE = Integer.MAX_VALUE;
        wb.hilbertTests(ks, 4*maxArea, false);
        wb.MAX_PAGE_SIZE = oldMPS;
        
        double maxDiameter = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafDiameter();
        wb.hilbertTests(ks, maxDiameter, true);
        oldMPS = wb.MAX_PAGE_SIZE;
        wb.MAX_PAGE_SIZE = Integer.MAX_VALUE;
        wb.hilbertTests(ks, 2*maxDiameter, true);
        wb.MAX_PAGE_SIZE = oldMPS;
        wb.birchTests(ks, 0.16792407);
        wb.mnnTests(ks);
	}
	
	/**
	 * Six Hilbert runs shrinking the area bound from 0.9 to 0.1 of the average, then five diameter
	 * runs at 3 to 15 times; no radius or MNN tests.
	 */
	public static void corelspecial() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
        WhyBirch wb = new WhyBirch(16,5,0.2,0,2);
        wb.loadDatabases(arffFile, 22680);
        
        double maxArea = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafSize();
        double[] maFactors = new double[] { 0.9, 0.8, 0.75, 0.5, 0.25, 0.1 };
        for (int i = 0; i < maFactors.length; i++)
        	wb.hilbertTests(ks, maxArea*maFactors[i], false);
        
        double maxDiameter = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafDiameter();
        // The int factors are widened to double in the product below.
        int[] diamFactors = new int[] { 3, 5, 7, 10, 15 };
        for (int i = 0; i < diamFactors.length; i++)
        	wb.hilbertTests(ks, maxDiameter*diamFactors[i], true);
	}
	
	public static void corelspecial2() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
        WhyBirch wb = new WhyBirch(16,5,0.2,0,2);
        wb.loadDatabases(arffFile, 22680);
        
        double maxArea = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafSize();
        // Pushes the area bound down to 1e-7 of the average leaf size.
        double[] maFactors = new double[] { 0.01, 0.001, 0.0001, 0.00001, 0.000001, 0.0000001 };
        for (int i = 0; i < maFactors.length; i++)
        	wb.hilbertTests(ks, maxArea*maFactors[i], false);
        
        double maxDiameter = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafDiameter();
        double[] diamFactors = new double[] { 0.9, 0.8, 0.75, 0.5, 0.25, 0.1, 0.01, 0.001, 0.0001, 0.00001, 0.000001, 0.0000001 };
        for (int i = 0; i < diamFactors.length; i++)
        	wb.hilbertTests(ks, maxDiameter*diamFactors[i], true);
	}
	
	/**
	 * Diameter sweep only, twelve factors from 0.9 down to 1e-7.
	 */
	public static void corelspecial3() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
        WhyBirch wb = new WhyBirch(16,5,0.2,0,2);
        wb.loadDatabases(arffFile, 22680);
        
        double maxDiameter = ((XTree<FeatureVector>)wb.innerSet).getAverageLeafDiameter();
        double[] diamFactors = new double[] { 0.9, 0.8, 0.75, 0.5, 0.25, 0.1, 0.01, 0.001, 0.0001, 0.00001, 0.000001, 0.0000001 };
        for (int i = 0; i < diamFactors.length; i++)
        	wb.hilbertTests(ks, maxDiameter*diamFactors[i], true);
	}
	
	public static void tacbirch() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff";
        WhyBirch wb = new WhyBirch(50,20,0.2,0,8);
        wb.loadDatabases(arffFile, 235033);
        
        // With the factors below, the radius runs from 0.42 × 4037208.47 ≈ 1695627.56 down to
        // 0.405 × ≈ 1635069.43; the tree is built once and reused by all four calls.
        double maxRadius = 4037208.47;
        double[] mult = new double[] { 0.42, 0.415, 0.41, 0.405 };
        for (int i = 0; i < mult.length; i++)
        	wb.birchTests(ks, maxRadius*mult[i]);
	}
	
	
	public static void fcbirch() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/forest10.arff";
        WhyBirch wb = new WhyBirch(50,20,0.2,0,8);
        wb.loadDatabases(arffFile, 193670);
        
        // The factors give radii from about 203.11 (1.01) up to about 216.18 (1.075).
        double maxRadius = 201.0995277;
        double[] mult = new double[] { 1.01, 1.02, 1.03, 1.04, 1.05, 1.06, 1.075  };
        for (int i = 0; i < mult.length; i++)
        	wb.birchTests(ks, maxRadius*mult[i]);
	}
	
	public static void corelbirch() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
        WhyBirch wb = new WhyBirch(16,5,0.2,0,2);
        wb.loadDatabases(arffFile, 22680);
        
        // The factors give radii from about 0.2099 (1.25) up to about 1.679 (10.0).
        double maxRadius = 0.16792407;
        double[] mult = new double[] { 1.25, 1.5, 2.0, 2.5, 3.5, 5.0, 10.0 };
        for (int i = 0; i < mult.length; i++)
        	wb.birchTests(ks, maxRadius*mult[i]);
	}
	
	/**
	 * Runs three datasets in turn; each gets a new instance, so the previous tree is unreferenced
	 * before System.gc() and the next load.
	 */
	public static void oneClusterScreenings() throws IOException {
		int[] ks = new int[] { 1, 5, 10, 25, 50, 100 };
        String arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/tac.arff";
        WhyBirch wb = new WhyBirch(50,20,0.2,0,8);
        wb.loadDatabases(arffFile, 235033);
        wb.simplyOneCluster(ks);
        
        arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/forest10.arff";
        wb = new WhyBirch(50,20,0.2,0,8);
        System.gc();
        wb.loadDatabases(arffFile, 193670);
        wb.simplyOneCluster(ks);
        
        arffFile = NewXTreeAKNNTest.WIN_PREFIX + "/nfs/infdbs/Publication/VLDB09_ANN_RevPrun/datasets/corel_colorhist32.arff";
        wb = new WhyBirch(16,5,0.2,0,2);
        System.gc();
        wb.loadDatabases(arffFile, 22680);
        wb.simplyOneCluster(ks);
	}
	
	/**
	 * Runs only the tac radius sweep; the other scenarios must be called here to run.
	 */
	public static void main(String[] args) throws IOException {
		tacbirch();
	}
}
