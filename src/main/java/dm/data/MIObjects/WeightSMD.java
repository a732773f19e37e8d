/*
 * Symmetric set-matching distance in which each instance's nearest-neighbour distance is scaled by
 * a weight built from its own weight and its match's weight. In each direction every instance
 * finds its nearest instance in the other object. The two weights are clamped against MIN_WEIGHT
 * and combined by log of the sum or exp of the sum. The result is the weighted sum of all nearest
 * distances divided by the sum of the combined weights.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Iterator;

/**
 * SMD like {@link SetMatchingDistance} but has weights for each instance vector. 
 * Weights are put into the distance measurement so that small instance weights will result in a small influence on the
 * resulting distance measure by reducing the effect of the distance.<br>
 * The following formula will be used for the weight of a matched pair:<br>
 * log(max(weight1, MIN_WEIGHT) + max(weight2, MIN_WEIGHT)) if {@link #MAXIMIZE_WEIGHTS} is true,
 * otherwise exp(min(weight1, MIN_WEIGHT) + min(weight2, MIN_WEIGHT))
 */
public class WeightSMD<T extends DataObject> implements MIDistanceMeasure<MultiInstanceObject<T>> {
    /**
     * Acts as a floor on each weight when MAXIMIZE_WEIGHTS is true and as a ceiling otherwise.
     * With the default 1 in maximize mode, each combined weight is at least ln 2 ≈ 0.69, so the
     * denominator stays positive for non-empty objects.
     */
    public double MIN_WEIGHT = 1;
    public boolean MAXIMIZE_WEIGHTS = true;
    private static final long serialVersionUID = 7102255591247971574L;

    private DistanceMeasure<T> distM;

    public WeightSMD( DistanceMeasure<T> dist ) {
        this.distM = dist;
    }

    @Override
    public double distance( MultiInstanceObject<T> o1, MultiInstanceObject<T> o2 ) {
        double part1 = 0;
        Iterator<T> othiter = o1.instances.iterator();
        double weightSum = 0;
        while( othiter.hasNext() ) {
            T aktObj1 = (T) othiter.next();
            Iterator<T> iter = o2.instances.iterator();
            double minDist = Double.MAX_VALUE;
            // Used unchanged if the other object has no instances.
            double minWeight = this.MIN_WEIGHT;
            while( iter.hasNext() ) {
                T aktObj2 = (T) iter.next();
                double distance = this.distM.distance( aktObj2, aktObj1 );
                // The strict comparison keeps the first of several equally near instances as the
                // match whose weight is used.
                if ( minDist > distance ) {
                    minDist = distance;
                    if ( this.MAXIMIZE_WEIGHTS )
                        minWeight = Math.max( aktObj2.getWeight(), this.MIN_WEIGHT );
                    else
                        minWeight = Math.min( aktObj2.getWeight(), this.MIN_WEIGHT );
                }
            }
            if ( this.MAXIMIZE_WEIGHTS ) {
                double weight = Math.max( aktObj1.getWeight(), this.MIN_WEIGHT );

                double combinedWeight = weight + minWeight;
                // Example: weights 0.5 and 3 give max(0.5,1) + 3 = 4, so this match counts with ln
                // 4 ≈ 1.39.
                part1 += Math.log( (combinedWeight) ) * minDist;
                weightSum += Math.log( (combinedWeight) );
            } else {
                double weight = Math.min( aktObj1.getWeight(), this.MIN_WEIGHT );

                // With MIN_WEIGHT 1, each clamped weight is at most 1, so the factor is at most
                // e^2 ≈ 7.39.
                double combinedWeight = Math.exp( weight + minWeight );
                part1 += combinedWeight * minDist;
                weightSum += combinedWeight;
            }
        }

        double part2 = 0;
        Iterator<T> iter = o2.instances.iterator();
        while( iter.hasNext() ) {
            T aktObj1 = (T) iter.next();
            othiter = o1.instances.iterator();
            double minDist = Double.MAX_VALUE;
            double minWeight = this.MIN_WEIGHT;
            while( othiter.hasNext() ) {
                T aktObj2 = (T) othiter.next();
                double distance = this.distM.distance( aktObj2, aktObj1 );
                if ( minDist > distance ) {
                    minDist = distance;
                    if ( this.MAXIMIZE_WEIGHTS )
                        minWeight = Math.max( aktObj2.getWeight(), this.MIN_WEIGHT );
                    else
                        minWeight = Math.min( aktObj2.getWeight(), this.MIN_WEIGHT );
                }
            }
            if ( this.MAXIMIZE_WEIGHTS ) {
                double weight = Math.max( aktObj1.getWeight(), this.MIN_WEIGHT );

                double combinedWeight = weight + minWeight;
                // Adding this direction to part1 gives the same result as adding it to part2,
                // because both are summed before dividing.
                part1 += Math.log( (combinedWeight) ) * minDist;
                weightSum += Math.log( (combinedWeight) );
            } else {
                double weight = Math.min( aktObj1.getWeight(), this.MIN_WEIGHT );

                double combinedWeight = Math.exp( weight + minWeight );
                part2 += combinedWeight * minDist;
                weightSum += combinedWeight;
            }
        }
        // Example: matches at distance 1 with weight ln 2 and distance 3 with weight ln 4 give
        // (0.69 + 4.16) / 2.08 ≈ 2.33. If both objects are empty, this is 0/0, which gives NaN.
        double erg = (part1 + part2) / weightSum;
        return erg;
    }

    @Override
    public String getName() {
        return "WeightedSMD";
    }

    @Override
    public DistanceMeasure<T> getInstanceDistance() {
        return this.distM;
    }

}
