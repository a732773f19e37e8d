/*
 * A node of a cluster tree over feature vectors. It holds a center, its parent and children, the
 * data vectors assigned to it, a radius and connections to other nodes. A search descends through
 * getNearestChild, and a node with no children counts as a leaf whatever data it holds.
 */
package ir.Seldenex.hc;

import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import java.io.Serializable;
import java.util.ArrayList;

public class HCObject <T extends FeatureVector> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private double[] clusterCenter;
	private HCObject parent;
	private ArrayList<HCObject> children;
	private ArrayList<T> data;
	private double radius;
	private ArrayList<ClusterConnection> connections;
	
	
	
	public HCObject(double[] clusterCenter, HCObject parent){
		this.clusterCenter=clusterCenter;
		this.parent=parent;
		children = new ArrayList<HCObject> ();
		data = new ArrayList<T> ();
		connections = new ArrayList<ClusterConnection> ();
	}
	
	public void addChild(HCObject child){
		this.children.add(child);
	}
	public void addData(T fv){
		this.data.add(fv);
	}
	public void setRadius(double rad){
		this.radius=rad;
	}
	public double getRadius(){
		return this.radius;
	}
	
	public FeatureVector getClusterCenter(){
		return new FeatureVector("",clusterCenter);
	}
	
	/**
	 * Scans all children in order. The strict < keeps the first of equally near children, and null
	 * comes back when there are no children.
	 */
	public HCObject getNearestChild(T query){
		HCObject bestMatch = null;
		double minDist = Double.MAX_VALUE;
		for (HCObject o : children){
			if (new EuclidianDistance().distance(new FeatureVector("",o.clusterCenter),query)<minDist){ 
				bestMatch=o;
				minDist=new EuclidianDistance().distance(new FeatureVector("",o.clusterCenter),query);
			}
		}
		return bestMatch;
	}
	public ArrayList<HCObject> getChildren(){
		return this.children;
	}
	public ArrayList<T> getData(){
		return this.data;
	}
	public boolean isLeave(){
		if (this.children.size()==0) return true;
		else return false;
	}
	
	public ArrayList<ClusterConnection> getConnections(){
		return connections;
	}
	
	public void addConnection(HCObject cluster){
		// The direction is the target's center minus this one, so (1,2) to (4,6) gives (3,4) with
		// distance 5. The target's center needs at least this node's length, or the loop runs past
		// the end of its array.
		double[] direction = new double[clusterCenter.length];
		double[] c = cluster.getClusterCenter().values;
		for (int i=0 ; i<direction.length; i++){
			direction[i]= c[i] - clusterCenter[i];
		}
		connections.add(new ClusterConnection(cluster,direction,new EuclidianDistance().distance(this.getClusterCenter(), cluster.getClusterCenter())));
		
	}
	
	/**
	 * Because this is a non-static inner class, each connection also refers to the HCObject that
	 * created it.
	 */
	public class ClusterConnection implements Serializable {
		private static final long serialVersionUID = 1L;

		HCObject target;
		double[] directionVect;
		double dist;
		
		public ClusterConnection(HCObject target, double[] directionVect,double dist){
			this.target=target;
			this.directionVect=directionVect;
			this.dist=dist;
		}
	}
}
