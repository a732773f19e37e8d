/*
 * Computes an OPTICS-style cluster ordering of a Database and writes it to a text file, one line
 * per object as index, quoted key, class id, reachability and core distance. A scan walks every
 * key and calls expand for each key not yet in the shared processed map. expand writes that key
 * with undefined reachability, then keeps taking the closest entry from an UpdateQueue of seeds,
 * computing its core distance and neighbourhood and feeding unprocessed neighbours back in through
 * addSeed. One expand overload computes neighbourhoods itself through coreDistance; the other asks
 * the Database and reports progress. parseLine reads the written lines back.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.gui.ProgressBar;
import dm.util.PriorityQueue;
import dm.util.UpdateQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Time;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class OPTICs {

  /**
   * Maps each key already written to its core distance; scan clears it and expand fills it, and
   * addSeed uses it to skip keys whose line is written.
   */
  private HashMap processed = new HashMap();

  public static String DIRECTORY = "C:\\Forschung\\Data\\MR-Testbase\\newTestbase\\";

  private Database data;
  /**
   * Number of lines written during the progress-reporting scan, used for the progress display.
   */
  private int counter;
  public final static  int UNDEFINED = -1;

  /**
   * count numbers the output lines and is not reset by scan, so numbering continues across scans
   * on the same instance.
   */
  int all, count;
  public LinkedList borderList = new LinkedList();
  private LinkedList clusters;

  public OPTICs(Database d) {
    this.data = d;
    this.count = 0;
  }


  /**
   * Scans every object, so each call is linear in the database size. The neighbourhood includes
   * the query itself at distance 0. erg[0] receives the keys and erg[1] the matching distances, in
   * the order the first queue yields them.
   */
  private double coreDistance(String query, double eps, int minPoints, List[] erg) {
    DataObject q = data.getInstance(query);
    Iterator i = data.objectIterator();

    PriorityQueue pq = new PriorityQueue(data.getCount());
    while(i.hasNext()) {
      DataObject d = (DataObject) i.next();
      double dist = data.getDistanceMeasure().distance(q, d);
      if(dist<=eps)
        pq.add(dist, d.getPrimaryKey());
    }
    // Holds at most minPoints distances; by replacing the front entry only with a smaller
    // distance, it keeps the minPoints smallest with the largest of them at the front, which is
    // the core distance.
    PriorityQueue resultPq = new PriorityQueue(false, minPoints);
    while(!pq.isEmpty()) {
      double dist = pq.firstPriority();
      String k = (String) pq.removeFirst();
      erg[0].add(k);
      erg[1].add(new Double(dist));
      if(resultPq.size() < minPoints) {
        resultPq.add(dist, k);
      } else if(dist<resultPq.firstPriority()) {
        resultPq.removeFirst();
        resultPq.add(dist,k);
      }
    }
    // -1 marks a non-core object: fewer than minPoints objects lie within eps.
    double result = -1;
    if(resultPq.size() >= minPoints)
      result = resultPq.firstPriority();
    // A core distance of 0.5 gives weight 1/1.5 ≈ 0.667, so objects in denser regions weigh more.
    q.setWeight(1/(1+ result));
    return result;
  }


  /**
   * Drains both parallel lists from the front. Each unprocessed neighbour enters with reachability
   * max(distance, core); with core 0.3, a neighbour at 0.1 gets 0.3 and one at 0.5 keeps 0.5.
   */
  public void addSeed(List[] elements, UpdateQueue seeds, double core) {
    while(!elements[0].isEmpty()) {
      String key = (String) elements[0].remove(0);
      double d = ((Double)elements[1].remove(0)).doubleValue();
      if(!processed.containsKey(key))
        seeds.insert(Math.max(d, core), core, key);
    }
  }


    /**
     * Start points are written with reach -1, and every line gets class id UNDEFINED.
     */
    private String output(String key, double reach, double core){
        String erg;
        erg = out(count++, key, UNDEFINED , reach, core);
        return erg+"\n";
    }

    /**
     * Locale.US forces '.' as decimal separator, so out(3,"a",-1,0.5,0.25) gives
     * "3;'a';-1;0.50000000;0.25000000" on any platform locale.
     */
    public static String out(int i, String key, int classId, double reach, double core){
        String erg;
        erg =  String.format(Locale.US,"%d;'%s';%d;%.8f;%.8f",i, key, classId, reach, core);
        return erg;
    }


    public static OpticsLine parseLine(String line){
        String[] parts = line.split(";");
        int n = parts.length; // the key may hold ';' (multi-instance bags): it is all between the first and the last three
        // For "3;'a;b';-1;0.5;0.25", parts has 6 entries, parts 1 to 2 rejoin to "'a;b'", and the
        // outer quotes are stripped to give "a;b".
        String key = String.join(";", java.util.Arrays.copyOfRange(parts, 1, n - 3)).replaceAll("^'|'$", "");
        return new OpticsLine(parts[0], key, Integer.parseInt(parts[n - 3].replace("id:","")),
                                    Double.parseDouble(parts[n - 2]), Double.parseDouble(parts[n - 1]));
    }

    public static class OpticsLine{
        public final String lineNum;
        public final String key;
        public final int classId;
        public final double reachability;
        public final double core;

        public OpticsLine(String line, String key, int classId, double reac, double core){
            this.lineNum = line;
            this.classId=classId;
            this.key=key;
            this.reachability=reac;
            this.core=core;
        }
    }


  /**
   * Returns false when aktKey is not a core object; its line is still written and it stays
   * processed, but no seeds are expanded from it.
   */
  private boolean expand(String aktKey, double eps, int k, FileWriter out) throws IOException {
    UpdateQueue seeds = new UpdateQueue(data.getCount());
    List[] epsErg = new LinkedList[2];
    epsErg[0] = new LinkedList();
    epsErg[1] = new LinkedList();
    double coreDistance = coreDistance(aktKey, eps, k, epsErg);
    processed.put(aktKey, new Double(coreDistance));
    out.write(output(aktKey, -1, coreDistance));
    if(coreDistance == -1 )
      return false;
    addSeed(epsErg, seeds, coreDistance);
    while(!seeds.isEmpty()) {
      double dist = seeds.firstPriority();
      double core = seeds.firstCore();
      String o1 = (String) seeds.removeFirst();
      // The start key is in its own neighbourhood and so may come back out of the seeds; its line
      // is already written.
      if(aktKey.equals(o1)) continue;
      epsErg[0] = new LinkedList();
      epsErg[1] = new LinkedList();
      double newCore = coreDistance(o1, eps, k, epsErg);
      processed.put(o1, new Double(newCore));
      // The written reachability is the seed priority, itself already at least the core it was
      // inserted with.
      out.write(output(o1, Math.max(dist, core), newCore));
      if(newCore != -1) addSeed(epsErg, seeds, newCore);
    }
    return true;
  }

  public void scan(double eps, int k) {
    processed.clear();
    try {
      System.out.println("Started Optics for k = "+k+" and eps = "+eps);
      // The time of day contains ':', which is replaced so that "OPTICS12:30:05.out" becomes
      // "OPTICS12_30_05.out".
      String outFile ="OPTICS"+new Time(System.currentTimeMillis()).toString()+".out";
      outFile = outFile.replaceAll(":", "_");
      FileWriter file = new FileWriter(DIRECTORY + outFile);
      Iterator iter = data.keyIterator();
      int count = 0;
      while(iter.hasNext()) {
        String aktKey = (String) iter.next();
        if(!processed.containsKey(aktKey))
        expand(aktKey, eps, k, file);
      }
      file.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public void scan(double eps, int k, String outFileName) {
    processed.clear();
    try {
      System.out.println("Started Optics for k = "+k+" and eps = "+eps);
      FileWriter file = new FileWriter(DIRECTORY + outFileName);
      Iterator iter = data.keyIterator();
      int count = 0;
      while(iter.hasNext()) {
        String aktKey = (String) iter.next();
        if(!processed.containsKey(aktKey))
        expand(aktKey, eps, k, file);
      }
      file.close();
        System.out.println("File : "+ DIRECTORY + outFileName);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }



  /**
   * Appends ".OPTICs" to the given path and returns that path, also when writing failed. An
   * interrupt of the current thread stops the walk early and leaves a partial file.
   */
  public String scan(double eps, int k, String outFile, ProgressBar opb) {
    counter = 0;
    processed.clear();
    try {
      outFile = outFile + ".OPTICs";
      java.io.File f = new java.io.File(outFile);
      FileWriter file = new FileWriter(f);
      Iterator iter = data.keyIterator();
      if(opb != null)
        opb.setMaximum(data.getCount());

      while(iter.hasNext() && !Thread.currentThread().isInterrupted()) {
        String aktKey = (String) iter.next();
        if(!processed.containsKey(aktKey))
        expand(aktKey, eps, k, file, opb);
      }
      file.close();
        if (opb==null){
            java.lang.System.out.print("OPTICs: finished.                               \r");
        } else{
        opb.setMaximum(1);
            opb.actualize(1);
        }
        return outFile;
    } catch (IOException e) {
      e.printStackTrace();
    }
      return outFile;
  }



  /**
   * Same expansion as the other expand, but neighbourhoods and core distances come from the
   * Database, and each written line advances counter and the progress display.
   */
  private boolean expand(String aktKey, double eps, int k, FileWriter out, ProgressBar opb) throws IOException {
    UpdateQueue seeds = new UpdateQueue(data.getCount());
    List[] epsErg = new LinkedList[2];
    epsErg[0] = new LinkedList();
    epsErg[1] = new LinkedList();
    double coreDistance = data.CoreDistance(aktKey, eps, k, epsErg);
    processed.put(aktKey, new Double(coreDistance));
    out.write(output(aktKey, -1, coreDistance));
    counter ++;
    if(coreDistance == -1 )
      return false;
    addSeed(epsErg, seeds, coreDistance);
    while(!seeds.isEmpty() && !Thread.currentThread().isInterrupted()) {
      double dist = seeds.firstPriority();
      double core = seeds.firstCore();
      String o1 = (String) seeds.removeFirst();
      if(aktKey.equals(o1)) continue;
      epsErg[0] = new LinkedList();
      epsErg[1] = new LinkedList();
      double newCore = data.CoreDistance(o1, eps, k, epsErg);
      processed.put(o1, new Double(newCore));
      out.write(output(o1, Math.max(dist, core), newCore));
      if(newCore != -1) addSeed(epsErg, seeds, newCore);
      counter ++;
        if (opb==null){
            // Integer percentage: 50 lines out of 200 objects print 25%.
            java.lang.System.out.print("OPTICs: "+counter+"/"+data.getCount()+" = "+(counter*100/data.getCount())+"% done"+'\r');
        } else opb.actualize(counter);
    }
    return true;
  }
}
