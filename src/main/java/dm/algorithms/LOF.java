/*
 * Computes a local outlier factor for each object in a Database and prints selected results in the
 * order the priority queue returns them. The constructor fills two tables: nnTable holds each
 * object's k-nearest-neighbour keys, and coreDists holds the distance to the farthest of those
 * neighbours. getRanking relies on both tables. It turns them into a local reachability density
 * per object, then divides each neighbour's density by the object's own and averages the ratios
 * into that object's factor.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.util.PriorityQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Local outlier factor; prints the ranked outliers of a database.
 */
public class LOF {
   
   Database data;
   TreeMap nnTable;
   /**
    * Maps each primary key to the largest distance among its kNN query results, or 0 when the list
    * is empty.
    */
   TreeMap coreDists;
   int k;
   
   public LOF(Database db, int k) {
      generateNNTable(db, k);
      this.k = k;
   }
   
   private void generateNNTable(Database db, int k) {
      data = db;
      Iterator iter = db.objectIterator();
      coreDists = new TreeMap();
      nnTable = new TreeMap();
      
      while(iter.hasNext()) {
         DataObject obj = (DataObject) iter.next();
         // Only neighbour keys are kept, so instances are fetched again by key whenever a distance
         // is needed.
         List result = db.savekNNQuery(obj.getPrimaryKey(), k);
         Iterator rIter = result.iterator();
         
         double maxDist = 0d;
         while(rIter.hasNext()) {
            String nKey = (String)rIter.next();
            double distance = db.getDistanceMeasure().distance(obj, db.getInstance(nKey));
            maxDist = Math.max(distance, maxDist);
         }
         
         nnTable.put(obj.getPrimaryKey() , result);
         coreDists.put(obj.getPrimaryKey(), new Double(maxDist));
      }
      
   }
   
   public void getRanking() {
      
      PriorityQueue pq = new PriorityQueue(false, nnTable.size());
      Iterator iter = nnTable.entrySet().iterator();
      HashMap lrds = new HashMap();
      
      // generate local reachability distances
      while(iter.hasNext()) {
         Map.Entry me = (Map.Entry) iter.next();
         String objKey = (String) me.getKey();
         
         List neighbors = (List) me.getValue();
         Iterator nIter = neighbors.iterator();
         double sum = 0d;
         double num = 0d;
         
         while (nIter.hasNext()) {
            String nKey = (String) nIter.next();
            double coreDist = ((Double)coreDists.get(nKey)).doubleValue();
            double distance = data.getDistanceMeasure().distance(data.getInstance(objKey), data.getInstance(nKey));
            // The reachability distance is the larger of the neighbour's core distance and the
            // actual distance; for example, core 2.0 and distance 0.5 give 2.0.
            sum += Math.max(coreDist, distance);
            num++;
         }
         // sum is reused to hold the density, which is the neighbour count over the summed
         // reachability; for example, 3 neighbours summing to 6.0 give 0.5.
         sum = num / sum;
         
         lrds.put(objKey, new Double(sum));
      }
      
      // This second pass runs after all densities exist, because each neighbour key needs its own
      // entry in lrds.
      iter = lrds.entrySet().iterator();
      // generate LOFs
      while(iter.hasNext()) {
         Map.Entry me = (Map.Entry) iter.next();
         String key = (String)me.getKey();
         double lrd = ((Double)me.getValue()).doubleValue();
         
         // get the neighbors
         List neighbors = (List) nnTable.get(key);
         Iterator nIter = neighbors.iterator();
         
         double sum = 0d;
         double num = 0d;
         while (nIter.hasNext()) {
            String nKey = (String) nIter.next();
            double nLrd = ((Double)lrds.get(nKey)).doubleValue();
            // For example, an own lrd of 0.5 with neighbour lrds of 1.0 and 0.5 gives ratios 2 and
            // 1, which average to a factor of 1.5.
            sum += nLrd / lrd;
            num++;
         }
         
         double lof = sum / num;
         pq.add(lof, key);
      }
      
      System.out.println("--------------------------------------------");
      System.out.println("Result: LOF");
      int count = 0;
      while (! pq.isEmpty()) {
         double factor = pq.firstPriority();
         String key = (String) pq.removeFirst();
         // count advances for every removed entry, so it shows the position in the full queue
         // order, but only keys starting with "id:outlier" in any case are printed.
         if (key.toLowerCase().startsWith("id:outlier")) {
            System.out.println(count + " Factor:"+ factor+" " +key);
         }
         count++;
      }
      System.out.println("--------------------------------------------");
   }
}
