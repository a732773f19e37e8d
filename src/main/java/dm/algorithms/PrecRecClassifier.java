package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.ConvolutionDist;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.PWilcoxMIDM;
import dm.data.database.Database;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import ir.beldelix.DataConverter;
import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;
import ir.beldelix.statistics.StatisticalQueryResult;
import ir.beldelix.statistics.TieRank;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * @todo perhaps make more modular, so that filling of the bins can be adjusted,
 * filling and usage can be decoupled.. d.h hier irgendwie das auf
 * statistischen tests beruhende machen..
 * 
 * Important fields -- arrays in the following indexed parallel index:
 * array[ i ]^= class[i]
 */

public class PrecRecClassifier<T extends DataObject> implements CVClassifier<T> {

    private Database<T> db;
    private DistanceMeasure<T> distanceMeasure = null;
    private Map<Integer, Integer> class2Index = new HashMap<Integer, Integer> ();    
    private int[]    numObjectsPerClass;
    private int[]    classes;           // ordered increasingly
    /**
     * Classes are always read through this index array, so the order in which equal scores are met
     * follows what Sampler.sample writes here; it starts all zeros.
     */
    private int[]    classAccess;       // index variable for classes, for reordering through drawn sample
                                        // needed to break ties for large datasets (avoid biases)
    private double [][] weights = null;
  
    /**
     * With the default recallSelection of 0.25 and firstXPosition 0, bin 0 matches exactly, so
     * FIRST_X_RECALL works without calling the setters.
     */
    private double [] recallBins = { .25, .5, .75, 1.0 }; 
    private double certainty;    

    /**
     * The default Method for computing a decision is MeanAveragePrecision.
     */
    private int    decisionMethod = MAP;
    /**
     * Recall-Selected decision method means that the (interpolated)
     * precision at a certain recall level is chosen. The certain
     * recallSelection.
     */
    private double recallSelection = 0.25;
    
    
    /* Fields for managing the selection of the decision value, namely MAP and
     * first X as decision method  
     */
	
    /**
     * Used to be able to substitute the index of a recallBin if the precision
     * of the bin was zero.
     */
    private boolean getSubstituteDVs = false;

    /**
     * The index of the first recall bin at which a decision is tried to be made.
     */
    private int    firstXPosition = 0;

    /**
     * Only these two values are accepted by getDecisionValue; any other decisionMethod throws on
     * the first classification.
     */
    public static final int MAP           = 0;
    public static final int FIRST_X_RECALL   = 1;
    
	
    public boolean VERBOSE = false;


	
	/* Functions performing the actual classification or related tasks */
	
	/**
	 * Returns the decision value for a certain method set in the fields
	 * decisionMethod and recallSelection. 
	 */
    private double getDecisionValue( StatisticalQueryResult sqr ){
		double decisionValue;
		if (decisionMethod == MAP) {
			decisionValue = sqr.meanAveragePrecision;			
		} else if (decisionMethod == FIRST_X_RECALL) {
		    // In substitute mode the exact-match check is skipped and the first bin from
		    // firstXPosition upward with positive precision is used.
		    if(getSubstituteDVs)
		        decisionValue = getSubstituteDecisionValue(sqr);
		    else {
		        //check if the given recall position exists in the given bins
		        if(recallBins[firstXPosition] == recallSelection)
		            decisionValue = sqr.pRFixBins.get(firstXPosition).precision;
		        else
		            throw new IllegalArgumentException("cannot retrieve the precision for "+recallSelection+" recall if corresponding bin is missing");
		    }
		}
		else{
		    throw new IllegalArgumentException("Option \""+
		        decisionMethod+" not yet known.");		    
		}

		return decisionValue;
	}

    /**
     * Finds the next (higher) recall bin with precision > 0 starting from
     * firstXPosition.
     * 
     * @todo make it work for switching back to MAP, remove instance variable worked as intended? and fix the problem??
     */
    private double getSubstituteDecisionValue(StatisticalQueryResult sqr) {
        double substitute;
        int nextPos = firstXPosition;
        
        // Scans upward only, so bins below firstXPosition are never used. A result of 0.0 leaves
        // classify without a winner.
        while(nextPos < sqr.pRFixBins.size()){
            if(sqr.pRFixBins.get( nextPos).precision > 0){
                substitute = sqr.pRFixBins.get( nextPos).precision;
                return substitute;                
            }
            nextPos++;
        }
        System.err.println("Warning: no bin with precision > 0 starting from "+firstXPosition);
        
        return 0.0;
    }

    public int classify(T o, Set<String> excludeSet) {
        double distr[]; 

        double[] distrProtocol = (double[]) null;
        // Weighted mode gives each class its own round, with weights[inst][i] set on the query's
        // instances. Class i keeps its score only if it also wins its own round; otherwise
        // distr[i] stays 0. The query's instance weights are changed in place and keep the last
        // class's values.
        if(weights != null){
            distr = new double[classes.length];
            distrProtocol = new double[classes.length];
            for (int i = 0; i < classes.length; i++) {
                System.out.println("doing class "+classes[i]);
                if(!(o instanceof MultiInstanceObject)){
                    throw new IllegalArgumentException("Can currently only calculate weighted classification on MultiInstanceObjects");
                }
                System.out.print("weights: ");
                
                /*for each weight set, set the weight in the objectInstances*/
                for (int inst = 0; inst < weights.length; inst++) {
                    ((MultiInstanceObject<?>) o ).instances().get(inst).setWeight(weights[inst][i]);
                    System.out.print(String.format(Locale.ENGLISH," %.4f", ((MultiInstanceObject<?>) o ).instances().get(inst).getWeight()));
                }
                //install the correct alphas to weight the instances properly in the distance computation
                if(db.getDistanceMeasure() instanceof PWilcoxMIDM && !(distanceMeasure instanceof ConvolutionDist)){
                    ((PWilcoxMIDM) db.getDistanceMeasure()).assignObjectWeight((MultiInstanceObject) o);
                }
                
                //compute the normalization based on the delivered kernel, if needed
                if(distanceMeasure instanceof ConvolutionDist){
                    ConvolutionDist.calcNormalization((Database) db,excludeSet,((ConvolutionDist) distanceMeasure).getKernel());
                }
                
                double[] distrI = getDistribution(o, excludeSet);
                double maxMAP = 0;
                int maxClass = -1;
                Sampler.sample( classAccess, classAccess);
                for (int j = 0; j < distrI.length; j++) {
                    // Strict comparison from 0, so a round where every score is 0 leaves maxClass
                    // at -1.
                    if(distrI[classAccess[j]] > maxMAP){
                        maxMAP = distrI[classAccess[j]];
                        maxClass = classes[classAccess[j]];
                    }
                    // Sums every round's scores in class order, for use below when no class won
                    // its own round.
                    distrProtocol[j] += distrI[j];
                }
                if(maxClass != classes[i]){
                    System.out.println("ERR: no match for class "+classes[i]+" MAP="+distrI[i]+"; class "+maxClass+" was better with MAP="+maxMAP);
                }
                else{
                    distr[i] = maxMAP;
                }
                    
            }
        }
        else
            distr = getDistribution(o, excludeSet);
    	
        int winnerClass = -1;
        // Starting at 0 with a strict comparison means a class scoring 0 never wins; if all score
        // 0, winnerClass stays -1.
        double best = 0, secondBest = 0;

        Sampler.sample( classAccess, classAccess);
        for (int i = 0; i < distr.length; i++) {
        	System.out.print(" d"+distr[i]);

        	//if we have the best value, then we have a new winner.
            if (distr[classAccess[i]] > best) {
                secondBest = best; //if we store this class as winner we decrement or current winner to secondBest
                best = distr[classAccess[i]];
                winnerClass = classes[classAccess[i]];
            }
            //if value equal to best value, update secondBest
            else if (distr[classAccess[i]] >= secondBest){
            	// A tie with best also lands here, which gives certainty 1.0.
            	secondBest = distr[classAccess[i]];
            }
        }
        
        // Only in weighted mode: the summed scores decide when no class won its own round.
        if(winnerClass==-1 && distrProtocol != null){
            best = 0 ; secondBest = 0;
            for (int i = 0; i < distrProtocol.length; i++) {
                System.out.print(" d"+distrProtocol[i]);

                //if we have the best value, then we have a new winner.
                if (distrProtocol[classAccess[i]] > best) {
                    secondBest = best; //if we store this class as winner we decrement or current winner to secondBest
                    best = distrProtocol[classAccess[i]];
                    winnerClass = classes[classAccess[i]];
                }
                //if value equal to best value, update secondBest
                else if (distrProtocol[classAccess[i]] >= secondBest){
                    secondBest = distrProtocol[classAccess[i]];
                }
            }
        }
        // For FIRST_X_RECALL the whole classification is repeated with substitute bins, and the
        // flag is cleared after the nested call returns.
        if(winnerClass == -1
                && decisionMethod==FIRST_X_RECALL
                && best == 0.0 ){
            //maybe use substitute and try again!
            getSubstituteDVs = true;
            int res = classify(o, excludeSet);
            getSubstituteDVs = false;
            System.out.println("RESCUE CALL");
            return res;
        }
        assert(winnerClass != -1);
        // Ratio of the two top scores: 0.6 and 0.3 give 2.0, a tie gives 1.0, a lone positive
        // score gives infinity, and all zeros give 0.
        certainty = secondBest==0 ? best == 0 ? 0 : Double.POSITIVE_INFINITY : best / secondBest;

        System.out.println("b: "+best+", sb: "+secondBest+"wc: "+winnerClass+"ct: "+certainty);
        return winnerClass;
    }
    public double getCertainty(){
        return certainty;
    }
    
    /**
     * Ranks with UpdatablePriorityQueue and the query's key. Each class is ranked from its own
     * copy, so whatever getRanks does to the queue does not carry into the next class.
     */
    public double[] getDistributionWITHOUTTIES(T o, Set<String> excludeSet){
        double[] distr = new double[classes.length];
                
        UpdatablePriorityQueue<RankingObject> pq = new UpdatablePriorityQueue<RankingObject> (true);
        // An explicitly set measure takes precedence over the database's.
        DistanceMeasure<T> currentDM = distanceMeasure;
        if (distanceMeasure == null)
            currentDM = db.getDistanceMeasure();
        
        for (Iterator<T> iterator = db.objectIterator(); iterator.hasNext();) {
            T object = (T) iterator.next();
            if(excludeSet != null && excludeSet.contains(object.getPrimaryKey()))
                continue;
            double dist = currentDM.distance(o, object);
            pq.insertIfBetter( new RankingObject(object.getPrimaryKey(), dist, object.getClassNr()));
        }

        // fill distribution for all classes
        for(int i=0; i< classes.length; i++){
            UpdatablePriorityQueue<RankingObject> pqCopy = pq.duplicate();
            int[] ranks = DataConverter.getRanks( pqCopy, o.getPrimaryKey(), classes[i]);

            StatisticalQueryResult sqr = new StatisticalQueryResult(o.getPrimaryKey(), recallBins).calcHitArray( ranks);
            distr[i] = getDecisionValue( sqr);
            if(VERBOSE){
                System.out.print("\t for class "+classes[i]+": "+sqr.toString()+"\n\tha:");
                for (int j = 0; j < ranks.length; j++) {
                    System.out.print(" "+ranks[j]);
                }
                System.out.println("\n"+distr[i]);
            }                
        }
        return distr;
    }
    
    public double[] getDistribution(T o, Set<String> excludeSet) {
    	double[] distr = new double[classes.length];

        // Capacity is the database size less the excluded keys, e.g. 100 objects with 10 excluded
        // give 90.
        PriorityQueue pq = new PriorityQueue (true, db.getCount() - (excludeSet==null ? 0: excludeSet.size()));
        DistanceMeasure<T> currentDM = distanceMeasure;
        if (distanceMeasure == null)
            currentDM = db.getDistanceMeasure();
        
        for (Iterator<T> iterator = db.objectIterator(); iterator.hasNext();) {
            T object = (T) iterator.next();
            if(excludeSet != null && excludeSet.contains(object.getPrimaryKey()))
                continue;
            double dist = currentDM.distance(o, object);
            pq.add( dist, object);
        }

    	// fill distribution for all classes
    	for(int i=0; i< classes.length; i++){
    		// Each class gets a fresh copy, so ranking one class does not change the queue for the
    		// next.
    		PriorityQueue pqCopy = pq.copy();
    		List<TieRank> ranks = DataConverter.getRanks( pqCopy, classes[i]);

    		StatisticalQueryResult sqr = new StatisticalQueryResult(o.getPrimaryKey(), recallBins).calcHitArray( ranks);

    		distr[i] = getDecisionValue( sqr);

    		if(VERBOSE){
    			System.out.println("\t for class "+classes[i]+": "+sqr.toString());
        		System.out.println(distr[i]);
        	}

    	}
    	
    	return distr;
    }
    
    public int classify(T o) {
        return classify( o, null);
    }
    public double[] getDistribution(T o) {
        return getDistribution( o, null);
    }
    

    public void saveClassifier(String fileName) {
    	throw new UnsupportedOperationException();
    }

	@Override
	public void setDistanceMeasure(DistanceMeasure<T> distanceMeasure) {
		this.distanceMeasure = distanceMeasure;	
	}	
	
	/* Getter and Setter for fields*/
	
	public void setWeights(double[][] weights) {
	    this.weights   = weights;
	}       
	/**
	 * @todo make it a number filling null bins dependant on number of all recall levels
	 * and make a method setNumberOfRecallLevels()
	 *  
	 * @param recallBins
	 */
	public void setRecallBins(double[] recallBins) {
	    // The array is kept as given. firstXPosition becomes the first bin not below
	    // recallSelection, capped at the last bin: a selection of 0.6 with the default bins gives
	    // index 2 (0.75). An empty array leaves it at 0.
	    this.recallBins   = recallBins;
	    
        firstXPosition = 0;
        while(firstXPosition < (recallBins.length-1) && 
                recallBins[firstXPosition] < recallSelection )
                firstXPosition++;
	}	
	public void setRecallSelection(double recallSelection) {
		// Recomputed from the new value before it is stored; an unchanged value keeps the current
		// position.
		if (this.recallSelection != recallSelection){
	        firstXPosition = 0;
	        while(firstXPosition < (recallBins.length-1) && 
	                recallBins[firstXPosition] < recallSelection )
	                firstXPosition++;		
		}
	    this.recallSelection = recallSelection;
	}
	public final int getDecisionMethod() {
		return decisionMethod;
	}
	public final void setDecisionMethod (int decisionMethod) {
		this.decisionMethod = decisionMethod;
	}
	
	/**
	 * Collects distinct labels from all objects, sorted ascending. Their count must equal
	 * db.getNumClasses(), since classes is sized by it: more labels overflow the array, fewer
	 * leave trailing zeros.
	 */
	public PrecRecClassifier(Database<T> db){
        this.db = db;
        Iterator<T> it = db.objectIterator();

        numObjectsPerClass = new int[db.getNumClasses()];
        classes = new int[numObjectsPerClass.length];        
        
        Set<Integer> classesSet = new HashSet<Integer>();
        while(it.hasNext()){
            T next = it.next();
            classesSet.add( next.getClassNr());
        }

        Integer[] classesArray = new Integer[classesSet.size()];
        classesSet.toArray( classesArray);
        Arrays.sort(classesArray);
        for (int i = 0; i < classesArray.length; i++) {
            classes[i] = classesArray[i].intValue();
        }
        assert classesArray.length == db.getNumClasses();
        for (int i = 0; i < classes.length; i++) {
            class2Index.put(classes[i], i);
            numObjectsPerClass[i] = db.getMemberCount(classes[i]);
        }

        // Zero-filled until Sampler.sample writes it in classify.
        classAccess = new int[classes.length];
        assert class2Index.size() == db.getNumClasses();
        System.out.println("from Constructor: classes: "+Arrays.toString(classes));
        
    }
}
