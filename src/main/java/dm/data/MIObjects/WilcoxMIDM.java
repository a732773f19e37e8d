/*
 * Gives multi-instance objects a distance built from their instances' nearest-neighbour distances,
 * and gives each instance a weight from a Wilcoxon test of its same-class against different-class
 * distances. Weights are set by calculateWeights, which recomputes every distance, or by
 * assignWeights, which reads from distanceMap and fills it once through calculateDistances.
 * distance and distanceBothSides then use the inherited threshold and upperThreshold to decide
 * which instances take part. Both add to the shared pair counters on every call.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.util.math.WilcoxonTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WilcoxMIDM <S extends DataObject> extends WeightedMIDM<S>
{
    private static final long serialVersionUID = -186194639618224919L;

    protected DistanceMeasure<S> dm_2;
    /**
     * Maps an instance primary key to two lists of distances to instances of other objects: index
     * 0 holds same-class distances, index 1 different-class distances.
     */
    protected Map<String,List<Double>[]> distanceMap = new HashMap<String, List<Double>[]>();

	/**
	 * true means that (distance1+distance2)/2 over both sides is used
	 */
	public boolean useSMD = false;

	/**
	 * the total number of useful instance pairs found during distance calculation
	 */
	public long numValidInstancePairs = 0L, numInstancePairs = 0L;
	
	/**
	 * When set, distance prints accepted instance counts for each useful object pair to standard
	 * error, and calculateWeights prints every computed weight.
	 */
	public boolean VERBOSE = false;
    
    /**
     * threshold keeps the inherited field's default of 0.0 here, so with upperThreshold false only
     * instances with weight 0 or more are accepted.
     */
    public WilcoxMIDM(DistanceMeasure<S> distanceMeasure)
    {
        super();
        dm_2 = distanceMeasure;
    }
    public WilcoxMIDM(DistanceMeasure<S> distanceMeasure,double thresh)
    {
        super();
        dm_2 = distanceMeasure;
        threshold = thresh;
    }

    /**
     * Directed distance: for each accepted instance of o1, it takes the minimum distance to any
     * accepted instance of o2, then averages those minima over the accepted o1 instances.
     */
    public double distance(MultiInstanceObject<S> o1, MultiInstanceObject<S> o2)
    {
		if (useSMD) return distanceBothSides(o1, o2);

		// Counts every instance pair, accepted or not, before filtering, so it also grows for
		// pairs that return Double.MAX_VALUE.
		numInstancePairs += o1.instances.size() * o2.instances.size();

		boolean noUsefulInstances = true;
		double part1 = 0, weightSum1 = 0, weightSum2 = 0;

		Iterator<S> othiter = o1.instances.iterator();


		int valid1 = 0, valid2=0;

		while (othiter.hasNext()) {
			S aktObj1 = othiter.next();
            final double weight1 = aktObj1.getWeight();
            // An instance is accepted when upperThreshold is set and its weight is at most
            // threshold, or when upperThreshold is off and its weight is at least threshold; e.g.
            // threshold 0.5 with upperThreshold false accepts 0.7 and 0.5 but rejects 0.2.
            if ( ! ((upperThreshold && weight1 > threshold) ||
                   (!upperThreshold && weight1 < threshold))) {
                weightSum1 += weight1;
                
				valid1++;
				Iterator<S> iter = o2.instances.iterator();
                // find min dist
                double minDist = Double.MAX_VALUE, tempWeight = 0;
				while (iter.hasNext()) {
					S aktObj2 = iter.next();

					final double weight2 = aktObj2.getWeight();
					if ((upperThreshold && weight2 > threshold) ||
                        (!upperThreshold && weight2 < threshold))
                        
						continue;

					weightSum2 += weight2;

					// valid2 is counted only while scanning for the first accepted o1 instance, so
					// each accepted o2 instance is counted once.
					if (valid1 ==1) valid2++;
					
					noUsefulInstances = false;
					
					final double tempDist = dm_2.distance(aktObj2, aktObj1);
					if (tempDist < minDist) {
						minDist = tempDist;
						tempWeight = aktObj2.getWeight();
					}
				}
                // The o2 filter does not depend on the o1 instance, so either every accepted o1
                // instance found a minimum here or none did, and in the latter case the method
                // returns Double.MAX_VALUE below.
                part1 += minDist;
			}
		}


		if (VERBOSE && !noUsefulInstances) {
			System.err.println("useful object pair: ("+o1.name +", "+o2.name +") : "+valid1 +", " +valid2);
		}

		if (noUsefulInstances)
			return Double.MAX_VALUE;
		else
			numValidInstancePairs += valid1*valid2;
        // Example: two accepted o1 instances with nearest distances 1.0 and 3.0 give (1.0 + 3.0) /
        // 2 = 2.0.
        return part1 / valid1;
    }
    
    /**
     * Symmetric variant: the average of the directed mean-minimum distance from o1 to o2 and from
     * o2 to o1, using the same weight filter on both sides.
     */
    public double distanceBothSides(MultiInstanceObject<S> o1, MultiInstanceObject<S> o2)
    {
    	numInstancePairs += o1.instances.size() * o2.instances.size();
    	
        boolean noUsefulInstances = true;
        double part1 = 0;
        
        Iterator<S> othiter = o1.instances.iterator();
        int valid1 = 0, valid2=0;
        
        while (othiter.hasNext()) {
            S aktObj1 = othiter.next();
            final double weight1 = aktObj1.getWeight();
            if ((upperThreshold && weight1 > threshold) || (!upperThreshold && weight1 < threshold))
                continue;
            valid1++;
            Iterator<S> iter = o2.instances.iterator();
            // find min dist
            double minDist = Double.MAX_VALUE;
            while (iter.hasNext()) {
                S aktObj2 = iter.next();
                final double weight2 = aktObj2.getWeight();
                if ((upperThreshold && weight2 > threshold) || (!upperThreshold && weight2 < threshold))
                    continue;
                minDist = Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
                noUsefulInstances = false;
            }
            part1 += minDist;
        }
        
        // Reaching past this point means both objects have at least one accepted instance, so
        // valid1 and valid2 are both positive and the divisions below are nonzero.
        if (noUsefulInstances) return Double.MAX_VALUE;
        
        part1 /= valid1;
        
        double part2 = 0;
        
        Iterator<S> iter = o2.instances.iterator();
        while (iter.hasNext()) {
            S aktObj1 = iter.next();
            final double weight1 = aktObj1.getWeight();
            if ((upperThreshold && weight1 > threshold) || (!upperThreshold && weight1 < threshold))
                continue;
            valid2++;
            othiter = o1.instances.iterator();
            // find min dist
            double minDist = Double.MAX_VALUE;
            while (othiter.hasNext()) {
                S aktObj2 = othiter.next();
                final double weight2 = aktObj2.getWeight();
                if ((upperThreshold && weight2 > threshold) || (!upperThreshold && weight2 < threshold))
                    continue;
                minDist = Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
            }
            part2 += minDist;
        }
        
        numValidInstancePairs += valid1*valid2;
        
        // Example: directed means 2.0 from o1 and 4.0 from o2 give a result of (2.0 + 4.0) / 2 =
        // 3.0.
        part2 /= valid2;

       
        return (part1 + part2) / 2;
    }
    
    public DistanceMeasure<S> getInstanceDistance() { return dm_2; }
    /**
     * Fills distanceMap with the distance of every instance pair drawn from two different objects,
     * adding each value to the lists of both instances.
     */
    public void calculateDistances(Database<MultiInstanceObject<S>> db)
    {
        Iterator<MultiInstanceObject<S>> iter = db.objectIterator();
        
        while (iter.hasNext()) {
            MultiInstanceObject<S> mi = iter.next();
            List<S> v = mi.instances;
            Iterator<MultiInstanceObject<S>> oIter = db.objectIterator();
            while (oIter.hasNext()) {
                MultiInstanceObject<S> oMI = oIter.next();
                // Only the pair in which the inner object's key sorts below the outer one's goes
                // on, so each unordered object pair is handled once, and objects are never paired
                // with themselves or with objects of equal key.
                if (oMI.getPrimaryKey().compareTo(mi.getPrimaryKey()) >= 0)
                    continue;
                List<S> v2 = oMI.instances;
                for (int i = 0; i < v.size(); i++) {
                    S s1 = v.get(i);
                    List<Double>[] distances = distanceMap.get(s1.getPrimaryKey());
                    if (distances == null) {
                        distances = new List[2];
                        distances[0] = new ArrayList<Double>();
                        distances[1] = new ArrayList<Double>();
                        distanceMap.put(s1.getPrimaryKey(), distances);
                    }
                    
                    for (int j = 0; j < v2.size(); j++) {
                        S s2 = v2.get(j);
                        List<Double>[] distances2 = distanceMap.get(s2.getPrimaryKey());
                        if (distances2 == null) {
                            distances2 = new List[2];
                            distances2[0] = new ArrayList<Double>();
                            distances2[1] = new ArrayList<Double>();
                            distanceMap.put(s2.getPrimaryKey(), distances2);
                        }
                        
                        double newDist = dm_2.distance(s1, s2);
                        // Same class number sends the distance to the in-class list at index 0 of
                        // both instances, otherwise to the different-class list at index 1.
                        if (s1.getClassNr() == s2.getClassNr()) {
                            distances[0].add(newDist);
                            distances2[0].add(newDist);
                        } else {
                            distances[1].add(newDist);
                            distances2[1].add(newDist);
                        }
                    }
                }
                
            }
        }
    }
    /**
     * Sets each instance's weight from the cached distance lists, so the weights reflect the
     * database that was present when the cache was first filled.
     */
    public void assignWeights(Database<MultiInstanceObject<S>> db)
    {
        // The cache is built only when it is empty; later calls with another database reuse the
        // existing lists.
        if (distanceMap.size() == 0) {
            calculateDistances(db);
        }
        List<Double>[] distances;
        db.getNumClasses();
        
        Iterator<MultiInstanceObject<S>> iter = db.objectIterator();
        
        while (iter.hasNext()) {
            MultiInstanceObject<S> mi = iter.next();
            List<S> v = mi.instances;
            for (int i = 0; i < v.size(); i++) {
                S s1 = v.get(i);
                distances = distanceMap.get(s1.getPrimaryKey());
                s1.setWeight(WilcoxonTest.wilcoxon(distances[0], distances[1], -1));
            }
        }
    }
    
    /**
     * Same weighting as assignWeights, but computed afresh for each instance against every
     * instance of every object with a different primary key, with no caching.
     */
    public void calculateWeights(Database<MultiInstanceObject<S>> db)
    {
        db.getNumClasses();
        
        double distance;
        List<Double> distancesIn;
        List<Double> distancesOut;
        int i;
                    
        Iterator<MultiInstanceObject<S>> iter = db.objectIterator();
        
        while (iter.hasNext()) {
            MultiInstanceObject<S> mi = iter.next();
            List<S> v = mi.instances;
			if (VERBOSE) System.out.println("\n"+mi.getPrimaryKey()+" ("+v.size()+" instances)");
            for (i = 0; i < v.size(); i++) {
                S s1 = v.get(i);
                distancesIn = new ArrayList<Double>();
                distancesOut = new ArrayList<Double>();
                Iterator<MultiInstanceObject<S>> oIter = db.objectIterator();
                while (oIter.hasNext()) {
                    MultiInstanceObject<S> oMI = oIter.next();
                    // Skips the instance's own object by key equality, so instances of the same
                    // object never count as in-class neighbours.
                    if(oMI.getPrimaryKey().equals(mi.getPrimaryKey()))
                        continue;
                    List<S> v2 = oMI.instances;
                    for (int j = 0; j < v2.size(); j++) {
                        S s2 = v2.get(j);
                        distance = dm_2.distance(s1, s2);
                        if (s1.getClassNr() == s2.getClassNr())
                            distancesIn.add(distance);
                        else
                            distancesOut.add(distance);
                    }
                }
                s1.setWeight(WilcoxonTest.wilcoxon(distancesIn, distancesOut, -1));
				if (VERBOSE) {
					System.out.print(s1.getWeight()+" ");
					// Breaks the verbose weight output into lines of 20 values.
					if ((i+1) % 20 == 0) System.out.println();
				}
            }
        }
    }

    public String getName()
    {
        return "WilcoxMIDM";
    }

    /**
     * excludeObjects is ignored after the warning, and the weights are computed over the whole
     * database.
     */
    public void calculateWeights(Database<MultiInstanceObject<S>> db, Set<String> excludeObjects)
    {
        System.err.println("Warning: object exclusion not implemented yet!");
        calculateWeights(db);
    }
}
