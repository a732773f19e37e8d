/*
 * Builds matching sequential databases and SS-trees from one ARFF file and times
 * k-nearest-neighbour joins between an outer (query) set and an inner (data) set. The constructor
 * fills both structures. main then turns the outer set into query balls and runs several AKNNJoin
 * pruning modes against the inner SS-tree, each wrapped in a TestRun that records distance
 * calculations, page accesses, runtime and the result map. The other runners fill a TestRun the
 * same way for a brute-force scan, per-object SS-tree queries and the half-ball join. Each result
 * map is keyed by the query object's primary key and holds a PriorityQueue of neighbours.
 */
package dm.data.database.sstree.test;

import dm.data.DBLoader;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.sstree.SSTree;
import dm.data.database.sstree.halfball.HalfBallPruning;
import dm.data.database.sstree.knnJoin.AKNNJoin;
import dm.data.database.sstree.knnJoin.Converter;
import dm.data.database.sstree.knnJoin.DataBall;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TestClass {
	
	/**
	 * The two sequential databases hold the same vectors as innerSS and outerSS, so scans and
	 * counts see exactly the sets the trees index.
	 */
	public Database innerSetSeqDB;
	public Database outerSetSeqDB;
	public SSTree innerSS;
	public SSTree outerSS;
	/**
	 * Euclidean distance shared by both databases and by the code that builds result queues.
	 */
	DistanceMeasure dm_2;
	
	
	public static void main(String[] args) throws Exception {
		
		File f=new File("results_scal_innerset.dat");
		FileWriter fstream=new FileWriter(f,true);
		System.out.println(f.getAbsolutePath());
		BufferedWriter out= new BufferedWriter(fstream);
		out.write(">>>>>>>>>>>>>>>>>>TestRun: ");
		
		int outerSet=250000;
		int innerSet=300000;
		int m=20,M=50,mq=m,Mq=M;
		int[] ks={10};
		double[] kfs={5};
		int[] outerSetSize={250000};		
		String[] dsets={"forest10.arff"};
		int k=2;
		double kFactor=1.5;
		double maxRad=0.5;
		String additionalInfo="";
		
		int[] outerSetSizes=outerSetSize;
		// Each pair of outer-set size and dataset reloads the file and rebuilds both trees, so no
		// pair reuses another's structures.
		for(int iSize=0;iSize<outerSetSizes.length;iSize++){
			for(int l=0;l<dsets.length;l++){
				String dataset=dsets[l];
				
				TestClass tc;
				tc=new TestClass(dataset, outerSetSizes[iSize], innerSet, m, M, mq, Mq);
				out.write("\n--------------------------------------------------------------------\n");
				out.write("dataset; outerSetSize; innerSetSize; m/M\n");
				out.write(dataset+"\n"+
						tc.outerSetSeqDB.getCount()+"\n"+
						tc.innerSetSeqDB.getCount()+"\n"+
						m+"/"+M+"\n");
				out.write("methodName;distanceCalculations;pageAccessesOuterSet;pageAccessesInnerSet;duration\n");	
				
				
				for(int i=0;i<ks.length;i++){
					k=ks[i];
					
					out.write("k = "+k+"\n");
		
					System.out.println("outerSS: Nodes: "+tc.outerSS.totalNodes()+ " "+tc.outerSS.toString());			
					System.out.println("innerSS: Nodes: "+tc.innerSS.totalNodes()+ " "+tc.innerSS.toString());			
		
					// The value from avgDNRad raised by 5 percent, e.g. 0.40 becomes 0.42.
					maxRad=tc.innerSS.avgDNRad()*1.05;
					// Query balls are rebuilt once per k from the outer set and shared by every
					// pruning run that follows, so all methods answer the same queries.
					List<DataBall> queryBalls=Converter.makeDataBalls(tc.outerSetSeqDB,2.9270749289426525E20,true);
					System.out.println("Number of Query Balls: "+queryBalls.size());
					Converter.shrinkDataBalls(queryBalls);
//					BNN 
					TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>> bnnRun = new TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>>(queryBalls,tc.innerSS, k, dataset, "BNN", additionalInfo);
					// The BNN and BNN+Trig rows are only printed; only the trigonometric and
					// maxdist rows go to the file.
					testPruningMethod(bnnRun,5,kFactor);			
					System.out.println(bnnRun.toString());
					
		//			BNN+Trig
					TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>> bnnTrigRun = new TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>>(queryBalls,tc.innerSS, k, dataset, "BNN+Trig", additionalInfo);
					testPruningMethod(bnnTrigRun,6,kFactor);			
					System.out.println(bnnTrigRun.toString());
									
					for(int j=0;j<kfs.length;j++){
						kFactor=kfs[j];
						out.write("kFactor = "+kFactor+"\n");
						
						TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>> trigRun = new TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>>(queryBalls,tc.innerSS, k, dataset, "Trigonometric Pruning (s)", additionalInfo);
						testPruningMethod(trigRun,3,kFactor);			
						System.out.println(trigRun.toString());
						out.write(trigRun.toString()+"\n");
						
					}
					
	//				MAX_DIST
					TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>> maxDistRun = new TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>>(queryBalls,tc.innerSS, k, dataset, "Maxdist Pruning (s)", additionalInfo);
					// Runs with the kFactor left by the last pass of the loop above, here 5.
					testPruningMethod(maxDistRun,1,kFactor);
					System.out.println(maxDistRun.toString());
					out.write(maxDistRun.toString()+"\n");
					
	
				}
			}
		}
		out.close();
		fstream.close();
		
	}
	
	public TestClass(String dataset, int outerSetSize, int innerSetSize, int m, int M, int mq, int Mq) throws Exception {
		
		dm_2=new EuclidianDistance<FeatureVector>();
	//READ INPUT FILES
		System.out.println("Reading input data");
		Database dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File("../data/arff/trigpruning/"+dataset),"[no Class]","[artificial id]",false));
	
		innerSetSeqDB = new SequDB(dm_2);
		outerSetSeqDB = new SequDB(dm_2);
		
		innerSS = new SSTree(m, M);
		outerSS = new SSTree(mq, Mq);
		
		Iterator<FeatureVector> iter= dbAll.objectIterator();
		FeatureVector fv;
		for(int i=0;iter.hasNext() && i<outerSetSize;i++){
			fv=iter.next();
			outerSS.insert(fv);
			outerSetSeqDB.insert(fv);
		}
		//				skip ahead so that the inner set is taken from the end of the database
		for(int i=0;iter.hasNext() && i<dbAll.getCount()-outerSetSize-innerSetSize;i++){
			fv=iter.next();
		}
		// With 1000 objects, outer 250 and inner 300, the loop above skips 450, so the inner set
		// is objects 701 to 1000; when outer plus inner exceed the count nothing is skipped, and
		// the inner set is whatever follows the outer set, possibly fewer than innerSetSize.
		for(int i=0;iter.hasNext() && i<innerSetSize;i++){
			fv=iter.next();
			innerSS.insert(fv);
			innerSetSeqDB.insert(fv);
		}
	
		System.out.println("done with init");	
	
	}
	
	/**
	 * Loads the same kind of split without trees: noSS must be true, the inner set starts right
	 * after the outer set with no skip, and innerSS and outerSS stay null.
	 */
	public TestClass(String dataset, int outerSetSize, int innerSetSize, int m, int M, int mq, int Mq,boolean noSS) throws Exception {
		if(!noSS)
			throw new IllegalArgumentException("this constructor does not WANT an ss tree");
		
		dm_2=new EuclidianDistance<FeatureVector>();
		//READ INPUT FILES
			System.out.println("Reading input data");
			Database dbAll = DBLoader.uniteDBs(DBLoader.loadDataFromFile(new File("../data/arff/trigpruning/"+dataset),"[no Class]","[artificial id]",false));
		
			innerSetSeqDB = new SequDB(dm_2);
			outerSetSeqDB = new SequDB(dm_2);
			
			Iterator<FeatureVector> iter= dbAll.objectIterator();
			FeatureVector fv;
			for(int i=0;iter.hasNext() && i<outerSetSize;i++){
				fv=iter.next();
				outerSetSeqDB.insert(fv);
			}
			for(int i=0;iter.hasNext() && i<innerSetSize;i++){
				fv=iter.next();
				innerSetSeqDB.insert(fv);
			}
		
			System.out.println("done with init");	
		
		}
	
	
			
	/**
	 * Only aknnJoin is timed, and building the join happens outside the measurement. Outer page
	 * accesses are set to the number of query balls, so each ball counts as one access.
	 */
	private static void testPruningMethod(TestRun<List<DataBall>, SSTree, TreeMap<String, PriorityQueue>> tr,int pruningMethod,double factor){
		TreeMap<String, PriorityQueue> result;
		AKNNJoin join;
		join=new AKNNJoin(tr.getOuterSet(), tr.getInnerSet(), tr.getK(), factor);
		tr.startMeasurement();			
		result=join.aknnJoin(pruningMethod);				
		tr.endMeasurement();
			
		tr.setDistanceCalculations(join.distanceCalculations);
		tr.setPageAccessesInnerSet(join.paInner);
		tr.setPageAccessesOuterSet(tr.getOuterSet().size());
		tr.setResult(result);
	}
				
	/**
	 * Brute-force reference that compares every outer object with every inner object, so 5000 by
	 * 5000 records 25,000,000 distance calculations through incDistanceCalculations. A repeated
	 * primary key replaces the earlier entry in the TreeMap.
	 */
	public void sequentialScan(TestRun<Database, Database,TreeMap<String, PriorityQueue>> tr){
		TreeMap<String, PriorityQueue> seq_result = new TreeMap<String,PriorityQueue>();
		tr.startMeasurement();
		Iterator<FeatureVector> outer = tr.getOuterSet().objectIterator();
		while(outer.hasNext()){
			FeatureVector o = outer.next();
			PriorityQueue pq = new PriorityQueue(false,tr.getK());
			Iterator<FeatureVector> inner = tr.getInnerSet().objectIterator();
			while(inner.hasNext()){
				FeatureVector i = inner.next();
				pq.addSecure(dm_2.distance(o, i), i, tr.getK());
				tr.incDistanceCalculations();
				
			}
			seq_result.put(o.getPrimaryKey(), pq);
		}
		tr.setResult(seq_result);
		tr.endMeasurement();
	}
	
	/**
	 * runs a separate kNN query on the inner SS-tree for every object of the outer set
	 * 
	 * @param tr
	 */
	public void singleSStreeQueries(TestRun<Database,SSTree,TreeMap<String, PriorityQueue>> tr){
		// Queries go to this object's innerSS field. Its distance and page counters are read after
		// each query and summed, while the distances recomputed to fill each queue are not added
		// to distcalc.
		TreeMap<String, PriorityQueue> ss_result = new TreeMap<String,PriorityQueue>();
//		query der Queries auf dem SSTree
		Iterator<FeatureVector> iter= tr.getOuterSet().objectIterator();
		tr.startMeasurement();
		int distcalc=0;
		int paInner=0;
		while(iter.hasNext()){
			FeatureVector o = iter.next();
			List<FeatureVector> res = innerSS.kNNQuery(o,tr.getK());
			distcalc+=innerSS.distanceCalculations;
			paInner+=innerSS.pageAccesses;
			PriorityQueue pq =  new PriorityQueue(false,tr.getK());
//			build result-priority queue
			for(FeatureVector fv: res){
				pq.add(dm_2.distance(fv, o), fv);
			}
			ss_result.put(o.getPrimaryKey(), pq);
		}
		tr.endMeasurement();
		tr.setDistanceCalculations(distcalc);
		tr.setPageAccessesInnerSet(paInner);
		// Each outer object counts as one outer page access.
		tr.setPageAccessesOuterSet(tr.getOuterSet().getCount());
		tr.setResult(ss_result);
	}
	/**
	 * runs the half ball pruning join (MBA) between the outer and the inner SS-tree
	 * and stores its statistics and result in the test run
	 */
	public void nxnlike(TestRun<SSTree,SSTree,TreeMap<String, PriorityQueue>> tr, int pruning){
		// Only mba() is timed, because HalfBallPruning is constructed before startMeasurement.
		HalfBallPruning hbp = new HalfBallPruning(tr.getOuterSet(),tr.getInnerSet(),tr.getK(),pruning);
		tr.startMeasurement();
		TreeMap<String, PriorityQueue> hbp_result = hbp.mba();
		tr.endMeasurement();
		tr.setDistanceCalculations(hbp.distanceCalculations);
		tr.setPageAccessesInnerSet(hbp.paInner);
		tr.setPageAccessesOuterSet(hbp.paOuter);
		tr.setResult(hbp_result);
	}
	
	
	/**
	 * Treats save as the reference and, for each of its keys, takes neighbours from both queues
	 * rank by rank, reporting a rank whose distances differ. A different key at the same distance
	 * is not reported, and a key absent from unsave is reported and skipped.
	 */
	private static void compareResults(TreeMap<String, PriorityQueue> save,TreeMap<String, PriorityQueue> unsave){
//		ergebnisse vergleichen
		Set<Map.Entry<String, PriorityQueue>> set = save.entrySet();
		Iterator<Map.Entry<String,PriorityQueue>> iter = set.iterator();
		while(iter.hasNext()){
			Map.Entry<String,PriorityQueue> entry = iter.next();
			
			String queryKey = entry.getKey();
			PriorityQueue savepq = entry.getValue().copy();
			if(!unsave.containsKey(queryKey)){
				System.out.println("Missing key: "+queryKey);
				continue;
				
			}
			PriorityQueue unsavepq = unsave.get(queryKey).copy();
			double realDist=0, wrongDist=0;
			String resultKey="",unsaveResultKey="";
			
			while(!savepq.isEmpty()){
				realDist = savepq.firstPriority();
				resultKey = ((FeatureVector) savepq.removeFirst()).getPrimaryKey();
				wrongDist =unsavepq.firstPriority();
				unsaveResultKey = ((FeatureVector) unsavepq.removeFirst()).getPrimaryKey();
				if(wrongDist!=realDist)
					System.out.println("---------------->Query: "+queryKey+" result: "+resultKey+"("+realDist+") wrong result: "+unsaveResultKey+"("+wrongDist+")");
			}
			
		}
		System.out.println("stimmt \u00fcberein");
		
	}
	
}
