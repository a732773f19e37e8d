package dm.algorithms;

import dm.data.ConsolidateDistanceMeasure;
import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Varianzminimierung:
 * k-means style clustering that reassigns every object to its nearest centroid
 * until the centroids no longer change.
 */
public class KMeansVrianceMinim<T extends DataObject> {
   
   Logger log = Logger.getLogger(KMeansVrianceMinim.class.getName());
   
   private final double RATE = 0.5;
   
   private Database data;
   private ConsolidateDistanceMeasure distM;
   private LinkedList<LinkedList<T>> clusters;
   int numCluster;
   
   public KMeansVrianceMinim(Database d, int k, ConsolidateDistanceMeasure cdm) {
      this.data = d;
      this.distM = cdm;
      this.numCluster = k;
   }
   
   private LinkedList[] initClusteringl() {
      int size = data.getCount();
      
      double acceptNumberRate = 1.1;
      // Lists larger than this are no longer merged, which keeps the initial clusters roughly even
      // in size: 100 objects, k = 4 gives (int)(100 * 1.1 / 4) = 27.
      int margin = (int) (size*acceptNumberRate/numCluster);
      
      ArrayList array = new ArrayList(size);
      Iterator it = data.keyIterator();
      while(it.hasNext()) {
         Object element = it.next();
         array.add(element);
      }
            
      // Only this share of the objects seeds the merge step; with RATE 0.5 and 100 objects, 50
      // distinct objects each start a one-element list.
      int samplingSize = (int) (RATE*data.getCount());
      ArrayList all = new ArrayList();
      Set set = new HashSet(samplingSize);
      
      // initial the start list of objects
      int nextIndex;
      Integer intObj;
      List l;
      for(int i = 0; i < samplingSize; i++) {
         // Redraw until the index is new, so no object appears in two start lists; this ends
         // because samplingSize never exceeds size.
         do {
            nextIndex = (int) (Math.random()*size);
            intObj = new Integer(nextIndex);
         } while(set.contains(intObj));
         set.add(intObj);
         l = new LinkedList();
         // The keys from keyIterator are cast to String to look up the object.
         l.add(data.getInstance((String)array.get(nextIndex)));
         all.add(l);
      }
      
      int firstIndex = 0;
      int secondIndex = 0;
      double minDist = Double.POSITIVE_INFINITY;
      List first, second;
      
      // heuristic approach: repeatedly merge the two lists with the smallest
      // average distance, ignoring lists that already exceed the margin
      
      while(all.size() > numCluster) {
         
         int elementCount = all.size();
         // Reset every round, or the minimum of the previous round would block every new pair.
         minDist = Double.POSITIVE_INFINITY;
         double dist;
         
         for(int i = 0; i < elementCount; i++) {
            List l1 = (List) all.get(i);
            if(l1.size() > margin) continue;
            for(int j = i+1; j < elementCount; j++) {
               List l2 = (List) all.get(j);
               if(l2.size() > margin) continue;
               dist = getAverageDist(l1, l2);
               if(dist < minDist) {
                  minDist = dist;
                  firstIndex = i;
                  secondIndex = j;
               }
            }
         }
         
         first = (List) all.get(firstIndex);
         second = (List) all.get(secondIndex); 
         // secondIndex is always greater than firstIndex (j starts at i + 1), so removing it
         // cannot shift the list held in first.
         all.remove(secondIndex);
         
         Iterator iter = second.iterator();
         Object obj;
         while(iter.hasNext()) {
            obj = iter.next();
            first.add(obj);
         }
         
      }
      
      // The loop stops once numCluster lists remain; each list becomes one initial cluster.
      return (LinkedList[])all.toArray(new LinkedList[0]);
   }
   
   private double getAverageDist(List x, List y) {
      double result = 0d;
      Iterator xIt = x.iterator();
      DataObject xObj, yObj;
      
      while(xIt.hasNext()) {
         xObj = (DataObject) xIt.next();
         Iterator yIt = y.iterator();
         while(yIt.hasNext()) {
            yObj = (DataObject) yIt.next();
            result += distM.distance(xObj, yObj);
         }
      }
      
      // Mean of all pairwise distances: lists of 2 and 3 objects give 6 distances summed and
      // divided by 6. Lists built above always hold at least one object, so the divisor is never
      // 0.
      return (result/(x.size()*y.size()));
   }
   
   /**
    * Round-robin assignment: object i goes to cluster i mod k, so 7 objects and k = 3 give sizes
    * 3, 2, 2. With fewer objects than k some lists stay empty, which is only reported on stderr.
    */
   private LinkedList[] initClustering() {
        LinkedList[] cl = new LinkedList[numCluster];
        for (int x = 0; x < numCluster; x++) {
            cl[x] = new LinkedList();
        }
        Iterator i = data.objectIterator();
        int mod = 0;
        while (i.hasNext()) {
            cl[mod].add(i.next());
            mod = (++mod) % numCluster;
        }
        for (int x = 0; x < numCluster; x++) {
            if (cl[x].size() < 1) {
                System.err.println(new StringBuilder().append("Error while cluster").append(x).toString());
            }
        }
        return cl;
    }
    
    /**
     * calculate centroids from given feature vectors
     * 
     * @param cl feature vectors
     * @return array with centroids at the same index as their
     *         linkedlists inside the feature vectors (null if 
     *         a linkedList is empty)
     */
    private DataObject[] calcCentroids(LinkedList[] cl) {
        // Entries for empty clusters stay null; callers use null to skip such clusters.
        DataObject[] d = new DataObject[cl.length];
        for (int c = 0; c < cl.length; c++) {
            if(!cl[c].isEmpty()) {
                DataObject b = (DataObject) cl[c].getFirst();
                d[c] = distM.consolidate(cl[c]);
            }
        }
        return d;
        
    }
    
    public DataObject[] getCentroids() {
        // Only valid after cluster() has run, because clusters is null until then.
        LinkedList[] cl = new LinkedList[clusters.size()];
        for (int i = 0; i < cl.length; i++) {
            cl[i] = clusters.get(i);
        }
        return calcCentroids(cl);
    }
    
    /**
     * Checks whether both centroid arrays contain the same centroids.
     * 
     * @param c1
     * @param c2
     * @return true if every centroid of c1 is found in c2 and both have
     *         the same number of empty entries
     */
    private boolean abbruch(DataObject[] c1, DataObject[] c2) {
        // The comparison ignores order: a centroid may sit at a different index in c2. Both arrays
        // are expected to have the same length.
        int c, x, nc1, nc2;
        
        // check if every datapoint of c1 exists in c2
        boolean found;
        nc1 = nc2 = 0;
        for (c = 0; c < c1.length; c++) {
           // do we have feature vector here?
            if (c1[c] != null) {
                found = false;
                // check if one of the fv in c2 are the same
                for (x = 0; x < c2.length; x++) {
                    if (c2[x] != null && c2[x].equal(c1[c])) {
                       found = true;
                        break;
                    }
                }
                
                if (!found) {
                    return false;
                }
                
            } else {
                nc1++;
            }
        }
       
      // count the empty entries of the second set
      for (x = 0; x < c2.length; x++) {
         if (c2[x] == null) {
             nc2++;
         }
      }
       
      // When every centroid is null, nc1 equals nc2 and this returns true at once.
      if (nc1 == nc2) { // we found all
          return true; 
      } else {
          return false;
      }
    }   
    
    public void cluster() {
        
        LinkedList[] c = initClustering();
        
        numCluster = c.length;
        
        int x;
        LinkedList[] cd = new LinkedList[numCluster];
        DataObject[] centroids = calcCentroids(c);
        // Starts all null, so the first check fails whenever any centroid exists and at least one
        // pass runs.
        DataObject[] oldCentroids = new DataObject[centroids.length];
        
        int counter = 0;
        long begin = -1;
        long end = -1;
        while (!abbruch(centroids, oldCentroids)) {
            if (log.isLoggable(Level.INFO)) {
                // Whole seconds by integer division; the first line reports 0 because begin and
                // end are both -1.
                log.info(new StringBuilder().append("Iteration ").append(counter++).append(". Last took ").append((end - begin)/1000).append("s").toString());
                begin=System.currentTimeMillis();
            }
            
            // The previous assignment moves to cd and c gets fresh lists; this must happen before
            // reassignment, which reads cd and writes c.
            for (x = 0; x < numCluster; x++) {
                oldCentroids[x] = centroids[x];
                cd[x] = c[x];
                c[x] = new LinkedList();
            }
            // reassign every object to its nearest centroid
            for (x = 0; x < numCluster; x++) {
                // A null centroid means its cluster is empty, so skipping it drops no objects.
                if(centroids[x]==null)
                    continue;
                // iterate thru every data object in the certrain cluster thats why we need the lnk list
                for (Iterator iter = cd[x].iterator(); iter.hasNext();) {
                    
                    // get the data object
                    DataObject d = (DataObject) iter.next();
                    
                    // initial the min cluster
                    int minarg = x;
                    // Starting with the own centroid and replacing it only on a strictly smaller
                    // distance keeps tied objects in their current cluster.
                    double min = distM.distance(d, centroids[x]);
                    
                    // look for a closer centroid
                    for(int y = 0; y < centroids.length; y++) {
                       if(centroids[y]==null)
                          continue;
                       
                       double dist = distM.distance(d, centroids[y]);
                       if(dist < min) {
                          min = dist;
                          minarg = y;
                       }
                    }
                    
                    // we know to which cluster the dataobject belongs to now
                    c[minarg].add(d);
                }
            }
            
            // after calculating the objects set new centroids
            centroids = calcCentroids(c);
            end = System.currentTimeMillis();
        }
        
        clusters = new LinkedList();
        for (int n = 0; n < numCluster; n++) {
            clusters.add(c[n]);
        }
    }
    
    /**
     * Every inner list must be a LinkedList, or the cast below throws ClassCastException. The
     * lists are only read, never modified, because they move to cd before new lists are filled.
     */
    public void cluster(List<List<FeatureVector>> initClustering) {
      
       LinkedList[] c = new LinkedList[initClustering.size()];
       
       Iterator<List<FeatureVector>> initIter = initClustering.iterator();
       int cl = 0;
       while(initIter.hasNext()) {
          c[cl++] = (LinkedList<FeatureVector>) initIter.next();
       }
       
       numCluster = c.length;
       
       int x;
       LinkedList[] cd = new LinkedList[numCluster];
       DataObject[] centroids = calcCentroids(c);
       DataObject[] oldCentroids = new DataObject[centroids.length];
       
       int counter = 0;
       while (!abbruch(centroids, oldCentroids)) {
           // Unlike cluster(), this logs every iteration without checking the level.
           log.info(new StringBuilder().append("Iteration ").append(counter++).toString());
           
           for (x = 0; x < numCluster; x++) {
               oldCentroids[x] = centroids[x];
               cd[x] = c[x];
               c[x] = new LinkedList();
           }
           // reassign every object to its nearest centroid
           for (x = 0; x < numCluster; x++) {
              if(centroids[x]==null)
                  continue;
              // iterate thru every data object in the certrain cluster thats why we need the lnk list
               for (Iterator iter = cd[x].iterator(); iter.hasNext();) {
                   // get the data object
                   DataObject d = (DataObject) iter.next();
                   
                   // initial the min cluster
                   int minarg = x;
                   double min = distM.distance(d, centroids[x]);
                   
                   // look for a closer centroid
                   for(int y = 0; y < centroids.length; y++) {
                      if(centroids[y]==null)
                         continue;
                      double dist = distM.distance(d, centroids[y]);
                      if(dist < min) {
                         min = dist;
                         minarg = y;
                      }
                   }
                   
                   // we know to which cluster the dataobject belongs to now
                   c[minarg].add(d);
               }
           }
           
           // after calculating the objects set new centroids
           centroids = calcCentroids(c);
       }
       
       clusters = new LinkedList();
       for (int n = 0; n < numCluster; n++) {
           clusters.add(c[n]);
       }
   }
   
   /**
    * Null until one of the cluster methods has run.
    */
   public List<LinkedList<T>> getClusters() {
      return clusters;
   }

}
