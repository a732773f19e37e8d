/*
 * Computes a minimal-distance multi-instance distance between two bags and learns the instance
 * weights it filters by. An instance counts only when its weight passes a test against its own
 * bag's weight. calculateWeights sets each instance's weight from how its nearest distances to
 * other bags split into same-class and other-class lists. distance then uses only the instances
 * that pass the test, so weights should be computed before distances are taken. With useSMD set,
 * distance delegates to the symmetric form.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.util.math.PearsonCorrelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * MIDM implementiert einen MIDM, der paarweise Korrelation zwischen Distanzen benutzt
 * um die Bedeutung einer Instance zu berechnen
 * 
 */
public class PearsonMIDM<T extends DataObject> extends WeightedMIDM<T>
{
    /** for serialization */
    private static final long serialVersionUID = 3233184753660928769L;
    /**
     * When set, calculateWeights prints each bag key, its instance count and the computed weights,
     * twenty per line.
     */
    public boolean VERBOSE = false;
  /**
   * Defaults to true, so distance takes the symmetric path unless this is cleared.
   */
  public boolean useSMD = true;
  
  /**
   * Instance-level distance used for every pairwise instance comparison, both in the bag distances
   * and in weight learning.
   */
  protected DistanceMeasure<T> dm_2;
  public PearsonMIDM(DistanceMeasure <T> distanceMeasure) {
    dm_2= distanceMeasure;
  }
  
  public PearsonMIDM(DistanceMeasure <T> distanceMeasure, double thresh) {
    dm_2= distanceMeasure;
    this.threshold=thresh;
  }
  
  /**
   * Averages, over the accepted instances of o1, the distance to the nearest accepted instance of
   * o2; e.g. nearest distances 2 and 4 give 3. An instance is accepted when its weight is not
   * above (upperThreshold) or not below the weight of its own bag.
   */
  public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2) {
    if (useSMD) return distanceBothSides(o1, o2);
  boolean noUsefulInstances=true;
  double part1=0;
  double weightSum1=0;
  double weightSum2=0;
  Iterator<T> othiter=o1.instances.iterator();
  int valid1=0;
  int valid2=0;
  while (othiter.hasNext()) {
    T aktObj1=(T) othiter.next();
    double weight1=aktObj1.getWeight();
    if ((upperThreshold && weight1>o1.getWeight()) || (!upperThreshold && weight1<o1.getWeight())) continue;
    weightSum1+=weight1;
    valid1++;
    Iterator<T> iter=o2.instances.iterator();
    double minDist=Double.MAX_VALUE;
    while (iter.hasNext()) {
      T aktObj2=(T) iter.next();
      double weight2=aktObj2.getWeight();
      if ((upperThreshold && weight2>o2.getWeight()) || (!upperThreshold && weight2<o2.getWeight())) continue;
      weightSum2+=weight2;
      // Accepted o2 instances are counted only while handling the first accepted o1 instance, so
      // each one is counted once.
      if (valid1==1) valid2++;
      noUsefulInstances=false;
      double tempDist=dm_2.distance(aktObj2, aktObj1);
      if (tempDist<minDist) minDist=tempDist;
    }
    part1+=minDist;
  }
  numberOfAcceptedInstances.add(valid2);
  // Reached when o1 or o2 has no accepted instance; Double.MAX_VALUE then marks the pair as
  // maximally far instead of dividing by zero.
  if (noUsefulInstances) return Double.MAX_VALUE;
  return part1/valid1;
  }
  
  /** Same as distance, but specialized for the symmetric (SMD) calculation */
  public double distanceBothSides(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2) {
  // Returns the mean of both directed averages, o1 to o2 and o2 to o1, using the same acceptance
  // test as distance; e.g. directed averages 3 and 5 give 4.
  boolean noUsefulInstances=true;
  double part1=0;
  Iterator<T> othiter=o1.instances.iterator();
  int valid1=0;
  int valid2=0;
  while (othiter.hasNext()) {
    T aktObj1=(T) othiter.next();
    double weight1=aktObj1.getWeight();
    if ((upperThreshold && weight1>o1.getWeight()) || (!upperThreshold && weight1<o1.getWeight())) continue;
    valid1++;
    Iterator<T> iter=o2.instances.iterator();
    double minDist=Double.MAX_VALUE;
    while (iter.hasNext()) {
      T aktObj2=(T) iter.next();
      double weight2=aktObj2.getWeight();
      if ((upperThreshold && weight2>o2.getWeight()) || (!upperThreshold && weight2<o2.getWeight())) continue;
      minDist=Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
      noUsefulInstances=false;
    }
    part1+=minDist;
  }
  // Passing this check means both bags have at least one accepted instance, so valid1 and valid2
  // are positive in the divisions below.
  if (noUsefulInstances) return Double.MAX_VALUE;
  part1/=valid1;
  double part2=0;
  Iterator<T> iter=o2.instances.iterator();
  while (iter.hasNext()) {
    T aktObj1=(T) iter.next();
    double weight1=aktObj1.getWeight();
    if ((upperThreshold && weight1>o2.getWeight()) || (!upperThreshold && weight1<o2.getWeight())) continue;
    valid2++;
    othiter=o1.instances.iterator();
    double minDist=Double.MAX_VALUE;
    while (othiter.hasNext()) {
      T aktObj2=(T) othiter.next();
      double weight2=aktObj2.getWeight();
      if ((upperThreshold && weight2>o1.getWeight()) || (!upperThreshold && weight2<o1.getWeight())) continue;
      minDist=Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
    }
    part2+=minDist;
  }
  part2/=valid2;
  // Only the count of accepted o2 instances is recorded, matching what distance records.
  numberOfAcceptedInstances.add(valid2);
  return (part1+part2)/2.0;
  }
  
  public DistanceMeasure<T> getInstanceDistance() {
  return dm_2;
  }
  
  /**
   * For every instance of each bag not in excludeObjects, collects its nearest distance to every
   * other non-excluded bag. Distances go into distancesIn when the classes match and into
   * distancesOut otherwise. PearsonCorrelation.classwiseCorrelation of the two lists becomes the
   * instance's weight. Weights are overwritten in place, so later distance calls filter with the
   * new values.
   */
  public void calculateWeights(Database<MultiInstanceObject<T>> db, Set<String> excludeObjects) {
  db.getNumClasses();
  Iterator<MultiInstanceObject<T>> iter=db.objectIterator();
  while (iter.hasNext()) {
    MultiInstanceObject<T> mi=iter.next();
    if (excludeObjects.contains(mi.getPrimaryKey())) continue;
    List<T> v=mi.instances;
    if (VERBOSE) System.out.println("\n"+mi.getPrimaryKey()+" ("+v.size()+" instances)");
    for (int i=0; i<v.size(); i++) {
    T s1=v.get(i);
    List<Double> distancesIn=new ArrayList<Double>();
    List<Double> distancesOut=new ArrayList<Double>();
    Iterator<MultiInstanceObject<T>> oIter=db.objectIterator();
    while (oIter.hasNext()) {
      MultiInstanceObject<T> oMI=oIter.next();
      // Skipping the bag itself keeps the instance's zero distance to itself out of the lists.
      if (oMI.getPrimaryKey().equals(mi.getPrimaryKey()) || excludeObjects.contains(oMI.getPrimaryKey())) continue;
      List<T> v2=oMI.instances;
      // Another bag with no instances contributes Double.MAX_VALUE to its list.
      double minDist=Double.MAX_VALUE;
      for (int j=0; j<v2.size(); j++) {
        T s2=v2.get(j);
        double newDist=dm_2.distance(s1,s2);
        if (newDist < minDist) {
        minDist=newDist;
        }
      }
      if (mi.getClassNr()==oMI.getClassNr()) distancesIn.add(minDist);
      else distancesOut.add(minDist);
    }
    s1.setWeight(PearsonCorrelation.classwiseCorrelation(distancesIn, distancesOut));
    if (VERBOSE) {
      System.out.print(s1.getWeight()+" ");
      if ((i+1)%20==0) System.out.println();
    }
    }
  }
  }
}
