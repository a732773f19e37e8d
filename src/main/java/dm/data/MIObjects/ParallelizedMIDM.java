package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.Kernel;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Calculates various distance functions for multi-instance objects.
 * These can be selected using the constant IDs. After calculating a distance
 * all calculated distances can be accessed using {@link #getDistances()}. The
 * {@link #distance(MultiInstanceObject, MultiInstanceObject)} method returns the default
 * option.<br>
 * In addition it is possible to add kernels calculating the distance between multi-instance 
 * objects, too. Those distances are calculated using ConvolutionDist<T> and
 * stored in the internal array.
 * 
 *
 * @param <T> A subtype of {@link dm.data.DataObject}
 */
public class ParallelizedMIDM <T extends DataObject> implements MIDistanceMeasure<MultiInstanceObject<T>>
{
  /** for serialization */
  private static final long serialVersionUID = -5974276332212900756L;
  // distance measure between single instances
  private DistanceMeasure<T> distM = new EuclidianDistance<T>();
  // IDs for the different distances
  /** Average distance */
  public final static int AL 				= 0;
  /** Minimal distance */
  public final static int MinDist		= 1;
  /** One sided average minimum distance */
  public final static int HMD 			= 2;
  /** Symmetric average minimum distance */
  public final static int SMD 			= 3;
  /** One sided Hausdorff distance */
  public final static int HD 				= 4;
  /** Hausdorff distance */
  public final static int MaxHD			= 5;
  /* Convolution kernels */
  public final static int CONV			= 6;
  // Number of distances
  private int NUM_NONKERNEL_DISTANCES = 6;
  private int dOption=AL;
  // all registered kernels
  private Kernel<T>[] kernels = null;
  private ConvolutionDist<T>[] convDists = null;
  // predifined distances
  private double[] distances = new double[NUM_NONKERNEL_DISTANCES];
  
  /**
   * Constructor using {@link #AL} as default distance and {@link dm.data.featureVector.EuclidianDistance}
   * as instance distance for the calculation of the distances
   */
  public ParallelizedMIDM () {  
  }
  
  /**
   * Constructor using {@link #AL} as default distance and the given instance distance for the
   * calculations
   */
  public ParallelizedMIDM (DistanceMeasure<T> dist) {
    distM=dist;
  }
  
  /**
   * Constructor setting the default distance to the given value. Furthermore the {@link dm.data.featureVector.EuclidianDistance}
   * is used as instance distance
   */
  public ParallelizedMIDM (int distanceOption) {
    dOption=distanceOption;
  }
  
  /**
   * Constructor setting the default distance to the given value and the instance distance to dist
   */
  public ParallelizedMIDM (DistanceMeasure<T> dist, int distanceOption) {
    distM=dist;
    dOption=distanceOption;
  }
  
  /**
   * Sets the kernels to the given kernel array. All kernels are registered in a {@link ConvolutionDist}.
   * The available kernel slots of the not yet existing kernels are reset.
   */
  public void setKernels(Kernel<T>[] kernels) {
    this.kernels=kernels;
    distances = new double[NUM_NONKERNEL_DISTANCES+kernels.length];
    convDists = new ConvolutionDist[kernels.length];
    for (int i=0; i<kernels.length; i++)
      convDists[i]=new ConvolutionDist<T>(kernels[i], distM);
  }
  
  /**
   * Adds the given kernel to the kernel array. The kernels are stored in a
   * ConvolutionDist<T>. The kernel slots of the already existing kernels are not 
   * reset.
   */  
  public void addKernel(Kernel<T> kernel) {
    if (kernels==null) {
      kernels=new Kernel[]{kernel};
      convDists=new ConvolutionDist[]{new ConvolutionDist<T>(kernel, distM)};
    }
    else {
      kernels=Arrays.copyOf(kernels, kernels.length+1);
      kernels[kernels.length-1]=kernel;
      convDists=Arrays.copyOf(convDists, convDists.length+1);
      convDists[kernels.length-1]=new ConvolutionDist<T>(kernel, distM);
    }
    distances = new double[NUM_NONKERNEL_DISTANCES+kernels.length];
  }
  
  /**
   * Sets the kernels to the given kernel array. All kernels are registered in a {@link ConvolutionDist}.
   * The available kernel slots of the not yet existing kernels are reset. The internal
   * normalization of the kernels is calculated using the given database.
   */
  public void setKernels(Kernel<T>[] kernels, Database<MultiInstanceObject<T>> db) {
    this.kernels=kernels;
    distances = new double[NUM_NONKERNEL_DISTANCES+kernels.length];
    convDists = new ConvolutionDist[kernels.length];
    for (int i=0; i<kernels.length; i++) {
      convDists[i]=new ConvolutionDist<T>(kernels[i], distM);
      convDists[i].calcInternalNormalization(db, null, kernels[i]);
    }
  }
  
  /**
   * Adds the given kernel to the kernel array. The kernels are stored in a
   * ConvolutionDist<T>. The kernel slots of the already existing kernels are not
   * reset. The internal normalization of the new kernel is calculated using the given database
   */  
  public void addKernel(Kernel<T> kernel, Database<MultiInstanceObject<T>> db) {
    addKernel(kernel);    
    convDists[kernels.length-1].calcInternalNormalization(db, null, kernels[kernels.length-1]);
  }
  
  /**
   * Returns an array containing all the calculated distances
   */
  public double[] getDistances() {
    return distances;
  }
  
  /**
   * Returns the distance specified by the given ID
   */
  public double getDistance(int distanceOption) {
    return distances[distanceOption];
  }
  
  public double distance(MultiInstanceObject<T> mio1, MultiInstanceObject<T> mio2) { 
    if (NUM_NONKERNEL_DISTANCES!=0) {
      double part1=0;
      double al=0;
      double minD=Double.MAX_VALUE;
      double maxMinD=Double.NEGATIVE_INFINITY;
      Iterator<T> it1=mio1.instances.iterator();
    
      while (it1.hasNext()) {
        T o1=(T) it1.next();
        Iterator<T> it2=mio2.instances.iterator();
        double minDist=Double.MAX_VALUE;
        while (it2.hasNext()) {
          T o2=(T) it2.next();
          double distTemp=distM.distance(o1, o2);
          al+=distTemp;
          minDist=Math.min(distTemp, minDist);
        }
        part1+=minDist;
        if (minD>minDist) minD=minDist;
        if (maxMinD<minDist) maxMinD=minDist;
      }
      part1/=(double) mio1.instances.size();
      distances[AL]=al/(mio1.instances.size()*mio2.instances.size());
      distances[MinDist]=minD;
      distances[HMD]=part1;
      distances[HD]=maxMinD;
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
        if (maxMinD<minDist) maxMinD=minDist;
      }
      part2/=(double) mio2.instances.size();
      distances[SMD]=(part1+part2)/2.0;
      distances[MaxHD]=maxMinD;
    }
    if (kernels!=null)
      for (int i=0; i<kernels.length; i++)
        distances[NUM_NONKERNEL_DISTANCES+i]=convDists[i].distance(mio1, mio2);
    return getDistance(dOption);
  }

  public DistanceMeasure<T> getInstanceDistance() {
    return distM;
  }

  public String getName() {
    return "ParallelizdeMIDM";
  }
  
  /**
   * Returns the number of calculated distances which is
   * distances.length
   */
  public final int getNumDistances() {
    return distances.length;
  }
  
  /**
   * Returns the default distance's id
   */
  public final int getDOption() {
    return dOption;
  }
  
  /**
   * Set the default distance
   */
  public final void setDOption(int option) {
    dOption=option;
  }
  
  public void kernelRunsOnly() {
    NUM_NONKERNEL_DISTANCES=0;
    distances=new double[kernels==null ? 0 : kernels.length];
  }
}
