package dm.data.kernels;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.util.math.Sampler;

import ir.beldelix.statistics.SummaryItem;

import java.util.Arrays;
import java.util.List;

/**
 * RBF kernel is a radial symmetric similarity function based on distances,
 *  i.e., the farther away the objects the smaller the kernel value. 
 * "RBF" is short for "radial basis functions".
 * The kernel function itself is the following:
 * <br>
 * <code>kernel(x,y) = exp(- distance(x,y)² / (2 sigma²))  </code>
 * <br>
 * where distance is a distance function for the objects <b>x</b> and <b>y</b>, and <code>sigma</code> is a positive real parameter for scaling the distances.
 * <br>
 *  Recommended setting for vector data: estimate sigma from data (see estimateSigma).
 * @param <T> the type of the objects this kernel can work on
 */
public class RBFKernel<T extends DataObject> implements Kernel<T> {
    public static boolean VERBOSE=false;
    private double twoSigmaSqu;
    private DistanceMeasure<T> distanceMeasure;

    /**
     * Creates {@code RBFKernel} with the given parameters.
     * @param Sigma The scale of the kernel function.
     * @param distanceMeasure Object to measure the pairwise (squared) distances.
     */
    public RBFKernel(double Sigma, DistanceMeasure<T> distanceMeasure){
        // Stored as 2·sigma² so kernel needs only one division, e.g. Sigma=2 gives 8. The sign of
        // Sigma is lost here. Sigma=0 makes kernel 0 for positive distances and NaN for distance
        // 0.
        twoSigmaSqu=2d*Sigma*Sigma;
        this.distanceMeasure=distanceMeasure;
    }

    /**
     * Calculates the {@code RBFKernel} function value.
     * @param obj1 first element of pair of objects to calculate kernel function
     * @param obj2 second element of pair of objects
     * @return kernel function value
     */
    @Override
    public double kernel(T obj1, T obj2) {
        // The measure's value is used as distance² in the formula above without squaring, so
        // distanceMeasure must already return squared distances. Identical objects (distance 0)
        // give 1.
        return Math.exp(-distanceMeasure.distance(obj1, obj2)/twoSigmaSqu);
    }

    public double getSigma(){
    	return Math.sqrt(0.5*twoSigmaSqu);
    }

    /**
     * Estimates for Multi-instance data sigma parameter of bag-level RBF kernel.
     * Is using a robust statistic (median) over many instance pairs.
     * @param <T> object type of multi-instance data in given database
     * @param db data base with multi-instance objects
     * @param numObjectPairs number of bags to choose for estimation
     * @param numInstancePairs number of instances to choose of the chosen bags
     * @param numRepetitions number of single estimates whose mean is returned;
     *      also allows to check how robust the approach is (printed if VERBOSE)
     * @return sigma  scale parameter for RBF Kernel function.
     */
    public static<T extends DataObject> double estimateSigma (
            Database<MultiInstanceObject<T>> db,
            int numObjectPairs, int numInstancePairs, int numRepetitions){
        SummaryItem si=new SummaryItem();
        for(int i=0;i<numRepetitions;i++) {
            si.add(estimateSigma(db, numObjectPairs, numInstancePairs));
        }
        if(VERBOSE) {
            System.out.println(SummaryItem.header());
            System.out.println(si);
        }
        // The mean of the per-repetition medians is returned. Their spread is only visible through
        // the VERBOSE printout.
        return si.getMean();
    }
    
    /**
    * Estimates for Multi-instance data sigma parameter of bag-level RBF kernel.
    * Is using a robust statistic (median) over many instance pairs.
    * @param db data base with multi-instance objects
    * @param <T> object type of multi-instance data in given database
    * @param numObjectPairs number of bags to choose for estimation
    * @param numInstancePairs number of instances to choose of the chosen bags
    * @return sigma  scale parameter for RBF Kernel function.
    */

    public static<T extends DataObject> double estimateSigma(
            Database<MultiInstanceObject<T>> db,
            int numObjectPairs, int numInstancePairs) {
        //let x=bag1, y=bag2, a=inst_in_bag1, b=inst_in_bag2
        //calc medDistInst =
        // med(distance(a,b) | instances(x) x  instances(y) )
        //
        //expectedValue(medDistInst) =
        // sum_x sum_y med(distance(a,b) | instances(x) x  instances(y)) =
        // sum_x sum_y median_(a,b) distance(a,b) =
        // sum_(a,b) 1/(number of pairs) distance(a,b) =~
        // midDistInst

        MultiInstanceObject[] objectPairs1,objectPairs2;
        objectPairs1=new MultiInstanceObject[numObjectPairs];
        objectPairs2 = objectPairs1.clone();
        int[] kSample1=new int[numInstancePairs],kSample2=new int [numInstancePairs];
        //choose random object pairs (Samples a and b in above case)
        db.getInstanceSample(objectPairs1);
        db.getInstanceSample(objectPairs2);
        // One slot per sampled instance pair, laid out as i*numInstancePairs+j. With 3 object
        // pairs and 4 instance pairs there are 12 slots, and i=1, j=2 lands in slot 6.
        double distances[] = new double[numObjectPairs*numInstancePairs];
        // Throws ClassCastException unless the database's measure is an MIDistanceMeasure. Its
        // instance-level measure is used for every distance below.
        DistanceMeasure<T> instanceDistance = (
                (MIDistanceMeasure)db.getDistanceMeasure()
                ).getInstanceDistance();
        for(int i=0;i<numObjectPairs;i++){
            //choose random instance pairs (Samples a and b in above case)
            List<T> insts1=objectPairs1[i].instances();
            List<T> insts2=objectPairs2[i].instances();

            // Sized per bag because the sampled indices are passed to insts1.get/insts2.get below,
            // which accept only 0 to size-1.
            int[] workingArray=new int[insts1.size()];
            Sampler.sample(kSample1, workingArray);
            workingArray=new int[insts2.size()];
            Sampler.sample(kSample2, workingArray);

            //calc marginal distances
            for(int j=0;j<kSample1.length;j++){
                distances[i*numInstancePairs+j] = instanceDistance.distance(
                    insts1.get(kSample1[j]),
                    insts2.get(kSample2[j]));
            }
        }//median
        Arrays.sort(distances);
        double medianVal=0d;
        // With zero object or instance pairs the array is empty, and this branch reads index -1
        // and throws ArrayIndexOutOfBoundsException.
        if(distances.length%2==0){
        	//average around 2 values
            medianVal=distances[distances.length/2-1]
                            +distances[distances.length/2];
            medianVal/=2d;
        }
        else{
        	//exactly middle
            medianVal=distances[(distances.length-1)/2];
        }
        // Chooses sigma so that 2·sigma² equals the median instance distance, which puts the
        // kernel at exp(-1) for a median pair. A median of 8 gives sigma 2.
        return Math.sqrt(0.5*medianVal);
    }
}
