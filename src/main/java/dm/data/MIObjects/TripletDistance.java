/*
 * Learns a weight for each instance of a multi-instance object and then measures distances between
 * objects using only the instances that pass a weight threshold. calculateWeights looks at each
 * object that is not excluded. For each of its instances it finds the smallest distance to every
 * other object, and it keeps same-class and other-class objects in separate lists. The nearest
 * entries of both lists are paired into triplets, and each instance's weight becomes the mean
 * advantage of other-class over same-class distance across those triplets.
 * calculateWeightsNotInstanceAdapted uses random samples and an exponential scaling instead.
 * distance and distanceBothSides compare these stored weights against each object's own weight to
 * decide which instances take part.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import ir.beldelix.statistics.SummaryItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Calculate the weights of each instance using a triplet approach. For every instance the
 * {@link #numSamplingRepetitions} nearest objects of the same class and of other classes are combined to triplets,
 * and the weight is the mean distance advantage of the other-class objects over the same-class objects.
 *
 * @param <T>   The type of the single instance vector
 */
public class TripletDistance<T extends DataObject> extends WeightedMIDM<T> {
    private static final long serialVersionUID = 6523602861827280847L;
    /**
     * When true, per-object progress and weights are printed to standard output.
     */
    public boolean VERBOSE = false;
    /**
     * When true, distance delegates to the symmetric distanceBothSides instead of the one-sided
     * average.
     */
    public boolean useSMD = true;
    
    /**
     * In calculateWeights this caps how many nearest objects per instance become triplet members;
     * in the sampling variant it is the number of sampling rounds.
     */
    private int numSamplingRepetitions = 10;

    /**
     * Instance-level distance used for every instance comparison and for the per-object minimum
     * distances; Euclidean by default.
     */
    protected DistanceMeasure<T> dm_2;

    public TripletDistance() {
        this.dm_2 = new EuclidianDistance<T>();
    }

    public TripletDistance( DistanceMeasure<T> dist ) {
        this.dm_2 = dist;
    }

    /**
     * Builds each instance's weight in three stages: per-object minimum distances, a shared set of
     * triplets per object, and a mean distance difference over that set. Weights are written to
     * the instances with setWeight and are not normalised.
     */
    @Override
    public void calculateWeights( Database<MultiInstanceObject<T>> db, Set<String> excludeObjects ) {
        double maxDev = 0;
        String[] objectNames;
        int[] classLabels;
        // The array size assumes each key in excludeObjects names an object that is in db.
        objectNames = new String[db.getCount() - excludeObjects.size()];
        classLabels = new int[objectNames.length];
        int numObjects = 0;
        Iterator<MultiInstanceObject<T>> iter = db.objectIterator();
        while( iter.hasNext() ) {

            MultiInstanceObject<T> mi = (MultiInstanceObject<T>) iter.next();
            if ( excludeObjects.contains( mi.getPrimaryKey() ) ) continue;
            classLabels[numObjects] = mi.getClassNr();
            objectNames[numObjects++] = mi.getPrimaryKey();
        }
        
        SummaryItem numTripletsPerInstance = new SummaryItem();
        SummaryItem numTripletsPerObject = new SummaryItem();

        // numObjects is reused as the index of the current object, so the inner loop can skip the
        // object itself by comparing j with it.
        for( numObjects = 0; numObjects < objectNames.length; numObjects++ ) {
            MultiInstanceObject<T> mi = db.getInstance( objectNames[numObjects] );
            db.getMemberCount( mi.getClassNr() );

            List<T> instances = (List<T>) mi.instances;
            @SuppressWarnings("unchecked")
            List<Double>[][] minDists = new List[instances.size()][2];
            if ( VERBOSE ) System.out.println( '\n' + mi.getPrimaryKey() + " (" + instances.size() + " instances)" );

            double [] meanMinDists = new double[instances.size()];
            double [] maxMinDists = new double[instances.size()];

            for( int i = 0; i < instances.size(); i++ ) {
                T s1 = instances.get( i );
                List<Double> distancesIn = new ArrayList<Double>();
                List<Double> distancesOut = new ArrayList<Double>();
                SummaryItem si = new SummaryItem();
                for( int j = 0; j < objectNames.length; j++ ) {
                    MultiInstanceObject<T> oMI = db.getInstance( objectNames[j] );
                    if ( j == numObjects || excludeObjects.contains( oMI.getPrimaryKey() ) ) continue;
                    List<T> otherInstances = (List<T>) oMI.instances;
                    // If the other object has no instances, its entry stays Double.MAX_VALUE.
                    double minDist = Double.MAX_VALUE;
                    for( int k = 0; k < otherInstances.size(); k++ ) {
                        T s2 = otherInstances.get( k );
                        double newDist = this.dm_2.distance( s1, s2 );
                        if ( newDist < minDist ) minDist = newDist;

                    }
                    if ( mi.getClassNr() == oMI.getClassNr() )
                        distancesIn.add( minDist );
                    else
                        distancesOut.add( minDist );
                    
                    si.add( minDist );
                }
                meanMinDists[i] = si.getMean();
                maxMinDists[i] = si.getMax();
                minDists[i][0] = distancesIn;
                minDists[i][1] = distancesOut;
                
                // Every instance must get in/out lists of equal length, because triplet indices
                // picked for one instance are later read from the lists of all instances.
                assert (i == 0 || minDists[i-1][0].size() == distancesIn.size() && minDists[i-1][1].size() == distancesOut.size());
            }
            double[] weights = new double[instances.size()];
            // Shared by all instances of the current object, so a pair picked by several instances
            // is stored only once. It is also the set that every instance is scored on.
            Set<Long> tripletSet = new HashSet<Long>();
            double maxAcceptedDist = 0;
            for( int i = 0; i < minDists.length; i++ ) {
                int topK = 0;
                // Each queue stores a list position j keyed by its distance. removeFirst therefore
                // returns a position into minDists[i][0] or minDists[i][1].
                PriorityQueue pqIn = new PriorityQueue<Integer>( false, this.numSamplingRepetitions );
                PriorityQueue pqOut = new PriorityQueue<Integer>( false, this.numSamplingRepetitions );
                for( int j = 0; j < minDists[i][0].size(); j++ ) {
                    pqIn.addSecure( minDists[i][0].get( j ), j, this.numSamplingRepetitions );
                }
                for( int j = 0; j < minDists[i][1].size(); j++ ) {
                    pqOut.addSecure( minDists[i][1].get( j ), j, this.numSamplingRepetitions );
                }

                Set<Integer> topIn = new HashSet<Integer>();
                Set<Integer> topOut = new HashSet<Integer>();
                // Merges the two queues by comparing their heads and takes up to
                // numSamplingRepetitions positions in total. Example: with a limit of 10, if the 3
                // closest objects are same-class, topIn gets 3 positions and topOut gets 7.
                while( topIn.size() + topOut.size() < this.numSamplingRepetitions && pqIn.size() + pqOut.size() > 0 ) {
                    if ( pqIn.firstPriority() < pqOut.firstPriority() && pqIn.size() > 0 ) {
                        if ( maxAcceptedDist < pqIn.firstPriority() ) maxAcceptedDist = pqIn.firstPriority();
                        if ( topIn.size() < this.numSamplingRepetitions )
                            topIn.add( (Integer) pqIn.removeFirst() );
                        
                    } else {
                        if ( maxAcceptedDist < pqOut.firstPriority() ) maxAcceptedDist = pqOut.firstPriority();
                        if ( topOut.size() < this.numSamplingRepetitions )
                            topOut.add( (Integer) pqOut.removeFirst() );
                        
                    }

                }
                assert (topIn.size() + topOut.size() <= this.numSamplingRepetitions);
                // Forces at least one same-class and one other-class position, so each instance
                // contributes at least one triplet even when the merge filled the limit from one
                // side only.
                if ( topIn.size() == 0 && pqIn.size() > 0 ) {
                    if ( maxAcceptedDist < pqIn.firstPriority() ) maxAcceptedDist = pqIn.firstPriority();
                    topIn.add( (Integer) pqIn.removeFirst() );
                }
                if ( topOut.size() == 0 ) {
                    if ( maxAcceptedDist < pqOut.firstPriority() ) maxAcceptedDist = pqOut.firstPriority();
                    topOut.add( (Integer) pqOut.removeFirst() );
                }
                
                // each triplet is encoded as inIndex * dbSize + outIndex
                int numAddedTriplets = 0;
                for (Integer objIn : topIn) {
                    long oITDBSize = (long) objIn * db.getCount();
                    for (Integer objOut : topOut) {
                        if (tripletSet.add(oITDBSize + objOut))
                            numAddedTriplets++;
                    }
                }
                // Counts only triplets not already chosen by an earlier instance of the same
                // object, so later instances often add fewer.
                numTripletsPerInstance.add(numAddedTriplets);
            }
            numTripletsPerObject.add(tripletSet.size());
            for (Long tripletCode : tripletSet) {
                // Decoding reverses the encoding by division and remainder. Example: with 50
                // objects in db, in-index 3 and out-index 7 give 157; 157/50 = 3 and 157%50 = 7.
                // This works because the out-index is always below db.getCount().
                int from = (int)(tripletCode / db.getCount());
                int to = (int)(tripletCode % db.getCount());
                // Every triplet, whichever instance picked it, is applied to all instances k. Each
                // instance adds its distance to the other-class object minus its distance to the
                // same-class object, so a positive sum means the instance lies nearer its own
                // class.
                for( int k = 0; k < minDists.length; k++ ) {
                    double diffM1 = minDists[k][1].get( to ) - minDists[k][0].get( from );
                    // An infinite difference pins the weight to that infinity. The next two
                    // branches set the weight to infinity when adding two values of the same sign
                    // would flip the sign.
                    if ( Double.isInfinite( diffM1 ) )
                        weights[k] = diffM1 > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
                    else if ( diffM1 > 0 && weights[k] > 0 && diffM1 + weights[k] < 0 )
                        weights[k] = Double.POSITIVE_INFINITY;
                    else if ( diffM1 < 0 && weights[k] < 0 && diffM1 + weights[k] > 0 )
                        weights[k] = Double.NEGATIVE_INFINITY;
                    else
                        weights[k] += diffM1;
                }
                
            }
            double maxWeight = Double.NEGATIVE_INFINITY;
            double minWeight = Double.POSITIVE_INFINITY;

            for( int i = 0; i < weights.length; i++ ) {
                // Turns the sum into a mean over the triplets. An empty set leaves the weight at
                // 0, and an infinite weight stays infinite.
                if ( !tripletSet.isEmpty() ) weights[i] /= tripletSet.size();
                // maxDev tracks the largest mean weight across all objects and is printed only at
                // the end.
                if (maxDev < weights[i]) maxDev = weights[i];
                if ( weights[i] > maxWeight ) maxWeight = weights[i];
                if ( weights[i] < minWeight ) minWeight = weights[i];
            }
            // After this point maxWeight is read only by the verbose output, which therefore
            // always prints 0.75.
            maxWeight = 0.75;
            for( int i = 0; i < instances.size(); i++ ) {
                T s1 = instances.get( i );

                // The raw mean difference becomes the weight, so weights can be negative, zero or
                // infinite.
                s1.setWeight( weights[i] );

                if ( VERBOSE ) System.out.println(
                        String.format( Locale.ENGLISH, "min:%.4f" + "max:%.4f" + "#%.4f" + "#%.4f" + "#%.4f ", minWeight,
                                maxWeight, weights[i], weights[i]*tripletSet.size()*meanMinDists[i], s1.getWeight() ) );

            }

        }
        // Summaries over all objects go to standard output; maxDev goes to standard error.
        System.out.println("Finished weights:      " +SummaryItem.header());
        System.out.println("triplets per instance" + numTripletsPerInstance.toString());
        System.out.println("triplets per object  " + numTripletsPerObject.toString());
        System.err.println("MaxDev = " + maxDev);
    }

    /**
     * Same minimum-distance stage as calculateWeights, but weights come from random in/out
     * pairings over numSamplingRepetitions rounds, then are scaled into a bounded positive range.
     */
    public void calculateWeightsNotInstanceAdapted( Database<MultiInstanceObject<T>> db, Set<String> excludeObjects ) {
        String[] objectNames;
        int[] classLabels;
        objectNames = new String[db.getCount() - excludeObjects.size()];
        classLabels = new int[objectNames.length];
        int numObjects = 0;
        Iterator<MultiInstanceObject<T>> iter = db.objectIterator();
        while( iter.hasNext() ) {

            MultiInstanceObject<T> mi = (MultiInstanceObject<T>) iter.next();
            if ( excludeObjects.contains( mi.getPrimaryKey() ) ) continue;
            classLabels[numObjects] = mi.getClassNr();
            objectNames[numObjects++] = mi.getPrimaryKey();
        }

        for( numObjects = 0; numObjects < objectNames.length; numObjects++ ) {
            MultiInstanceObject<T> mi = db.getInstance( objectNames[numObjects] );
            db.getMemberCount( mi.getClassNr() );

            List<T> instances = (List<T>) mi.instances;
            @SuppressWarnings("unchecked")
            List<Double>[][] minDists = new List[instances.size()][2];
            if ( VERBOSE ) System.out.println( '\n' + mi.getPrimaryKey() + " (" + instances.size() + " instances)" );

            double [] meanMinDists = new double[instances.size()];
            double [] maxMinDists = new double[instances.size()];

            for( int i = 0; i < instances.size(); i++ ) {
                T s1 = instances.get( i );
                List<Double> distancesIn = new ArrayList<Double>();
                List<Double> distancesOut = new ArrayList<Double>();
                SummaryItem si = new SummaryItem();
                for( int j = 0; j < objectNames.length; j++ ) {
                    MultiInstanceObject<T> oMI = db.getInstance( objectNames[j] );
                    if ( j == numObjects || excludeObjects.contains( oMI.getPrimaryKey() ) ) continue;
                    List<T> otherInstances = (List<T>) oMI.instances;
                    double minDist = Double.MAX_VALUE;
                    for( int k = 0; k < otherInstances.size(); k++ ) {
                        T s2 = otherInstances.get( k );
                        double newDist = this.dm_2.distance( s1, s2 );
                        if ( newDist < minDist ) minDist = newDist;

                    }
                    if ( mi.getClassNr() == oMI.getClassNr() )
                        distancesIn.add( minDist );
                    else
                        distancesOut.add( minDist );
                    
                    si.add( minDist );
                }
                meanMinDists[i] = si.getMean();
                maxMinDists[i] = si.getMax();
                minDists[i][0] = distancesIn;
                minDists[i][1] = distancesOut;
                
                assert (i == 0 || minDists[i-1][0].size() == distancesIn.size() && minDists[i-1][1].size() == distancesOut.size());
            }
            double[] weights = new double[instances.size()];
            // Sizes are taken from instance 0, which relies on every instance having lists of the
            // same lengths.
            int[] sampleIn = new int[Math.min( minDists[0][0].size(), minDists[0][1].size() )];
            int[] sampleOut = new int[sampleIn.length];
            int[] workAIn = new int[minDists[0][0].size()];
            int[] workAOut = new int[minDists[0][1].size()];
            for( int i = 0; i < this.numSamplingRepetitions; i++ ) {
                Sampler.sample( sampleIn, workAIn );
                Sampler.sample( sampleOut, workAOut );
                for( int j = 0; j < sampleIn.length; j++ ) {
                    for( int k = 0; k < instances.size(); k++ ) {
                        // The term is the instance's mean minimum distance divided by its
                        // out-minus-in gap, so a small positive gap gives a large term. Example:
                        // mean 2, out 3, in 1 gives 2/2 = 1. A zero gap gives an infinity that the
                        // next branch handles.
                        double diffM1 = meanMinDists[k] / (minDists[k][1].get( sampleOut[j] ) - minDists[k][0].get( sampleIn[j] ));
                        if ( Double.isInfinite( diffM1 ) )
                            weights[k] = diffM1 > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
                        else if ( diffM1 > 0 && weights[k] > 0 && diffM1 + weights[k] < 0 )
                            weights[k] = Double.POSITIVE_INFINITY;
                        else if ( diffM1 < 0 && weights[k] < 0 && diffM1 + weights[k] > 0 )
                            weights[k] = Double.NEGATIVE_INFINITY;
                        else
                            weights[k] += diffM1;
                    }
                }
            }
            double maxWeight = Double.NEGATIVE_INFINITY;
            double minWeight = Double.POSITIVE_INFINITY;

            for( int i = 0; i < weights.length; i++ ) {
                if ( weights[i] > maxWeight ) maxWeight = weights[i];
                if ( weights[i] < minWeight ) minWeight = weights[i];
            }
            for( int i = 0; i < instances.size(); i++ ) {
                T s1 = instances.get( i );

                // Min-max scaling maps weights to [0,1]; after subtracting 0.5, doubling and
                // applying exp, the result lies in [e^-1, e]. Example: raw weights 0, 5 and 10
                // become about 0.37, 1 and 2.72. If maxWeight is not above minWeight, every
                // instance gets 1.
                s1.setWeight( maxWeight > minWeight ? Math.exp( 2 * ((weights[i] - minWeight) / (maxWeight - minWeight) - .5) ) : 1 );

                if ( VERBOSE ) System.out.print( s1.getWeight() + " " );
                // Starts a new output line after every 20 printed weights.
                if ( VERBOSE ) if ( (i + 1) % 20 == 0 ) System.out.println();
            }

        }

    }

    /**
     * One-sided path: for each accepted instance of o1, take the nearest accepted instance of o2,
     * then average these minima over the accepted o1 instances. Returns Double.MAX_VALUE when no
     * accepted pair exists.
     */
    @Override
    public double distance( MultiInstanceObject<T> o1, MultiInstanceObject<T> o2 ) {
        if (this.useSMD) return distanceBothSides(o1, o2);
        boolean noUsefulInstances = true;
        double part1 = 0;
        Iterator<T> othiter = o1.instances.iterator();
        double weightSum1 = 0;
        double weightSum2 = 0;
        int valid1 = 0, valid2 = 0;
        while( othiter.hasNext() ) {
            T aktObj1 = (T) othiter.next();
            double weight1 = aktObj1.getWeight();
            // With upperThreshold, instances whose weight is above the object's weight are
            // skipped; otherwise those below it are skipped.
            if ( upperThreshold && weight1 > o1.getWeight() || !upperThreshold && weight1 < o1.getWeight() ) continue;
            weightSum1 += weight1;
            valid1++;
            Iterator<T> iter = o2.instances.iterator();
            double minDist = Double.MAX_VALUE;
            while( iter.hasNext() ) {
                T aktObj2 = (T) iter.next();
                double weight2 = aktObj2.getWeight();
                if ( upperThreshold && weight2 > o2.getWeight() || !upperThreshold && weight2 < o2.getWeight() )
                    continue;

                weightSum2 += weight2;
                // o2 instances are counted only while handling the first accepted o1 instance, so
                // valid2 ends up as the number of accepted o2 instances.
                if ( valid1 == 1 ) valid2++;
                noUsefulInstances = false;
                double tempDist = this.dm_2.distance( aktObj2, aktObj1 );

                if ( tempDist < minDist ) minDist = tempDist;
            }
            // The o2 filter does not depend on aktObj1, so either every accepted o1 instance gets
            // a real minimum or none does. The second case returns Double.MAX_VALUE below.
            part1 += minDist;
        }
        this.numberOfAcceptedInstances.add( valid2 );
        if ( noUsefulInstances ) {
            return Double.MAX_VALUE;
        }
        // valid1 is at least 1 here, because reaching this line means some o1 instance was
        // accepted.
        return part1 / valid1;
    }

    /**
     * Symmetric version: the mean nearest-neighbour distance from accepted o1 instances to
     * accepted o2 instances and the reverse are computed separately and then averaged. Example: 2
     * one way and 4 the other give 3.
     */
    public double distanceBothSides( MultiInstanceObject<T> o1, MultiInstanceObject<T> o2 ) {
        boolean noUsefulInstances = true;
        double part1 = 0;
        Iterator<T> othiter = o1.instances.iterator();
        int valid1 = 0, valid2 = 0;
        T aktObj1;
        while( othiter.hasNext() ) {
            aktObj1 = (T) othiter.next();
            double weight1 = aktObj1.getWeight();
            if ( upperThreshold && weight1 > o1.getWeight() || !upperThreshold && weight1 < o1.getWeight() ) continue;
            valid1++;
            Iterator<T> iter = o2.instances.iterator();
            double minDist = Double.MAX_VALUE;
            while( iter.hasNext() ) {
                T aktObj2 = (T) iter.next();
                double weight2 = aktObj2.getWeight();
                if ( upperThreshold && weight2 > o2.getWeight() || !upperThreshold && weight2 < o2.getWeight() ) continue;

                
                minDist = Math.min(this.dm_2.distance( aktObj2, aktObj1 ), minDist);
                noUsefulInstances = false;
            }
            part1 += minDist;
        }
        if ( noUsefulInstances) {
            return Double.MAX_VALUE;
        }
        // valid1 is positive here, since an accepted pair was found.
        part1 /= valid1;
        double part2= 0.0;
        
        Iterator<T> iter = o2.instances.iterator();
        while (iter.hasNext()) {
            aktObj1 = (T) iter.next();
            double weight1 = aktObj1.getWeight();
            if ( upperThreshold && weight1 > o2.getWeight() || !upperThreshold && weight1 < o2.getWeight() ) continue;

            valid2++;
            othiter = o1.instances.iterator();
            double minDist = Double.MAX_VALUE;
            while( othiter.hasNext() ) {
                T aktObj2 = (T) othiter.next();
                double weight2 = aktObj2.getWeight();
                if ( upperThreshold && weight2 > o1.getWeight() || !upperThreshold && weight2 < o1.getWeight() ) continue;

                minDist = Math.min(this.dm_2.distance( aktObj2, aktObj1 ), minDist);
            }
            part2 += minDist;
        }
        // valid2 is positive too, because the same threshold tests found at least one accepted
        // instance on each side above.
        part2 /= valid2;
        
        // As in the one-sided path, the recorded count is the number of accepted instances of o2.
        this.numberOfAcceptedInstances.add( valid2 );
        return (part1 + part2)/2;
    }

    @Override
    public DistanceMeasure<T> getInstanceDistance() {
        // Returns the instance-level measure that both the weighting and the distance methods use.
        return this.dm_2;
    }

    public final boolean isUseSMD() {
        return this.useSMD;
    }

    public final void setUseSMD( boolean useSMD ) {
        this.useSMD = useSMD;
    }

    public final int getNumSamplingRepetitions() {
        return this.numSamplingRepetitions;
    }

    /**
     * No validation. With 0, calculateWeights still takes one in-position and one out-position per
     * instance. The sampling variant runs no rounds, so all its weights become 1.
     */
    public final void setNumSamplingRepetitions( int numSamplingRepetitions ) {
        this.numSamplingRepetitions = numSamplingRepetitions;
    }
}
