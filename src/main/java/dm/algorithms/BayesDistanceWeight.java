/*
 * Learns, for each representation, a sigmoid that maps a pairwise distance to a similarity score.
 * data[r][c] holds representation r of class c. generateDistanceVectors pairs the keys, computes
 * one distance per representation for each pair, and splits the pairs into same-class and
 * different-class sets; it also sets optimizable. learnEstimates must run after construction: it
 * fits a Gaussian to each set per representation, builds a normalized cumulative curve from their
 * product, and stores the fitted sigmoid in simParam[r].
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.FastExp;
import dm.util.LM;
import dm.util.PriorityQueue;

import java.util.Iterator;

public class BayesDistanceWeight {
	/**
	 * Floor returned by NormVert, so a density is never exactly zero.
	 */
	public static double SMOOTHER = 0.0000000001; 

	private static double SQRT_2PI = Math.sqrt(2*Math.PI);
	private static final int SAMPLESIZE = 10000;
	private static final int COMPRESSION = 100;


	/**
	 * Per representation, the two parameters returned by LM.fitSigmoid; these stay zero until
	 * learnEstimates runs.
	 */
	public double[][] simParam;
	/**
	 * Stays true unless generateDistanceVectors finds that all distances of that representation
	 * sum to zero.
	 */
	public boolean[] optimizable;
	
	Database[][] data;
	PriorityQueue ascQueue;
	PriorityQueue dscQueue;


	
	public BayesDistanceWeight(Database[][] data){
		this.data = data;
		simParam = new double[data.length][2];
		optimizable = new boolean[data.length];
		ascQueue = new PriorityQueue(true, SAMPLESIZE);
		dscQueue = new PriorityQueue(false, SAMPLESIZE);

		
		for(int x = 0; x < data.length; x++){
			optimizable[x] = true;
		}
	}

	/**
	 * Normal density of x, floored at SMOOTHER. With sigma 0 the distribution is a point mass: an
	 * exact hit gives 1, anything else gives SMOOTHER. Example: x equal to mean with sigma 1 gives
	 * 1/sqrt(2π) ≈ 0.399.
	 */
	public static double NormVert(double x, double mean, double sigma){
		if (sigma == 0){
			if (x == mean) return 1;
			else return SMOOTHER;
		}
		double res = 1/(SQRT_2PI*sigma) * Math.exp(-Math.pow(x - mean,2) / (2 * Math.pow(sigma,2)));
		return Math.max(res, SMOOTHER);
	}
	
	
	
	public void learnEstimates(){
		
		Database[] distVector = generateDistanceVectors();
		
		for(int r = 0; r < data.length; r ++ ){

			// Index 0 holds same-class distances and index 1 different-class ones; each yields
			// mean and standard deviation for representation r.
			double[] simdistr = approximateGaussian(distVector[0], r);
			double[] dissimdistr = approximateGaussian(distVector[1], r);

			simParam[r] = fitApproxSimSigmoid(simdistr, dissimdistr);
				
				System.out.println("Sim in Rep: "+r+" alpha "+simParam[r][0] + " beta " + simParam[r][1]);
		}
	}
	
	private double[] fitApproxSimSigmoid(double[] simparam, double[] dissimparam){
		// comp is the integral of the product of the two Gaussians: the normal density at the
		// similar mean, centred on the dissimilar mean, with combined sigma sqrt(s1²+s2²).
		double comp = NormVert(simparam[0],dissimparam[0],Math.sqrt(simparam[1]*simparam[1]+dissimparam[1]*dissimparam[1]));
		double[] x = new double[SAMPLESIZE];
		double[] y = new double[SAMPLESIZE];
		double counter = 0;
		double weight;
		double allWeights = 0;

		
		// Samples run from three dissimilar sigmas below the similar mean to three above the
		// dissimilar mean. Example: means 1 and 4 with dissimilar sigma 1 give the range [-2, 7]
		// and a step of 0.0009.
		double min = simparam[0]-3*dissimparam[1];
		double max = 3*dissimparam[1]+dissimparam[0];

		
		double currentValue = max;
		double step = (max-min)/SAMPLESIZE;
		// Sweeping from max downward, y[i] accumulates the weight at all x >= x[i], so y falls as
		// x rises and forms a decreasing curve for the sigmoid fit.
		for(int i = SAMPLESIZE-1; i >= 0; i--){
		  double weight2;
		  weight = NormVert(currentValue, simparam[0], simparam[1]);
		  weight2 = NormVert(currentValue, dissimparam[0], dissimparam[1]);
		  weight = (weight*weight2/comp);
		  
		  allWeights += weight;
		  
		  counter += weight;

		  x[i] = currentValue;
		  y[i] = counter;
		  currentValue -= step;
		}
		// The raw density samples are not multiplied by step, so their sum rarely equals one;
		// dividing by it makes y[0] equal 1.
		if(Math.abs(allWeights-1) > 0.0001){
		  for(int i = 0; i < SAMPLESIZE; i++){
		    y[i] /= allWeights;
		  }
		  
		}
		
		double[] result = LM.fitSigmoid(x,y);

		
		return result;
	}
	
	/**
	 * Mean and population standard deviation (dividing by n, not n-1) of dimension r over all
	 * vectors; an empty database gives NaN.
	 */
	private double[] approximateGaussian(Database database, int r){
		double[] result = new double[2];
		 
		Iterator iter = database.objectIterator();
		double all = 0;
		while(iter.hasNext()){
			FeatureVector v = (FeatureVector) iter.next();
			
			result[0] += v.values[r]; //miu
			all += 1;
		}
		result[0] /= all;
		
		iter = database.objectIterator();
		
		while(iter.hasNext()){
			FeatureVector v = (FeatureVector) iter.next();
			
			result[1] += (v.values[r]-result[0])*(v.values[r]-result[0]);
		}
		result[1] = Math.sqrt(result[1]/all);

		
		return result;
	}
	
	
	
	/**
	 * Debug output of every 100th sample: x, target y, a Gaussian density and the sigmoid
	 * 1/(1+exp(a·x+b)) computed with FastExp.
	 */
	private void printGraph(double[] x, double[] y, double[] paramsG, double[] paramsS){
		System.out.println();
		
		for(int i = 0; i < x.length; i++){
			if(i % 100 != 0) continue;
			
			double val1 = NormVert(x[i], paramsG[0], paramsG[1]);
			double val2 = 1/(1+FastExp.exp((x[i]*paramsS[0])+paramsS[1])); 
			
			System.out.println(x[i]+"; "+y[i]+"; "+val1+"; "+val2);
			
			
		}
		System.out.println();
	}

	
	private void printGraph(double[] x, double[] y, double[] paramsS){
		System.out.println();
		
		for(int i = 0; i < x.length; i++){
			if(i % 100 != 0) continue;
			
			double val2 = 1/(1+Math.exp((x[i]*paramsS[0])+paramsS[1])); 
			
			System.out.println(x[i]+"; "+y[i]+"; "+val2);
			
			
		}
		System.out.println();
	}

	
	
	/**
	 * Puts the larger key first, so both argument orders give the same key.
	 */
	private String generateKey(String k1, String k2){
		if(k1.compareTo(k2) > 0) return k1+";"+k2;
		else return k2+";"+k1;
	}
	
	private Database[] generateDistanceVectors(){
		SequDB[] rDB = new SequDB[2];
		rDB[0] = new SequDB(new EuclidianDistance());
		rDB[1] = new SequDB(new EuclidianDistance());
		
		double[] sumvect = new double[data.length];
		
		for(int c1 = 0; c1 < data[0].length; c1++){

			Iterator iter1 = data[0][c1].keyIterator();
			while(iter1.hasNext()){
				String key1 = (String) iter1.next();
				
				for(int c2 = 0; c2 < data[0].length; c2++){
					Iterator iter2 = data[0][c2].keyIterator();
					
					while(iter2.hasNext()){
						String key2 = (String) iter2.next();
						
						// Keeps only pairs with key1 >= key2, so each unordered pair is visited
						// once and each object is also paired with itself.
						if(key1.compareTo(key2) < 0) continue;
						String key;
						double[] vals = new double[data.length];
						key = generateKey(key1, key2);
						
						for(int r = 0; r < data.length; r++){
							// Expects each representation to hold the same keys in the same class
							// slot; the distance measure of data[r][c1] is used for both objects.
							DataObject vect1 = data[r][c1].getInstance(key1);
							DataObject vect2 = data[r][c2].getInstance(key2);
					
							vals[r] = data[r][c1].getDistanceMeasure().distance(vect1, vect2);
							sumvect[r] += vals[r];
							
						}
						
						FeatureVector v = new FeatureVector(key, vals);
						
						// same class: similar pair, otherwise dissimilar pair
						if(c1 == c2){ 
							rDB[0].insert(v);
						}
						else{ 
							rDB[1].insert(v);
						}
					}
				}
			}

		}
		for(int r = 0; r < sumvect.length; r++){
			optimizable[r] = (sumvect[r] != 0);		 
		}
		
		return rDB;
	}

	
}
