/*
 * Classifies objects from one Database per class, where trainDB[c] holds the training objects of
 * class c. Construction estimates mean and standard deviation of pairwise distances within and
 * between classes, weights every pair distance by a Gaussian density, builds a curve of distance
 * against remaining cumulative weight and fits kernel parameters into param through LM.
 * getDistribution turns each distance to a training object into a score
 * 1/(1+exp(param[0]*d+param[1])), averages the logarithms per class and normalises, and classify
 * picks the largest entry. The two-argument constructor sets the slope directly and skips all
 * fitting.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.util.LM;
import dm.util.MathUtil;
import dm.util.PriorityQueue;

import java.util.Iterator;
import java.util.Random;

/**
 *
 * Implementation of a conditional density estimator using kernel estimas
 *
 */

public class ParameterFreeNN implements Classifier {


  public static final int COMPRESSION = 10;

  /**
   * Lower floor for densities and for scores kept in getDistribution, so later logarithms stay
   * finite.
   */
  public static  double SMOOTHER = 0.00001;

  private static double SQRT_2PI = Math.sqrt(2*Math.PI);

  double[] param;
  /**
   * After determineGaussian: [0] is the mean and [1] the standard deviation of same-class pair
   * distances; dissimParam holds the same for cross-class pairs.
   */
  double[] simParam;
  double[] dissimParam;
  Database[] trainDB;
  Random rand;
  /**
   * all squared, used only as the capacity of the distance queue in initParam.
   */
  int distNum;

  public ParameterFreeNN(Database[] trainDB) {
    this.trainDB = trainDB;
    this.rand = new Random();
    this.initParam(trainDB);
  }

    public ParameterFreeNN(Database[] trainDB, double p) {
        this.trainDB = trainDB;
        // slope of the sigmoid, its offset stays 0
        this.param = new double[2];
        this.param[0]=p;
    }


  /**
   * Gaussian density floored at SMOOTHER; at x = mean with sigma 1 it gives 1/sqrt(2π) ≈ 0.399.
   * With sigma 0 the density collapses to 1 at the mean and SMOOTHER elsewhere.
   */
  public double NormVert(double x, double mean, double sigma) {
    if(sigma == 0) {
      if (x == mean) return 1;
    else return SMOOTHER;
    }
    double res = 1/(SQRT_2PI*sigma) * Math.exp(-Math.pow(x-mean,2)/(2*Math.pow(sigma,2)));
    return Math.max(res,SMOOTHER);
  }

  /**
   * Samples 20000 distances from the cross-class Gaussian, weights each by the same-class density,
   * and fits a sigmoid to the rising cumulative weight fraction over sorted distances.
   */
  private void initParam2(Database[] trainDB) {

    double allMisses = 0d;

    determineGaussian(trainDB);

    int SAMPLESIZE = 20000;

    PriorityQueue pq = new PriorityQueue(false, 2*SAMPLESIZE);
    DistanceMeasure d = trainDB[0].getDistanceMeasure();

    int simCounter = 0;

    for(int i=0; i<SAMPLESIZE; i++) {
      double dist = generateGaussPunkt(dissimParam);
      double weight = NormVert(dist, simParam[0], simParam[1]);
      pq.add(dist, new Double(weight));
      allMisses += weight;
    }

    int size = pq.size()/10;
    double[] x = new double[size];
    double[] y = new double[size];
    double nenner = 0;
    int counter = 0;
    int aCount = 0;

    while(!pq.isEmpty()) {
      double dist = pq.firstPriority();
      Double w = (Double) pq.removeFirst();
      nenner +=w.doubleValue();
      // Every tenth sorted entry becomes a curve point; aCount < size stops the extra point when
      // the count is not a multiple of ten.
      if(counter % 10 == 0) {
        if(aCount < size) {
          x[aCount] = dist;
          y[aCount++] = nenner/allMisses;
        }
      }
      counter++;
    }
    this.param = LM.fitSigmoid(x,y);
  }


  /**
   * Visits each unordered pair once plus every self-pair, since pairs with the first key greater
   * than the second are skipped.
   */
  private void initParam(Database[] trainDB) {

    double allMisses = 0d;



    determineGaussian(trainDB);



    PriorityQueue pq = new PriorityQueue(true, distNum);
    DistanceMeasure d = trainDB[0].getDistanceMeasure();
    
    int simCounter = 0;

    for(int c1 = 0; c1 < trainDB.length; c1++) {
      Iterator iter1 = trainDB[c1].objectIterator();
      while(iter1.hasNext()) {

      DataObject vect1 = (DataObject) iter1.next();
	for(int c2 = 0; c2 < trainDB.length; c2++) {
	  Iterator iter2 = trainDB[c2].objectIterator();
	  while(iter2.hasNext()) {
	    DataObject vect2 = (DataObject) iter2.next();
	    if(vect1.getPrimaryKey().compareTo(vect2.getPrimaryKey())>0)  continue;
	    double dist = d.distance(vect1, vect2);
            double weight = 0d;
	    if(c1 == c2) {
              weight = NormVert(dist, dissimParam[0], dissimParam[1]);
	      allMisses += weight;
	      pq.add(dist, new Double(weight));
	    } else {
              weight = NormVert(dist, simParam[0], simParam[1]);
	      allMisses += weight;
	      pq.add(dist, new Double(weight));
	    }
	  }
	}
      }
    }
    simParam[0] /= simCounter;
    simParam[1] = simParam[1]/simCounter - 2*simParam[0];
    // With 95 queued distances, size is 9 and points come from entries 0, 10, …, 80.
    int size = pq.size()/10;
    double[] x = new double[size];
    double[] y = new double[size];
    double nenner = 0;
    int counter = 0;
    int aCount = 0;

    while(!pq.isEmpty()) {
      double dist = pq.firstPriority();
      Double w = (Double) pq.removeFirst();
      nenner +=w.doubleValue();
      if(counter % 10 == 0) {
        if(aCount < size) {
          x[aCount] = dist;
          // Stores the weight fraction still remaining beyond this distance, so the curve falls
          // from 1 towards 0 with growing distance.
          y[aCount++] = 1-nenner/allMisses;
        }
      }
      counter++;
    }
    this.param = LM.fitGaussKernel(x,y);
  }

  private double generateGaussPunkt(double[] param) {
    return rand.nextGaussian()*param[1] + param[0];
  }


  /**
   * Same pair walk as initParam; self-pairs count as same-class distances of 0. Variance is
   * derived as mean of squares minus squared mean.
   */
  private void determineGaussian(Database[] trainDB2) {
    simParam = new double[2];
    dissimParam = new double[2];
    double simCounter=0, dissimCounter=0;
    int all=0;
    int squaredSum = 0;

    double max = 0;
    double min = Double.MAX_VALUE;

    DistanceMeasure d = trainDB[0].getDistanceMeasure();

    for(int c1 = 0; c1 < trainDB.length; c1++) {
        all+= trainDB[c1].getCount();
        squaredSum += trainDB[c1].getCount()*trainDB[c1].getCount();
      Iterator iter1 = trainDB[c1].objectIterator();
      while(iter1.hasNext()) {

	DataObject vect1 = (DataObject) iter1.next();
	for(int c2 = 0; c2 < trainDB.length; c2++) {
	  Iterator iter2 = trainDB[c2].objectIterator();
	  while(iter2.hasNext()) {
	    DataObject vect2 = (DataObject) iter2.next();
	    if(vect1.getPrimaryKey().compareTo(vect2.getPrimaryKey())>0)  continue;
	    double dist = d.distance(vect1, vect2);

        min = Math.min(dist, min);
        max = Math.max(dist, max);

	    if(c1 == c2) {
	      simParam[0] += dist;
	      simParam[1] += dist*dist;
	      simCounter++;
            } else {
	      dissimParam[0] += dist;
	      dissimParam[1] += dist*dist;
	      dissimCounter++;
	    }
	  }
	}
      }
    }
    simParam[0] /= simCounter;
    simParam[1] = Math.sqrt(simParam[1]/simCounter - simParam[0] * simParam[0]);
    dissimParam[0] /= dissimCounter;
    dissimParam[1] = Math.sqrt(dissimParam[1]/dissimCounter - dissimParam[0] * dissimParam[0]);
    System.out.println("Sim Mean "+ simParam[0] + " Sim STDDEV "+simParam[1]);
    System.out.println("Dissim Mean "+ dissimParam[0] + " Dissim STDDEV "+dissimParam[1]);
    System.out.println("min "+ min + " max "+max);
    distNum = (all*all);
  }

  @Override
  public int classify(DataObject o) {
    return MathUtil.argmax(getDistribution(o));
  }

  @Override
  public double[] getDistribution(DataObject o) {
    double[] erg = new double[trainDB.length];
    for(int x=0; x<erg.length; x++) erg[x] = 0;
    String out ="";
    for(int c = 0; c < trainDB.length; c++) {
        double weight = 0;
        DistanceMeasure dist = trainDB[c].getDistanceMeasure();
      Iterator iter = trainDB[c].objectIterator();
      while(iter.hasNext()) {
	DataObject u = (DataObject) iter.next();
	double distance = dist.distance(o, u);
	// Maps distance to a score in (0,1); with a positive param[0] larger distances give smaller
	// scores.
	distance = 1/(1+Math.exp(param[0]*distance+param[1]));
        if(distance > SMOOTHER){
            distance = Math.log(distance);
            erg[c] += distance;
            weight++;
        }
      }
      // exp of the mean logarithm is the geometric mean: scores 0.5 and 0.125 give ln 0.25, so
      // 0.25. A class whose scores all fall below SMOOTHER stays 0.
      if(weight > 0)
      erg[c] = Math.exp(erg[c]/weight);
        out = out+ erg[c] +"; ";
    }

    MathUtil.normalize(erg);
    return erg;
  }


    /**
     * Keeps the sum/3 largest values of 1 minus the score over all classes, so 30 training objects
     * keep 10, then averages the kept values per class and normalises.
     */
    public double[] getDistribution2(DataObject o) {
    double[] erg = new double[trainDB.length];
    for(int x=0; x<erg.length; x++) erg[x] = 0;

    int sum =0;
    for(int c = 0; c < trainDB.length; c++)
      sum+=trainDB[c].getCount();

    int limit = sum/3;

    PriorityQueue pq = new PriorityQueue();

    for(int c = 0; c < trainDB.length; c++) {
        DistanceMeasure dist = trainDB[c].getDistanceMeasure();
      Iterator iter = trainDB[c].objectIterator();
      while(iter.hasNext()) {
	DataObject u = (DataObject) iter.next();
	double distance = dist.distance(o, u);
            distance = 1-(1/(1+Math.exp(param[0]*distance + param[1])));
              if(pq.size() < limit)
                  pq.add(distance, new Integer(c));
              else if(pq.firstPriority() <= distance){
                  pq.removeFirst();
                  pq.add(distance, new Integer(c));
              }
      }
    }
    int[] clCount = new int[erg.length];

    while(!pq.isEmpty()){
        double distance = pq.firstPriority();
        int classNum = (Integer) pq.removeFirst();
        erg[classNum] += distance;
        clCount[classNum]++;
    }

    for(int x=0; x<erg.length; x++) {
        if(clCount[x]>0)
            erg[x] = (1d/clCount[x]) * erg[x];
    }

    MathUtil.normalize(erg);
    return erg;
  }


  @Override
  public void saveClassifier(String fileName) {

  }


}
