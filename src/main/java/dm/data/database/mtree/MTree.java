package dm.data.database.mtree;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import ir.beldelix.statistics.SummaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A simple M-Tree implementation.
 */
public class MTree<T extends FeatureVector> implements Database<T> {
  /**
   * All stored objects by primary key.
   */
  protected Map<String, T> data = new HashMap<String, T>();

  /**
   * The distance measure used for building and querying the tree.
   */
  protected DistanceMeasure<T> distanceM = new EuclidianDistance<T>();

  /**
   * Number of objects per class.
   */
  protected Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
  private List<Integer> classIDs = null;
  /**
   * The root of the M-Tree.
   */
  protected MObject<T> root;

  Map<Integer ,List<T>> classMap=null;
  /**
   * The maximum number of objects stored in one leaf.
   */
  public int maxNodeSize;
  /**
   * The number of visited nodes in the last kNN-query.
   */
  public int lastVisited = 0;
  /**
   * The number of distance calculations in the last kNN-query.
   */
  public int lastInternalDistanceCalculations = 0;
  /**
   * The number of tested objects in the last kNN-query.
   */
  public int lastTestedDOs = 0;
  /**
   * The current number of internal nodes.
   */
  public int numInternalNodes = 0;
  /**
   * The number of overflowing nodes.
   */
  public int numOverflowingNodes = 0;
  /**
   * The number of performed splits.
   */
  public int numSplits = 0;
  /**
   * Whether pivots are determined exactly instead of approximately.
   */
  public static boolean EXACT_SPLIT = false;
  /**
   * Whether child centers are recomputed after a split.
   */
  public static boolean RE_CENTER_SPLIT = true;
  /**
   * Center approximation by the mean of the objects.
   */
  public static int MEAN = 0;
  /**
   * Center approximation by the middle of the bounding box.
   */
  public static int MBR = 1;
  /**
   * Exact center approximation.
   */
  public static int EXACT = 2;
  /**
   * The center approximation in use.
   */
  protected int center_approximation = MEAN;

  /**
   * Constructor.
   */
  public MTree(Database<T> db) {
    // The default is 100 objects per leaf.
    this(db, 100);
  }

  /**
   * Constructor.
   */
  public MTree(Database<T> db, int maxNodeSize) {
    // This uses MEAN centering with the Euclidean default measure.
    initMeanCentering(db, maxNodeSize);
  }

  /**
   * Constructor.
   *
   * @param center_approximation   e.g. min/max, mean,...
   */
  public MTree(Database<T> db, int maxNodeSize, int center_approximation) {
    this(db, maxNodeSize, center_approximation, null);
  }

  /**
   * Constructor.
   *
   * @param dm                    the distance measure to be used for construction
   */
  public MTree(Database<T> db, int maxNodeSize, int center_approximation, DistanceMeasure<T> dm) {

    // A null measure keeps the Euclidean default.
    if (dm != null)
      distanceM = dm;
    this.maxNodeSize = maxNodeSize;
    this.center_approximation = center_approximation;
    if (center_approximation == MEAN) {
      initMeanCentering(db, maxNodeSize);
    }
    else if (center_approximation == MBR) {
      List<T> objs = new ArrayList<T>();

      // The database must hold at least one object. The dimension is taken from the first object,
      // and every object must have at least that many values.
      int dim = db.objectIterator().next().getValues().length;
      double[] center = new double[dim];
      double[] upper = new double[dim];
      double[] lower = new double[dim];

      // Infinite starting bounds let the first object set both bounds in every dimension.
      Arrays.fill(upper, Double.NEGATIVE_INFINITY);
      Arrays.fill(lower, Double.POSITIVE_INFINITY);

      // bounding box of all objects
      for (Iterator<T> objects = db.objectIterator(); objects.hasNext();) {
        T obj = objects.next();
        for (int i = 0; i < center.length; i++) {
          if (obj.getValues()[i] > upper[i])
            upper[i] = obj.getValues()[i];
          if (obj.getValues()[i] < lower[i])
            lower[i] = obj.getValues()[i];
        }
        // Objects sharing a primary key overwrite each other in data, but each still enters the
        // tree and the class counts.
        data.put(obj.getPrimaryKey(), obj);
        Integer count = classCounts.get(obj.getClassNr());
        if (count == null) {
          classCounts.put(obj.getClassNr(), 1);
        }
        else {
          classCounts.put(obj.getClassNr(), count + 1);
        }
        objs.add(obj);
      }

      double maxRadius = 0;
      for (int i = 0; i < center.length; i++) {
        // This is the midpoint of the box; lower 2 and upper 6 give 4.
        center[i] = 0.5 * (upper[i] + lower[i]);
        maxRadius += center[i] * center[i];
      }
      maxRadius = Math.sqrt(maxRadius);

      // adjust radius
      double radius = 0;
      // The radius is the largest distance from the center to any object, so the root ball covers
      // all objects.
      T cv = (T) new FeatureVector("", center);
      for (T t : objs) {
        double dist0 = distanceM.distance(t, cv);
        if (dist0 > radius)
          radius = dist0;
      }

      root = new MObject<T>(center, radius, null, objs);

      // SpillTree instances keep an unsplit root here.
      if (!(this instanceof SpillTree))
        split(root);
    }
    else {
      throw new IllegalArgumentException("option " + center_approximation + " not yet implemented");
    }
  }

  /**
   * Builds the root from all objects of the database and splits it.
   *
   * @param maxNodeSize int
   */
  private void initMeanCentering(Database<T> db, int maxNodeSize) {
    this.maxNodeSize = maxNodeSize;
    List<T> objs = new ArrayList<T>();

    // center according to MEAN strategy
    int dim = db.objectIterator().next().getValues().length;
    double[] center = new double[dim];
    for (Iterator<T> objects = db.objectIterator(); objects.hasNext();) {
      T obj = objects.next();
      for (int i = 0; i < center.length; i++) {
        center[i] += obj.getValues()[i];
      }
      data.put(obj.getPrimaryKey(), obj);
      Integer count = classCounts.get(obj.getClassNr());
      if (count == null) {
        classCounts.put(obj.getClassNr(), 1);
      }
      else {
        classCounts.put(obj.getClassNr(), count + 1);
      }
      objs.add(obj);
    }

    // adjust radius
    double radius = 0;
    // The root radius is the largest distance from the center vector to any object.
    T cv = (T) new FeatureVector("", center);
    for (T t : objs) {
      double dist0 = distanceM.distance(t, cv);
      if (dist0 > radius)
        radius = dist0;
    }


    root = new MObject<T>(center, radius, null, objs);
    if (!(this instanceof SpillTree))
      split(root);
  }

  /**
   * Recursively splits the node into two children while it holds more than maxNodeSize objects.
   */
  protected void split(MObject<T> node) {
    // Recursion ends once a node holds at most maxNodeSize objects, which makes it a leaf.
    if (node.getLeafList().size() <= maxNodeSize)
      return;

    List<T> ll = node.getLeafList();
    int[] pivots = null;
    // The exact variant needs an ArrayList; the leaf lists created in this class are ArrayLists.
    if (EXACT_SPLIT)
      pivots = getPivots((ArrayList<T>)ll);
    else
      pivots = getPivotsApprox(ll);
    T p0 = ll.get(pivots[0]);
    T p1 = ll.get(pivots[1]);

    // create child nodes
    int dim = node.getCenter().length;
    List<T> objs = new ArrayList<T>();
    List<T> objs2 = new ArrayList<T>();
    double[] center = new double[dim];
    double[] center2 = new double[dim];
    double[] upper = new double[dim];
    double[] upper2 = new double[dim];
    double[] lower = new double[dim];
    double[] lower2 = new double[dim];

    Arrays.fill(upper, Double.NEGATIVE_INFINITY);
    Arrays.fill(lower, Double.POSITIVE_INFINITY);
    Arrays.fill(upper2, Double.NEGATIVE_INFINITY);
    Arrays.fill(lower2, Double.POSITIVE_INFINITY);

    objs.add(p0);
    objs2.add(p1);
    int i = 0;

    // adjust radius
    double dist0;
    double dist1;
    double radius = 0.0;
    double radius2 = 0.0;
    // Without re-centering, each child is centred on its pivot and its radius is the largest
    // distance to that pivot, tracked inside the loop. With re-centering the radii stay 0 in the
    // loop and are computed afterwards from the new centers.
    if (!RE_CENTER_SPLIT) {
      center = p0.getValues();
      center2 = p1.getValues();
    }
    else {
      // Each pivot seeds its child's running sum or bounding box, because pivots are skipped in
      // the loop below. For MEAN, pivot (0,0) with members (2,0) and (4,0) sums to (6,0), and
      // dividing by 3 objects gives center (2,0).
      for (int j = 0; j < dim; j++) {
        center[j] = p0.getValues()[j];
        center2[j] = p1.getValues()[j];
        upper[j] = lower[j] = p0.getValues()[j];
        upper2[j] = lower2[j] = p1.getValues()[j];
      }
    }

    // Pivots are recognised by identity, and each was already added as the first entry of its
    // child list.
    for (T t : ll) {
      if (t == p0 || t == p1) {
        i++;
        continue;
      }

      dist0 = distanceM.distance(t, p0);
      dist1 = distanceM.distance(t, p1);

      // When an object coincides with both pivots, the split is abandoned. The node stays a leaf
      // with more than maxNodeSize objects, and only numOverflowingNodes records it. Objects
      // already sorted into the two lists are discarded.
      if (dist0 == 0 && dist1 == 0) {
        // we probably have data sets with many redundant objects
        numOverflowingNodes++;

        return;
      }

      // Ties go to the first pivot's child.
      if (dist0 > dist1) {
        objs2.add(t);
        if (RE_CENTER_SPLIT) {
          if (center_approximation == MEAN) {
            for (int j = 0; j < center2.length; j++) {
              center2[j] += t.getValues()[j];
            }
          }
          else if (center_approximation == MBR) {
            for (int j = 0; j < center2.length; j++) {
              if (t.getValues()[j] > upper2[j])
                upper2[j] = t.getValues()[j];
              if (t.getValues()[j] < lower2[j])
                lower2[j] = t.getValues()[j];
            }
          }
          else {
            // EXACT is checked here only when re-centering; the constructors reject it before any
            // split.
            throw new IllegalArgumentException("option " + center_approximation + " not yet implemented");
          }
        }
        else {
          if (dist1 > radius2)
            radius2 = dist1;
        }
      }
      else {
        objs.add(t);
        if (RE_CENTER_SPLIT) {
          if (center_approximation == MEAN) {
            for (int j = 0; j < center.length; j++) {
              center[j] += t.getValues()[j];
            }
          }
          else if (center_approximation == MBR) {
            for (int j = 0; j < center.length; j++) {
              if (t.getValues()[j] > upper[j])
                upper[j] = t.getValues()[j];
              if (t.getValues()[j] < lower[j])
                lower[j] = t.getValues()[j];
            }
          }
          else {
            throw new IllegalArgumentException("option " + center_approximation + " not yet implemented");
          }
        }
        else {
          if (dist0 > radius)
            radius = dist0;
        }
      }
      i++;
    }
    if (RE_CENTER_SPLIT) {
      double maxRadius = 0.0;
      double maxRadius2 = 0.0;
      for (i = 0; i < center.length; i++) {
        if (center_approximation == MEAN) {
          center[i] /= objs.size();
          center2[i] /= objs2.size();
        }
        else if (center_approximation == MBR) {
          center[i] = 0.5 * (upper[i] + lower[i]);
          center2[i] = 0.5 * (upper2[i] + lower2[i]);
          maxRadius += center[i] * center[i];
          maxRadius2 += center2[i] * center2[i];
        }
      }

      maxRadius = Math.sqrt(maxRadius);
      maxRadius2 = Math.sqrt(maxRadius2);

      // adjust radius
      T cv = (T) new FeatureVector("", center);
      for (T t : objs) {
        dist0 = distanceM.distance(t, cv);
        if (dist0 > radius)
          radius = dist0;
      }

      cv = (T) new FeatureVector("", center2);
      for (T t : objs2) {
        dist0 = distanceM.distance(t, cv);
        if (dist0 > radius2)
          radius2 = dist0;
      }
    }
    numSplits++;
    // The parent keeps its own leaf list after the split, so every internal node still holds all
    // objects below it; getNumberOfNodes2BeVisited and toString read those lists.
    MObject<T> lc = new MObject<T>(center, radius, node, objs);
    MObject<T> rc = new MObject<T>(center2, radius2, node, objs2);
    node.setLc(lc);
    node.setRc(rc);

    split(lc);
    split(rc);
  }

  /**
   * Returns the indices of the two objects with the largest pairwise distance.
   */
  protected int[] getPivots(ArrayList<T> ll) {
    // All n(n-1)/2 pairs are compared, e.g. 4950 distance calculations for 100 objects. If every
    // distance is 0, the default pair {0, 1} is returned.
    int[] pivots = new int[]{0, 1};

    double maxDist = 0;
    double dist;
    for (int i = 0; i < ll.size() - 1; i++) {
      T t = ll.get(i);
      for (int j = i + 1; j < ll.size(); j++) {
        dist = distanceM.distance(ll.get(j), t);
        if (dist > maxDist) {
          maxDist = dist;
          pivots[0] = i;
          pivots[1] = j;
        }
      }
    }
    return pivots;
  }

   /**
   * Approximates two far apart pivot objects starting from a random seed.
   */
  protected int[] getPivotsApprox(List<T> ll) {
    // split calls this only for lists longer than maxNodeSize. Fewer than two objects cannot yield
    // two pivots.
    if (ll.size()<=2){
      if (ll.size()==2)
         return new int[]{0,1};
      else
         throw new IllegalArgumentException("cannot determine pivot elements on list of size '"+ll.size()+"'");
    }

    int[] pivots = new int[]{0, 1};

    double maxDist = Double.NEGATIVE_INFINITY;
    double dist;

    // The seed is random, so repeated builds over the same data can produce different trees.
    int randNum = (int)(Math.random()*ll.size());
    if(randNum==ll.size()){
       randNum=randNum-1;
    }
    T seed = ll.get(randNum);
    T p1=null;


    int i = 0;
    for (T t : ll) {
      if (i != randNum) {
        dist = distanceM.distance(seed, t);
        if (dist > maxDist) {
          p1=t;
          maxDist = dist;
          pivots[0] = i;
        }
      }
      i++;
    }

    // pivots[1] starts at 1, so if the farthest object from the seed is index 1, the default
    // second pivot is moved to a neighbouring index.
    if(pivots[0]==pivots[1])
      if(pivots[0]!=0)
         pivots[1]=pivots[1]-1;
      else
         pivots[1]=pivots[1]+1;

    // The second pass keeps maxDist from the first. pivots[1] changes only if some object lies
    // farther from p1 than p1 lies from the seed; otherwise it keeps the index set above.
    i = 0;
    for (T t : ll) {
      if (i != pivots[0]) {
        if(p1==null)System.err.println("p1 = null");
        else if(t==null)System.err.println("t = null");
        dist = distanceM.distance(p1, t);
        if (dist > maxDist) {
          maxDist = dist;
          pivots[1] = i;
        }
      }
      i++;
    }
    return pivots;
  }

  /**
   * Approximates two pivot objects and returns their indices and their distance.
   */
  protected double[] getPivotsAndDist(List<T> ll) {
    // Result layout: [first pivot index, second pivot index, their distance], with the indices
    // stored as doubles.
    double[] pivots = new double[3];
    double maxDist;

    int randNum = (int)(Math.random()*ll.size());
    if(randNum==ll.size()){
       randNum=randNum-1;
    }
    T seed = ll.get(randNum);

    T p1=null;

    int i = 0;
    maxDist=0;
    double dist;
    for (T t : ll) {
      // i is post-incremented in the test, so inside the body it is one past the current index,
      // hence i-1 below.
      if(i++==randNum)
          continue;
      dist = distanceM.distance(seed, t);
      if (dist > maxDist) {
        p1=t;
        maxDist = dist;
        pivots[0] = i-1;
      }
    }

    // As in getPivotsApprox, the second pass starts from the first pass's maximum, so pivots[2] is
    // the largest distance found over both passes.
    i = 0;
    for (T t : ll) {
      if(i++==(pivots[0]))
          continue;
      dist = distanceM.distance(p1, t);
      if (dist > maxDist) {
        maxDist = dist;
        pivots[1] = i-1;
      }
    }
    pivots[2]=maxDist;
    return pivots;
  }

  /**
   * Unsupported database operation.
   */
   @Override
   public double CoreDistance(String query, double range, int minpoints, List[] erg) {
    throw new UnsupportedOperationException();
   }
   /**
    * Unsupported database operation.
    */
   @Override
   public List epsRange(String query, double range) {
    throw new UnsupportedOperationException();
   }
   /**
    * Unsupported database operation.
    */
   @Override
   public List epsRange(DataObject query, double range) {
    throw new UnsupportedOperationException();
   }

  /**
   * Returns the number of stored objects.
   */
  @Override
  public int getCount() {
    return data.size();
  }

  /**
   * Returns the distance measure used to build this M-Tree.
   *
   * @return the distance measure used to build this M-Tree
   */
  @Override
  public DistanceMeasure<T> getDistanceMeasure() {
    return distanceM;
  }

  /**
   * Returns the object stored under the given key.
   */
  @Override
  public T getInstance(String key) {
    return data.get(key);
  }

  /**
   * Returns the number of objects of the given class.
   */
  @Override
  public int getMemberCount(int classID) {
    Integer bla = classCounts.get(classID);
    // Unknown class ids count as 0.
    return (bla == null) ? 0 : bla;
  }

  /**
   * Returns the number of classes.
   */
  @Override
  public int getNumClasses() {
    return classCounts.size();
  }

  /**
   * Unsupported database operation.
   */
  @Override
  public String insert(T newInstance) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported database operation.
   */
  @Override
  public boolean isIN(DataObject query) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported database operation.
   */
  @Override
  public List kNNQuery(String key, int k) {
    throw new UnsupportedOperationException();
  }

  /**
   * Best-first kNN query on the tree.
   */
  @Override
  public List kNNQuery(DataObject query, int k) {
    // The query must be of type T; the cast is unchecked.
    T q = (T) query;
    // priority queue for candidates
    int candSize = getCount() * 2;
    // Candidates are ordered ascending by lower bound. knn keeps its largest distance first, so
    // knn.firstPriority() is the current k-th distance.
    PriorityQueue candidates = new PriorityQueue(true, candSize);

    // priority queue for kNN
    PriorityQueue knn = new PriorityQueue(false, k);

    // add M-Tree root to candidates
    candidates.addSecure(distanceM.distance(q, root.getCenterFeature()), root, candSize);

    double distance;
    lastVisited = 0;
    lastTestedDOs=0;
    lastInternalDistanceCalculations = 0;

    // while candidates are not empty and there might still be kNNs
    while (!candidates.isEmpty() && !(knn.size() == k &&
             !(((Double) candidates.firstPriority()) < ((Double) knn.firstPriority())))) {
      // remove first candidate
      MObject<T> t = (MObject<T>) candidates.removeFirst();
      // lastVisited counts dequeued nodes, leaves included.
      lastVisited++;
      // if t is a leaf
      if (t.getLc() == null) {
        assert (t.getRc() == null);
        lastTestedDOs+=t.getLeafList().size();
        // for each p in leaf list
        for (T p : t.getLeafList()) {
          distance = distanceM.distance(q, p);

          if (knn.size() < k)
            knn.add(distance, p);
          else {
            if (distance < ((Double) knn.firstPriority())) {
              knn.removeFirst();
              knn.add(distance, p);
            }
          }
        }
      }
      // t is no leaf
      else {
        lastInternalDistanceCalculations += 2;
        // This is a lower bound for any object in the child: the distance to its center minus its
        // radius, clamped at 0 when q lies inside the ball. Distance 5 and radius 3 give bound 2.
        distance = distanceM.distance(q, t.getLc().getCenterFeature()) - t.getLc().getRadius();
        if (distance < 0)
          distance = 0.0;
        // if d(q,lc) - lc.radius < knn.maxDist
        // add lc to candidates
        if(knn.size() < k || distance < ((Double) knn.firstPriority()) ) {
          candidates.add(distance, t.getLc());
        }

        distance = distanceM.distance(q, t.getRc().getCenterFeature()) - t.getRc().getRadius();
        if (distance < 0.0)
          distance = 0.0;
        // if d(q,rc) - rc.radius < knn.maxDist
        // add rc to candidates
        if (knn.size() < k || distance < ((Double) knn.firstPriority())) {
          candidates.add(distance, t.getRc());
        }
      }
    }

    // transfer result
    LinkedList<T> result = new LinkedList<T>();
    // knn yields the farthest neighbour first, so addFirst leaves the result in ascending distance
    // order.
    while (!knn.isEmpty()) {
      result.addFirst((T) knn.removeFirst());
    }
    return result;
  }

  /**
   * Candidates are ordered by distance to the node center rather than by lower bound. The lower
   * bound is stored as the node weight and checked when the node is dequeued, so the queue is
   * always drained. lastVisited counts enqueued children here, and
   * lastInternalDistanceCalculations is not updated.
   */
  public List kNNQueryMean(DataObject query, int k) {
    T q = (T) query;
    // priority queue for candidates
    int candSize = getCount() * 2;
    PriorityQueue candidates = new PriorityQueue(true, candSize);

    // priority queue for kNN
    PriorityQueue knn = new PriorityQueue(false, k);

    // add M-Tree root to candidates
    root.setWeight(0);
    // Root weight 0 means the root is never pruned.
    candidates.addSecure((double)0, root, candSize);

    double distance;
    lastVisited = 0;
    lastTestedDOs=0;
    // while candidates are not empty
    while (!candidates.isEmpty()) {
      // remove first candidate
      MObject<T> t = (MObject<T>) candidates.removeFirst();
      // if (knn.size() < k) or (t.weight < knn.firstPriority)
      if (knn.size() == k && !(t.getWeight() < ((Double) knn.firstPriority()))) {
        continue;
      }
      // if t is a leaf
      if (t.getLc() == null) {
        assert (t.getRc() == null);
        // for each p in leaf list
        lastTestedDOs+=t.getLeafList().size();
        for (T p : t.getLeafList()) {
          distance = distanceM.distance(q, p);

          if (knn.size() < k)
            knn.add(distance, p);
          else {
            if (distance < ((Double) knn.firstPriority())) {
              knn.removeFirst();
              knn.add(distance, p);
            }
          }
        }
      }
      // t is no leaf
      else {
        double minDist;
        distance = distanceM.distance(q, t.getLc().getCenterFeature());
        minDist = distance - t.getLc().getRadius();
        if (minDist < 0)
          minDist = 0.0;
        t.getLc().setWeight(minDist);

          // if (knn.size() < k) or (minDist < knn.firstPriority)
          if ((knn.size() < k) || (minDist < ((Double) knn.firstPriority()))) {
            // add t.getLc() to candidates
            candidates.add(distance, t.getLc());
            lastVisited++;
          }

        distance = distanceM.distance(q, t.getRc().getCenterFeature());
        minDist = distance - t.getRc().getRadius();
        if (minDist < 0.0)
          minDist = 0.0;
        t.getRc().setWeight(minDist);

          // if (knn.size() < k) or (minDist < knn.firstPriority)
          if (knn.size() < k || minDist < ((Double) knn.firstPriority())) {
            // add t.getRc() to candidates
            candidates.add(distance, t.getRc());
            lastVisited++;
          }
      }
    }

    // transfer result
    LinkedList<T> result = new LinkedList<T>();
    while (!knn.isEmpty()) {
      result.addFirst((T) knn.removeFirst());
    }
    return result;
  }

  /**
   * Returns an iterator over all keys.
   */
  @Override
  public Iterator<String> keyIterator() {
    return data.keySet().iterator();
  }

  /**
   * Returns an iterator over all objects.
   */
  @Override
  public Iterator<T> objectIterator() {
    return data.values().iterator();
  }

  /**
   * Sequential kNN query returning the keys of all objects within the kNN distance.
   */
  @Override
  public List savekNNQuery(String query, int k) {
    // the kNN result
    LinkedList<String> result = new LinkedList<String>();
    // two priority queue: one for sorting all db instances according to their
    // distance from query; one for storing the k nearest neighbors
    PriorityQueue pq1 = new PriorityQueue(true,   // ascending
                                          getCount()); // size
    // pq2 is descending, so its first entry is the largest of the k smallest distances seen so
    // far.
    PriorityQueue pq2 = new PriorityQueue(false,  // descending
                                          k);      // size
    // get the instance corresponding to query key
    T q = getInstance(query);

    // calculate for every instance of the database it's distance to query
    for (Iterator<String> i = keyIterator(); i.hasNext(); ) {
      String key2 = (String) i.next();

      T o = getInstance(key2);
      double distance = distanceM.distance(q, o);
      pq1.add(distance, key2);

      // calculate kNN
      if (pq2.size() < k)
        pq2.add(distance, key2);
      else {
        if (pq2.firstPriority() > distance) {
          pq2.removeFirst();
          pq2.add(distance, key2);
        }
      }
    }

    // cannot perform kNN query
    if (pq2.size() == 0)
      return result;

    // get the maximum distance of the kNN
    Double kNNdistance = new Double(pq2.firstPriority());

    // add all objects having distance <= kNN-distance to result
    while (!pq1.isEmpty() &&
           (pq1.firstPriority() < pq2.firstPriority() ||
            kNNdistance.equals(new Double(pq1.firstPriority())))) {
      // Objects tied with the k-th distance are included too, so the result can exceed k. With k =
      // 2 and distances 1, 3, 3, all three keys are returned.
      result.addLast((String) pq1.removeFirst());
    }

    // return
    return result;
  }

  /**
   * Sequential kNN query returning all objects within the kNN distance.
   */
  @Override
  public List savekNNQuery(DataObject query, int k) {
    // the kNN result
    LinkedList<T> result = new LinkedList<T>();
    // two priority queue: one for sorting all db instances according to their
    // distance from query; one for storing the k nearest neighbors
    PriorityQueue pq1 = new PriorityQueue(true,   // ascending
                                          getCount()); // size
    PriorityQueue pq2 = new PriorityQueue(false,  // descending
                                          k);      // size

    // calculate for every instance of the database it's distance to query
    for (Iterator<T> i = objectIterator(); i.hasNext(); ) {
      T d = (T) i.next();
      // The query is cast to FeatureVector, so it must be one.
      double distance = ((DistanceMeasure) distanceM).distance((FeatureVector) query, d);
      pq1.add(distance, d);

      // calculate kNN
      if (pq2.size() < k)
        pq2.add(distance, d);
      else {
        if (pq2.firstPriority() > distance) {
          pq2.removeFirst();
          pq2.add(distance, d);
        }
      }
    }

    // cannot perform kNN query
    if (pq2.size() == 0)
      return result;

    // get the maximum distance of the kNN
    Double kNNdistance = new Double(pq2.firstPriority());

    // add all objects having distance <= kNN-distance to result
    while (!pq1.isEmpty() &&
           (pq1.firstPriority() < pq2.firstPriority() ||
            kNNdistance.equals(new Double(pq1.firstPriority())))) {
      // As in the key variant, ties at the k-th distance can make the result longer than k.
      result.addLast((T) pq1.removeFirst());
    }

    // return
    return result;
  }

  /**
   * Sets the distance measure.
   */
  @Override
  public void setDistanceMeasure(DistanceMeasure d) {
    this.distanceM = d;
  }

  /**
   * @see #getHeight()
   */
  protected int getHeight(MObject<T> node) {
    // Besides the height, this adds the objects of each leaf to lastTestedDOs and adds 2 to
    // numInternalNodes per internal node.
    if (node.getLc() == null) {
      lastTestedDOs+=node.getLeafList().size();
      return 1;
    }
    else {
      numInternalNodes += 2;
      return 1 + Math.max(getHeight(node.getLc()), getHeight(node.getRc()));
    }
  }

  /**
   * Returns the height of this M-Tree.
   *
   * @return the height of this M-Tree.
   */
  public int getHeight() {
    // Both counters are reset here and filled by the recursive helper.
    numInternalNodes = 0;
    lastTestedDOs=0;
    if (root == null) {
      return 0;
    }
    else {
      if (root.getLc() == null) {
        return 1;
      }
      else {
        numInternalNodes++;
        int height=Math.max(getHeight(root.getLc()), getHeight(root.getRc()));
        // Each object sits in exactly one leaf, so the leaf sizes add up to getCount().
        assert(lastTestedDOs==this.getCount());
        return height;
      }
    }
  }

  /**
   * Unsupported database operation.
   */
  @Override
  public T getNext(T query, double maxDist, double[] distance) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void reset() {
    // nothing to do
  }

  /**
   * Returns an indented string representation of the subtree below node.
   */
  private String toString(MObject<T> node, int height) {
    // height is the field width that pads "{ " on the left; height 4 gives two leading spaces.
    String str = String.format("%" + height + "s", "{ ");
    if (node.getLc() == null) {
      for (T o : node.getLeafList()) {
        str += "(" + o.toString() + ") ";
      }
      str += "}\n";
      return str;
    }
    else {
      str += "[" + node.getLc().leafList.size() +
             "," + node.getRc().leafList.size() + "]\n";
      str += toString(node.getLc(), height + 1);
      str += toString(node.getRc(), height + 1);
      str += String.format("%" + height + "s", "}\n");
    }
    return str;
  }

  @Override
  public String toString() {
    if (root.getLc() == null) {
      return toString(root, 1);
    }
    else {
      // At the top level the right subtree is printed before the left.
      return "{[" + root.getLc().leafList.size() +
             "," + root.getRc().leafList.size() + "]\n" +
             toString(root.getRc(), 2) + toString(root.getLc(), 2) + "}";
    }
  }
  /**
   * Number of visited internal nodes and leaves.
   *
   * @param k the number of nearest neighbors
   */
  private int[] getNumberOfNodes2BeVisited(T query, int k) {
    // Slots: [0] internal nodes holding a true neighbour, [1] leaves holding one, [2] visited
    // internal nodes, [3] visited leaves. Neighbours are matched by identity against the kNNQuery
    // result.
    int[] internal_leaves = new int[4];
    List<T> kNNList = kNNQuery(query, k);

    T q = query;
    // priority queue for candidates
    int candSize = getCount() * 2;
    PriorityQueue candidates = new PriorityQueue(true, candSize);

    // priority queue for kNN
    PriorityQueue knn = new PriorityQueue(false, k);

    // add M-Tree root to candidates
    candidates.addSecure(distanceM.distance(q, root.getCenterFeature()), root, candSize);

    double distance;
    // while candidates are not empty and there might still be kNNs
    while (!candidates.isEmpty() && !(knn.size() == k &&
           !(((Double) candidates.firstPriority()) < ((Double) knn.firstPriority())))) {
      // remove first candidate
      MObject<T> t = (MObject<T>) candidates.removeFirst();
      // if t is a leaf
      if (t.getLc() == null) {
        assert (t.getRc() == null);
        boolean notFound = true;
        // for each p in leaf list
        for (T p : t.getLeafList()) {
          distance = distanceM.distance(q, p);

          if (knn.size() < k)
            knn.add(distance, p);
          else if (distance < ((Double) knn.firstPriority())) {
            knn.removeFirst();
            knn.add(distance, p);
          }

          for (T kNN : kNNList) {
            if (p == kNN)
              notFound = false;
          }
        }
        internal_leaves[3]++;
        if (notFound == false) {
          internal_leaves[1]++;
        }
      }
      // t is no leaf
      else {
        boolean notFound = true;
        // This relies on internal nodes keeping the full object list of their subtree.
        for(T entry:t.leafList){
          for (T kNN : kNNList) {
            if (entry == kNN) {
              notFound = false;
              break;
            }
          }
          if (notFound == false)
            break;
        }
        internal_leaves[2]++;
        if (notFound == false) {
          // necessary true internal node
          internal_leaves[0]++;
        }
        distance = distanceM.distance(q, t.getLc().getCenterFeature()) - t.getLc().getRadius();
        if (distance < 0)
          distance = 0.0;
        // if d(q,lc) - lc.radius < knn.maxDist
        // add lc to candidates
        if (knn.size() < k) {
          candidates.add(distance, t.getLc());
        }
        else {
          if (distance < ((Double) knn.firstPriority())) {
            candidates.add(distance, t.getLc());
          }
        }

        distance = distanceM.distance(q, t.getRc().getCenterFeature()) - t.getRc().getRadius();
        if (distance < 0.0)
          distance = 0.0;
        // if d(q,rc) - rc.radius < knn.maxDist
        // add rc to candidates
        if (knn.size() < k) {
          candidates.add(distance, t.getRc());
        }
        else {
          if (distance < ((Double) knn.firstPriority())) {
            candidates.add(distance, t.getRc());
          }
        }
      }
    }

    return internal_leaves;
  }

  protected int[] getNumberOfNodes2BeVisitedInApproximateApproach(T query, int k) {
    throw new UnsupportedOperationException();
  }
  /**
   * Collects and prints node visit statistics of kNN queries for all stored objects.
   */
  public SummaryItem[] fileNumberOfNodes2BeVisited(int k, boolean approximate) {
    SummaryItem[] internal_leaves = new SummaryItem[]{new SummaryItem(), new SummaryItem(),
                                              new SummaryItem(), new SummaryItem()};
    for (Iterator<T> iterator = objectIterator(); iterator.hasNext();) {
      T fv = iterator.next();
      int[] stats;
      System.nanoTime();
      // With approximate set, getNumberOfNodes2BeVisitedInApproximateApproach throws
      // UnsupportedOperationException.
      if(approximate)
        stats = getNumberOfNodes2BeVisitedInApproximateApproach(fv, k);
      else
        stats = getNumberOfNodes2BeVisited(fv, k);

      for(int i=0; i<stats.length; i++){
        internal_leaves[i].add(stats[i]);
      }
    }
    System.out.println("                          : "+SummaryItem.header());
    System.out.println("neccessary internal nodes : "+internal_leaves[0].toString());
    System.out.println("neccessary leaves         : "+internal_leaves[1].toString());
    System.out.println("visited internal nodes    : "+internal_leaves[2].toString());
    System.out.println("visited leaves            : "+internal_leaves[3].toString());
    return internal_leaves;
  }

  /**
   * Fills the given array with a sample of the stored objects.
   */
  @Override
  public void getInstanceSample(T[] sample) {
    Sampler.sample(sample, data);
  }

  /**
   * Returns a sample of roughly the given size keeping the class proportions.
   */
  @Override
  public List<T> getStratifiedSample(int size) {
    // classMap is built once and cached. data does not change after construction because insert is
    // unsupported.
    if (classMap == null) {
      Iterator<T> it = objectIterator();
      classMap = new TreeMap<Integer, List<T>>();
      while (it.hasNext()) {
        T next = it.next();
        List<T> objects = classMap.get(next.getClassNr());
        if(objects==null) {
          objects = new ArrayList<T>();
          classMap.put(next.getClassNr(), objects);
        }
        objects.add(next);
      }
    }
    double sampleFactor = (double)size / (double)getCount();
    List<T> sample = new ArrayList<T>();
    Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Integer, List<T>> entry = iterator.next();
      // Each class contributes ceil(classCount * size / getCount()) objects. Size 10 over 100
      // objects in classes of 33, 33 and 34 gives 4 + 4 + 4 = 12, so the sample can exceed size.
      int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey().intValue()) * sampleFactor);
      // Rounding up can exceed the class size only when size exceeds getCount(); one is then taken
      // off.
      if (subSampleSize > entry.getValue().size())
        subSampleSize--;
      sample.addAll((Collection) Sampler.sample(subSampleSize, entry.getValue()));
    }
    return sample;
  }


  @Override
  public List<Integer> getClassIDs() {
    // The list is sorted once and cached; the same instance is returned on every call.
    if(classIDs==null){
      classIDs=new ArrayList<Integer>(classCounts.keySet());
      Collections.sort(classIDs);      
    }
    return classIDs;
  }
}
