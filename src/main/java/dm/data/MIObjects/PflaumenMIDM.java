/*
 * Computes a minimal-distance multi-instance distance, directed or symmetric, that ignores
 * instances whose weight is below a fixed threshold. It also counts how many instance pairs it saw
 * and how many it used. The static determineWinnerWeightSums raises an instance's weight for each
 * bag pair in which it forms the closest instance pair. Running it before distance therefore
 * decides which instances pass the threshold.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;

import java.util.Iterator;
import java.util.List;

/** Implementation of the (optionally symmetric) minimal distance based multi-instance distance using
    an arbitrary distance to compute the distance between two instances and using an arbitrary weight
    threshold for the instances. 
    If the weight of an instance is lower the threshold the instance is disregarded. */
public class PflaumenMIDM<S extends DataObject> implements MIDistanceMeasure<MultiInstanceObject<S>>
{
  private DistanceMeasure<S> dm;
  
  /** for serialization */
  private static final long serialVersionUID = -8017192315214498698L;
  /**
   * Instances with weight strictly below this are skipped; the constructor takes it as an int.
   */
  private double threshold=1.0;
  
  public PflaumenMIDM(DistanceMeasure<S> distanceMeasure, int thresh) {
    dm=distanceMeasure;
    this.threshold=thresh;
  }
  
  /**
   * Running totals across all calls, never reset here: accepted pairs (valid1*valid2) and all
   * pairs (product of bag sizes).
   */
  public long numValidInstancePairs=0;
  public long numInstancePairs=0;
  public boolean useSMD = false;
  
  /**
   * Averages, over accepted o1 instances, the distance to the nearest accepted o2 instance. If
   * either bag has no accepted instance, it returns Double.MAX_VALUE and adds nothing to
   * numValidInstancePairs.
   */
  public double distance(MultiInstanceObject<S> o1, MultiInstanceObject<S> o2) {
  if (useSMD) return distanceBothSides(o1, o2);
  numInstancePairs+=(o1.instances.size()*o2.instances.size());
  boolean noUsefulInstances=true;
  double part1=0;
  Iterator<S> othiter=o1.instances.iterator();
  int valid1=0;
  int valid2=0;
  while (othiter.hasNext()) {
    S aktObj1=(S) othiter.next();
    if (aktObj1.getWeight()<threshold) continue;
    valid1++;
    Iterator<S> iter=o2.instances.iterator();
    double minDist=Double.MAX_VALUE;
    while (iter.hasNext()) {
      S aktObj2=(S) iter.next();
      if (aktObj2.getWeight()<threshold) continue;
      // Counted only during the first accepted o1 instance, so each accepted o2 instance is
      // counted once.
      if (valid1==1) valid2++;
      noUsefulInstances=false;
      minDist=Math.min(dm.distance(aktObj2, aktObj1), minDist);
    }
    part1+=minDist;
  }
  if (noUsefulInstances) return Double.MAX_VALUE;
  numValidInstancePairs+=(valid1*valid2);
  return part1/valid1;
  }
  
  /** Same as distance, but specialized for the symmetric (SMD) calculation */
  public double distanceBothSides(MultiInstanceObject<S> o1, MultiInstanceObject<S> o2) {
  // Symmetric form: the mean of both directed averages, e.g. 2 and 6 give 4.
  numInstancePairs+=(o1.instances.size()*o2.instances.size());
  boolean noUsefulInstances=true;
  double part1=0;
  Iterator<S> othiter=o1.instances.iterator();
  int valid1=0;
  int valid2=0;
  while (othiter.hasNext()) {
    S aktObj1=(S) othiter.next();
    if (aktObj1.getWeight()<threshold) continue;
    valid1++;
    Iterator<S> iter=o2.instances.iterator();
    double minDist=Double.MAX_VALUE;
    while (iter.hasNext()) {
      S aktObj2=(S) iter.next();
      if (aktObj2.getWeight()<threshold) continue;
      minDist=Math.min(dm.distance(aktObj2, aktObj1), minDist);
      noUsefulInstances=false;
    }
    part1+=minDist;
  }
  // Passing this check means both bags have accepted instances, so valid1 and valid2 are nonzero
  // in the divisions.
  if (noUsefulInstances) return Double.MAX_VALUE;
  part1/=valid1;
  double part2=0;
  Iterator<S> iter=o2.instances.iterator();
  while (iter.hasNext()) {
    S aktObj1=(S) iter.next();
    if (aktObj1.getWeight()<threshold) continue;
    valid2++;
    othiter=o1.instances.iterator();
    double minDist=Double.MAX_VALUE;
    while (othiter.hasNext()) {
      S aktObj2=(S) othiter.next();
      if (aktObj2.getWeight()<threshold) continue;
      minDist=Math.min(dm.distance(aktObj2, aktObj1), minDist);
    }
    part2+=minDist;
  }
  numValidInstancePairs+=(valid1*valid2);
  part2/=valid2;
  return (part1+part2)/2.0;
  }
  
  public DistanceMeasure<S> getInstanceDistance() {
  return dm;
  }
  
  public String getName() {
  return "PflaumenMIDM";
  }

  /**
   * Takes each pair of bags once, by requiring the other key to compare below this one. For each
   * pair, it finds the closest instance pair across the two bags using the database's instance
   * distance and adds 1 to the weight of both instances. With three bags, an instance that is
   * closest in two pairs gains 2. Ties keep the first pair found because the test is strict.
   */
  public static <S extends DataObject> void determineWinnerWeightSums(Database<MultiInstanceObject<S>> db) {
  // Requires the database's distance measure to be a MIDistanceMeasure; otherwise the cast fails.
  DistanceMeasure<S> dist=((MIDistanceMeasure) db.getDistanceMeasure()).getInstanceDistance();
  Iterator<MultiInstanceObject<S>> iter=db.objectIterator();
  while (iter.hasNext()) {
    MultiInstanceObject<S> mi =iter.next();
    List<S> v=mi.instances;
    double weight=0;
    Iterator<MultiInstanceObject<S>> oIter=db.objectIterator();
    while (oIter.hasNext()) {
    MultiInstanceObject<S> oMI=oIter.next();
    if (oMI.getPrimaryKey().compareTo(mi.getPrimaryKey())<0) {
      S min1=null;
      S min2=null;
      double minDist=Double.MAX_VALUE;
      List<S> v2=oMI.instances;
      for (int i=0; i<v.size(); i++) {
        S s1=v.get(i);
        for (int j=0; j<v2.size(); j++) {
        S s2=v2.get(j);
        double newDist=dist.distance(s1,s2);
        if (newDist < minDist) {
          minDist=newDist;
          min1=s1;
          min2=s2;
        }
        }
      }
      // min1 and min2 are set only when both bags hold an instance and some distance is below
      // Double.MAX_VALUE.
      min1.setWeight(min1.getWeight()+1.0);
      min2.setWeight(min2.getWeight()+1.0);
    }
    }
  }
  }
}
