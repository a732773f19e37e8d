/*
 * Computes a Wilcox-style distance between two multi-instance bags, in which only instances whose
 * weight passes a threshold against their own bag's weight take part. The one-sided form averages,
 * over the passing instances of o1, each one's smallest distance to a passing instance of o2. The
 * two-sided form, chosen when useSMD is set, averages that value with the same measure taken from
 * o2 to o1. Both forms add to the inherited counters numInstancePairs and numValidInstancePairs,
 * and both return Double.MAX_VALUE when no passing pair is found.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Iterator;

/**
 * Variant of {@link WilcoxMIDM} in which in the inner loops of
 * the distance calculation in the Wilcox-Method two instances
 * even if reached (by checking their weight) are not necessarily
 * to get into the sums.
 */
public class PWilcoxMIDM<S extends DataObject>
    extends WilcoxMIDM<S> {
    
    private static final long serialVersionUID = -4408507734125031575L;
    
    public PWilcoxMIDM(DistanceMeasure<S> distanceMeasure) {
        super(distanceMeasure);
    }
    
    public PWilcoxMIDM(DistanceMeasure<S> distanceMeasure, double thresh) {
        super(distanceMeasure, thresh);
    }
    
    @Override
    public double distance(MultiInstanceObject<S> o1, MultiInstanceObject<S> o2) {
        if (useSMD) return distanceBothSides(o1, o2);
        
        // Counts every pair before filtering; numValidInstancePairs later gets only the pairs that
        // pass on both sides.
        numInstancePairs += o1.instances.size()*o2.instances.size();
        boolean noUsefulInstances = true;
        double part1 = 0;
        double weightSum1 = 0; double weightSum2 = 0;
        
        Iterator<S> othiter = o1.instances.iterator();
        int valid1 = 0; int valid2 = 0;
        while(othiter.hasNext()) {
            S aktObj1 = othiter.next();
            //check threshold
            double weight1 = aktObj1.getWeight();
            // With upperThreshold an instance is dropped when its weight exceeds its bag's weight,
            // otherwise when it falls below it. For example, with a bag weight of 0.5 and
            // upperThreshold true, an instance of weight 0.3 is kept and one of 0.7 is dropped.
            // Dropped instances add nothing to part1 or valid1.
            if( (upperThreshold&&(weight1 > o1.getWeight())) || ((!upperThreshold)&&(weight1 < o1.getWeight()))) continue;
            else {
                weightSum1 += weight1;
                valid1++;
            }
            
            Iterator<S> iter=o2.instances.iterator();
            double minDist = Double.MAX_VALUE;
            
            while (iter.hasNext()) {
                S aktObj2=iter.next();
                //check threshold
                double weight2 = aktObj2.getWeight();
                if( (upperThreshold&&(weight2 > o2.getWeight())) || ((!upperThreshold)&&(weight2 < o2.getWeight()))) continue;
                else {
                    weightSum2 += weight2;
                    // The inner loop reruns for each passing o1 instance, so valid2 is counted
                    // only on the first pass, giving the number of passing o2 instances once.
                    if(valid1 == 1) valid2++;
                }
                
                // Cleared as soon as any pair passes both filters and gets a distance.
                noUsefulInstances = false;
                double tempDist = dm_2.distance(aktObj2, aktObj1);
                
                if(tempDist < minDist) {
                    minDist = tempDist;
                }
            }
            part1 += minDist;
        }
        // If no pair passed, the division by valid1 below is never reached and the bag pair gets
        // the largest possible distance.
        if(noUsefulInstances) return Double.MAX_VALUE;
        
        //part2 not done as often as o1 has instances
        //shows some discriminancy in the 1-sided wilcox distance
        numValidInstancePairs += valid1*valid2;
        // Mean of the per-instance minima; for example, minima of 2 and 4 over two passing
        // instances give 3.
        part1 /= valid1;
        return part1;
    }
    
    @Override
    public double distanceBothSides(MultiInstanceObject<S> o1, MultiInstanceObject<S> o2) {
        numInstancePairs += o1.instances.size()*o2.instances.size();
        boolean noUsefulInstances = true;
        
        double part1 = 0;
        Iterator<S> othiter = o1.instances.iterator();
        int valid1 = 0; int valid2 = 0;
        while(othiter.hasNext()) {
            S aktObj1 = othiter.next();
            //check threshold
            double weight1 = aktObj1.getWeight();
            // Same filter as the one-sided form; only passing o1 instances are counted in valid1
            // and averaged in part 1.
            if( (upperThreshold&&(weight1 > o1.getWeight())) || ((!upperThreshold)&&(weight1 < o1.getWeight()))) continue;
            else valid1++;
            
            Iterator<S> iter=o2.instances.iterator();
            double minDist = Double.MAX_VALUE;
            while (iter.hasNext()) {
                S aktObj2=iter.next();
                //check threshold
                double weight2 = aktObj2.getWeight();
                if( (upperThreshold&&(weight2 > o2.getWeight())) || ((!upperThreshold)&&(weight2 < o2.getWeight()))) continue;
                
                minDist = Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
                
                noUsefulInstances = false;
            }
            part1 += minDist;
        }
        // Returns before part 2, so valid2 is never counted and numValidInstancePairs is not
        // updated in this case.
        if(noUsefulInstances) return Double.MAX_VALUE;
        part1 /= valid1;
        
        //calculate part 2
        double part2 = 0;
        // Part 2 repeats part 1 with the roles swapped: each passing o2 instance takes its
        // smallest distance to a passing o1 instance, with both filters judged against their own
        // bag's weight.
        Iterator<S> iter=o2.instances.iterator();
        while(iter.hasNext()) {
            S aktObj1=iter.next();
            double weight1 = aktObj1.getWeight();
            if( (upperThreshold&&(weight1 > o2.getWeight())) || ((!upperThreshold)&&(weight1 < o2.getWeight()))) continue;
            else valid2++;
            
            //calculate min of d(x,o_i(x))
            othiter=o1.instances.iterator();
            double minDist = Double.MAX_VALUE;
            while (othiter.hasNext()) {
                S aktObj2 = othiter.next();
                //check threshold
                double weight2 = aktObj2.getWeight();
                if( (upperThreshold&&(weight2 > o1.getWeight())) || ((!upperThreshold)&&(weight2 < o1.getWeight()))) continue;
                else minDist = Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
            }
            part2 += minDist;
        }
        // Here valid2 holds the number of passing o2 instances, counted once each by the outer
        // loop of part 2.
        numValidInstancePairs += valid1*valid2;
        // Mean of the reverse minima; the result averages both directions, so a part1 of 3 and a
        // part2 of 5 give 4.
        part2 /= valid2;
        
        //return part 1 + part 2
        return (part1+part2)/2;
    }
    
}
