/*
 * Groups feature vectors into DataBall objects, each a member list with a center and a radius, in
 * three ways. The first collects the leaf nodes of an SSTree, breadth-first. The second assigns
 * each vector to the ball with the nearest center and splits a ball in two once its radius reaches
 * a limit. The third uses Hilbert clustering and then shrinks each ball to an approximate smallest
 * enclosing ball. makeDataMBRs wraps the result of the second way as MBRList objects, and
 * calcCentroid and calcMaxDist supply the mean and maximum distance that way needs.
 */
package dm.data.database.sstree.knnJoin;

import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.data.database.sstree.NodeEntry;
import dm.data.database.sstree.SSDataNode;
import dm.data.database.sstree.SSDirectoryNode;
import dm.data.database.sstree.SSNode;
import dm.data.database.sstree.SSTree;
import dm.data.database.xtreeS.aknn.MBRList;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.Seldenex.cluster.HilbertClusterer;
import ir.Seldenex.cluster.SEB;
import ir.Seldenex.cluster.SEBcomputation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Converter {
	
	/**
	 * The list works as a FIFO queue from the root. Directory nodes enqueue their children, and
	 * each data node becomes one ball that reuses the centroid and radius already stored in its
	 * accommodating entry.
	 */
	public static List<DataBall> makeDataBalls(SSTree sstree) {
		List<DataBall> dataBalls = new ArrayList<DataBall>();
		List<SSNode> nodes = new ArrayList<SSNode>();
		nodes.add(sstree.root);
		while (nodes.isEmpty() == false) {
			SSNode node = nodes.remove(0);
			if (node instanceof SSDirectoryNode) {
				for (NodeEntry ne : ((SSDirectoryNode) node).getNodeEntrys())
					nodes.add(ne.ssnode);
			} else {
				SSDataNode da = (SSDataNode) node;
				dataBalls.add(new DataBall(da.getData(), da.accomdatingEntry.centroid, da.accomdatingEntry.radius));
			}
		}
		return dataBalls;
	}
	
	
	/**
	 * The first vector seeds a ball of radius 0, and each later vector joins the ball whose center
	 * is nearest, with ties kept at the lower index. For example, members (0,0) and (2,0) give
	 * center (1,0) and radius 1, and with maxRadius 1 that ball splits because 1 is not below 1.
	 */
	public static List<DataBall> makeDataBalls(Database<FeatureVector> db, double maxRadius) {	
		DistanceMeasure measure = new EuclidianDistance<FeatureVector>();
		List<DataBall> dataBalls = new ArrayList<DataBall>();
		
		Iterator<FeatureVector> iter = db.objectIterator();
		FeatureVector fv = iter.next();
		
		List<FeatureVector> dataBallList = new ArrayList<FeatureVector>();
		dataBallList.add(fv);
		dataBalls.add(new DataBall(dataBallList, fv));
		
		while(iter.hasNext()) {
			fv = iter.next();
			// get closes data balls
			int bestBall = 0;
			double minDist = measure.distance(dataBalls.get(0).center, fv);
			for(int i = 1; i < dataBalls.size(); i++) {
				if(measure.distance(dataBalls.get(i).center, fv) < minDist) {
					bestBall = i;
					minDist = measure.distance(dataBalls.get(i).center, fv);
				}
			}
			
			// add fv to this ball
			dataBalls.get(bestBall).objects.add(fv);
			FeatureVector newCentroid = calcCentroid(dataBalls.get(bestBall).objects);
			double newRadius = calcMaxDist(dataBalls.get(bestBall).objects, newCentroid);
			if(newRadius < maxRadius) {
				dataBalls.get(bestBall).center = newCentroid;
				dataBalls.get(bestBall).radius = newRadius;
			} else {
				// this ball is too big, we have to split it
				
				// search two elements with highest distance
				List<FeatureVector> fvs = dataBalls.get(bestBall).objects;
				FeatureVector maxa = null;
				FeatureVector maxb = null;
				double maxDist = 0;
				// Every ordered pair is compared, so each split costs quadratic time in the ball's
				// size.
				for(int i = 0; i < fvs.size(); i++) {
					for(int j = 0; j < fvs.size(); j++) {				
						double dist = measure.distance(fvs.get(i), fvs.get(j));
						if(dist > maxDist) {
							maxDist = dist;
							maxa = fvs.get(i);
							maxb = fvs.get(j);
						}
					}
				}				
				
				// create two new datbales from that data (one for each element)
				DataBall oldBall = dataBalls.remove(bestBall);
				DataBall newBall1 = new DataBall(new ArrayList<FeatureVector>(), maxa);
				DataBall newBall2 = new DataBall(new ArrayList<FeatureVector>(), maxb);
				for(FeatureVector f: oldBall.objects) {
					double dist1 = measure.distance(f, newBall1.center);
					double dist2 = measure.distance(f, newBall2.center);
					// A vector equally distant from both seeds goes to the second ball.
					if(dist1 < dist2)
						newBall1.objects.add(f);
					else
						newBall2.objects.add(f);
				}
				
				newBall1.center = calcCentroid(newBall1.objects);
				newBall2.center = calcCentroid(newBall2.objects);
				
				newBall1.radius = calcMaxDist(newBall1.objects, newBall1.center);
				newBall2.radius = calcMaxDist(newBall2.objects, newBall2.center);
				
				dataBalls.add(newBall1);
				dataBalls.add(newBall2);
			}
		}
		return dataBalls;
	}
	
	
	/**
	 * The boolean parameter is not read, and maxArea is passed to the clusterer as its size limit.
	 */
	public static List<DataBall> makeDataBalls(Database<FeatureVector> db, double maxArea, boolean hilbert) {	
		DistanceMeasure measure = new EuclidianDistance<FeatureVector>();
		List<DataBall> dataBalls = new ArrayList<DataBall>();
		
		
		System.out.println("Clustering: " + maxArea);
		List<MBRList<FeatureVector>> cl = new HilbertClusterer<FeatureVector>(db, maxArea,2000,3).getClusters();
		
		System.out.println("Converting");
		for(MBRList<FeatureVector> mbrlist: cl) {
			ArrayList<FeatureVector> dataList = new ArrayList<FeatureVector>();
			for(FeatureVector fv: mbrlist)
				dataList.add(fv);
			// This constructor sets the mean as the center and the farthest member's distance as
			// the radius, before shrinking replaces both.
			dataBalls.add(new DataBall(dataList));
		}
		
		System.out.println("Shrinking");
		shrinkDataBalls(dataBalls);
			
		return dataBalls;
	}
	
	
	public static List<MBRList<FeatureVector>> makeDataMBRs(Database<FeatureVector> db, double maxRadius) {	
		List<DataBall> dbs = makeDataBalls(db, maxRadius);
		List<MBRList<FeatureVector>> ret = new ArrayList<MBRList<FeatureVector>>();
		for(DataBall list: dbs) {
			ret.add(new MBRList<FeatureVector>(list.objects));
		}
		return ret;
	}

	/**
	 * The dimension comes from the first vector, so the list must be non-empty.
	 */
	private static FeatureVector calcCentroid(List<FeatureVector> fvs) {
		double[] centroid = new double[fvs.get(0).values.length];
		for(FeatureVector fv: fvs) {
			for(int d = 0; d < centroid.length; d++) {
				centroid[d] += fv.values[d];
			}
		}
		for(int d = 0; d < centroid.length; d++) {
			centroid[d] /= (double) fvs.size();
		}
		return new FeatureVector("", centroid);
	}

	/**
	 * Returns 0 for an empty list.
	 */
	protected static double calcMaxDist(List<FeatureVector> fvs, FeatureVector centroid) {
		double maxRad = 0;
		for(FeatureVector fv: fvs) {
			maxRad = Math.max(maxRad, new EuclidianDistance().distance(fv,centroid));
		}
		return maxRad;
	}
	
	
	
	/**
	 * Only center and radius change, and the member lists are left as they were.
	 */
	public static void shrinkDataBalls(List<DataBall> dataBalls) {
		double ratio = 0;
		for(DataBall dataBall: dataBalls) {
			SEB seb = SEBcomputation.getApproximateSEB(dataBall.objects, 0.01);
			
			double oldRadius = dataBall.radius;
			dataBall.radius = seb.radius;
			dataBall.center = seb.center;
			ratio += seb.radius / oldRadius;
		}
	}


	
}
