/*
 * Measures the distance between multi-representation objects as the square root of the summed,
 * weighted squared Euclidean distances of matching representations. Each weighted term is recorded
 * in a per-representation SummaryItem for later statistics. The weight of representation i comes
 * from the object's own representation unless a weights array is supplied. The statistics list
 * grows on demand and can be cleared with resetSi, and the transient helpers are rebuilt after
 * deserialization.
 */
package experiments.fg;

import dm.data.DistanceMeasure;
import dm.data.MRObjects.MRDataObject;
import dm.data.MRObjects.MRDistanceMeasure;
import dm.data.featureVector.EuclidianDistance;

import ir.beldelix.statistics.SummaryItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MREuclidianDistanceSI<T extends MRDataObject> extends
    MRDistanceMeasure<T> {
  private static final long serialVersionUID = 200904221L;
  /**transient for serializing*/
  transient EuclidianDistance      eucl          = new EuclidianDistance<>();
  private transient Logger                 log           = Logger
  .getLogger(MREuclidianDistanceSI.class.getName());
  /**
   * When set, this must have at least as many entries as the compared objects have
   * representations.
   */
  public double[] weights =null;
  public List<SummaryItem> si = new ArrayList<SummaryItem>();
  /**
   * each representation uses its own weight.
   */
  public MREuclidianDistanceSI() {

  }
  /**
   * @param weights : if not null, weights[i] is used instead of the weight
   *          of representation i.
   */
  public MREuclidianDistanceSI(double[] weights) {
    this.weights = weights;
  }
  public double distance(T o, T u) {
    double dist = 0d;
    double weight = 0;
    if (o.representations.length != u.representations.length) {
      log.info("unequal number of representations "
          + o.representations.length + " != "
          + u.representations.length);
      return Double.MAX_VALUE;
    }
    // Adds one SummaryItem for each new representation index, named by that index, while holding
    // the lock on the list.
    synchronized (si) {
      for (int i = si.size(); i < o.representations.length; i++) {
        si.add(new SummaryItem(Integer.toString(i)));
      }
    }
    for (int i = 0; i < o.representations.length; i++) {
      if (o.representations[i] == null || u.representations[i] == null) {
        log.info("null entry in representation " + i + "(o[" + i
                + "]==null : " + (o.representations[i] == null) + ", u["
                + i + "]==null : "
                + (u.representations[i] == null) + ")");
        return Double.MAX_VALUE;
      }
      weight =o.representations[i].getWeight();
      if (weights != null) {
        weight = weights[i];
      }
      // The weight scales the squared term: weights 1 and 4 with squared distances 9 and 4 give
      // sqrt(9+16)=5.
      double aDist = weight
      * eucl.squareDistance(o.representations[i], u.representations[i]);
      assert !Double.isNaN(aDist) : "NaN in representation " + i;
      this.si.get(i).add(aDist);
      dist += aDist;
    }
    return Math.sqrt(dist);
  }

  public String getName() {
    return "MREuclidianDistanceSI";
  }

  public DistanceMeasure<?> getInstanceDistance(int i) {
    return new EuclidianDistance<>();
  }
  public void resetSi() {
    for (SummaryItem s: si) {
      s.clear();
    }
  }
  /**
   * eucl and log are transient, so they are recreated here after the default fields are read.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    eucl = new EuclidianDistance<>();
    log = Logger.getLogger(MREuclidianDistanceSI.class.getName());
  }
}
