package dm.algorithms;

import dm.data.DataObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.LM;
import dm.util.PriorityQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Distance one to all representations.
 * All rep1 Objects are included in full db.< br>
* Estimates the probability for Input Objects beeing in the same class by  p(next rep(d1)==rep(d2)|d1,d2).
* Used for multiple representations
 */
public class MMMDist{ 
	public static double  SMOOTHER = 0.0000000001;
	static private double SQRT_2PI = Math.sqrt(2*Math.PI);
	//improvement under TOLERANCE in the iterations of learning stop the iterations
	private static final double TOLERANCE = 0.001; 
	private static double LEARNPERCENTAGE = 0.9;
	private static final double SIMRATE = 0.5;
	//every xth. element from sorted queue is used in sigmoid learning
	private static final int COMPRESSION = 100;
	private static int FEEDBACKWEIGHT = 100;
		
	//queue used for learning estimates
	PriorityQueue q;
	PriorityQueue dscQueue;
	//estimated parameters
	public double[][] simParam;
	//representations whose distances are not all zero
	public boolean[] optimizable;
	public double[][] dissimParam;
	//distributions of fake feature vectors [r][distRep] [mean,sigma]
	public double[][][] distributions;
	//training data per representation and class
	Database[][] data;
	Database distVectors;

	
	/**
	 * Creates a MMMDist with the given training data.
	 * @param data
	 */
	public MMMDist(Database[][] data){
		this.data = data;
		this.simParam = new double[data.length][2];
		dissimParam = new double[data.length][2];
		optimizable = new boolean[data.length];
		for (int x=0;x<data.length;x++){
			optimizable[x]=true;
			// Initial parameters alpha=1, beta=0 give the sigmoid 1/(1+e^d), which is 0.5 at
			// distance 0.
			simParam[x][0]=1; 
			 simParam[x][1]=0;
			dissimParam[x][0]=1; 
			dissimParam[x][1]=0;
			
		}
			
		// Must be allocated before generateDistanceVectors, which fills it.
		distributions = new double[data.length][2][2];		
		distVectors = generateDistanceVectors();;
		
	}
	
	public void addObjects( List<DataObject> rememberedObjects) {
		Iterator iter = rememberedObjects.iterator();
		boolean inserted = false;
		while (iter.hasNext()) {
			MRDataObject m = (MRDataObject) iter.next();
			//check if it is in the DB
			boolean found = false;
			// Presence is checked only in representation 0, across all classes.
			for (int c=0;c<data[0].length;c++)
				if (data[0][c].getInstance(m.getPrimaryKey())!=null){
					found = true;
					break;
				}
			//insert for all representations
			if (!found) {
				// New objects always go into class 0 of every representation.
				for (int r=0;r<data.length;r++)
					data[r][0].insert(m.representations[r]);
				inserted = true;
			}
		}
		// The distance vectors are rebuilt once, and only when something was inserted. The rebuild
		// covers all pairs, not just the new objects.
		if (inserted)
			distVectors = generateDistanceVectors();
	}
	
	public void learnEstimates(boolean similarity){
		//initialize learning queues
		q = new PriorityQueue(!similarity, 100000000);
	
		double[][] old=null;
		double[][] target=null;
		if (similarity)
			target= simParam;
		else 
			target=dissimParam;
			
		
		// Only optimizable representations are relearned. Others keep their current parameters.
		for(int x=0;x<target.length;x++)
			if (optimizable[x])
			target[x] = initLearn(x, similarity,distVectors );	
		
		for(int r = 0; r<target.length; r++){			
			 if (similarity)
			 System.out.println("Sim:   "+r+" alpha= "+simParam[r][0]+" beta "+simParam[r][1]);
			 else System.out.println("Disim: "+r+" alpha= "+dissimParam[r][0]+" beta "+dissimParam[r][1]);
		}
	}

	/**
	 * Estimates the Gaussian density for x, expected value and sigma.
	 * @param x
	 * @param mean
	 * @param sigma
	 * @return
	 */
	public static double NormVert(double x,double mean, double sigma){

	
		// A zero sigma is treated as a point mass: 1 on the mean, SMOOTHER anywhere else.
		if (sigma==0){
			if (x==mean)
				return 1;
			else return SMOOTHER;
		}
		double res= ((double)1/(SQRT_2PI*(double)sigma))*Math.exp(-(Math.pow(x-mean,2)/(2*Math.pow(sigma,2))));
		// The density is never below SMOOTHER, so products and quotients of densities stay above
		// 0.
		return Math.max(res,SMOOTHER);
	}
	private double[] initLearn(int r, boolean similarity,Database distVectors) {
		double allMisses=0;
		for(int c = 0; c < data[r].length; c++){
			Iterator iter = data[r][c].objectIterator();
			while(iter.hasNext()){
				DataObject d = (DataObject) iter.next();
				for(int c2 = 0; c2<data[r].length; c2++){				
					Iterator iter2 = data[r][c2].objectIterator();
					while(iter2.hasNext()){
						DataObject d2 = (DataObject) iter2.next();
						// Both orders of a pair map to the same key. Each unordered pair is
						// therefore added twice, and each object paired with itself once.
						String key = generateKey(d.getPrimaryKey(), d2.getPrimaryKey());
						double distance=((FeatureVector) distVectors.getInstance(key)).values[r];
						double sim = 0;
						double[] params = null; 
						if (similarity && c==c2 ||
								 !similarity && c!=c2){
							//check, which representation should be used
							
							if (similarity)
							params = distributions[r][1];	 
								 else params = distributions[r][0];
							sim = NormVert(distance, params[0],params[1]);							
							allMisses += sim;
							q.add(distance, new Double(sim));
						}	
					}
				}
			}
		}
		q.size();
		//insert all data		
		int size =q.size()/COMPRESSION;
		double[] x=new double[size];
	 	double[] y=new double[size];
		int aCount = 0;
		double missCount=0;
		int c = 0;
		while(!q.isEmpty()){
			double dist = q.firstPriority();
			double sim = ((Double) q.removeFirst()).doubleValue();	
			missCount+=sim;			
			if (c%COMPRESSION==0&&aCount<size){
				x[aCount]=dist;
				// y is the running share of the Gaussian mass accumulated so far along the sorted
				// distances.
				y[aCount++]=missCount/(allMisses);
			}	
			c++;
		}	
		double[] result = LM.fitSigmoid(x,y);
		
		return result;
	}
	
	/**
	 * Learns the mapping from distances to similarity and dissimilarity for every representation.
	 */
	public void bootStrap(){
		//initialize learning queues
		q = new PriorityQueue(true, distVectors.getCount());
		dscQueue = new PriorityQueue(false, distVectors.getCount());
		
		//distances will be saved in [r][0:similarity,1:dissimilarity][0=alpha,1=beta]
		
		
		double[][][] old=new double[data.length][][];
		double[][][] target= new double[data.length][][];
		// Non-optimizable representations keep copies of their current sim/dissim parameters, so
		// the convergence check sees no change for them.
		for(int x=0;x<target.length;x++)
			if (optimizable[x])
			target[x] = initTarget(x, distVectors);		
			else target[x] = new double[][]{simParam[x].clone(), dissimParam[x].clone()};
				
		int counter =0;
		do{
				System.out.println("Iteration "+counter++);
				Map<String,Double> targetDistsSim =buildTarget(true,distVectors,target);
				Map<String,Double> targetDistsDissim = buildTarget(false,distVectors,target);
				// A shallow clone is enough only while target[r][0] and target[r][1] are replaced
				// by new arrays. If update wrote into the old arrays, old would change too and the
				// loop would stop early.
				for(int r = 0; r<target.length; r++)
					old[r] = (double[][]) target[r].clone();
				
				for(int r = 0; r<target.length; r++)
					if (optimizable[r]){		
			//	complete ambiguity p(rep[r](d1)==next[r](d2))			
					double complete = calcCompleteAmbiguity(distVectors, r);
					target[r][0]= update(targetDistsSim, distVectors, r, true,complete );	
					target[r][1]= update(targetDistsDissim,distVectors, r, false,complete );
				}
		}while(breakCondition(old, target));

		
		//save result to simParam
		for(int r = 0; r<target.length; r++){
			simParam[r]=target[r][0];
			System.out.println("Sim:   "+r+" alpha= "+simParam[r][0]+" beta "+simParam[r][1]);
		}
		for(int r = 0; r<target.length; r++){
			dissimParam[r]=target[r][1];
			System.out.println("Disim: "+r+" alpha= "+dissimParam[r][0]+" beta "+dissimParam[r][1]);
		}
	}
	private double calcCompleteAmbiguity(Database distVectors2, int r) {
		double result=0;
		Iterator iter = distVectors.objectIterator();
		while (iter.hasNext()){
			FeatureVector f = (FeatureVector) iter.next();
			int sim = 0;
			double[] params1 =distributions[r][0];
			double[] params2 =distributions[r][1];
			double weight1 = NormVert(f.values[r], params1[0], params1[1]);	
			double weight2 = NormVert(f.values[r], params2[0], params2[1]);
			result+=weight1*weight2;			
		}	
		result/=distVectors.getCount();
		return result;
	}
	private double[][] initTarget(int r, Database distVectors) {
		
		//init sigmoid for similarity and dissimilarity, use the data for near and unseen neighbours
		double[][] result = new double[2][2];
		
		Iterator iter = distVectors.objectIterator();
		while (iter.hasNext()){
			FeatureVector f = (FeatureVector) iter.next();
			q.add(f.values[r],new Double(1));
			dscQueue.add(f.values[r],new Double(1));
		}	
		// initSigmoid empties both queues, so bootStrap can refill them in update.
		result[0]= initSigmoid(dscQueue);
		result[1]= initSigmoid(q);
		int i = 0;
		return result;
	}
	/**
	 * Estimates the mapping from distances to probability.
	 * Uses 1 for similar and 0 for dissimilar Feature Vectors
	 * @param queue queue with distVectors and fake feature vector label of dimension representation
	 * @return
	 */
	private double[] initSigmoid(PriorityQueue queue) {
		int all = queue.size();
		// At most one sample per COMPRESSION entries. For example, 1000 entries give 10 samples
		// taken at positions 0, 100, …, 900. Fewer than 100 entries give empty arrays.
		int size =queue.size()/COMPRESSION;
		double[] x=new double[size];
	 	double[] y=new double[size];
	 	
		int c = 0;
		double rate = 0.5;
		int aCount = 0;
		while(!queue.isEmpty()){
			double dist = queue.firstPriority();
			queue.removeFirst();			
			if (c%COMPRESSION==0&&aCount<size){
				x[aCount]=dist;
				// The first half of the sorted entries is labelled 0 and the rest 1. With 1000
				// entries, the samples at 0..400 get 0 and those at 500..900 get 1.
				if (c<rate*all)
					y[aCount++]=0;								
				else y[aCount++]=1;				
			}	
			c++;
		}
		double[] result =LM.fitSigmoid(x,y);
		return result;
	}	
	
	/**
	 * The similarity pass drains dscQueue, the same queue initTarget used for result[0]. The
	 * dissimilarity pass drains q.
	 */
	private double[] update(Map<String,Double> targetDists, Database distVectors,int rep, boolean similarity, double comp) {		
		PriorityQueue queue = q;
		if (similarity)
			queue= dscQueue;
		//fill sorted queue regarding similarity
		double allWeights=0;
		Iterator iter = distVectors.objectIterator();
		while (iter.hasNext()){
			FeatureVector f = (FeatureVector) iter.next();
			int sim = 0;
			if (similarity)
				sim =1;
			double[] params =distributions[rep][0];
			double[] params1 =distributions[rep][1];
			double weight = NormVert(f.values[rep], params[0], params[1]);		
			double weight2 =NormVert(f.values[rep], params1[0], params1[1]);
			weight = weight*weight2;
			// comp is the mean of this product over all vectors, so the weights average 1. comp is
			// never 0, because NormVert returns at least SMOOTHER.
			weight/=comp;
			// Every key in distVectors was put into targetDists by buildTarget, so get does not
			// return null here.
			Double target = new Double(targetDists.get(f.getPrimaryKey()).doubleValue()*weight);
			allWeights+=target;
			
			queue.add(f.values[rep],target);
		}
		//get the cumulated weight for every xth element and estimate sigmoid
		int size =queue.size()/COMPRESSION;
		double[] x=new double[size];
	 	double[] y=new double[size];
	 	
		int c = 0;
		int aCount = 0;
		double curWeight = 0;
		while(!queue.isEmpty()){
			double dist = queue.firstPriority();
			Double yeps = ((Double) queue.removeFirst());
			curWeight+=yeps;
			if (c%COMPRESSION==0&&aCount<size){
				x[aCount]=dist;
				// y is the running share of the total weight, so it rises from near 0 to 1 along
				// the sorted queue.
				y[aCount++]=curWeight/allWeights;
				
			}	
			c++;
		}
		
		double[] result =LM.fitSigmoid(x,y);
		return result;
	}
	/**
	 * Only for debugging.
	 * @param r
	 * @param x
	 * @param y
	 * @param params
	 * @param b
	 */
	private void printGraph(int r, double[] x, double[] y, double[] params,boolean b ) {
		System.out.println();
		int comp = COMPRESSION;
		if (!b)
			comp = 1;
	
			for (int i=0;i<x.length;i++)
				if (i%comp==0){
					double val = 0;
					val= sigmoid(params, x[i]);	
					System.out.println(x[i]+"; "+y[i]+"; "+val);
				}		
		
		
		System.out.println();		
	}

	private Map<String,Double> buildTarget(boolean similarity,Database distVectors, double[][][] inParam){
		//create the target value of every distance vector: avg of the sigmoid values of all optimizable representations
		HashMap<String,Double> result = new HashMap<String,Double>();
		Iterator iter = distVectors.objectIterator();
		while (iter.hasNext()){
			FeatureVector vect = (FeatureVector) iter.next();			
			double target = 0;
			double counter=0;
			for (int r=0;r<vect.values.length;r++){
				if (optimizable[r]){
				double distance =vect.values[r];
				//apply sigmoid function
				int sim =0;
				if (!similarity)
					sim =1;
				double[] param = inParam[r][sim];		
				target += sigmoid(param,distance);
				counter++;
				}
			}			
			// If no representation is optimizable, counter is 0 and the target becomes NaN.
			target/=counter;
			result.put(vect.getPrimaryKey(),new Double(target));
		}
		if (similarity)
			for (int r=0;r<data.length;r++)			
				distributions[r][0]=approximateGaussian(distVectors,r,result);
		else
			for (int r=0;r<data.length;r++)			
				distributions[r][1]=approximateGaussian(distVectors,r,result);
		// Side effect: distributions[r][0] (similarity pass) or distributions[r][1] (dissimilarity
		// pass) is replaced by a Gaussian weighted with these targets. calcCompleteAmbiguity and
		// update then use the reweighted distributions.
		return result;
	}
	/**
	 * True means keep iterating: some parameter moved by more than TOLERANCE. The do-while always
	 * runs at least one iteration.
	 */
	private boolean breakCondition(double[][][] old, double[][][] target) {
		
		for (int x=0;x<old.length;x++)
			for (int y=0;y<old[x].length;y++)
				for (int z=0;z<old[x][y].length;z++)
					if (Math.abs(old[x][y][z]- target[x][y][z])>TOLERANCE)
						return true;
		return false;
	}
	/**
	 * Returns the larger key first, so (a,b) and (b,a) give the same key. Distance vectors are
	 * stored and looked up under this combined key.
	 */
	private String generateKey( String key1, String key2) {
		if (key1.compareTo(key2)>0)
			return key1+";"+key2;
		else return key2+";"+key1;
	}
	private Database generateDistanceVectors() {
		Database result = new SequDB<FeatureVector>(new EuclidianDistance());
		//distVectors of pairs with the same class [0] and with different classes [1]
		SequDB[] rDB =new SequDB[2];
			rDB[0] = new SequDB<FeatureVector> (new EuclidianDistance());
			rDB[1] = new SequDB<FeatureVector> (new EuclidianDistance());
		//check optimizable
		double[] sumvect =new double[data.length];
			
		for (int c1=0; c1<data[0].length; c1++){
			Iterator iter1 = data[0][c1].keyIterator();
			while (iter1.hasNext()){
				String key1 = (String) iter1.next();
				//iterator over all fake feature vectors
				
				for (int c2 = 0; c2<data[0].length;c2++){
		
					Iterator iter2 = data[0][c2].keyIterator();
					while (iter2.hasNext()){
						String key2 = (String) iter2.next();
						 // Keeps only pairs with key1 >= key2, so each unordered pair is stored
						 // once. An object paired with itself (key1 equal to key2) is kept.
						 if (key1.compareTo(key2)<0)
							 continue;
						double vals[]=new double[data.length];
						String distKey = generateKey(key1, key2);
						// Keys come from representation 0 only. Every representation must hold the
						// same keys under the same class index, or getInstance finds nothing for
						// the pair.
						for (int r=0;r<data.length;r++){
							//get representation of first object
							DataObject vect1  = data[r][c1].getInstance(key1);
						    //get related representation
							DataObject vect2  = data[r][c2].getInstance(key2);
							vals[r]=data[r][c1].getDistanceMeasure().distance(vect1,vect2);
							// A representation whose distances over all pairs sum to 0 is marked
							// not optimizable once the loop ends.
							sumvect[r]+=vals[r];
						}
						FeatureVector v = new FeatureVector(distKey,vals);
						if (c1==c2)
							rDB[0].insert(v);
						else rDB[1].insert(v);
						result.insert(v);
					}	
				}
				
			}	
		}
		//check for optimizable coloumns
		for (int r=0;r<sumvect.length;r++)
			optimizable[r]=sumvect[r]!=0;
		
		System.out.println("Inserted "+result.getCount()+" DistanceVectors.");
		//approximate Gaussian for distributions
		for (int r=0;r<data.length;r++)
			for (int s=0;s<rDB.length;s++)
			distributions[r][s]= approximateGaussian(rDB[s],r);
		
		return result;
	}	
	/**
	 * Approximates the Gaussian for a 1-dimensional Database at position r
	 * @param db
	 * @param r
	 * @return
	 */
	private double[] approximateGaussian(SequDB db, int r) {
		double[] result = new double[2];
		Iterator iter = db.objectIterator();
		double all =0;
		while (iter.hasNext()){
			FeatureVector v = (FeatureVector) iter.next();			
			result[0]+=v.values[r];
			all+=1;
		}
		// The mean is 0/0 (NaN) for an empty database. This happens when no pair falls in that
		// class group.
		result[0]/=all;
		iter = db.objectIterator();
		while (iter.hasNext()){
			FeatureVector v = (FeatureVector) iter.next();			
			result[1]+=(v.values[r]-result[0])*(v.values[r]-result[0]);
			
		}
		// Divides by the count, giving the population standard deviation.
		result[1]/=all;
		result[1]=Math.sqrt(result[1]);		
		return result;
	}
	/**
	 * Approximation with target value, used for buildTarget.
	 * @param db
	 * @param r
	 * @param target
	 * @return
	 */
	private double[] approximateGaussian(Database db, int r, Map<String, Double> target) {
			double[] result = new double[2];
			Iterator iter = db.objectIterator();
			double all =0;
			while (iter.hasNext()){
				FeatureVector v = (FeatureVector) iter.next();
				double sig = target.get(v.getPrimaryKey()).doubleValue();
				result[0]+=v.values[r]*sig;
				// Weights are the sigmoid targets, so the mean and sigma below are
				// target-weighted.
				all+=sig;
			}
			result[0]/=all;
			iter = db.objectIterator();
			while (iter.hasNext()){
				FeatureVector v = (FeatureVector) iter.next();			
				double sig = target.get(v.getPrimaryKey()).doubleValue();
				result[1]+=sig*(v.values[r]-result[0])*(v.values[r]-result[0]);
				
			}
			result[1]/=all;
			result[1]=Math.sqrt(result[1]);			
			return result;
	}	
	/**
	 * Applies the sigmoid function parameterized with params for d.
	 * @param params
	 * @param d
	 * @return
	 */
	private double sigmoid(double[] params, double d) {
		// With params {1, 0}, d=0 gives 0.5. When params[0] > 0, the value falls as d grows.
		double result = 1/(1+Math.exp(params[0]*d+params[1]));
		
		return result;
	}	
	
	/**
	 * Creates the distance vectors with the squared distances of every representation.
	 * @return
	 */
	private Database generateSquaredDistanceVectors() {
		Database result = new SequDB<FeatureVector>(new EuclidianDistance());
		for (int c1=0; c1<data[0].length; c1++){
			Iterator iter1 = data[0][c1].keyIterator();
			while (iter1.hasNext()){
				String key1 = (String) iter1.next();
				for (int c2 = 0; c2<data[0].length;c2++){
					Iterator iter2 = data[0][c2].keyIterator();
					while (iter2.hasNext()){
						String key2 = (String) iter2.next();
						 if (key1.compareTo(key2)<0)
							 continue;
						double vals[]=new double[data.length];
						String distKey = generateKey(key1, key2);
						for (int r=0;r<data.length;r++){
							DataObject vect1  = data[r][c1].getInstance(key1);
							DataObject vect2  = data[r][c2].getInstance(key2);
							vals[r]=data[r][c1].getDistanceMeasure().distance(vect1,vect2);
							// Same pairs as generateDistanceVectors, but with squared values.
							// There is no class split and no update of optimizable or
							// distributions.
							vals[r]*=vals[r];
						}
						result.insert(new FeatureVector(distKey,vals));
					}	
				}
			}	
		}
		System.out.println("Inserted "+result.getCount()+" DistanceVectors.");
		return result;
	}
	
}
