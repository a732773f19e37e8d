/*
 * Measures retrieval quality by running each object of a class that is not ignored as a query. Its
 * ranking or nearest-neighbour list becomes a per-query result over the recall bins. Query results
 * are combined per class, and class results into one result named "Database". Four routes exist: a
 * linear scan over per-class databases (QueryTask with getRanking), a kNN query on one Database or
 * XForest (KnnTask), and an inverted file (InvertedTask). Each route submits tasks to a fixed
 * thread pool, shuts it down and waits before combining. Tasks read the shared fields k,
 * recallBins and ignoreClasses, so set these before a run starts.
 */
package ir.beldelix.statistics;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MRObjects.MRDataObject;
import dm.data.database.Database;
import dm.data.database.xforest.XForest;

import ir.beldelix.DataConverter;
import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;
import ir.ixbelix.Dictionary;
import ir.ixbelix.Document;
import ir.ixbelix.InvertedFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Statistics {

	private Logger log = Logger.getLogger(Statistics.class.getName());
	
  /**
   * Pool size defaults to one thread per available processor and is read only when a pool is
   * created.
   */
  private int nThreads = Runtime.getRuntime().availableProcessors();
  /**
   * Neighbour count for KnnTask only; the other routes rank every object of the searched
   * databases.
   */
  private int k = 100;
  
  /**
   * Class numbers to skip; by default class 4 is skipped. The array routes compare these against
   * the array index, and the kNN routes compare them against getClassNr.
   */
  private int[] ignoreClasses = new int[]{4};
  /**
   * Ten equal steps from 0.1 to 1.0, handed to every StatisticalQueryResult; getStatisticsXF
   * replaces them on this instance.
   */
  private double[] recallBins = new double[]{.1,.2,.3,.4,.5,.6,.7,.8,.9,1};
  
  /**
   * The same class databases serve as both the searched collection and the query sets.
   */
  public StatisticalQueryResult getStatistics(Database[] classDB) throws IOException, InterruptedException, ExecutionException{
    return getStatistics(classDB, classDB);
  }
  
  /**
   * The single query database becomes index 0, so it is skipped only when 0 is in ignoreClasses.
   */
  public StatisticalQueryResult getStatistics(Database[] database, Database queryDb) 
	throws IOException, InterruptedException, ExecutionException{
    return getStatistics(database, new Database[]{queryDb});
  }
  
  /**
   * Each index of queryDbs counts as a class number, and each class that is not ignored and not
   * empty gets one QueryTask. That task scans all of database for every one of its objects.
   */
  public StatisticalQueryResult getStatistics(Database[] database, Database[] queryDbs) 
  throws IOException, InterruptedException, ExecutionException{
		ExecutorService pool = Executors.newFixedThreadPool(nThreads);
		// Synchronized because QueryTasks add their class results from pool threads.
		List<StatisticalQueryResult> classResults = Collections.synchronizedList(new ArrayList<StatisticalQueryResult>());
		int classNr;
		for (classNr = 0; classNr < queryDbs.length; classNr++) {
			if (!ignoreClass(classNr) && queryDbs[classNr].getCount()>0) {
				log.fine("creating querythread "+(classNr+1)+"/"+queryDbs.length);
				pool.submit(new QueryTask(database, queryDbs[classNr], classResults));
			} 
		}
		// shutdown refuses new tasks but lets submitted ones finish, and awaitTermination then
		// blocks, so classResults is filled before it is combined.
		pool.shutdown();
		log.fine("waiting for all tasks to finish ...");
		pool.awaitTermination(100, TimeUnit.DAYS);
		return new StatisticalQueryResult("Database", recallBins).calcSubQueryResult(classResults);

  }
  
  /**
   * Classes are formed from getClassNr rather than from separate databases, and one KnnTask is
   * submitted per object that is not ignored.
   */
  public<T extends DataObject> StatisticalQueryResult getStatistics(Database<T> db) throws InterruptedException{
    ExecutorService pool = Executors.newFixedThreadPool(nThreads);
    
    Map<Integer, List<StatisticalQueryResult>> map = new ConcurrentHashMap<Integer, List<StatisticalQueryResult>>();
    
    Iterator<T> it = db.objectIterator();
    while(it.hasNext()){
      T next = it.next();
      if (ignoreClass(next.getClassNr()))continue;
      // The class list is created in this thread before the task is submitted, so KnnTask's
      // map.get for its class finds a list.
      if (!map.containsKey(next.getClassNr())){
        map.put(next.getClassNr(), Collections.synchronizedList(new ArrayList<StatisticalQueryResult>()));
      }
      pool.submit(new KnnTask(next, k, db, map));
    }
    pool.shutdown();
    log.fine("waiting for all tasks to finish ...");
		pool.awaitTermination(100, TimeUnit.DAYS);
		
		// Query results are first combined per class, then the class results are combined into the
		// database result.
		ArrayList<StatisticalQueryResult> classResults = new ArrayList<StatisticalQueryResult>();
		for (Map.Entry<Integer, List<StatisticalQueryResult>> entry : map.entrySet()) {
			
			StatisticalQueryResult sqr = new StatisticalQueryResult("class "+entry.getKey(), recallBins);
			classResults.add(sqr.calcSubQueryResult(entry.getValue()));
		}
		StatisticalQueryResult t = new StatisticalQueryResult("Database", recallBins).calcSubQueryResult(classResults);
    return t;
  }

	/**
	 * Works like the kNN route over the XForest's multi-instance objects, but it first rebuilds
	 * recallBins for this instance.
	 */
	public StatisticalQueryResult getStatisticsXF(XForest xf) throws InterruptedException {
		log.fine("creating pool with size "+nThreads);
    ExecutorService pool = Executors.newFixedThreadPool(nThreads);
    
    Map<Integer, List<StatisticalQueryResult>> map = new ConcurrentHashMap<Integer, List<StatisticalQueryResult>>();
    
    // Bin count comes from getMemberCount(0); for example, 4 gives bins 0.25, 0.5, 0.75 and 1.0,
    // and 0 gives an empty array.
    recallBins = new double[xf.getMemberCount(0)];
    for (int i = 0; i < recallBins.length; i++) recallBins[i] = (double)(i+1)/(double)recallBins.length;
    
    Iterator<MultiInstanceObject<MRDataObject>> it = xf.getKeyMapMI().values().iterator();
    while(it.hasNext()){
    	MultiInstanceObject<MRDataObject> next = it.next();
    	// Prints every object, ignored ones included, because it runs before the ignore check.
    	System.out.println("object: "+next.getPrimaryKey()+" #instances="+next.instances().size() );
      if (ignoreClass(next.getClassNr()))continue;
      if (!map.containsKey(next.getClassNr())){
        map.put(next.getClassNr(), Collections.synchronizedList(new ArrayList<StatisticalQueryResult>()));
      }
      pool.submit(new KnnTask(next, k, xf, map));
    }
    pool.shutdown();
    log.fine("waiting for all tasks to finish ...");
		pool.awaitTermination(100, TimeUnit.DAYS);
		
		ArrayList<StatisticalQueryResult> classResults = new ArrayList<StatisticalQueryResult>();
		for (Map.Entry<Integer, List<StatisticalQueryResult>> entry : map.entrySet()) {
			
			StatisticalQueryResult sqr = new StatisticalQueryResult("class "+entry.getKey(), recallBins);
			classResults.add(sqr.calcSubQueryResult(entry.getValue()));
		}
		System.out.println(classResults.size() + " class arrays");
		StatisticalQueryResult t = new StatisticalQueryResult("Database", recallBins).calcSubQueryResult(classResults);
		return t;
	}
  
  /**
   * Processes classes one after another, each with its own pool, and combines a class as soon as
   * its pool ends. Classes with fewer than two objects are skipped.
   */
  public StatisticalQueryResult getStatistics(Dictionary dict, InvertedFile invertedFile, Database[] queryDB) throws InterruptedException {
		int objectCounter = 0;
    ArrayList<StatisticalQueryResult> classResults = new ArrayList<StatisticalQueryResult>();
    for (int classNr = 0; classNr < queryDB.length; classNr++) {
    	log.fine("processing class " + classNr + "/" + queryDB.length);
      if(!ignoreClass(classNr) && queryDB[classNr].getCount()>1){
      	ExecutorService es = Executors.newFixedThreadPool(nThreads);
        List<StatisticalQueryResult> queryResults = Collections.synchronizedList(new ArrayList<StatisticalQueryResult>());
        Iterator ojectsIter = queryDB[classNr].objectIterator();
      	while (ojectsIter.hasNext()) {
					MultiInstanceObject queryObject = (MultiInstanceObject) ojectsIter.next();
					// objectCounter runs across all classes and serves only as the task id in the
					// log.
					es.submit(new InvertedTask(classNr, dict, queryObject, invertedFile, queryResults, objectCounter++));
				}
        es.shutdown();
        // Blocks up to 10 days, so queryResults holds this class's finished tasks before it is
        // combined.
        es.awaitTermination(10, TimeUnit.DAYS);
        log.fine("Finished - adding results.");
        classResults.add(new StatisticalQueryResult("class "+classNr, recallBins).calcSubQueryResult(queryResults));
      }
    }
    return new StatisticalQueryResult("Database", recallBins).calcSubQueryResult(classResults);
  }
  
	/**
	 * Runs one query: it turns the multi-instance object into a Document through the dictionary,
	 * ranks documents from the inverted file, and converts the ranking to ranks for the query's
	 * key and class.
	 */
	class InvertedTask implements Runnable {

		final int id;
		final int classNr;
		final Dictionary dict;
		final MultiInstanceObject queryObject;
		final InvertedFile invertedFile;
		final List<StatisticalQueryResult> queryResults;

		public InvertedTask(int classNr, Dictionary dict, MultiInstanceObject queryObject, InvertedFile invertedFile,
				List<StatisticalQueryResult> queryResults, int id) {
			this.classNr = classNr;
			this.dict = dict;
			this.queryObject = queryObject;
			this.invertedFile = invertedFile;
			this.queryResults = queryResults;
			this.id = id;
		}

		@Override
		public void run() {
			long a = System.currentTimeMillis();
			Document queryDoc = new Document(queryObject, dict, classNr);
			UpdatablePriorityQueue<InvertedFile.RankingDocument> ranking = invertedFile.getBestMatchingDocuments(queryDoc);
			StatisticalQueryResult sqr = 
					new StatisticalQueryResult(queryObject.getPrimaryKey(), recallBins)
						.calcHitArray(DataConverter.getRanks(ranking, queryObject.getPrimaryKey(), classNr));
			queryResults.add(sqr);
			long b = System.currentTimeMillis();
			// Integer division truncates to whole seconds; for example, 1999 ms is logged as 1s.
			log.fine("finished " + id + " in " + ((b-a)/1000) + "s");
		}
		
	}
  
  /**
   * Compares the query with every object of every database, using that database's own distance
   * measure. Each candidate is tagged with its database index c as its class, and insertIfBetter
   * decides which candidates the queue keeps.
   */
  private UpdatablePriorityQueue<RankingObject> getRanking(Database[] database, DataObject queryObject) {
    UpdatablePriorityQueue<RankingObject> ranking = new UpdatablePriorityQueue<RankingObject>(true);
    for (int c = 0; c < database.length; c++) {
      Iterator objectIter = database[c].objectIterator();
      while(objectIter.hasNext()){
        DataObject d = (DataObject) objectIter.next();
        double dist = database[c].getDistanceMeasure().distance(queryObject, d);
        RankingObject ro = new RankingObject(d.getPrimaryKey(), dist, c);
        ranking.insertIfBetter(ro);
      }
    }
    return ranking;
  }
  
  /**
   * Linear search through ignoreClasses; an empty array ignores nothing.
   */
  private boolean ignoreClass(int classNr) {
    for (int c : ignoreClasses ) if (c==classNr) return true;
    return false;
  }
  
  /**
   * Runs one kNN query and files its per-query result under the query object's class.
   */
  class KnnTask<T extends DataObject> implements Runnable{
    
    private final T next;
    private final int k;
    private final Database<T> db;
    private final Map<Integer, List<StatisticalQueryResult>> hitArraysPerClass;
    
    public KnnTask(T next, int k, Database<T> db, Map<Integer, List<StatisticalQueryResult>> map){
      this.next = next;
      this.k = k;
      this.db = db;
      hitArraysPerClass = map;
    }

    @Override
    public void run() {
      List<T> neighbours = db.kNNQuery(next, k);
      StatisticalQueryResult sqr = new StatisticalQueryResult(next.getPrimaryKey(), recallBins);
      int[] hitArray = DataConverter.getRanks(neighbours, next.getPrimaryKey(), next.getClassNr());
      sqr.calcHitArray(hitArray);
      
      // The list was created before submission and is synchronized, so concurrent tasks of one
      // class can add to it.
      hitArraysPerClass.get(next.getClassNr()).add(sqr);
    }
    
  }
  
  /**
   * Handles a whole query class in one thread and adds one class result to the shared list.
   */
  class QueryTask<T extends DataObject> implements Runnable{
    private final Database<T>[] database;
    private final Database<T> queryDB;
    private final List<StatisticalQueryResult> classResults;
    QueryTask(Database<T>[] database, Database<T> queryDB, List<StatisticalQueryResult> classResults){
      this.database = database;
      this.queryDB = queryDB;
      this.classResults = classResults;
    }
    
    public void run(){
      int counter = 0;
      // A plain list is enough because only this thread touches it.
      ArrayList<StatisticalQueryResult> queryResults = new ArrayList<StatisticalQueryResult>();
      Iterator<T> ojectsIter = queryDB.objectIterator();
      String className = "";
      while (ojectsIter.hasNext()) {
        T queryObject = ojectsIter.next();
        String query = queryObject.getPrimaryKey();
        // The label comes from the first object's class number, not from the array index; it stays
        // "" only for an empty queryDB, and getStatistics never submits one.
        if (className.isEmpty()) className = Integer.toString(queryObject.getClassNr());
        log.fine("Processing Object: " + ++counter + "/" + queryDB.getCount()+ " in class "+className );
        UpdatablePriorityQueue<RankingObject> ranking = getRanking(database, queryObject);
        int[] ranks = DataConverter.getRanks(ranking, query, queryObject.getClassNr());
        
        StatisticalQueryResult sqr = new StatisticalQueryResult(query, recallBins).calcHitArray(ranks);
        queryResults.add(sqr);
      }
      StatisticalQueryResult sqr = new StatisticalQueryResult("class "+className, recallBins).calcSubQueryResult(queryResults);
      // classResults is the synchronized list shared by all QueryTasks.
      classResults.add(sqr);
    }
  }
  
  /**
   * @return the k
   */
  public int getK() {
    return k;
  }

  /**
   * @param k the k to set
   */
  public void setK(int k) {
    this.k = k;
  }

  /**
   * @return the ignoreClasses
   */
  public int[] getIgnoreClasses() {
    return ignoreClasses;
  }

  /**
   * @param ignoreClasses the ignoreClasses to set
   */
  public void setIgnoreClasses(int[] ignoreClasses) {
    this.ignoreClasses = ignoreClasses;
  }
  
  /**
   * Affects only pools created by later calls.
   */
  public void setNThreads(int threads){
    this.nThreads = threads;
  }
  
  /**
   * A later getStatisticsXF call overwrites these bins.
   */
  public void setRecallBins(double[] recallBins){
    this.recallBins = recallBins;
  }
}
