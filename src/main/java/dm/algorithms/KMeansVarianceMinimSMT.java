package dm.algorithms;

import dm.data.ConsolidateDistanceMeasure;
import dm.data.DataObject;
import dm.data.database.Database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the K-Means Algorithm, multi-threaded
 *
 * @param <T> objects to cluster
 */
public class KMeansVarianceMinimSMT<T extends DataObject> {

	Logger log = Logger.getLogger(KMeansVarianceMinimSMT.class.getName());

	// The Database which contains the items to cluster.
	private Database<T> data;
	// The distance measure.
	private ConsolidateDistanceMeasure distM;
	// This list will contain the resulting clusters.
	private List<List<T>> clusters;

	private int numCluster;
	
	// number of threads to use
	private int threads = 5;
	
	
	/**
	 * Creates a KMeansVarianceMinim Clusterer, working with the 
	 * given database. 
	 * 
	 *  This algorithms requires, that the {@link ConsolidateDistanceMeasure} 
	 *  is specific to the object type.
	 *
	 * @param d the database containing the objects to be clustered
	 * @param k desired clusters
	 * @param cdm distance measure
	 * @param threads to use
	 */
	public KMeansVarianceMinimSMT(Database<T> d, int k, ConsolidateDistanceMeasure cdm, int threads) {
		data = d;
		distM = cdm;
		numCluster = k;
		
		this.threads = threads;
		
	}

	/**
	 * Initializes the clustering process. It determines the starting clusters 
	 * by just putting the objects to clusters respectively to their order
	 * in the database.
	 *  
	 * Each cluster is associated with a centroid, the center of the cluster. 
	 * The goal of the algorithm is to modify the clusters so that 
	 * - every data object is assigned to the closest cluster centroid, and
	 * - the distance to the centroids is minimised for every cluster.
	 *  
	 * Thus, for the determination of the cluster centers it is 
	 * necessary to derive a centroid object from a given set
	 * of data objects - see {@link #calcCentroids(List[])}.
	 *  
	 * @return Gives back an array of lists, which contain objects to cluster
	 * for each cluster.
	 */
	private List<T>[] initClustering() {
		List<T> cl[] = new ArrayList[numCluster];

		for (int x = 0; x < numCluster; x++){
			cl[x] = new ArrayList<T>();
		}
		Iterator<T> i = data.objectIterator();

		int mod = 0;
		while (i.hasNext()) { // loop through objects
			cl[mod].add(i.next());
			mod = (mod + 1) % numCluster;
		}

		// report clusters without any object
		for (int x = 0; x < numCluster; x++) {
			if (cl[x].size() < 1) {
				System.err.println("Error on cluster " + x);
			}
		}

		return cl;
	}


	/**
	 * Determine a centroid for each cluster.
	 * 
	 * @param cl an array of lists, each representing a cluster
	 * and contail DataObjects associated with it (so there is a primary cluster)
	 * 
	 * @return Gives back an array for each cluster containing the centroid
	 */
	@SuppressWarnings("unchecked")
	private DataObject[] calcCentroids(List<T>[] cl) {

		// The centroid objects
		DataObject[] d = new DataObject[cl.length];
		
		for (int c = 0; c < cl.length; c++) {
			if(cl[c] != null && !cl[c].isEmpty())
				d[c] = distM.consolidate(cl[c]);
		}
		return d;
	}

	
	public DataObject[] getCentroids() {
		ArrayList[] cl = new ArrayList[clusters.size()];
		for(int i = 0; i < cl.length; i++)
			cl[i] = (ArrayList) clusters.get(i);
		
		return calcCentroids(cl);
	}


	
	/**
	 * Check whether new cluster centers can be found.
	 * 
	 * @param c1 New centroids
	 * @param c2 Old centroids
	 * @return <code>true</code> if there are no new cluster centroids
	 */
	private boolean abbruch(DataObject[] c1, DataObject[] c2) {
		
		int nc1 = 0, nc2 = 0;	// count null-centroids

		// are any centroids in c1 not contained in c2
		for (int c = 0; c < c1.length; c++) {
			if (c1[c] != null) {
				boolean found = false;
				
				for(int x = 0; x < c2.length; x++) {
					if(c2[x] != null) {
						if(c2[x].equal(c1[c])) {
							found = true;
							break;
						}
					}
				}
				
				if(!found)
					return false;
					
			}
			else 
				nc1++;
		}
		
		// centroids in c2 which are null
		for(int x = 0; x < c2.length; x++) {
			if(c2[x] == null) 
				nc2++;
		}
		
		//the old and new version must have the same number
		// of <code>null</code> centroids
		if(nc1 == nc2)
			return true;
		else 
			return false;
	}

	
	/** 
	 * Perform the clustering starting at the given
	 * intermediate clusterings.
	 * 
	 * @param c (Intermediate) clustering
	 */
	public void doCluster(List<T>[] c) throws InterruptedException {
		// adjust the number of clusters
		numCluster = c.length;
		
		// contains the last clustering
		List[] cd = new ArrayList[numCluster];
		
		// the current centroids for each clusters
		DataObject[] centroids = calcCentroids(c);
		
		// the centroids of the last iteration step
		DataObject[] oldCentroids = new DataObject[centroids.length];

		int counter = 0;
		long begin = -1;
		long end = -1;

		/*
		 * try to eliminate the most distant object from the neighbourhood of
		 * each cluster so that the destination function of a cluster(sum of the
		 * squares of the distances to all associated objects) can be smaller
		 */
		// repeat until no object is closer to any cluster center
		// than to their own
		while (!abbruch(centroids, oldCentroids)) {
			
			// log the last iteration
			if (log.isLoggable(Level.INFO)) {
				log.fine(String.format("Iteration %d. Last took %.2f s",
						counter++, (end-begin) / 1000.0));
				begin = System.currentTimeMillis();
			}
				
			// write the clusters to cd, clear c to then gather the up-to-date clusters there
			for (int x = 0; x < numCluster; x++) {
				oldCentroids[x] = centroids[x];
				cd[x] = c[x];
				c[x] = new ArrayList<T>();
			}
			
			// thread pool with the configured number of threads
			ExecutorService es = Executors.newFixedThreadPool(threads);
			
			// calculate each cluster indepent of another and add
			// its objects to the clusters
			for (int x = 0; x < numCluster; x++) {
				
				// the current assignment of the objects to clusters
				Iterator<T> iter = cd[x].iterator();
				es.submit(new Calc(centroids, x, c, iter));
			}

			// wait for the threads to be finished
			es.shutdown();
			es.awaitTermination(10, TimeUnit.DAYS);
			
			
			/*
			 * compute new centroids
			 */
			centroids = calcCentroids(c);

			end = System.currentTimeMillis();
		}

		// init the cluster list
		clusters = new ArrayList<List<T>>();
		for (int n = 0; n < numCluster; n++)
			clusters.add(c[n]);
	}


	/** 
	 * Perform the clustering.
	 * @throws InterruptedException 
	 */
	public void cluster() throws InterruptedException {
		doCluster(initClustering());
	}
	
	/**
	 * Perform the clustering starting at the given
	 * intermediate clustering.
	 * 
	 * @param initClustering as start
	 * @throws InterruptedException 
	 */
	@SuppressWarnings("unchecked")
	public void cluster(List<List<T>> initClustering) throws InterruptedException {
		List[] c = new ArrayList[initClustering.size()];
		
		int cl = 0;
		for(List<T> list : initClustering)
			c[cl++] = list;
		
		doCluster(c);
	}
	
	
	/**
	 * Gets the clusters.
	 */
	public List<List<T>> getClusters() {
		return clusters;
	}
	
	
	/*
	 * Helper class to calculate the clusters in
	 * individual threads.
	 */
	class Calc implements Runnable {
		
		// the given centroids
		final DataObject[] centroids;
		
		// index of the primary cluster of the objects in iter
		final int x;
		
		// the new clustering being built
		final List[] c;
		
		// the current assignment of the objects to clusters
		final Iterator iter;
		
		
		public Calc(DataObject[] centroids, int x, List[] c, Iterator iter) {
			this.centroids = centroids;
			this.x = x;
			this.c = c;
			this.iter = iter;
		}

		
		/*
		 *  calculate the new cluster
		 */
		@Override
		public void run()  {
			
			// for all DataObjects of the current cluster - which
			// will be considered the primary cluster in the process
			while (iter.hasNext()) {
				
				DataObject d = (DataObject) iter.next();

				/*
				 * calculate: what is the cluster with the closest center
				 */
				// currently objects primary cluster
				int newClusterId = x;
				// distance to its primary cluster center
				double min = distM.distance(d, centroids[x]);

				// compare with distance to other center
				for (int y = 0; y < centroids.length; y++) {
					if (centroids[y] == null)
						continue;
					double dist = distM.distance(d, centroids[y]);

					if (dist < min) {
						min = dist; // new minimum - for now
						newClusterId = y; // other cluster asigned to object

					}
				}

				// add to the new cluster (already existing by init step)
				synchronized (c) {
					c[newClusterId].add(d);
				}
			}
			
		}
	}
}
