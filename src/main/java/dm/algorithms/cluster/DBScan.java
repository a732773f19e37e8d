package dm.algorithms.cluster;

import dm.algorithms.Clusterer;
import dm.data.DataObject;
import dm.data.database.Database;

import ir.beldelix.tools.MySweetQuickPlot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * This implements the DBScan algorithm.
 * 
 * It operates on a {@code Database<T extends DataObject>} using a parameter {@code epsilon} and a #of points-paramameter {@code min_pts}.
 */
public class DBScan<T extends DataObject> implements Clusterer{


	private Database<T> db;
	private double eps;
	private int min_pts;
	/**
	 * Keyed by primary key. The value is a cluster id (1, 2, ...) or NOISE, and objects sharing a
	 * key share a label.
	 */
	private Map<String, Integer> classified = new HashMap<String, Integer>(); 
	private int clusterId = 1;
	private List<List<T>> clusters = null;
	public boolean VERBOSE = true;
	public static int NOISE = -1;
	public static int HISTOGRAM_BINS = 500;
	
	public DBScan(Database<T> db, double eps, int min_pts){
		this.db = db;
		this.eps = eps;
		this.min_pts = min_pts;
	}
	
	public void cluster(){
		cluster(null);
	}
	
	
	/**
	 * With a null list, only labels are computed. A non-null list is cleared and receives one
	 * member list per cluster. All state is reset, so reruns start fresh.
	 */
	public void cluster(List<List<T>> clusters) {
		this.clusters = clusters;
		if(this.clusters != null) this.clusters.clear();
		classified = new HashMap<String, Integer>();
		clusterId = 1;
		Iterator<T> iterator = db.objectIterator();
		while(iterator.hasNext()) {
			T obj = iterator.next();
			// Objects already labelled, including NOISE, are not expanded again from here. Noise
			// can still be absorbed later as a border point.
			Integer cl = (Integer) classified.get(obj.getPrimaryKey());
			if(cl == null){
				expandCluster(obj);
			}
		}
		if(VERBOSE){
			System.out.println((clusterId-1)  + " clusters found");
		}
	}
	
	private void expandCluster(T obj){
		List<T> er = db.epsRange(obj, eps);
		// Core test: epsRange's result, whatever it includes, must hold at least min_pts objects.
		if(er.size() < min_pts){ //Noise
			classified.put(obj.getPrimaryKey(), NOISE);
			return; //rather early termination :)
		}
		//NO Noise
		classified.put(obj.getPrimaryKey(), clusterId);
		List<T> c = new ArrayList<T>();
		if(clusters != null) c.add(obj);
		Stack<T> seeds = new Stack<>();
		
		Iterator<T> iterator = er.iterator();
		while(iterator.hasNext()) {
			T t = iterator.next();
			if(t == obj) continue; // dont reconsider o.
			// Points of earlier clusters are kept. NOISE points are relabelled into this cluster
			// as border points.
			if(classified.containsKey(t.getPrimaryKey()) && classified.get(t.getPrimaryKey()) != NOISE) continue; // already in a cluster
			assert !classified.containsKey(t.getPrimaryKey()) || classified.get(t.getPrimaryKey()) == NOISE : "Algorithmus nicht verstanden!";
			classified.put(t.getPrimaryKey(), clusterId);
			seeds.push(t);
			if(clusters != null) c.add(t);
		}
		
		while(!seeds.isEmpty()){
			T t = seeds.pop();
			er = db.epsRange(t, eps);
			// A non-core seed keeps its label but does not grow the cluster. Each point is pushed
			// at most once per cluster, because it is labelled before the push.
			if(er.size() < min_pts){ //noise
				//immediately popped
			}else{
				// neighbors may already carry a cluster or NOISE label
				Iterator<T> iterator2 = er.iterator();
				while(iterator2.hasNext()) {
					T t2 = (T) iterator2.next();
					if(t2 == t) continue; // dont reconsider t.
					if(classified.containsKey(t2.getPrimaryKey()) && classified.get(t2.getPrimaryKey()) != NOISE) continue; // dont reconsider points already in a cluster
					classified.put(t2.getPrimaryKey(), clusterId);
					seeds.push(t2);
					if(clusters != null) c.add(t2);
				}
			}
		}
		if(clusters != null) clusters.add(c);
		// clusterId only advances when a cluster is formed, so clusterId-1 is the cluster count
		// printed after the run.
		clusterId++;
	}
	
	@Override
	public List<List<T>> getClusters(){
		// Also reclusters if cluster() ran earlier without a list.
		if(clusters == null) cluster(new ArrayList<List<T>>());
		return clusters;
	}
	
	/**
	 * Returns a pointer to the internal database.
	 * @return the internal database
	 */
	public Database<T> getDb() {
		return db;
	}

	/** 
	 * Replaces the database completely with a new database
	 * @param db the new database
	 */
	public void setDb(Database<T> db) {
		this.db = db;
	}

	public Map<Double, Integer> kDistanceMap(){
		return kDistanceMap(-1);
	}
	
	/**
	 * Calculates a sorted kdistanceMap, depending on the value min_pts.
	 * @param sampleSize number of sampled objects; if set to -1, all objects are considered
	 * to find the kdistance value
	 * @return a sorted kdistance map, mapping the kdistance to the number of occurances in a histogram
	 * (the number of bins is given by DBScan.HISTOGRAM_BINS)
	 */
	public Map<Double, Integer> kDistanceMap(int sampleSize) {
		// 0 is rejected: kdists would be empty and kdists[0] would throw.
		if(sampleSize == 0) throw new IllegalArgumentException("This method can only take positive samples or the complete database (indicated by '-1')");
		// get iterator to all data objects that should be considered
		Iterator<T> objectIt;
		if(sampleSize < 0) objectIt = db.objectIterator();
		else{
			// use a stratified sample
			List<T> s = db.getStratifiedSample(sampleSize);
			objectIt = s.iterator();
		}
		double[] kdists = new double[sampleSize<0?db.getCount():sampleSize];
		
		int index = 0;
		// One-element out-parameter for getNext. After min_pts calls it holds the last value
		// written, which is recorded as the min_pts-distance.
		double[] dist = new double[]{-1};
		while(objectIt.hasNext()){
			// getNext is called repeatedly on db, so db is reset before each query.
			db.reset();
			T query = objectIt.next();
			for(int i = 0; i < min_pts; ++i){
				db.getNext(query, Double.MAX_VALUE, dist);	
			}
			kdists[index++] = dist[0];
		}
		// sort the kdistances
		Arrays.sort(kdists);
		// create a histogram
		double step = (kdists[kdists.length-1] - kdists[0])/HISTOGRAM_BINS;		
		Map<Double,Integer> kdm = new TreeMap<Double, Integer>();	
		double start = kdists[0]; 
		int count =0;
		for(int i = 0; i < kdists.length; ++i){
			if(kdists[i] < start + step) count++;
			else{
				// Bins are not on a fixed grid. A new bin starts at the first value that falls
				// outside the current one. With step 0.01, the values 1.000, 1.004 and 1.013 give
				// {1.000: 2}, and the next bin starts at 1.013.
				if(count != 0) kdm.put(start, count);
				count = 1; // one element for the new interval
				start = kdists[i];
			}
		}
		// The last open bin is stored after the loop.
		kdm.put(start, count);
		return kdm;
	}
	
	public void plotDistanceMap(){
		Map<Double, Integer> kDistanceMap = kDistanceMap();
		double[] x = new double[kDistanceMap.size()];
		double[] y = new double[kDistanceMap.size()];
		int i = 0;
		Iterator<Map.Entry<Double, Integer>> iterator = kDistanceMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Double, Integer> e = iterator.next();
			x[i] = e.getKey();
			y[i] = e.getValue();
			i++;
		}
		
		MySweetQuickPlot qp = new MySweetQuickPlot(x, y, min_pts+"-distance Histogram", min_pts+"-distance", "frequency");
		qp.init();
	}


	/**
	 * Blocks until a line parses as a double, prompting again after each bad line.
	 */
	public double inputEpsilon()  {
		plotDistanceMap();
		String line = null;
		while(true){
			System.out.println("select epsilon = ");
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));

			try {
				line = r.readLine();
				double threshold = Double.parseDouble(line);
				return threshold;
			} catch (IOException e) {
				System.err.println("no legal input given");
			}catch (NumberFormatException e){
				System.err.println("no legal Double input given with '"+line+"'");
			}
		}
	}

	public void setEps(double eps){
		this.eps = eps;

	}


	
	
}
