package dm.Experiments.dimmuse;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;

/**
 * calculates the distance from the fitted sigmoid
 * posteriors of being similar or dissimilar in each
 * dimension and bin

 */

public class EstimateDistance2 implements DistanceMeasure {
	
	
	private double refaktor=0.0;
	
  public double[][][] param_Sim;
  
  
  int count=0;
  int allCount=0;
  double[][] binBoundaries;
  
  public EstimateDistance2(double[][][] paramSim, double[][] binBoundaries) {
    param_Sim = paramSim;
    this.binBoundaries=binBoundaries;

    // distance of the null vector to itself
    double[] nullVektor =new double[paramSim.length];
    FeatureVector nullObject = new FeatureVector("",nullVektor);
    refaktor = distance(nullObject,nullObject);
    
  }


  
  /**
   * sums the log posteriors of being similar and dissimilar over all
   * dimensions and returns the share of the similar part.
   */
  public double distance(DataObject O1, DataObject O2) {
	  
    FeatureVector o1 = (FeatureVector) O1;
    FeatureVector o2 = (FeatureVector) O2;
    double simdist=0.0;
    double ddist=0.0;
    
    for (int d = 0; d<o1.values.length;d++) {
      double distance = Math.abs(o1.values[d]-o2.values[d]);
      double mid = o1.values[d]+((o2.values[d]-o1.values[d])/2);
      
      int bin = 0;
      while (binBoundaries[d][bin]<mid&&bin!=binBoundaries[d].length-1)
    	 bin++;
      
      double tmp = 1/(1+Math.exp(param_Sim[d][bin][0]*distance+param_Sim[d][bin][1]));
      double l2 = Math.max(1-tmp,Double.MIN_VALUE);
      double l1 = Math.max(tmp,Double.MIN_VALUE);
      l1 = Math.log(l1);
      l2 = Math.log(l2);
      simdist+=l1;
      ddist += l2;
      
  
          
    } 
    

    
    double result = simdist/(simdist+ddist);
    
    return result;
  }

  public String getName() {
    return "Estimate Distance";
  }
}
