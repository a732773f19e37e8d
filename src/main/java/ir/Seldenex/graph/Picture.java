/*
 * Pairs one image's SIFT features with its outgoing edges to other pictures that match well
 * enough, plus a screen position used for drawing.
 */
package ir.Seldenex.graph;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.RankingObject;
import ir.beldelix.UpdatablePriorityQueue;

import java.util.List;
import java.util.Vector;

public class Picture {
	public MultiInstanceObject featureRepresentation;
	public String fileName;
	public Vector<matchConnection> matches;
	public int x,y;
	
	public Picture(MultiInstanceObject mio){
		this.featureRepresentation=mio;
		this.fileName=mio.getPrimaryKey();
		matches = new Vector<matchConnection> ();
	}
	
	/**
	 * Counts the features of this picture that pass the ratio test against p, and adds an edge to
	 * p when the count reaches minMatches. The edge is added to this picture only.
	 */
	public void addIfEnoughMatches(Picture p,double epsilon,int minMatches){
		DistanceMeasure dist = new EuclidianDistance();
		
		int m=0;
		
		List<FeatureVector> instances = featureRepresentation.instances();
		List<FeatureVector> instances2 = p.featureRepresentation.instances();
		for (FeatureVector fv1 : instances){
			UpdatablePriorityQueue<RankingObject> upq = new UpdatablePriorityQueue<RankingObject>(true);
			
			for (int i=0; i<instances2.size();i++){
				FeatureVector fv2 = instances2.get(i);
				// Each feature of p is ranked by Euclidean distance and keyed by its index. The
				// two removals below take the two best, so p needs at least two features.
				upq.insertIfBetter(new RankingObject(Integer.toString(i),dist.distance(fv1, fv2)));
			}
			
			double firstV = upq.removeFirst().getPriority();
			double secondV= upq.removeFirst().getPriority();
			
			// ratio test: nearest match must be clearly closer than the second nearest
			if (firstV < secondV*0.8){
				// For example, distances 40 and 60 count, since 40 < 48, while 50 and 60 do not.
				// Several features here may count against the same feature of p.
				m++;
			}
		}
		
		if (m>= minMatches){
			matches.add(new matchConnection(m,p));
		}
	}
	
	public static class matchConnection{
		int matchingInstances;
		Picture image;
		
		public matchConnection(int m, Picture p){
			this.matchingInstances=m;
			this.image=p;
		}
	}
	
	public void setPosition(int x,int y){
		this.x=x;
		this.y=y;
	}
}
