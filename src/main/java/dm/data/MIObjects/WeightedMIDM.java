package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.database.Database;

import ir.beldelix.statistics.SummaryItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * using sorted arrays of weights to save time by querying the i-th smallest element (if sorted)
 * of the array that contains the (sorted) weights of the MI's instances
 */
public abstract class WeightedMIDM<T extends DataObject> implements MIDistanceMeasure<MultiInstanceObject<T>>
{
	public double threshold;
    
    public boolean upperThreshold = false;
    
    /** only true usful if using thresholds with sorting
     * then instances are selected by their index (from
     * an index-sorted instance list) 
     */
    public static boolean NOT_FRACTIONAL = false;
    
    public SummaryItem numberOfAcceptedInstances = new SummaryItem(); // Summarizes the number of instances accepted in an object
    /**
     * 
     * @return the name of this MI-distance measure
     */
    public String getName() { return "WeightedMIDM"; }
    
    /**
     * assigns object weights by iterating over all instances in at each instance and choosing 
     * the weigth at the instance that has a specifix position in the sorted weight array (containing the weigths of all the instances)
     * @param db
     */
    public void assignObjectWeights(Database<MultiInstanceObject<T>> db)
    {
    	numberOfAcceptedInstances = new SummaryItem();
    	
        Iterator<MultiInstanceObject<T>> iter = db.objectIterator();
        while (iter.hasNext())
        {
            assignObjectWeight(iter.next());        
        }
    }

    /**
     * assigns a weight to the input mi.
     * iterates over all instances and sorts them by weight, then choosing its own weight
     * whether by position in the sorted vector (NOT_FRACTIONAL == true) or by percentage of
     * elements
     * @param mi
     */
    public void assignObjectWeight(MultiInstanceObject<T> mi) 
    {
        List<T> v = mi.instances;
        double[] weights = new double[v.size()];
        int i = 0;
        for (T aktObj1 : v) weights[i++] = aktObj1.getWeight();
        assert (i == v.size());
        Arrays.sort(weights);
        double index;
        if (NOT_FRACTIONAL) {
        	index = (int)this.threshold - 1;
        	
        	if (index >= weights.length) index = weights.length - 1;
        	if (index < 0) index = 0;
        	if (!upperThreshold) index = (double)weights.length - index - 1.0;
        }
        else {
	        index = Math.floor(threshold * v.size() );
	        if (index == weights.length)
	            index--;
	        // else:    java.lang.ArrayIndexOutOfBoundsException
	        if (!upperThreshold)
	            index = (double)weights.length - Math.ceil(threshold * v.size());
	        if (index < 0)
	            index = 0;
	        if (index == weights.length)
	            index--;
        }
        
        numberOfAcceptedInstances.add(upperThreshold ? index + 1 : (double)v.size() - index);
        
        mi.setWeight(weights[(int) index]);
    }

    public static <S extends DataObject> void saveInstanceWeights(String filename, Database<MultiInstanceObject<S>> db) throws java.io.IOException
    {
        BufferedWriter out = new BufferedWriter(new FileWriter(filename));
        Iterator<MultiInstanceObject<S>> iterator = db.objectIterator();
        while (iterator.hasNext()) {
            MultiInstanceObject<S> mio = iterator.next();
            for (S s : mio.instances) {
                out.write(s.getPrimaryKey() + "\t" + s.getWeight());
                out.newLine();
            }
        }
        out.flush();
        out.close();
    }
    
    
    public static <S extends DataObject> void loadInstanceWeights(String filename, Database<MultiInstanceObject<S>> db) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(filename));
        String line = null;
        String[] id_weight;
        Map<String, Double> weightMap = new HashMap<String, Double>();
        while ( (line = in.readLine()) != null) {
            id_weight = line.split("\t");
            weightMap.put(id_weight[0], Double.parseDouble(id_weight[1]));
        }
        in.close();
        Double weight;
        Iterator<MultiInstanceObject<S>> iterator = db.objectIterator();
        while (iterator.hasNext()) {
            MultiInstanceObject<S> mio = iterator.next();
            for (S s : mio.instances) {
                weight = weightMap.get(s.getPrimaryKey());
                if (weight == null) {
                    throw new IllegalArgumentException("Instance weights in file \"" + filename + "\" \n\tdo not match the instance keys in the database:\n" +
                                                       "\tkey '" + s.getPrimaryKey() +"' not mapped.");
                }
                s.setWeight(weight);
            }
        }
        
    }

    
    public void calculateWeights(Database<MultiInstanceObject<T>> db)
    {
        calculateWeights(db,null);
    }

    /**
     * calculate the weights for all instances (that is, apply label-information to the distance in the instance space and set the distance weight
     * @param db
     * @param excludeObjects
     */
    public abstract void calculateWeights(Database<MultiInstanceObject<T>> db, Set<String> excludeObjects);

}
