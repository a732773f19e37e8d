/*
 * Builds a tree of k-means clusters over a database, splitting each cluster again into up to k
 * children for a fixed number of levels; the bottom nodes keep the data objects, and every node
 * keeps its centroid and a radius. After building, each bottom-level leaf is linked to other
 * leaves, either its nearest N or all within a distance, forming a graph over the leaves. Exact
 * k-nearest-neighbour queries search the tree best-first with radius pruning, while the hnn
 * methods descend to the nearest leaf and then walk the leaf links. The queryResult grid gathers
 * per-step counts from hnnCompare for outputStat, and the whole tree can be saved and loaded by
 * Java serialization.
 */
package ir.Seldenex.hc;

import dm.algorithms.KMeansVrianceMinim;
import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.dot;
import dm.util.PriorityQueue;

import ir.lorronia.SiftFeatureVector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HierarchicalClusterTree<T extends FeatureVector> implements Serializable {
	 
	private static final long serialVersionUID = 1L;
	public HCObject root;
	private int order;
	/**
	 * Depth of the leaves; getLeaves() reads it to find the bottom level.
	 */
	private int height;
	
	/**
	 * Rows are steps of hnnCompare and columns the rank of a visited cluster at that step, so
	 * hnnCompare stays in bounds only with searchDepth at most 3 and at most 50 accepted links per
	 * step.
	 */
	public double[][] queryResult= new double[3][50]; 
	
	public HierarchicalClusterTree(Database db, int k, int height, int connectionsPerLeave){
		root = new HCObject(null,null);
		createTree(root,db,k,height);
		connectLeaves(connectionsPerLeave);
		order=k;
		this.height=height;
	}
	public HierarchicalClusterTree(Database db, int k, int height, double maxConnectionDist){
		root = new HCObject(null,null);
		createTree(root,db,k,height);
		connectLeaves(maxConnectionDist);
		order=k;
		this.height=height;
	}
	
	
	@SuppressWarnings("unchecked")
	private void createTree(HCObject node,Database db, int k, int height){
		if (height==0){
			Iterator iter = db.objectIterator();
			while (iter.hasNext()){
				node.addData((T) iter.next());
			}
			return;
		}
		System.out.println("Level "+height);
		KMeansVrianceMinim kmeans = new KMeansVrianceMinim(db,k,new EuclidianDistance());
		kmeans.cluster();
		List<LinkedList<DataObject>> clusters =kmeans.getClusters();
		DataObject[] centroids = kmeans.getCentroids();
		for (int i=0 ; i<centroids.length ; i++){
			 if (centroids[i]!=null){
				 HCObject child = new HCObject(((FeatureVector)centroids[i]).values,node);
				 node.addChild(child);
				 
				 double maxDist=0;
				 // The members are copied into a fresh SequDB so the next level clusters only this
				 // cluster's objects. The radius is the largest member-to-centroid distance, or 0
				 // for an empty cluster.
				 SequDB<FeatureVector> sequdb = new SequDB(new EuclidianDistance());
				 for (DataObject fv : clusters.get(i)){
					 sequdb.insert((FeatureVector) fv);
					 maxDist=Math.max(maxDist,new EuclidianDistance().distance(fv,child.getClusterCenter()));
				 }
				 child.setRadius(maxDist);
				 createTree(child,sequdb, k, height-1);
			 }
		}
	}
	
	/**
	 * For each leaf this ranks every leaf by centroid distance, so the cost grows with the square
	 * of the leaf count. The ranking includes the leaf itself at distance 0, which is therefore
	 * the first link taken.
	 */
	private void connectLeaves(int number){
		System.out.println("Adding Connections");
		ArrayList<HCObject> leaveCluster = getLeaves(root);
		int count=0;
		for (HCObject leave : leaveCluster){
			System.out.println(count++);
			PriorityQueue pq = getNearestNodes(leave,leaveCluster);
			int i=0;
			int added=0;
			while (i<number && !pq.isEmpty()){
				HCObject o = (HCObject) pq.removeFirst();
				leave.addConnection(o);
				added++;
				i++;
			}
			System.out.println("Added "+added);
		}
	}
	/**
	 * Links are added in order of distance until the first candidate at or beyond maxDist. The
	 * loop relies on removeFirst returning null once the queue is empty.
	 */
	private void connectLeaves(double maxDist) {
		System.out.println("Adding Connections");
		ArrayList<HCObject> leaveCluster = getLeaves(root);
		int count=0;
		for (HCObject leave : leaveCluster){
			System.out.println(count++);
			PriorityQueue pq = getNearestNodes(leave,leaveCluster);
			int added=0;
			HCObject o = (HCObject) pq.removeFirst();
			while (o!=null && new EuclidianDistance().distance(o.getClusterCenter(),leave.getClusterCenter())<maxDist){
				leave.addConnection(o);
				added++;
				o = (HCObject) pq.removeFirst();
			}
			System.out.println("Added "+added);
		}
	}
	
	/**
	 * Every leaf, the given one included, is queued with its centroid distance as key.
	 */
	private PriorityQueue getNearestNodes(HCObject node,ArrayList<HCObject> leaveCluster){
		PriorityQueue result = new PriorityQueue(true,200000);
		for (HCObject leave : leaveCluster){
			result.add(new EuclidianDistance().distance(node.getClusterCenter(),leave.getClusterCenter()),leave);
		}
		return result;
	}
	
	/**
	 * Collects leaves depth-first, whatever their depth.
	 */
	private ArrayList<HCObject> getLeaves(HCObject teilroot){
		ArrayList<HCObject> result = new ArrayList<HCObject>();
		if (!teilroot.isLeave()){
			ArrayList<HCObject> t =teilroot.getChildren();
			for (HCObject child : t){
				result.addAll(getLeaves(child));
			}
			return result;
		}
		else {
			result.add(teilroot);
			return result;
		}
	}
	
	
	
	@SuppressWarnings("unchecked")
	public ArrayList<FeatureVector> hnn(FeatureVector query,int searchDepth){
		ArrayList<FeatureVector> result=new ArrayList<FeatureVector> ();
		HCObject node = root;
		
		// Used only as a set of visited leaves; the values are ignored.
		HashMap<HCObject,String> done = new HashMap<HCObject,String> ();
		
		while (node.getChildren().size()!=0){
			node=node.getNearestChild(query);
		}
		result.addAll(node.getData());
		while(searchDepth>0){
			double[] direction = new double[query.values.length];
			for (int i=0 ; i<direction.length; i++){
				direction[i]= query.values[i] - node.getClusterCenter().values[i];
			}
			done.put(node, "");
			double minAngle=Math.PI;
			HCObject clusterWithBestDirection=null;
			for (HCObject.ClusterConnection cc : (ArrayList<HCObject.ClusterConnection>)node.getConnections()){
				double angle = getAngle(direction,cc.directionVect);
				if (angle<=Math.PI/2 && !done.containsKey(cc.target)){
					result.addAll(cc.target.getData());
					done.put(cc.target, "");
					if (angle < minAngle){
						minAngle=angle;
						clusterWithBestDirection=cc.target;
					}
				}
			}
			node=clusterWithBestDirection;
			if (node==null) return result;
			searchDepth--;
		}
		return result;
	}
	@SuppressWarnings("unchecked")
	public ArrayList<FeatureVector> hnnCompare(FeatureVector query,int searchDepth, List<SiftFeatureVector> exactNN){
		ArrayList<FeatureVector> result=new ArrayList<FeatureVector> ();
		HCObject node = root;
		
		HashMap<HCObject,String> done = new HashMap<HCObject,String> ();
		
		while (node.getChildren().size()!=0){
			node=node.getNearestChild(query);
		}
		result.addAll(node.getData());
		// Created once but drained completely inside every step, so each step ranks only its own
		// accepted links.
		PriorityQueue apl = new PriorityQueue(200);
		
		int startDepth=searchDepth;
		while(searchDepth>0){
			double[] direction = new double[query.values.length];
			for (int i=0 ; i<direction.length; i++){
				direction[i]= query.values[i] - node.getClusterCenter().values[i];
			}
			done.put(node, "");
			double minAngle=Math.PI;
			HCObject clusterWithBestDirection=null;
			for (HCObject.ClusterConnection cc : (ArrayList<HCObject.ClusterConnection>)node.getConnections()){
				double angle = getAngle(direction,cc.directionVect);
				if (angle<=Math.PI/2 && !done.containsKey(cc.target)){
					result.addAll(cc.target.getData());
					done.put(cc.target, "");
					if (angle < minAngle){
						minAngle=angle;
						clusterWithBestDirection=cc.target;
					}
					apl.add(angle,cc.target);
				}
			}
			int i=0;
			HCObject leave;
			while((leave=(HCObject)apl.removeFirst())!=null){
				queryResult[startDepth-searchDepth][i]+=TestClass.compareResults(leave.getData(),exactNN);
				i++;
			}
			node=clusterWithBestDirection;
			if (node==null) return result;
			searchDepth--;
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<FeatureVector> hnnWithDistance(FeatureVector query,int searchDepth){
		ArrayList<FeatureVector> result=new ArrayList<FeatureVector> ();
		HCObject node = root;
		
		HashMap<HCObject,String> done = new HashMap<HCObject,String> ();
		
		while (node.getChildren().size()!=0){
			node=node.getNearestChild(query);
		}
		
		while(searchDepth>0){
			result.addAll(node.getData());
			done.put(node, "");
			
			PriorityQueue pq = new PriorityQueue(50);
			
			for (HCObject.ClusterConnection cc : (ArrayList<HCObject.ClusterConnection>)node.getConnections()){
					pq.add(new EuclidianDistance().distance(cc.target.getClusterCenter(),query),cc.target);
			}
			
			node=(HCObject) pq.removeFirst();
			
			for (int i=0;i<24;i++){
				HCObject current=(HCObject) pq.removeFirst();
				if (current==null) break;
				result.addAll(current.getData());
				done.put(current, "");
			}
			
			searchDepth--;
		}
		return result;
	}
	/**
	 * Returns the arccos of the cosine similarity; for example, (1,0) and (1,1) give 1/(1*sqrt 2),
	 * so the angle is pi/4. A zero vector makes the result NaN, and NaN fails the pi/2 test in the
	 * hnn methods.
	 */
	private double getAngle(double[] fv1, double[] fv2){
		double d1 = new dot().kernel(new FeatureVector("",fv1), new FeatureVector("",fv2));
		double l1=0, l2=0;
		for (int i=0;i<fv1.length;i++){
			l1+=(fv1[i]*fv1[i]);
			l2+=(fv2[i]*fv2[i]);
		}
		return Math.acos(d1/(Math.pow(l1,.5)*Math.pow(l2,.5)));
	}

	@SuppressWarnings("unchecked")
	public List kNNQuery(DataObject query, int k) {
		EuclidianDistance distanceM = new EuclidianDistance();
		T q = (T) query;
		PriorityQueue apl = new PriorityQueue(true,100000);
		PriorityQueue knn = new PriorityQueue(false,k);
		apl.add(0.0,root);
		int leaves=0;
		while (!apl.isEmpty()){
			HCObject<T> t = (HCObject<T>) apl.removeFirst();
			// The bound is computed from the node's own centroid and radius here, not from its
			// queue key.
			if (knn.size()==k && distanceM.distance(q,t.getClusterCenter())-t.getRadius()>knn.firstPriority()){
				break;
			}
			if (t.isLeave()){
				leaves++;
				for (T p : t.getData()){
					double distance = distanceM.distance(q, p);
					if (knn.size() < k) {
						knn.add(distance,p);
					} else if (distance < knn.firstPriority()) {
						knn.removeFirst();
						knn.add(distance, p);
					}

				}
			}
			else{
				for (HCObject child : t.getChildren()){
					double minDist=distanceM.distance(q,child.getClusterCenter()) - child.getRadius();
					apl.add(minDist<0?0:minDist,child);
				}
			}
		}
		System.out.println("Leaves visited: " +leaves + " / nodes not visited: " + apl.size());
		LinkedList<T> result= new LinkedList<T> ();
		while (!knn.isEmpty()) ((LinkedList<FeatureVector>)result).addFirst((FeatureVector) knn.removeFirst());
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	public void analyse(){
		int level=0;
		ArrayList<HCObject> nodes=nodesOnLevel(root,level);
		while (nodes.size()!= 0 ){
			ArrayList<Double> rad = new ArrayList<Double>();
			for (int i=0;i<nodes.size();i++){
				rad.add(nodes.get(i).getRadius());
			}
			System.out.println("Level "+level+": "+nodes.size()+" elements / Average radius="+average(rad)+" / Variance radius="+variance(rad));
			level++;
			nodes=nodesOnLevel(root,level);
		}
		ArrayList<HCObject> leaves = getLeaves();
		int[] filling = new int[10];
		int step = 10;
		int dataPoints=0;
		for (HCObject leave : leaves){
			dataPoints+=((ArrayList<FeatureVector>)leave.getData()).size();
			int s = ((ArrayList<FeatureVector>)leave.getData()).size()/step;
			if (s>9)	s=9;
			filling[s]++;
		}
		System.out.println("filling of "+dataPoints + " points");
		for (int i=0; i<filling.length;i++){
			System.out.println(filling[i]);
		}
	}
	
	/**
	 * Level 0 returns the node itself. A branch that ends in a leaf above the requested level
	 * contributes nothing.
	 */
	private ArrayList<HCObject> nodesOnLevel(HCObject node, int level){
		ArrayList<HCObject> result = new ArrayList<HCObject>();
		if (level==0) result.add(node);
		else if (node.getChildren().size()>0){
			for (int i=0; i<node.getChildren().size();i++){
				result.addAll(nodesOnLevel((HCObject) node.getChildren().get(i),level-1));
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Returns only the nodes at exactly the tree height, unlike getLeaves(root), which returns
	 * every leaf.
	 */
	public ArrayList<HCObject> getLeaves(){
		return nodesOnLevel(root,this.height);
	}
	
	
	private double average(ArrayList<Double> values){
		double sum = 0;
		for (int i=0 ; i<values.size(); i++){
			sum+=values.get(i).doubleValue();
		}
		// An empty list gives 0/0, which is NaN.
		return sum/(double)values.size();
	}

	private double variance(ArrayList<Double> values){
		double variance = 0 ;
		double average = average(values); 
		for (int i=0; i<values.size(); i++){ 
			variance+= (values.get(i).doubleValue()-average) * (values.get(i).doubleValue()-average);
		}
		// Returns the square root of the mean squared deviation, which is the standard deviation.
		return (Math.pow(variance/(double)values.size(), .5));
	}
	
	/**
	 * Failures are printed rather than thrown, so the caller cannot tell whether the write
	 * succeeded.
	 */
	public void save(String filename){
		try {
			ObjectOutputStream objOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
			objOut.writeObject(this);
			objOut.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when reading or casting fails.
	 */
	public static HierarchicalClusterTree load(String filename){
		try {
			ObjectInputStream objIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)));
			HierarchicalClusterTree hct = (HierarchicalClusterTree) objIn.readObject();
			objIn.close();
			return hct;
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Prints one row of queryResult per line, with each cell divided by 100.
	 */
	public void outputStat() {
		for (int i=0;i<queryResult.length;i++){
			for (int j=0;j<queryResult[0].length;j++){
				System.out.print(" "+queryResult[i][j]/100);
			}
			System.out.println("");
		}
		
	}
}
