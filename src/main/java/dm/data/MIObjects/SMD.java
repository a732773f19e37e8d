package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;

import java.util.Iterator;

/**
 * Implementation of the symmetric hausdorff distance. The distance to compute the 
 * instancewise distances can be arbitrary.
 * Distance function: 
 * <ul>
 *   <li>d_HM(A,B) = 1/|B| sum_{b in B} [min_{a in A} ||a-b||]</li>
 *   <li>d_S(A,B) = 1/2 (d_HM(A,B)+d_HM(B,A))</li>
 * </ul>
 * 
 *
 * @param <T> A subtype of {@link dm.data.DataObject}
 */
public class SMD<T extends DataObject> implements MIDistanceMeasure<MultiInstanceObject<T>>
{
  /** for serialization */
  private static final long serialVersionUID = -5385821511852871030L;
  // Distanzmaß zwischen den Objekten (z.B. Euklidische Distanz)
  private DistanceMeasure <T> distM= new EuclidianDistance<T>();
  private boolean symmetric=true;
  
  public SMD () {
  }
  
  public SMD (DistanceMeasure<T> dist) {
    distM=dist;
  }
  
  /** Sets whether the hausdorff distance (in this case uni directional, if symmetric==false) should be
   * computed as the symmetric hausdorff distance. */
  public void setSymmetric(boolean symmetric) {
    this.symmetric=symmetric;
  }
  
  public double distance(MultiInstanceObject<T> mio1, MultiInstanceObject<T> mio2) {  
    double part1=0;
    Iterator<T> it1=mio1.instances.iterator();
      
    while (it1.hasNext()) {
        T o1=(T) it1.next();
      Iterator<T> it2=mio2.instances.iterator();
      double minDist=Double.MAX_VALUE;
        while (it2.hasNext()) {
          T o2=(T) it2.next();
          minDist=Math.min(distM.distance(o1, o2), minDist);
        }
        part1+=minDist;
    }
    part1/=(double) mio1.instances.size();
    if (!symmetric) return part1;
    double part2=0;
    Iterator<T> it2=mio2.instances.iterator();
    while (it2.hasNext()) {
        T o2=(T) it2.next();
      it1=mio1.instances.iterator();
        double minDist=Double.MAX_VALUE;
        while (it1.hasNext()) {
          T o1=(T) it1.next();
          minDist=Math.min(distM.distance(o2, o1), minDist);
        }
        part2+=minDist;
    }
    part2/=(double) mio2.instances.size();
    return (part1+part2)/2.0;
  }

  public String getName() {
    return "SMD";
  }

  public DistanceMeasure<T> getInstanceDistance() {
    return distM;
  }

}
