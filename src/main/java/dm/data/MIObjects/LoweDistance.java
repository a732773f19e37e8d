package dm.data.MIObjects;

import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This Distance Function calculates distances based on Lowes ratio test.
 * An instance of the first object counts as matched if its nearest distance
 * is smaller than factor times its second nearest distance; the result is
 * the average nearest distance of all matched instances.
 *
 * @param <T> the feature vector type of the instances
 */
public class LoweDistance<T extends FeatureVector> implements MIDistanceMeasure<MultiInstanceObject<T>> {

    private transient Logger log = Logger.getLogger(LoweDistance.class.getName());
        
    private Map<T,T> map = new Hashtable<T,T>(50);   
    private DistanceMeasure<T> dm = new EuclidianDistance<T>();
    private double factor = 0.6;
    
    public LoweDistance() {
        
    }
    
    public LoweDistance(double factor) {
        this.factor = factor;
    }
    
    public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2) {
        
        this.map.clear();        
        double total = 0;
        Iterator<T> iter1 = o1.instances.iterator();
        while (iter1.hasNext()) {
            T obj1 = iter1.next();
            double minDist1 = Double.MAX_VALUE;
            double minDist2 = Double.MAX_VALUE;
            T bestmatch = null;
            Iterator<T> iter2 = o2.instances.iterator();
            while (iter2.hasNext()) {
                 T obj2 = iter2.next();
                 double tmp = dm.distance(obj1, obj2);
                 if (tmp < minDist1) {
                     minDist2 = minDist1;
                     minDist1 = tmp;
                     bestmatch = obj2;
                 } else if (tmp < minDist2) {
                     minDist2 = tmp;
                 }                 
            }
            
            if (minDist1 < factor * minDist2) {
                if (bestmatch == null) {
                    log.warning("bestmatch = null?! minDist1: " + minDist1);                
                }
                this.map.put(obj1, bestmatch);
                total += minDist1;
            }
            
        }
        
        if (this.map.size() > 0) {            
            return total/this.map.size();
        } else {
            return Double.MAX_VALUE;
        }     
    }
    
    public Map<T,T> getMatch() {
        return map;
    }    

    public DistanceMeasure getInstanceDistance() {
        return dm;
    }

    public String getName() {
        return "Lowe-Distance";
    }

}
