package dm.data.database.sstree;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.Seldenex.cluster.SEB;
import ir.Seldenex.cluster.SEBcomputation;
import ir.beldelix.PriorityList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SSTree<T extends FeatureVector> implements Database<T> {

  int m;
  int M;

  /**
   * Counts the distance calculations performed by the last query
   */
  public int distanceCalculations = 0;
  /**
   * Counts the page accesses performed by the last query
   */
  public int pageAccesses = 0;

  public SSNode root;
  DistanceMeasure dm;
  private TreeMap<String, T> keyMap = new TreeMap<String, T>();

  /**
   * The cardinality count of each class contained in the DataBase.
   */
  protected Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();

  /**
   * The keys of classCounts as a sorted Integer List.
   */
  protected List<Integer> classIDs = null;

  PriorityQueue incrementalApl;

  /**
   * Creates an empty SSTree with the given node capacities and distance measure.
   */
  public SSTree(int m, int M, DistanceMeasure d) {
    this.m = m;
    this.M = M;
    this.dm = d;
    // A new tree starts with a single data node as root. Its entry is linked back to the node.
    root = new SSDataNode(this, true, null, m, M, new NodeEntry());
    root.accomdatingEntry.ssnode = root;
  }

  /**
   * Creates an empty SSTree using the Euclidian distance.
   */
  public SSTree(int m, int M) {
    this.dm = new EuclidianDistance<FeatureVector>();
    this.m = m;
    this.M = M;
    root = new SSDataNode(this, true, null, m, M, new NodeEntry());
    root.accomdatingEntry.ssnode = root;
  }

  /**
   * only works for directory nodes
   */
  public void slimDown(int iterations) {
    // Only the root's directory children are examined, one pass per iteration. A data-node root is
    // left unchanged.
    if(this.root instanceof SSDirectoryNode) {
      for(int i = 0; i < iterations; i++) {
        this.slimDownSubTree((SSDirectoryNode)this.root);
      }
    } else {
      return;
    }
  }

  // currently this works only for directory nodes
  private void slimDownSubTree(SSDirectoryNode node) {
    for(NodeEntry ne : node.getNodeEntrys()) {
      // if it is a directory node we will try to simm down
      if((ne.ssnode instanceof SSDirectoryNode)) {
        SSDirectoryNode child = (SSDirectoryNode)ne.ssnode;

        // find the farthest child-NodeEntry
        int indexOfFarthestChild  = -1;
        double maxDist = 0;
        for(int i = 0; i < child.getNodeEntrys().size(); i++) {
          NodeEntry neChilds = child.getNodeEntrys().get(i);
          // Distance from the parent centroid to the far side of the child sphere, which is the
          // child entry that stretches the parent most.
          double dist = this.dm.distance(ne.centroid, neChilds.centroid) + neChilds.radius;
          if(dist > maxDist) {
            maxDist = dist;
            indexOfFarthestChild = i;
          }
        }
        NodeEntry farthestChild = child.getNodeEntrys().get(indexOfFarthestChild);
        // find a neighbour who is able to cover the farthest child-NodeEntry
        for(NodeEntry ne2 : node.getNodeEntrys()) {
          // By the triangle inequality, the child sphere lies wholly inside ne2's sphere, so
          // moving it there does not enlarge ne2.
          if(this.dm.distance(ne2.centroid, farthestChild.centroid) + farthestChild.radius < ne2.radius) {
            // the neighbour is able to cover
            // but has he to much childs? -> than... well -> do nothing :-)
            SSDirectoryNode child2 = (SSDirectoryNode)ne2.ssnode;
            // A move happens only if the receiving node is below capacity M.
            if(child2.getNodeEntrys().size() < this.M) {
              System.out.println("SimedDown");
              // simm down
              child.getNodeEntrys().remove(indexOfFarthestChild);
              child2.getNodeEntrys().add(farthestChild);
              farthestChild.ssnode.parent = child2;
              // Both parents' spheres are recomputed after the move, one for the child that gained
              // an entry and one for the child that lost it.
              child2.update(false); // werte von ne2 aktualisieren
              child.update(true);   // werte von ne aktualisieren
              // At most one entry leaves each child per pass, and indexOfFarthestChild is stale
              // after the removal.
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Shrinks the bounding spheres of the SSTree to minimize their volume.
   */
  public void shrink() {
    shrink(root);
  }

  @SuppressWarnings("unchecked")
  private void shrink(SSNode node) {
    if(node instanceof SSDirectoryNode) {
      for(NodeEntry ne : ((SSDirectoryNode)node).getNodeEntrys()) {
        // Children are shrunk before their parent is updated, so the parent sphere is rebuilt from
        // the already shrunk child spheres.
        shrink(ne.ssnode);
      }
      // we need to make all parents with childs to be
      // shrinked (to centroid new)
      node.update(false);
    } else {
      // elements of leaf nodes
      List<FeatureVector> d = ((SSDataNode)node).getData();
      // new SEB
      SEB seb = SEBcomputation.getApproximateSEB((List)d, 0.01);
       // update the accomdating entry
      node.accomdatingEntry.updateCR(seb.center, seb.radius);
    }
  }

  public double CoreDistance(String query, double range, int minpoints,
      List[] erg) {
    throw new UnsupportedOperationException();
  }

  public List epsRange(String query, double range) {
    throw new UnsupportedOperationException();
  }

  public List<T> epsRange(DataObject query, double range) {
    int distanceCalcs = 0;
    int pa = 0;
    // Sized by the node count, since each node is queued at most once.
    PriorityQueue apl = new PriorityQueue(totalNodes());
    PriorityList result = new PriorityList();

    SSNode currentNode;

    apl.add(0.0, root);
    // The loop stops once the head of apl reaches range. This is only correct if apl yields the
    // lowest bound first, because every later entry is then out of range as well.
    while(!apl.isEmpty() && apl.firstPriority() < range) {
      currentNode = (SSNode)apl.removeFirst();
      pa++;

      // get relevant child-nodes/points according to the current theshold
      if(currentNode instanceof SSDataNode) {
        for(FeatureVector fv : ((SSDataNode)currentNode).getData()) {
          double dist = dm.distance(fv,query);
          distanceCalcs++;
          // The comparison is strict, so points at exactly range are excluded.
          if(dist < range) {
            result.add(fv, dist);
          }
        }
      } else {
        for(NodeEntry ne : ((SSDirectoryNode)currentNode).getNodeEntrys()) {
          double dist;
          // Lower bound for any point inside the entry's sphere: a query 5 away from the centroid
          // of a sphere with radius 2 gives 3. It is negative when the query lies inside the
          // sphere.
          dist = dm.distance(query, ne.centroid)-ne.radius;
          distanceCalcs++;
          if(dist < range) {
            apl.add(dist, ne.ssnode);
          }
        }
      }
    }

    this.distanceCalculations = distanceCalcs;
    this.pageAccesses = pa;
    return result.getSortedObjects();
  }

  public List<Integer> getClassIDs() {
    // Sorted ID-List is stored when necessary.
    if(classIDs == null) {
      // The list is cached until the next insert invalidates it.
      classIDs = new ArrayList(classCounts.keySet());
      Collections.sort(classIDs);
    }
    return classIDs;
  }

  public int getCount() {
    return totalData(root);
  }

  public DistanceMeasure getDistanceMeasure() {
    return dm;
  }

  public T getInstance(String key) {
    return keyMap.get(key);
  }

  public void getInstanceSample(T[] sample) {
    throw new UnsupportedOperationException();
  }

  public int getMemberCount(int classID) {
    Integer count = classCounts.get(classID);
    return (count==null)? 0 : count;
  }

  public int getNumClasses() {
    return classCounts.size();
  }

  //TODO not able to use maxDist until now
  public T getNext(T query, double maxDist, double[] distance) {
    T result = (T) getNext(query);
    if (result == null) return null;
    // distance must have at least one slot. It receives the exact distance of the returned object.
    distance[0] = dm.distance(query, result);
    return result;
  }

  public List<T> getStratifiedSample(int size) {
    throw new UnsupportedOperationException();
  }

  public String insert(T newInstance) {
    // A repeated primary key replaces the object in keyMap, while the tree still receives the new
    // point.
    keyMap.put(newInstance.getPrimaryKey(), newInstance);
    String pK = newInstance.getPrimaryKey();

    root.insert(newInstance);

    // Count item for impurity measures
    Integer count = classCounts.get(newInstance.getClassNr());
    if (count==null) {
      classCounts.put(newInstance.getClassNr(), 1);
    } else {
      classCounts.put(newInstance.getClassNr(), count+1);
    }
    // Drops the cached sorted list so getClassIDs() rebuilds it with any new class.
    classIDs = null;

    return pK;
  }

  public boolean isIN(DataObject query) {
    throw new UnsupportedOperationException();
  }

  public List<String> kNNQuery(String key, int k) {
    throw new UnsupportedOperationException();
  }

  public List<T> kNNQuery(DataObject query, int k) {
    int distanceCalcs = 0;
    int pa = 0;
    PriorityQueue apl = new PriorityQueue(totalNodes());
    PriorityQueue knn = new PriorityQueue(false,k);

    SSNode currentNode;

    apl.add(0.0, root);

    // The search ends when the best remaining lower bound is not below the current threshold,
    // since no unvisited point can then displace a candidate.
    while(!apl.isEmpty() && (knn.size() < k || apl.firstPriority()<knn.firstPriority()) ) {
      currentNode = (SSNode)apl.removeFirst();
      pa++;

      // get the child-nodes
      if(currentNode instanceof SSDataNode) {
        // child-nodes are leafs: so do the data-search inside these alone
        for(FeatureVector fv : ((SSDataNode)currentNode).getData()) {
          knn.addSecure(dm.distance(fv, query), fv, k);
          distanceCalcs++;
        }
      } else {

        for(NodeEntry ne : ((SSDirectoryNode)currentNode).getNodeEntrys()) {
          double dist;
          dist = dm.distance(query, ne.centroid)-ne.radius;
          distanceCalcs++;
          // Until k candidates exist, every child is queued. After that, knn.firstPriority() is
          // the pruning threshold the bound must beat.
          if(knn.size() < k || dist < knn.firstPriority()) {
            apl.add(dist, ne.ssnode);
          }
        }
      }
    }

    List<T> result = new ArrayList();
    while(!knn.isEmpty()) {
      // get all objects from the knn and add it to the result list (WITHOUT distances)
      result.add(0,(T)(FeatureVector)knn.removeFirst());
    }
    // update the stats
    this.distanceCalculations = distanceCalcs;
    this.pageAccesses = pa;
    return result;
  }

  public Iterator<String> keyIterator() {
    return keyMap.keySet().iterator();
  }

  public Iterator<T> objectIterator() {
    return keyMap.values().iterator();
  }

  public List<String> savekNNQuery(String query, int k) {
    throw new UnsupportedOperationException();
  }

  public List<T> savekNNQuery(DataObject query, int k) {
    throw new UnsupportedOperationException();
  }

  public void setDistanceMeasure(DistanceMeasure d) {
    dm = d;
  }

  public void reset() {
    incrementalApl = new PriorityQueue(getCount());
    incrementalApl.add(0.0, root);
    // Reset statistics
    distanceCalculations = 0;
    pageAccesses = 0;
  }

  public FeatureVector getNext(FeatureVector query) {
    if (incrementalApl==null) reset();

    while (!incrementalApl.isEmpty()) {
      // apl holds both nodes and points. Node priorities are lower bounds, so a point reaching the
      // head is no farther than anything still queued and can be returned.
      Object o = incrementalApl.removeFirst();

      // get the child-nodes
      if(o instanceof FeatureVector) {
        return (FeatureVector)o;
      }

      SSNode currentNode = (SSNode) o;
      // These counters accumulate across getNext calls until reset() clears them.
      pageAccesses++;

      if(currentNode instanceof SSDataNode) {
        for(FeatureVector fv : ((SSDataNode)currentNode).getData()) {
          incrementalApl.add(dm.distance(fv,query),fv);
          distanceCalculations++;
        }
      } else {
        for(NodeEntry ne : ((SSDirectoryNode)currentNode).getNodeEntrys()) {
          double dist;
          dist = dm.distance(query, ne.centroid)-ne.radius;
          distanceCalculations++;
          incrementalApl.add(dist, ne.ssnode);
        }
      }
    }

    return null;
  }

  /**
   * Returns the minimum dist from the next node getNext()
   * would expand
   */
  public double getNextMinDist() {
    // Requires reset() or getNext() to have run first, because incrementalApl is null until then.
    return incrementalApl.firstPriority();
  }

  public String toString(SSNode node, int space) {
    String out = "";
    String s = "";
    for(int i = 0; i < space; i++) {
      s = s +"-";
    }

    out = out + s + node.toString();
    if(node instanceof SSDirectoryNode) {
      List<NodeEntry> l = ((SSDirectoryNode)node).getNodeEntrys();
      for(NodeEntry ne : l) {
        out = out + "\n" + this.toString(ne.ssnode, space + 1);
      }

    } else {
      List<FeatureVector> l = ((SSDataNode)node).getData();
      for(FeatureVector fv : l) {
        out = out + "\n-" + s+ fv.getPrimaryKey();
      }
    }
    return out;
  }

  /**
   * Counts all nodes of the whole SS-Tree.
   */
  public int totalNodes() {
    return totalNodes(root);
  }

  private int totalNodes(SSNode node) {
    // Every node counts itself, and directory nodes add their subtrees.
    int count = 1;
    if(node instanceof SSDirectoryNode) {
      for(NodeEntry ne : ((SSDirectoryNode)node).getNodeEntrys()) {
        count += totalNodes(ne.ssnode);
      }
    } else {
      return count;
    }
    return count;
  }

  private int totalData(SSNode node) {
    int count = 0;
    if(node instanceof SSDirectoryNode) {
      for(NodeEntry ne : ((SSDirectoryNode)node).getNodeEntrys()) {
        count += totalData(ne.ssnode);
      }
    } else {
      count = ((SSDataNode)node).size();
    }
    return count;
  }

  public String toString() {
    int directoryNodeCount = 0;
    int dataNodeCount = 0;
    double avgRad = 0.0;

    ArrayList<SSNode> to_view = new ArrayList<SSNode>();
    to_view.add(this.root);
    while(!to_view.isEmpty()) {
      // always remove 1st element and insert children on the end
      SSNode node = to_view.remove(0);
      if(node instanceof SSDataNode) {
        dataNodeCount++;
        avgRad += node.accomdatingEntry.radius;
      } else {
        directoryNodeCount++;
        for(NodeEntry ne : ((SSDirectoryNode)node).getNodeEntrys()) {
          to_view.add(ne.ssnode);
        }
      }
    }
    return "Directory-Nodes: " + directoryNodeCount + " Data-Nodes: " + dataNodeCount + " AVG-DN-Rad: "
    + (avgRad / dataNodeCount);
  }

  /**
   * Returns the average DN-Radius for all Datanodes of this tree
   *
   */
  public double avgDNRad() {
    int dataNodeCount = 0;
    double avgRad = 0.0;

    ArrayList<SSNode> to_view = new ArrayList<SSNode>();
    to_view.add(this.root);
    while(!to_view.isEmpty()) {
      // always remove 1st element and insert children on the end
      SSNode node = to_view.remove(0);
      if(node instanceof SSDataNode) {
        dataNodeCount++;
        avgRad += node.accomdatingEntry.radius;
      } else {
        for(NodeEntry ne : ((SSDirectoryNode)node).getNodeEntrys()) {
          to_view.add(ne.ssnode);
        }
      }
    }
    return (avgRad / dataNodeCount);
  }
}
