package dm.Experiments.dimmuse;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.FastExp;
import dm.util.LM;
import dm.util.PriorityQueue;

import java.util.Iterator;

/**
 * calculates the bin borders from the distances between objects of the database
 * assumes normal distribution in each bin for similar and dissimilar instances
 * using Bayes theorem we fit a sigmoid function of the form
 * y = 1/(1+e^(alpha*x+beta)) to the posterior distribution
 *
 *
 */
public class BayesDistanceWeight2 {

	
	public static double SMOOTHER=1E-10;

	/* caches sqrt(2pi) */
	private static double SQRT_2PI = Math.sqrt(2*Math.PI);
	
	//constants for creating the sample
	private static final int SAMPLESIZE = 10000;
	private static final int COMPRESSION = 100;
	
	/**
	 * the two parameters of the resulting posterior function
	 * identifies by [Restrictor-id][bin][alpha=0,beta=1]
	 */
	public double[][][] simParam;
    public boolean[][] optimizable;
    
    Database[][] data;
    PriorityQueue ascQueue;
    PriorityQueue dscQueue;
    double[][] bins;
    
	public BayesDistanceWeight2(Database[][] data, int bins) {
		this.data = data;
		this.bins = new double[data.length][bins];
		simParam = new double[data.length][bins][2];
		optimizable = new boolean[data.length][bins];
		ascQueue = new PriorityQueue(true,SAMPLESIZE);
		dscQueue = new PriorityQueue(false,SAMPLESIZE);
		for (int x=0;x<data.length;x++) {
             for (int i = 0;i<bins;i++) {
               optimizable[x][i]=false;
              }
		}
	}

	/**
	 computes a normal vertival value to x according to mu
	 and sigma
	 */
	public static double NormVert (double x, double mu, double sigma) {
		if (sigma==0) {
			if (x==mu)
				return 1.0;
			else
				return SMOOTHER;
		}
		double res = (1/(SQRT_2PI*sigma))*
		    Math.exp(-Math.pow((x-mu),2)/(2*Math.pow(sigma,2)));
		return Math.max(res,SMOOTHER);
	}
  

	/**
	 approximates both normal functions
	 and learns a sigmoid function for each bin
	*/
	public void learnEstimates () {
		learnEstimates2();
	}
	
	public void learnEstimates2() {
		for (int r = 0 ; r < data.length ; r++) {
		    System.out.println("Learning sigmoids for rep "+r);	
		    PriorityQueue distances = generateDistanceObjects(data[r]);

            //set bin boundaries
            setBinBoundaries(distances,r);

            //get mean and variance
            double[][][] gaussians = approximateGaussians2(distances,r);
            for (int i=0;i<bins[r].length;i++) {
            	
            	if (optimizable[r][i]) {
             simParam[r][i]=fitApproxSimSigmoid(gaussians[i][0],gaussians[i][1]);
             System.out.println("Sim in Rep: "+r+" - bin: "+i+" alpha "+simParam[r][i][0]+" beta "+simParam[r][i][1]);
            	}
            }

		}
		
	}
	


	
	/**
	 * returns a DistanceObject for each combination of instances per restrictor,
	 * prioritized by the midpoint between both instances of the combination
	 */
	public PriorityQueue generateDistanceObjects(Database[] db) {
       
		PriorityQueue result = new PriorityQueue();
		//for each class combination
		for (int c1 = 0; c1<db.length;c1++) {
		  Iterator iter1 = db[c1].objectIterator();
		  int o1=0;
		  while (iter1.hasNext()) {
		    double v1 = ((FeatureVector)iter1.next()).values[0];
		    for (int c2 = c1; c2<db.length;c2++) {
		      Iterator iter2 = db[c2].objectIterator();
		      int o2=0;
		      while (iter2.hasNext()) {
		      double v2 = ((FeatureVector)iter2.next()).values[0];
		      if (c1!=c2||o2>o1) {
		        double dist = Math.abs(v1-v2);
		      
		        double mid = v1+((v2-v1)/2);
		        
		        
		      result.add(mid,
		      new DistanceObject(dist,mid,c1==c2)); 
		      }
		      
		      o2++;
		      }
		    }
		  o1++;
		  }
		}
		
		return result;
	}
	
	
  /**
 * defines the bin boundaries so that each bin holds
 * about the same number of midpoints
 * currently bins with all similar or dissimilar 
 * mid points are allowed
 */
public void setBinBoundaries(PriorityQueue pl,int r) {
    PriorityQueue copy = pl.copy();
	int numberOfBins=bins[r].length;
    int numberPerBin = (int)Math.ceil(((double)pl.size())/numberOfBins);
    double prio = 0;
    int i = 0;
    for (int bin = 0;bin<numberOfBins;bin++) {
    	prio = 0.0;
    	
     while (i<(bin+1)*numberPerBin&&copy.size()>0) {
     
      prio = ((DistanceObject)copy.removeFirst()).midPoint;
     
      i++;
     }
     
       bins[r][bin]=prio;	
    }
		
	}
	

	/**
	* fits a sigmoid function to the sampled
	* posterior of both normal distributions
	*
	*/
	private double[] fitApproxSimSigmoid(double[] simparam, double[] dissimparam) {
		double comp = NormVert(simparam[0],dissimparam[0],Math.sqrt(simparam[1]*simparam[1]+dissimparam[1]*dissimparam[1]));    
		double[] x = new double[SAMPLESIZE];
		double[] y = new double[SAMPLESIZE];
		double counter = 0.0;
		double allWeights = 0.0;
		double min = simparam[0]-3*dissimparam[1];
		double max = dissimparam[0]+3*dissimparam[1];
		double currentValue = max;
    
		double step = (max-min)/(SAMPLESIZE);
		
		for (int i = SAMPLESIZE-1;i>=0;i--) {
			
			double weight = NormVert(currentValue,simparam[0],simparam[1]);
			double weight2 = NormVert(currentValue,dissimparam[0],dissimparam[1]);
			
			weight=weight*weight2/comp;
			allWeights+=weight;
             //do not correct for the class
			counter += weight;
			   
			x[i] = currentValue;
			
			y[i] = counter;

			currentValue -= step;
			
		}
	
		if (Math.abs(allWeights-1.0)>1E-4) {
			for (int i = 0;i<SAMPLESIZE;i++) {
				y[i]=y[i]/allWeights;
			}
		}
	     
		double[] result = LM.fitSigmoid(x,y);
		return result;
	}

	private double[][][] approximateGaussians2(PriorityQueue pq, int r) {
	        //[bin][params: same class=0 or dif. class=1][0-mean 1-std.]
			double[][][] result = new double[bins[r].length][2][2];
			int bin = 0;
			int[] count = new int[2];
			double[] sum = new double[2];
			double[] quadSum = new double[2];
            double prio = 0;
			while (pq.size()>0) {
		     
	         prio = pq.firstPriority();
		
	         //checks also if upper bound is reached
		      if (prio<=bins[r][bin]||bin==bins[r].length-1) {
		  	 	    DistanceObject distO = (DistanceObject)pq.removeFirst();
			      
		  	 	    //final remaining instances went into the
		  	 	    //last bin
                    
				   if (distO.sameClass) {
				     sum[0]+=distO.distance;
				     quadSum[0]+=distO.distance*distO.distance;
				     count[0]++;
				   } else {
					 sum[1]+=distO.distance;
				     quadSum[1]+=distO.distance*distO.distance;
					 count[1]++;
				   }

		      }
		      if (prio>bins[r][bin]&&bin!=bins[r].length-1||pq.size()==0) {
		    		
		    	//fit a gaussian to this bin
		        //divide by zero may occur
		        result[bin][0][0] = sum[0]/count[0];
		        result[bin][0][1] = Math.sqrt(quadSum[0]/count[0]-result[bin][0][0]*result[bin][0][0]);
		    	result[bin][1][0] = sum[1]/count[1];
		    	result[bin][1][1] = Math.sqrt(quadSum[1]/count[1]-result[bin][1][0]*result[bin][1][0]);
		    	if (result[bin][0][1]!=0&&result[bin][1][1]!=0&&count[0]!=0&&count[1]!=0)
		    		optimizable[r][bin]=true;
                sum[0]=0.0;
                sum[1]=0.0;
                quadSum[0]=0.0;
                quadSum[1]=0.0;
                count[0]=0;
                count[1]=0;
                
			    bin++;
				
		        }
	    }
		return result;
		
	}

	
	private void printGraph(double[] x, double[] y, double[] paramsG,double[] paramsS ) {
		System.out.println();
		for (int i = 0;i< x.length;i++) {
			if (i%100==0) {
				double val1 = NormVert(x[i],paramsG[0],paramsG[1]);
				double val2 = 1/(1+FastExp.exp(x[i]*paramsS[0]+paramsS[1]));
				System.out.println(x[i]+"; "+y[i]+"; "+val1+"; "+val2);
			}
		}

		System.out.println();
	}
	
	private void printGraph(double[] x, double[] y,double[] paramsS ) {
		System.out.println();
		
		for (int i = 0;i< x.length;i++) {
			if (i%100==0) {

				double val2 = 1/(1+Math.exp(x[i]*paramsS[0]+paramsS[1]));
				System.out.println(x[i]+"; "+y[i]+"; "+val2);
			}
		}

		System.out.println();
	}
	
	/**
	 * generates a string-key that does not depend on
	 * the key order
	 */
	private String generateKey(String k1, String k2) {
		if (k1.compareTo(k2)>0) 
			return k1+";"+k2;
		else 
			return k2+";"+k1;
	}
    
	private Database[] generateDistanceMidVectors() {
	    SequDB[] rDB = new SequDB[2];
		rDB[0]= new SequDB(new EuclidianDistance());
	    rDB[1] = new SequDB(new EuclidianDistance());
        
	    double[][][] sumvect = new double[data.length][bins[0].length][2];
	    
	    for (int c1 = 0;c1<data[0].length;c1++) {
	        Iterator iter1 = data[0][c1].keyIterator();
	    while (iter1.hasNext()) {
	     String key1 = (String)iter1.next();
	     for (int c2 = 0;c2<data[0].length;c2++) {
           Iterator iter2 = data[0][c2].keyIterator();
           while (iter2.hasNext()) {
            String key2 = (String)iter2.next();
            if (key1.compareTo(key2)<0)
              continue;
            
            
           double[] vals = new double[(int)data.length*2];
           String distKey = generateKey(key1,key2);
           for (int r = 0; r<data.length;r++) {
             DataObject vect1 = data[r][c1].getInstance(key1);
             DataObject vect2 = data[r][c2].getInstance(key2);
             vals[r] = data[r][c1].getDistanceMeasure().distance(vect1,vect2);
             vals[data.length+r] = ((FeatureVector)vect1).values[0]+(((FeatureVector)vect2).values[0]-((FeatureVector)vect1).values[0])/2;
             int bin = (int)(vals[data.length+r]/(1.0000001/bins[0].length));
             if (c1==c2)
              sumvect[r][bin][0]+=vals[r];
                   else
                    sumvect[r][bin][1]+=vals[r];
                        
           }
                       
           FeatureVector v = new FeatureVector(distKey,vals);
           if (c1==c2)
                      rDB[0].insert(v);
           else
                      rDB[1].insert(v);
               
          }
         }
        }
       }
	    
	    for (int r = 0; r<sumvect.length;r++) {
	      for (int i = 0;i<bins[0].length;i++) {
	      	optimizable[r][i]=true;
	      	if (sumvect[r][i][0]==0)
	      		optimizable[r][i]=false;
	      	if (sumvect[r][i][1]==0)
	      		optimizable[r][i]=false;
	      			
	      }	
	    }
	    
	    return rDB;
	}
	

 public class DistanceObject {
 	
 	public double distance, midPoint;
 	public boolean sameClass;
 	public DistanceObject(double dist,double mid, boolean isSameClass) {
 	  distance=dist;
 	  midPoint=mid;
 	  sameClass=isSameClass;
 	}
 	
 }
 


}
