package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.concepts.SinglePointConcept;
import dm.data.database.Database;
import dm.util.PriorityQueue;

import ir.beldelix.ArffWriter;
import ir.beldelix.statistics.SummaryItem;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An experimental Distance measure for MIOs based on Feature selection filters.
 * 
 * @param <T> DataObject
 */
public class FSMIDM<T extends DataObject> 
	implements MIDistanceMeasure<MultiInstanceObject<T>> {

	private static final long serialVersionUID = 3766947640667533021L;

	private SinglePointConcept<T> concept;
	private DistanceMeasure<T> dm;
	private Map<String,T> instanceMap = new HashMap<String, T>();
	private Map<Integer, int[]> instancePositions = new HashMap<Integer,int[]>();
	
	
	// actuall instances dimension: [instance][objectNo]
	private String[] objectIds = null, instanceIds = null;
	private int[] objectClasses = null;
	private int numClasses = 0;
	
	private double probabilities[][] = null;
	
	public static String ARFF_SEPARATOR = " ";
	public static int PEARSON = 0;

	private int fsMethod = PEARSON;
	
	/**
	 * Constructing the FSMIDM.
	 * 
	 * @param concept must not be <code>null</code>
	 */
	public FSMIDM(SinglePointConcept<T> concept) {
			this.concept = concept;
			dm = concept.getDistanceMeasure();
	}
	
	
	
	

	@Override
	public double distance(MultiInstanceObject<T> o1,
			MultiInstanceObject<T> o2) {
		return 0;
	}

	@Override
	public DistanceMeasure<T> getInstanceDistance() {
		return dm;
	}
	
	public int getNumberOfInstances() {
		return (probabilities == null)? 0:probabilities.length;
	}
	
	
	/**
	 * calculates the prob matrix probabilities[IMOs.instances][IMOs.objects]()
	 * 
	 * @param db Database to evaluate the IMOs from
	 * 
	 */
	public double[][] calculateProbabilities(Database<MultiInstanceObject<T>> db)
		{
		Iterator<MultiInstanceObject<T>> iter = db.objectIterator();
		int numInstances = 0;
		int objCount = 0;
		objectIds = new String[db.getCount()];
		objectClasses = new int[db.getCount()];
		numClasses  = db.getNumClasses();
		
		// first get number of instances & Ids
		while(iter.hasNext()){
			MultiInstanceObject<T> mi = iter.next();
			numInstances +=	mi.instances.size();	
			objectIds[objCount] = mi.getPrimaryKey();
			objectClasses[objCount++] = mi.getClassNr();
		}
		probabilities = new double[numInstances][db.getCount()];
		instanceIds = new String[numInstances];
	
		// get probabilities matrix
		iter = db.objectIterator();
		numInstances = 0;
		// for each object
		for (int objId = 0; objId < objectIds.length; objId++) {
			MultiInstanceObject<T> mi = db.getInstance(objectIds[objId]);
			List<T> v = mi.instances;
			
			// get all instance Ids of this object
			int instance_offset = numInstances;
			for(int i = 0; i < v.size(); i++){
				T inst = v.get(i);
				instanceIds[numInstances] = inst.getPrimaryKey();
				instanceMap.put(instanceIds[numInstances], inst);
				numInstances++;
			}
			instancePositions.put(objId, new int[] {instance_offset,numInstances});
			// get object probabilities
			for (int j = 0; j < objectIds.length; j++) {
				// for every MIO
				
				// the prob for this objects instances should always be 1
				if(objectIds[j].equals(mi.getPrimaryKey())){
					for(int i = 0; i < v.size(); i++){
						probabilities[instance_offset + i][j] = 1;
					}
					continue;
				}
				
				MultiInstanceObject<T> oMI = db.getInstance(objectIds[j]);
				// calculate probabilities 
				for(int i = 0; i < v.size(); i++){
					T s1 = v.get(i);
					double prob = this.concept.probability(s1, oMI);					
					probabilities[instance_offset + i][j] = prob;
				}
				
			}
		}
		
		return probabilities;
	}
	
	/**
	 * Calculates the weights of all instances.
	 * 
	 * @param db
	 */
	public void calculateWeights(Database<MultiInstanceObject<T>> db){
		
		if(probabilities == null)
			calculateProbabilities(db);

		// for each instance 
		for(int i = 0; i < probabilities.length; i++){
			// calculate a weight
			if(fsMethod == PEARSON){
				T inst = this.instanceMap.get(instanceIds[i]);
					
				// get number of objects of that type
				int objectsOfSimilarClass = db.getMemberCount(inst.getClassNr());
				// label +1 for the instance's class and -1 for all others, centered by the mean label
				double meanLabel = (2.0 * objectsOfSimilarClass - db.getCount())/db.getCount(); 
				
				double[] devPosNeg = new double[] {1-meanLabel,-1-meanLabel};
				double labVar = (objectsOfSimilarClass  * devPosNeg[0] * devPosNeg[0])
						+ (db.getCount() - objectsOfSimilarClass) * devPosNeg[1] * devPosNeg[1];
					
				// calc the manual pearson correlation balanced to the means
				
				double mean = 0;
				double coVar = 0;
				double featVar = 0;
				
				// get mean value of that instance
				
				assert probabilities[i].length == db.getCount();
				for(int j = 0; j < probabilities[i].length; j++){
					mean += probabilities[i][j];
				}
				mean /= probabilities[i].length;
				
				SummaryItem si = new SummaryItem();
				
				// calculate relevance & further stuff
				for(int j = 0; j < probabilities[i].length; j++){
					si.add(probabilities[i][j]);
					
					double devFromMean = probabilities[i][j] - mean;
					coVar += devFromMean
					*( objectClasses[j] == inst.getClassNr()? 
						devPosNeg[0]: devPosNeg[1]);
					featVar += devFromMean*devFromMean;
				}
				
				// signed squared correlation
				double pearsonCorrelation = (coVar * Math.abs(coVar))/(labVar * featVar);
				// set the weight
				inst.setWeight(pearsonCorrelation);
					
			}
		}
		
	}

	/**
	 * 
	 * @param outFile
	 * @param threshold a threshold for each object in a db to accept a vector. 
	 * if it is '0 < threshold < 1' then accept the x% best (all) Vectors of an object/MI.
	 * if threshold if >= 1 then accept threshold vectors of all MIOs.
	 * @throws IOException
	 */
	public void writeSelectedAsArff(String outFile, double threshold) throws IOException{
		int numSelect = 0, totalSelected = 0;
		double weightsThreshold = threshold;
		ArrayList<Integer> acceptedInstances = new ArrayList<Integer>();
		// for all objects get the highest weighted instances
		for(int objId = 0; objId < objectIds.length; objId++){
			int[] oIIds = this.instancePositions.get(objId);
			if(threshold < 1){
				numSelect = (int) (threshold * (oIIds[1] - oIIds[0])); 
				// num select should at least be 1 and at most the number of instances
				if(numSelect == 0) numSelect = 1;
				if(numSelect >= (oIIds[1] - oIIds[0])) numSelect = oIIds[1] - oIIds[0];
			}else{
				numSelect = (int) threshold;	
				if(numSelect > (oIIds[1] - oIIds[0])) numSelect = oIIds[1] - oIIds[0];
			}
			totalSelected += numSelect;

			PriorityQueue pq = new PriorityQueue<Integer>(true,numSelect);
			
			for (int i = oIIds[0]; i < oIIds[1]; i++) {
				T inst = this.instanceMap.get(instanceIds[i]);
				pq.addSecure(inst.getWeight(), new Integer(i), numSelect);
			}
			weightsThreshold = pq.firstPriority();
			while(!pq.isEmpty()) acceptedInstances.add((Integer) pq.removeFirst());
		}
		
		Collections.sort(acceptedInstances);
		if(totalSelected > this.instanceIds.length)
			throw new IllegalArgumentException("The number of selected instances must not be " +
					"larger than " + this.instanceIds.length);
		
		BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
		out.write(ArffWriter.arffHeader(numClasses, 
				totalSelected)); 

			
		for (int i = 0; i < objectIds.length; i++) {
			out.write(objectIds[i]);
			for(Integer instance: acceptedInstances)
				out.write(String.format(Locale.ENGLISH, ARFF_SEPARATOR + "%.5f", probabilities[instance][i]));
			out.write(ARFF_SEPARATOR + objectClasses[i]);
			out.newLine();
		}
		out.flush();
		out.close();
	}
	
	/**
	 * Writes the globally selected instances into the arff.
	 * 
	 * @param filename
	 * @param threshold weight threshold, or ratio/number of instances to select
	 * @param numFeatures when <code> true </code> the best weighted instances are selected by
	 * ratio/number, else all instances with a weight above threshold
	 * @throws IOException
	 */
	public void writeGloballySelectedAsArff(String filename, double threshold, 
			boolean numFeatures)
			throws IOException{
		
		int numSelect = 0;
		double weightsThreshold = threshold;
		ArrayList<Integer> acceptedInstances = null;
		if(numFeatures){
			if(threshold < 1){
				numSelect = (int) (threshold * instanceIds.length); 
				// num select should at least be 1 and < number Instances
				if(numSelect == 0) numSelect = 1;
				if(numSelect >= instanceIds.length) numSelect = instanceIds.length -1;
			}else numSelect = (int) threshold;

			PriorityQueue pq = new PriorityQueue<Integer>(true,numSelect);

			for (int i = 0; i < instanceIds.length; i++) {
				T inst = this.instanceMap.get(instanceIds[i]);
				pq.addSecure(inst.getWeight(), new Integer(i), numSelect);
			}
			weightsThreshold = pq.firstPriority();
			
			acceptedInstances = new ArrayList<Integer>(numSelect);
			while(!pq.isEmpty()) acceptedInstances.add((Integer) pq.removeFirst());

			Collections.sort(acceptedInstances);
		}else{
			acceptedInstances = new ArrayList<Integer>();
			for (int i = 0; i < instanceIds.length; i++) {
				T inst = this.instanceMap.get(instanceIds[i]);
				if(inst.getWeight() > weightsThreshold){
					numSelect++;
					acceptedInstances.add(i);
				}
			}
		}
		
		
		
		if(numSelect > this.instanceIds.length)
			throw new IllegalArgumentException("The number of selected instances must not be " +
					"larger than " + this.instanceIds.length);
		
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		out.write(ArffWriter.arffHeader(numClasses, 
				numSelect)); 

			
		for (int i = 0; i < objectIds.length; i++) {
			out.write(objectIds[i]);
			for(Integer instance: acceptedInstances)
				out.write(String.format(Locale.ENGLISH, ARFF_SEPARATOR + "%.5f", probabilities[instance][i]));
			out.write(ARFF_SEPARATOR + objectClasses[i]);
			out.newLine();
		}
		out.flush();
		out.close();
	}
	
	
	/*
	 *  (non-Javadoc)
	 * @see dm.data.MIObjects.MIDistanceMeasure#getName()
	 */
	@Override
	public String getName() {
		return "FSMIDM";
	}

}
