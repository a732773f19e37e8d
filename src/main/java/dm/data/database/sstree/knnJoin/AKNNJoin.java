/*
 * Collects, for the objects grouped in each query ball, their nearest neighbours among the data
 * points of an SS-tree, keeping one neighbour priority queue per object's primary key. The public
 * aknnJoin(int) stores the pruning mode and runs one best-first traversal per query ball:
 * aknnJoin2 for BNN, aknnJoin3 for BNNT and the private aknnJoin otherwise. Each traversal orders
 * node entries by a lower-bound distance, expands directory nodes and feeds data-page points into
 * addResult. Pruning candidates, points ranked by distance to the ball centre, let canBePruned
 * discard entries or points. The pruning field must be set before canBePruned is consulted, and
 * results and counters accumulate across calls.
 */
package dm.data.database.sstree.knnJoin;

import dm.data.DistanceMeasure;
import dm.data.database.sstree.NodeEntry;
import dm.data.database.sstree.SSDataNode;
import dm.data.database.sstree.SSDirectoryNode;
import dm.data.database.sstree.SSNode;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import ir.beldelix.PriorityList;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Nearest-Neighbor-Join based on the SSTree.
 * 
 */
public class AKNNJoin {
	
	/**
	 * Maps each query object's primary key to its neighbour queue, so query objects sharing a key
	 * share one queue. It is never cleared, so repeated joins on one instance merge into the same
	 * map.
	 */
	public TreeMap <String, PriorityQueue> aknnJoinResult;
	
	int k;
	SSTree dbTree;
	List<DataBall> queryBalls;
	
	DistanceMeasure dm = new EuclidianDistance();
	
	/**
	 * Running tallies that are never reset, so they sum over all calls on this instance.
	 */
	public long distanceCalculations;
	public long paInner;	// counts page accesses to the inner SS-tree
	int maxPruningCandidates;
	
	public static final int NO_PRUNING = 0;
	public static final int MAX_DIST_PRUNING = 1;
	public static final int HALF_BALL_PRUNING = 2;
	public static final int COS_PRUNING = 3;
	public static final int COMBI = 4;
	public static final int BNN = 5;
	public static final int BNNT = 6;
	
	/**
	 * Read by both canBePruned overloads and set only by aknnJoin(int); calling aknnJoin2 or
	 * aknnJoin3 directly leaves the previous or default value (0, NO_PRUNING).
	 */
	int pruning;

	
	public AKNNJoin(List<DataBall> queryBalls, SSTree db, int k, double factor) {
		
		aknnJoinResult = new TreeMap <String, PriorityQueue>();
		this.k = k;
		this.dbTree = db;
		this.queryBalls = queryBalls;
		// Bound passed to addSecure for the pruning-candidate list; for k=10 and factor=1.5 it is
		// 15.
		maxPruningCandidates = (int) Math.ceil(k*factor);
	}
	
	public TreeMap <String, PriorityQueue> aknnJoin(int pruning) {
		this.pruning = pruning;
		for (DataBall ndb :  queryBalls) { // for each block of queries do
			if (pruning == BNN) {
				aknnJoin2(ndb, dbTree);
			} else if (pruning == BNNT) {
				aknnJoin3(ndb, dbTree);
			} else {
				aknnJoin(ndb, dbTree);
			}
		}
		
		return aknnJoinResult;
	}
	
	/**
	 * Traversal used by every mode except BNN and BNNT. The queue priority is the distance from
	 * the ball centre to the nearest point of each node's sphere, and every data-page point that
	 * is not pruned is offered to every object of the ball.
	 */
	private void aknnJoin(DataBall queryBall, SSTree sstree) {
		
		// initialize APL with all DirectorySSNodes of SSTree
		PriorityQueue apl = new PriorityQueue(sstree.totalNodes());
		paInner++;
		// The root is cast to a directory node, so a tree whose root is a data page throws
		// ClassCastException here.
		for (NodeEntry ne : ((SSDirectoryNode)sstree.root).getNodeEntrys()) {
			double dist = dm.distance(queryBall.center, ne.centroid) - ne.radius;
			distanceCalculations++;
			apl.add(dist, ne);
		}

		PriorityList<PruningCandidate<FeatureVector>> pruningCandidates = new PriorityList<PruningCandidate<FeatureVector>>();
		while (!apl.isEmpty()) {
			double minDist = apl.firstPriority();	// get min-mindist from apl
			
			// Each query object lies within r of the centre, so the k nearest candidates are
			// within D+r of it, while any point in the remaining nodes is at least minDist−r away.
			// Once minDist > D+2r nothing left can beat them; e.g. D=3 and r=1 stop above minDist
			// 5. Under NO_PRUNING no candidates are added, so this never fires and the whole tree
			// is read.
			if (pruningCandidates.size() >= k && minDist > pruningCandidates.getPriority(k-1) + 2* queryBall.radius) {
				break;
			}
			NodeEntry nodeEntry = (NodeEntry) apl.removeFirst();

			if (canBePruned(nodeEntry, queryBall, pruningCandidates))
				continue;
			
			SSNode ssnode = nodeEntry.ssnode; // get the associated node from this
			paInner++;			// entry: the node may be a directory or data-page
			
			if (ssnode instanceof SSDirectoryNode) {
				for (NodeEntry ne : ((SSDirectoryNode)ssnode).getNodeEntrys()) {
					double dist = dm.distance(queryBall.center, ne.centroid) - ne.radius;
					distanceCalculations++;
					apl.add(dist, ne);		// directory data page -> update APL
				}
			} else {			// the node is a data page

				for (FeatureVector fv : ((SSDataNode)ssnode).getData()) {
					// In MAX_DIST and COS modes a surviving point is also added as a pruning
					// candidate inside canBePruned, which tightens later checks.
					if (!canBePruned(fv, queryBall, pruningCandidates)) {
						bruteForceKnn(queryBall.objects, fv);
					}
				}
			}
		}
	}
	
	/**
	 * BNN variant: priorities also subtract the ball radius, giving a lower bound from any point
	 * of the ball to a node. globalKnnDist, the largest current bound over the ball's objects,
	 * ends the traversal once every remaining node lies beyond it.
	 */
	public void aknnJoin2(DataBall queryBall, SSTree sstree) {
		
		// initialize APL with all DirectorySSNodes of SSTree
		PriorityQueue apl = new PriorityQueue(sstree.totalNodes());
		paInner++;
		for (NodeEntry ne : ((SSDirectoryNode)sstree.root).getNodeEntrys()) {
			double dist = dm.distance(queryBall.center, ne.centroid) - ne.radius - queryBall.radius;
			distanceCalculations++;
			apl.add(dist, ne);
		}

		double globalKnnDist;
		globalKnnDist = Double.MAX_VALUE;
		while (!apl.isEmpty()) {
			double minDist = apl.firstPriority();	// get min-mindist from apl
			if (globalKnnDist < minDist) {
				break;
			}
			
			NodeEntry nodeEntry = (NodeEntry) apl.removeFirst();
			SSNode ssnode = nodeEntry.ssnode; // get the associated node from this
			paInner++;			// entry: the node may be a directory or data-page
			
			if (ssnode instanceof SSDirectoryNode) {
				for (NodeEntry ne : ((SSDirectoryNode)ssnode).getNodeEntrys()) {
					double dist = dm.distance(queryBall.center, ne.centroid) - ne.radius - queryBall.radius;
					distanceCalculations++;
					apl.add(dist, ne);		// directory data page -> update APL
				}
			} else {			// the node is a data page
				for (FeatureVector fvr : queryBall.objects) {
					PriorityQueue pq = aknnJoinResult.get(fvr.getPrimaryKey());
					
					// A query object with a full queue skips the whole page when its bound
					// (firstPriority) is below the distance from the object to the page sphere's
					// nearest point.
					if (pq != null && pq.size() == k) {
						distanceCalculations++;
						if (pq.firstPriority() < dm.distance(fvr, ssnode.accomdatingEntry.centroid) - ssnode.accomdatingEntry.radius) {
							continue;
						}
					}
					
					for (FeatureVector fvs : ((SSDataNode)ssnode).getData()) {
						distanceCalculations++;
						// Uses globalKnnDist from the previous data page. It stays
						// Double.MAX_VALUE until every object of the ball has k results, so the
						// first pages are not filtered here.
						if (dm.distance(fvs, queryBall.center) - queryBall.radius > globalKnnDist) {
							continue;
						}
						addResult(fvr, fvs);
					}
				}
					// Recomputed after each data page as the maximum firstPriority over the ball's
					// objects, or Double.MAX_VALUE as soon as one object has no queue or fewer
					// than k results; bounds of 2.0 and 3.5 give 3.5.
					globalKnnDist = 0;
					for (FeatureVector temp : queryBall.objects) {
						PriorityQueue pq2 = aknnJoinResult.get(temp.getPrimaryKey());
						if (pq2 == null || pq2.size() != k) {
							globalKnnDist = Double.MAX_VALUE;
							break;
						} else {
							globalKnnDist = Math.max(pq2.firstPriority(), globalKnnDist);
						}
					}
			}
		}
	}
	
	/**
	 * BNNT variant: the same traversal as aknnJoin2, but every point of each visited data page
	 * becomes a pruning candidate, and canBePruned may discard node entries before they are read.
	 * That pruning only acts while the pruning field is BNNT.
	 */
	public void aknnJoin3(DataBall queryBall, SSTree sstree) {
		/* the pruning candidates are collected from the visited data points
		 * and used to prune node entries
		 */
		PriorityList<PruningCandidate<FeatureVector>> pruningCandidates = new PriorityList<PruningCandidate<FeatureVector>>();
		
		PriorityQueue apl = new PriorityQueue(sstree.totalNodes());
		paInner++;
		for (NodeEntry ne : ((SSDirectoryNode)sstree.root).getNodeEntrys()) {
			double dist = dm.distance(queryBall.center, ne.centroid) - ne.radius - queryBall.radius;
			distanceCalculations++;
			apl.add(dist, ne);
		}

		double globalKnnDist;
		globalKnnDist = Double.MAX_VALUE;
		while (!apl.isEmpty()) {
			double minDist = apl.firstPriority();	// get min-mindist from apl
			if (globalKnnDist < minDist) {
				break;
			}
			
			NodeEntry nodeEntry = (NodeEntry) apl.removeFirst();
			
			if (canBePruned(nodeEntry, queryBall, pruningCandidates))
				continue;
			
			SSNode ssnode = nodeEntry.ssnode; // get the associated node from this
			paInner++;			// entry: the node may be a directory or data-page
			
			if (ssnode instanceof SSDirectoryNode) {
				for (NodeEntry ne : ((SSDirectoryNode)ssnode).getNodeEntrys()) {
					double dist = dm.distance(queryBall.center, ne.centroid) - ne.radius - queryBall.radius;
					distanceCalculations++;
					apl.add(dist, ne);		// directory data page -> update APL
				}
			} else {			// the node is a data page
				for (FeatureVector fvr : queryBall.objects) {
					PriorityQueue pq = aknnJoinResult.get(fvr.getPrimaryKey());
					
					if (pq != null && pq.size() == k) {
						distanceCalculations++;
						if (pq.firstPriority() < dm.distance(fvr, ssnode.accomdatingEntry.centroid) - ssnode.accomdatingEntry.radius) {
							continue;
						}
					}
					
					for (FeatureVector fvs : ((SSDataNode)ssnode).getData()) {
						distanceCalculations++;
						double dist = dm.distance(fvs, queryBall.center);
						
						if (dist - queryBall.radius > globalKnnDist) {
							continue;
						}
						addResult(fvr, fvs);
					}
				}
				// All page points are added whether or not they entered a result, with
				// maxPruningCandidates passed as the bound.
				for (FeatureVector fvs : ((SSDataNode)ssnode).getData()) {
					distanceCalculations++;
					addToPruningCandidates(new PruningCandidate<FeatureVector>(dm.distance(fvs, queryBall.center),fvs), pruningCandidates);
				}
					globalKnnDist = 0;
					for (FeatureVector temp : queryBall.objects) {
						PriorityQueue pq2 = aknnJoinResult.get(temp.getPrimaryKey());
						if (pq2 == null || pq2.size() != k) {
							globalKnnDist = Double.MAX_VALUE;
							break;
						} else {
							globalKnnDist = Math.max(pq2.firstPriority(), globalKnnDist);
						}
					}
			}
		}
			
	}
	
	/**
	 * Node-entry test: HALF_BALL, COS and BNNT share the angle-based test, and BNN or unknown
	 * modes never prune.
	 */
	public boolean canBePruned (NodeEntry ne, DataBall queryBall, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		switch (pruning) {
		case MAX_DIST_PRUNING:
			return canBePrunedMax(ne, queryBall, pruningCandidates);
		case HALF_BALL_PRUNING:
		case COS_PRUNING:
		case BNNT:
			return canBePrunedCos(ne, queryBall, pruningCandidates);
		case NO_PRUNING:
		default:
			return false;
		}
	}
	
	/**
	 * Point test: BNN and BNNT fall to the default and never prune points. The MAX and COS tests
	 * also record a surviving point as a pruning candidate, so this call changes state.
	 */
	public boolean canBePruned (FeatureVector fv , DataBall queryBall, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		switch (pruning) {
		case MAX_DIST_PRUNING:
			return canBePrunedMax(fv, queryBall, pruningCandidates);
		case HALF_BALL_PRUNING:
		case COS_PRUNING:
			return canBePrunedCos(fv, queryBall, pruningCandidates);
		case NO_PRUNING:
		default:
			return false;
		}
	}

	/**
	 * Prunes a point once k candidates are each closer than it to every point of the query ball.
	 */
	private boolean canBePrunedCos(FeatureVector fv, DataBall queryBall, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		double fvToCenter = dm.distance(fv, queryBall.center);
		distanceCalculations++;
		int pruneCount = 0;
		if (pruningCandidates.size() >= k) {
			// Fast path as in the traversal stop rule: fv is at least fvToCenter−r from any query
			// object, while the k-th candidate is at most D+r away.
			if (pruningCandidates.getPriority(k-1) + queryBall.radius < fvToCenter - queryBall.radius) {
				pruneCount = k; // This can be pruned
			} else if (fvToCenter < pruningCandidates.getPriority(k-1)) {
				// intersection is nearer than the current fv -> cannot be pruned
			} else {
				for (int i = 0; i < pruningCandidates.size(); i++) { 
					
					PruningCandidate<FeatureVector> pc = pruningCandidates.getObject(i);
					double pruningCandidateDist = pc.centerDist;
					double betweenDist = dm.distance(fv, pc.pruningCandidate);
					distanceCalculations++;
					// Signed distance from the ball centre to the perpendicular bisector of fv and
					// the candidate, positive on the candidate's side:
					// (|c−fv|²−|c−pc|²)/(2|fv−pc|). For fvToCenter=5, candidate distance 3 and
					// separation 4 it is 2, so with r=1.5 the whole ball is nearer the candidate
					// and the candidate counts.
					double distToLine = -((pruningCandidateDist * pruningCandidateDist - fvToCenter * fvToCenter) / (2 * betweenDist));
					if (distToLine < queryBall.radius) {
						continue;
					}
					
					pruneCount++;
					if (pruneCount >= k) {
						break;
					}
				}
			}
		}
		
		if (pruneCount < k) { // Can't be pruned
			// Only surviving points become candidates; a pruned point is not added.
			addToPruningCandidates(new PruningCandidate<FeatureVector>(fvToCenter,fv), pruningCandidates);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Prunes an entry once k candidates are each at least as near as the entry's sphere at two
	 * test points on the query ball. The test points are found in the plane through the ball
	 * centre, the candidate and the entry centroid.
	 */
	private boolean canBePrunedCos(NodeEntry page, DataBall queryBall, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		double centerToCenter = dm.distance(page.centroid, queryBall.center);
		int pruneCount = 0;
		if (pruningCandidates.size() >= k) {
			if (pruningCandidates.getPriority(k-1) + queryBall.radius < centerToCenter - queryBall.radius - page.radius) {
				pruneCount = k; // This can be pruned
			} else if (centerToCenter - page.radius < pruningCandidates.getPriority(k-1)) {
				// the page may be nearer than the current kNN distance -> so do not prune here
			} else {
				for (int i = 0; i < pruningCandidates.size(); i++) {
					PruningCandidate<FeatureVector> pc = pruningCandidates.getObject(i);
					double betweenDist = dm.distance(page.centroid, pc.pruningCandidate);
					distanceCalculations++;
					// delta is the angle at the ball centre between the entry centroid and the
					// candidate, from the law of cosines on the three pairwise distances.
					double delta = Math.acos((betweenDist * betweenDist - 
							centerToCenter * centerToCenter - 
							pc.centerDist * pc.centerDist) / 
							(-2 * centerToCenter * pc.centerDist));
					// tan(alpha)=A is where |x−centroid|²−|x−candidate|² is stationary for x on
					// the circle of radius r about the ball centre, with alpha measured from the
					// candidate direction; alpha+PI below is the other stationary point.
					double A = -(centerToCenter * Math.sin(delta)/
							(pc.centerDist-centerToCenter*Math.cos(delta))); 
					
					double alpha = Math.atan(A);
					
					// d1 is the distance from that circle point to the candidate; d2 is its
					// distance to the entry sphere's nearest point.
					double d1 = Math.sqrt(pc.centerDist * pc.centerDist + 
							queryBall.radius * queryBall.radius - 2 * pc.centerDist * 
							queryBall.radius * Math.cos(alpha));
				
					double d2 = Math.sqrt(centerToCenter * centerToCenter +
							queryBall.radius * queryBall.radius - 2 * centerToCenter *
							queryBall.radius * Math.cos(alpha - delta)) - page.radius;
					
					// Counted only if the candidate is not farther at both stationary points. A
					// NaN from acos or sqrt makes d2 < d1 false and so is treated as not nearer.
					if (!(d2 < d1)) {
						alpha += Math.PI;
						d1 = Math.sqrt(pc.centerDist * pc.centerDist + 
								queryBall.radius * queryBall.radius - 2 * pc.centerDist * 
								queryBall.radius * Math.cos(alpha));
					
						d2 = Math.sqrt(centerToCenter * centerToCenter +
								queryBall.radius * queryBall.radius - 2 * centerToCenter *
								queryBall.radius * Math.cos(alpha - delta)) - page.radius;
						
						if (!(d2 < d1)) {
							pruneCount++;
							if (pruneCount >= k) {
								break;
							}
						}
					}
				}
			}
		}
		if (pruneCount < k) { // Can't be pruned
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Keeps the first k points as candidates without testing them. After that it prunes a point
	 * whose nearest possible distance to a query object, dist−r, exceeds the k-th candidate's
	 * farthest, D+r, and adds survivors as candidates.
	 */
	private boolean canBePrunedMax(FeatureVector fv, DataBall queryBall, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		double dist = dm.distance(fv, queryBall.center);
		distanceCalculations++;
		
		if (pruningCandidates.size() < k) {
			addToPruningCandidates(new PruningCandidate<FeatureVector>(dist, fv), pruningCandidates);
			return false;
		}
		
		if (dist - queryBall.radius > pruningCandidates.getPriority(k-1) + queryBall.radius) {
			return true;
		}
		
		addToPruningCandidates(new PruningCandidate<FeatureVector>(dist,fv), pruningCandidates);
		return false;
	}
	
	/**
	 * Same bound for an entry, using its sphere's near edge. Entries are never added as
	 * candidates, and with fewer than k candidates nothing is pruned.
	 */
	private boolean canBePrunedMax(NodeEntry page, DataBall queryBall, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		double dist = dm.distance(page.centroid, queryBall.center);
		
		if (pruningCandidates.size() < k) {
			return false;
		}
		
		if (dist - queryBall.radius - page.radius > pruningCandidates.getPriority(k-1) + queryBall.radius) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the entries of nodes that survive a bound set by the first k entries taken in order
	 * of sqrt(cc²+r²).
	 */
	private List<NodeEntry> halfBallPruning(NodeEntry query, List<NodeEntry> nodes) {
		
		List<NodeEntry> notPruned = new ArrayList<NodeEntry>();
		FeatureVector centroid = query.centroid;
		double radius = query.radius;

		// sort all nodes by maxDist to the center
		PriorityQueue sortedByMaxDist = new PriorityQueue(nodes.size());

		for (NodeEntry ne : nodes) {
			double centerCenterDist = dm.distance(centroid, ne.centroid);
			distanceCalculations++;
			// The else branch below inverts this to recover the centre distance: cc=10 and r=2
			// give sqrt(104)≈10.2, and back to 10.
			double maxDist = Math.sqrt(centerCenterDist * centerCenterDist + ne.radius * ne.radius);
			sortedByMaxDist.add(maxDist, ne);
		}

		int countPruningCandidates = 0;
		double pruningDist = Double.MAX_VALUE;
		
		while (!sortedByMaxDist.isEmpty()) {
			double maxDist = sortedByMaxDist.firstPriority();	// get an entry with least maxDist from the sorted list
			NodeEntry nodeEntry = (NodeEntry) sortedByMaxDist.removeFirst();
			
			if (countPruningCandidates < k) {
				countPruningCandidates++;
				// Each of the first k entries popped overwrites pruningDist, so it ends as the
				// k-th entry's priority plus the query radius.
				pruningDist = maxDist + radius;
			} else {
				// the page entry can be pruned, iff there are already k pruning candidates
				// and all points of the page must have a distance to the query 
				// which is greater than pruningDist
				// i.e. iff mindist(page, query) > pruningDist
				double minDist = Math.sqrt(maxDist*maxDist - nodeEntry.radius * nodeEntry.radius) - nodeEntry.radius - radius;
				
				if (minDist > pruningDist) {
					continue;
				}
			}

			notPruned.add(nodeEntry);
		}
		
		return notPruned;
	}
	
	/**
	 * Keeps pages, taken in order of centroid distance plus both radii, until their point counts
	 * reach k. It then drops any later page whose lower bound exceeds the priority of the page
	 * that reached k.
	 */
	private List<NodeEntry> maxDistPruning(NodeEntry query, List<NodeEntry> pages) {

		ArrayList<NodeEntry> notPruned = new ArrayList<NodeEntry>();
		// sort all pages by maxDist to the center
    	PriorityQueue pqMaxDist = new PriorityQueue(pages.size());
        double minimumMaxDist = Double.MAX_VALUE;
        
        double radius       = query.radius;
        FeatureVector centroid = query.centroid;
        for (NodeEntry ne : pages) {
        	double centroidDist         = dm.distance(ne.centroid, centroid);
        	pqMaxDist.add(centroidDist + radius + ne.radius, ne);
        }
    	
		int sureNeighbors = 0;
		
		while(!pqMaxDist.isEmpty()) {
        	double maxDist = pqMaxDist.firstPriority();	// get an entry with least maxDist from the sorted list
        	NodeEntry nodeEntry = (NodeEntry) pqMaxDist.removeFirst();
    		
			if (sureNeighbors < k) { 
				// Counts whole pages' points, so the total can overshoot k: with k=5, pages of 3
				// and 4 points stop here at 7, and minimumMaxDist is the second page's priority.
				sureNeighbors += nodeEntry.totalDataPoints;
				minimumMaxDist = maxDist;
              
			}
			else 
				// the page entry can be pruned, iff there are already sureNeighbors
				// and all points of the page must have a distance to the query 
				// which is greater than minimumMaxDist
				// maxdist - 2*r(page) - 2*r(query) is used as the mindist of page and query
				if (maxDist - 2*nodeEntry.radius - 2*radius > minimumMaxDist)
        			continue;
        			
        	// Pages that fill the k count are kept as well.
        	notPruned.add(nodeEntry);
        }
        
        return notPruned;
	}
	
	/**
	 * Offers every inner point to every outer point, making |outer|·|inner| addResult calls.
	 */
	public void bruteForceKnn(List<FeatureVector> outerSet, List<FeatureVector> innerSet) {
		for(FeatureVector outer : outerSet ) {
           	for(FeatureVector inner : innerSet ) {
		    	addResult(outer, inner);
		    }
       	 }
	}
	
	/**
	 * Used by aknnJoin to give one unpruned page point to every object of the ball.
	 */
	public void bruteForceKnn (List<FeatureVector> querySet, FeatureVector singleFv) {
		for(FeatureVector queryFv : querySet) {
			addResult(queryFv, singleFv);
		}
	}
	
	/**
	 * Offers potentialNeighbor to the query's queue, keyed by primary key, and creates the queue
	 * on first use; each call counts one distance.
	 */
	private void addResult(FeatureVector query, FeatureVector potentialNeighbor) {
		
		if (aknnJoinResult.containsKey(query.getPrimaryKey())) { // there already is an entry for this query point
			PriorityQueue pq = (aknnJoinResult.get(query.getPrimaryKey()));
			pq.addSecure(dm.distance(query, potentialNeighbor), potentialNeighbor, k);
			distanceCalculations++;

		} else {		// nNN for this query did not yet exist
			// The first neighbour goes in by add; later ones go through addSecure with k as the
			// bound.
			PriorityQueue pq = new PriorityQueue(false, k);
			pq.add(dm.distance(query, potentialNeighbor), potentialNeighbor);
			distanceCalculations++;
			aknnJoinResult.put(query.getPrimaryKey(), pq);
		}			
	}
	
	private void addToPruningCandidates(PruningCandidate<FeatureVector> candidate, PriorityList<PruningCandidate<FeatureVector>> pruningCandidates) {
		
		// Candidates are ranked by their distance to the ball centre.
		pruningCandidates.addSecure(candidate, candidate.centerDist, maxPruningCandidates);
	}
	
	/**
	 * A point ranked by centerDist, which every caller sets to the point's distance from the
	 * current query ball's centre.
	 */
	public class PruningCandidate<T> {
		
		public double centerDist;
		
		public T pruningCandidate;
		
		public PruningCandidate(double centerDist, T pruningCandidate) {
			this.centerDist = centerDist;
			this.pruningCandidate = pruningCandidate;
		}
	}
}
