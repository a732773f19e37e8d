package dm.algorithms;

import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * EM Algorithm, Clustering for Gaussian mixture models.
 * 
 */
public class EMCluster implements Clusterer {

	// The Database which contains the items to cluster.
	private Database data;

	// This array will contain the resulting clusters.
	private ProbabilisticCluster[] clusters;

	// Number of the clusters.
	int numCluster;

	// Dimension of the feature vectors
	int dimensions;	
	
	// Threshold: improvement of last step must be higher
	double threshold = 1E-4;
	
	// Abort after max iterations
	int maxIterations = 40;
	
	
	/**
	 * Constructor.
	 * 
	 * @param d Database containing the objects to be clustered.
	 * @param k number of clusters.
	 */
	public EMCluster(Database d, int k) {
		data = d;
		numCluster = k;

		// get the dimensions of the feature vectors
		Iterator<FeatureVector> t = data.objectIterator();
		// The first object fixes the dimension for all later loops, so an empty database makes
		// next() throw NoSuchElementException.
		dimensions = t.next().values.length;		
	}

	
	/**
	 * 	Constructor.
	 * 	@param d Database
	 *  @param k number of clusters
	 *  @param threshold runtime optimization, cluster quality must improve at least
	 *  by this threshold after every iteration
	 *  @param maxIterations abort the clustering after n iterations, regardless 
	 *  of result quality
	 */
	public EMCluster(Database d, int k, double threshold, int maxIterations) {
		this(d, k);		// constructor
		this.threshold = threshold;
		this.maxIterations = maxIterations;
		
	}
	
	
	/**
	 * This throws NullPointerException before cluster() or an init has run.
	 */
	public List getClusters() {
		List<ProbabilisticCluster> result = new ArrayList<ProbabilisticCluster>();
		for (int i = 0; i < clusters.length; i++) {
			result.add(clusters[i]);
		}
		return result;
	}

	
	
	private void initClustering() {
		LinkedList[] initClusters = new LinkedList[numCluster];

		for (int i = 0; i < numCluster; i++)
			initClusters[i] = new LinkedList();

		Iterator<FeatureVector> iter = data.objectIterator();
		int mod = 0;
		while (iter.hasNext()) {
			initClusters[mod].add(iter.next());
			// Round robin assigns object i to cluster i mod k. With k = 3, objects 0, 3 and 6 go
			// to cluster 0.
			mod = (mod + 1) % numCluster;
		}
		
		// report clusters without any object
		for (int x = 0; x < numCluster; x++) {
			// An empty cluster is only reported. Its seed size of 0 later yields a NaN mean and
			// variance.
			if (initClusters[x].size() < 1) {
				System.err.println("Error while cluster" + x);
			}
		}

		initClustering(initClusters);
	}
	

	/*
	 *  use results of KMeans Clustering as seeds to determine the starting
	 *  points (expectation) of the clusters
	 */
	private void initWithKMeans() {
		KMeansVrianceMinim<FeatureVector> kmeans = new KMeansVrianceMinim<FeatureVector>(data, numCluster, new EuclidianDistance<FeatureVector>());
		kmeans.cluster();
		
		List<LinkedList<FeatureVector>> cl = kmeans.getClusters();
		LinkedList[] initClusters = new LinkedList[cl.size()];
		initClusters = cl.toArray(initClusters);
		
		initClustering(initClusters);
	}
	
		
	
	private void initClustering(LinkedList<FeatureVector> seeds[]) {
		// The cluster count follows the number of seeds, not numCluster.
		clusters = new ProbabilisticCluster[seeds.length];
		for(int x = 0; x < clusters.length; x++)
			clusters[x] = new ProbabilisticCluster(dimensions);
		
		// for each cluster, calculate mean and weight
		for (int cl = 0; cl < clusters.length; cl++) {
			double[] meanVect = new double[dimensions];
			double[] varVect = new double[dimensions];

			for (int x = 0; x < seeds[cl].size(); x++) {
				FeatureVector fv = (FeatureVector) seeds[cl].get(x);
				for (int i = 0; i < dimensions; i++) {
					meanVect[i] += fv.values[i];
					varVect[i] += fv.values[i] * fv.values[i]; // E[X^2]
				}
			}

			// divide to get mean resp. variance
			for (int i = 0; i < dimensions; i++) {
				meanVect[i] = (meanVect[i] / seeds[cl].size());
				// Var[X] = E[X^2] - (E[X])^2
				varVect[i] = (varVect[i] / seeds[cl].size()) - (meanVect[i] * meanVect[i]);
			}

			clusters[cl].expectation = new FeatureVector("", meanVect);
			clusters[cl].variance = varVect;
			// For example, 25 seeds out of 100 objects give a weight of 0.25.
			clusters[cl].clusterWeight = (double) seeds[cl].size()
					/ data.getCount();
		}
	}

	
	/**
	 *  Runs the EM clustering, starting from a k-means result.
	 */
	public void cluster() {
		initWithKMeans();
		
		// Starting at the lowest finite double makes the first gain huge, so the loop runs a
		// second pass unless maxIterations is 1.
		double clusterQualityBeforeLastIteration = -Double.MAX_VALUE;
		int iterations = 0;
		
		// Run maximization step(s)
		double oldClusterQuality;;
		// The loop stops after maxIterations passes or when the gain falls below the threshold.
		do {
			
			iterations++;

			oldClusterQuality = clusterQualityBeforeLastIteration;
			// The log-likelihood is summed during the E-step, so it scores the parameters from
			// before this pass's update.
			clusterQualityBeforeLastIteration = 0.0;
			
			
			double[][] expectation_sum = new double[clusters.length][dimensions];
			double[][] variance_sum = new double[clusters.length][dimensions];
			double[] pcx_sum = new double[clusters.length];

			Iterator<FeatureVector> iter = data.objectIterator();
			while (iter.hasNext()) {

				FeatureVector x = iter.next();

				// just calculate the pxc once for each object
				double[] cluster_pxc = new double[clusters.length];
				double totalProbabilityDensity = 0.0;
				for (int cl = 0; cl < clusters.length; cl++) {
					cluster_pxc[cl] = pxc(x, clusters[cl]);
					// Clusters whose weight is zero are left out of the density and never updated
					// again.
					if (clusters[cl].clusterWeight != 0)
						totalProbabilityDensity += clusters[cl].clusterWeight
								* cluster_pxc[cl];
				}
				// an object with zero density under all clusters cannot be assigned
				if (totalProbabilityDensity == 0)
					continue;
				clusterQualityBeforeLastIteration += Math.log(totalProbabilityDensity);

				// loop clusters
				for (int cl = 0; cl < clusters.length; cl++) {
					if (clusters[cl].clusterWeight != 0) {
						// expectation step
						ProbabilisticCluster c = clusters[cl];
						// This is the share of cluster cl in this object's density. For example,
						// with weights 0.5 and 0.5 and densities 0.2 and 0.6, the total is 0.4 and
						// the shares are 0.25 and 0.75.
						double pcx = (c.clusterWeight * cluster_pxc[cl])
								/ totalProbabilityDensity;

						pcx_sum[cl] += pcx;

						// loop the feature vector dimensions
						// maximization step
						for (int d = 0; d < dimensions; d++) {
							expectation_sum[cl][d] += pcx * x.values[d];
							variance_sum[cl][d] += pcx * x.values[d]
									* x.values[d];
						}
					}
				}
			}

			for (int cl = 0; cl < clusters.length; cl++) {
				// have any objects been assigned to this cluster (at least
				// their probability was > 0?)
				if (clusters[cl].clusterWeight != 0) {
					ProbabilisticCluster c = clusters[cl];
					for (int d = 0; d < dimensions; d++) {
						c.expectation.values[d] = expectation_sum[cl][d]
								/ pcx_sum[cl];
						// Var[X] = E[X^2] - (E[X])^2
						c.variance[d] = (variance_sum[cl][d] / pcx_sum[cl])
								- (c.expectation.values[d]
										* c.expectation.values[d]);
					}
					// The weights sum to less than 1 when objects were skipped for zero density.
					c.clusterWeight = pcx_sum[cl] / data.getCount();
				}
			}

		} while (iterations < maxIterations
				&& clusterQualityBeforeLastIteration - oldClusterQuality >= threshold);
	}

	/**
	 * probability of an object x is in normal distribution with expectation
	 * vector and variance vector given by c
	 */
	private double pxc(FeatureVector x, ProbabilisticCluster c) {
		double pxc = 1;
		for (int d = 0; d < dimensions; d++) {
			double dist = x.values[d] - c.expectation.values[d];
			// The covariance is diagonal, so the density is a product of one-dimensional normals.
			// With variance 1 and dist 0, the factor is 1/sqrt(2π), about 0.399.
			double ex = (-0.5 * dist * dist) / c.variance[d];
			double exp = Math.exp(ex);
			pxc *= (1 / Math.sqrt(2 * Math.PI * c.variance[d])) * exp;
		}

		// A zero variance can turn the product into NaN. Mapping it to 0 keeps NaN out of the sums
		// in cluster().
		if(Double.isNaN(pxc))
			pxc = 0;
		
		return pxc;
	}

	
	/**
	 * probability that an object with given pdensity is in given cluster
	 * if the overall probablity density of the object (from all clusters)
	 * is given as a parameter it is not necessary to calculate it again
	 */
	private double pcx(FeatureVector x, double totalProbabilityDensity_x,
			ProbabilisticCluster c) {
		return (c.clusterWeight * pxc(x, c)) / totalProbabilityDensity_x;
	}

	
	/**
	 * probability that an object is in any cluster
	 */
	private double totalProbabilityDensity(FeatureVector x) {
		double pd = 0.0;
		for (int cl = 0; cl < clusters.length; cl++) {
			if (clusters[cl].clusterWeight != 0)
				pd += clusters[cl].clusterWeight * pxc(x, clusters[cl]);
		}
		return pd;
	}

	
	/**
	 * log-likelihood of all objects under the current clusters, usable as a
	 * quality value of the clustering
	 */
	private double clusterQuality() {
		Iterator<FeatureVector> iter = data.objectIterator();
		double quality = 0.0;
		while (iter.hasNext()) {
			FeatureVector x = iter.next();
			double t = totalProbabilityDensity(x);

			// An object with zero density adds Math.log(0), which is negative infinity, whereas
			// cluster() skips such objects.
			quality += Math.log(t); 
		}
		return quality;
	}

	
	public String toString() {
		String result = "";
		for (int i = 0; i < clusters.length; i++) {
			result += clusters[i].toString() + "\n";
		}
		return result;
	}

	
	/*
	 * A probabilistic cluster - it contains a sample point from the represented
	 * gaussian distribution (here: the mean/the expectation value), the
	 * variance (one for each dimension) and a clusterWeight which represents
	 * P(C)
	 */
	public class ProbabilisticCluster {
		public FeatureVector expectation;

		public double[] variance;

		public double clusterWeight;

		public ProbabilisticCluster(int dimensions) {
			variance = new double[dimensions];
		}

		public String toString() {
			String s = "exp: [" + expectation.toString() + "]" + " / var: [";
			for (int i = 0; i < dimensions; i++)
				s += "" + variance[i] + " ";
			s += "] / weight: " + clusterWeight;
			return s;
		}
	}

}
