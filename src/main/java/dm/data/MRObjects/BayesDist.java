/*
 * Scores two multi-represented objects: each representation's distance passes through a
 * similar-pair and a dissimilar-pair logistic curve, and the dissimilar curve's shares of their
 * sum are multiplied.
 */
package dm.data.MRObjects;

import dm.data.DistanceMeasure;

public class BayesDist<T extends MRDataObject> extends MRDistanceMeasure<T>{
	double[][] param_Sim;
	double[][] param_Dissim;
	DistanceMeasure[] distMs;
	int count=0;
	int allCount=0;
	
	public BayesDist(double[][] ps,double[][] pd, DistanceMeasure[] measures){
		param_Sim=ps;
		param_Dissim=pd;
		distMs=measures;
	}
	@Override
	public double distance(T O, T U) {
		double dist=0;
		for(int r=0;r<O.representations.length;r++){
			double distance=-1;
			distance=distMs[r].distance(O.representations[r],U.representations[r]);
			// Index 0 of row r scales the distance and index 1 offsets it; equal curve values give
			// a share of 0.5, so two such representations yield 0.25.
			double l1= 1.0/(1+Math.exp(param_Sim[r][0]*distance+param_Sim[r][1]));
			double l2= 1.0/(1+Math.exp(param_Dissim[r][0]*distance+param_Dissim[r][1]));
			double tmp=l2/(l1+l2);
			tmp= Math.max(tmp,Double.MIN_VALUE); //Rounding to 0 quickfix
			dist+= Math.log(tmp);
			
		}
		dist = Math.exp(dist);
		return dist; 
	}

	@Override
	public String getName() {
		return "Bayes Distance";
	}
	@Override
	public DistanceMeasure<?> getInstanceDistance(int i) {
		return distMs[i];
	}

}
