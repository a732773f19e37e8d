/*
 * Computes, for every vector in the outer SS-tree, its k nearest vectors in the inner SS-tree by
 * walking both trees together. Each outer entry or vector owns a LocalPriorityQueue of inner
 * candidates with distance bounds. expandAndPrune hands a node's candidates down to new queues for
 * its children, dropping those whose lower bound exceeds a queue's maxd, and annDfbi repeats this
 * depth-first. Once the owner is a vector, its candidates are opened down to vectors and fed to
 * addResult, which keeps k neighbors per primary key in aknnJoinResult. The pruning field picks
 * the upper bound formula used by distances.
 */
package dm.data.database.sstree.halfball;

import dm.data.DistanceMeasure;
import dm.data.database.sstree.NodeEntry;
import dm.data.database.sstree.SSDataNode;
import dm.data.database.sstree.SSDirectoryNode;
import dm.data.database.sstree.SSNode;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * All-k-nearest-neighbor join of two SS-trees using either maximum distance
 * pruning or half ball pruning.
 */
public class HalfBallPruning {
    /**
     * The result of the join, keyed by the primary key of each query vector.
     */
    public TreeMap<String, PriorityQueue> aknnJoinResult;
    /**
     * Neighbors kept per query, and the size of each queue's distpq, so maxd only tightens after k
     * upper bounds have been recorded.
     */
    int k;

    SSTree outerSet;
    SSTree innerSet;

    DistanceMeasure dm = new EuclidianDistance();
    /**
     * Incremented by every distances call and every addResult call.
     */
    public int distanceCalculations;
    /**
     * Incremented once per child queue created for an outer entry; mba subtracts the outer root's
     * totalDataPoints at the end.
     */
    public int paOuter;
    /**
     * Incremented each time an inner node entry is opened into its children.
     */
    public int paInner;
    int innerNodes;
    int outerNodes;

    /**
     * Any value other than HALF_BALL_PRUNING makes distances use the plain radius-sum upper
     * bounds.
     */
    int pruning;
    public static final int MAX_DIST_PRUNING = 1;
    public static final int HALF_BALL_PRUNING = 2;

    public HalfBallPruning(SSTree outerSet, SSTree innerSet, int k, int pruning) {
        aknnJoinResult = new TreeMap();
        this.k = k;
        this.outerSet = outerSet;
        this.innerSet = innerSet;
        // innerNodes becomes the capacity of the root queue in mba.
        this.innerNodes = innerSet.totalNodes();
        this.outerNodes = outerSet.totalNodes();
        this.pruning = pruning;
    }

    public TreeMap<String, PriorityQueue> mba() {
        ArrayList<LocalPriorityQueue> queue = new ArrayList<LocalPriorityQueue>();
        LocalPriorityQueue lpq = new LocalPriorityQueue(outerSet.root.accomdatingEntry, Double.MAX_VALUE, innerNodes, k);

        // seed the root queue with the inner root entry
        MinAndMax mm = distances(outerSet.root.accomdatingEntry, innerSet.root.accomdatingEntry);
        lpq.setMaxdIfSmaller(mm.maxDist);
        // The inner root is the only seed candidate; in the node branch of expandAndPrune, its
        // minDist is checked against maxd before its children are distributed.
        lpq.add(0, new Triplet(innerSet.root.accomdatingEntry, mm.minDist, mm.maxDist));
        expandAndPrune(lpq, queue);

        // Each child queue is finished depth-first before the next is removed, in the order
        // expandAndPrune appended them.
        while (!queue.isEmpty()) {
            LocalPriorityQueue lpqNew = queue.remove(0);
            annDfbi(lpqNew);
        }
        paOuter -= outerSet.root.accomdatingEntry.totalDataPoints;
        return aknnJoinResult;
    }

    /**
     * Depth-first expansion of a local priority queue and its children.
     *
     * @param lpq the queue to expand
     */
    public void annDfbi(LocalPriorityQueue lpq) {
        ArrayList<LocalPriorityQueue> queue = new ArrayList<LocalPriorityQueue>();
        expandAndPrune(lpq, queue);
        while (!queue.isEmpty()) {
            LocalPriorityQueue lpqChild = queue.remove(0);
            annDfbi(lpqChild);
        }

    }

    /**
     * Maximum Distance Pruning and Half Ball Pruning
     *
     * @param lpqIn    the queue to expand
     * @param queueOut receives the queues created for the owner's children
     */
    public void expandAndPrune(LocalPriorityQueue lpqIn, ArrayList<LocalPriorityQueue> queueOut) {
        ArrayList<LocalPriorityQueue> q = new ArrayList<LocalPriorityQueue>();
        if (lpqIn.owner instanceof FeatureVector) {//owner is a feature vector
            // Children appended to lpqIn inside this loop are drained by the same loop, so it ends
            // only when no candidate is left, each vector reached having gone to addResult.
            while (!lpqIn.isEmpty()) {
                Object n = ((Triplet) lpqIn.removeFirst()).object;
                if (n instanceof FeatureVector) {
                    addResult((FeatureVector) lpqIn.owner, (FeatureVector) n);
                } else {
                    paInner++;
                    // iterate over elements in the inner set
                    for (Object e : getChildren((NodeEntry) n)) {
                        if (lpqIn.owner instanceof SSNode && ((SSNode) lpqIn.owner).isRoot()) {
                            lpqIn.add(Double.MAX_VALUE, new Triplet(e, 0, Double.MAX_VALUE));//always add
                        } else {
                            MinAndMax mm = distances(lpqIn.owner, e);
                            // A candidate is kept only if its lower bound is strictly below maxd;
                            // a negative minDist, which arises when the vector lies inside the
                            // entry's ball, passes against any non-negative maxd.
                            if (mm.minDist < lpqIn.maxd) {//Half Ball Pruning
                                lpqIn.add(mm.minDist, new Triplet(e, mm.minDist, mm.maxDist));
                                lpqIn.setMaxdIfSmaller(mm.maxDist);//Max Distance Pruning
                            }
                        }
                    }
                }
            }
        } else { //lpq->owner is a NodeEntry
            // One child queue per child of the outer entry, each starting from the parent's maxd
            // so tightening done higher up is inherited.
            for (Object c : getChildren((NodeEntry) lpqIn.owner)) {
                paOuter++;//lpq.owner is a directory entry
                q.add(new LocalPriorityQueue(c, lpqIn.maxd, 100000, k));
            }

            while (!lpqIn.isEmpty()) {
                Triplet t = (Triplet) lpqIn.removeFirst();
                Object n = t.object;//current Inner Directory Page
                // maxd may have tightened after this triplet was queued, so the bound is checked
                // again on removal.
                if (t.minDist > lpqIn.maxd) {//Half Ball Pruning for directories
                    continue;
                }
                if (!(n instanceof FeatureVector)) {
                    paInner++;
                }
                // A vector candidate is passed on unchanged, a node entry is replaced by its
                // children, so each child queue gets bounds one level finer than its parent had.
                for (Object e : n instanceof FeatureVector ? Collections.singletonList(n) : getChildren((NodeEntry) n)) {
                    for (LocalPriorityQueue lpqc : q) {
                        //Max distance pruning
                        MinAndMax mm = distances(lpqc.owner, e);
                        // Unlike the vector branch, a lower bound equal to maxd is still kept
                        // here.
                        if (mm.minDist <= lpqc.maxd) {
                            lpqc.add(mm.minDist, new Triplet(e, mm.minDist, mm.maxDist));
                            lpqc.setMaxdIfSmaller(mm.maxDist);
                        }
                    }
                }
            }
        }
        // Child queues are handed back rather than expanded here, leaving the traversal order to
        // the caller.
        queueOut.addAll(q);
    }

    /**
     * Computes a lower and an upper bound of the distance between o and u.
     *
     * @param o a feature vector or node entry
     * @param u a feature vector or node entry
     * @return the minimum and maximum distance bounds
     */
    public MinAndMax distances(Object o, Object u) {
        distanceCalculations++;
        if (pruning == HALF_BALL_PRUNING) {
            if (o instanceof FeatureVector) {
                if (u instanceof FeatureVector) {
                    double dist = dm.distance((FeatureVector) o, (FeatureVector) u);
                    return new MinAndMax(dist, dist);
                } else {
                    double dist = dm.distance((FeatureVector) o, ((NodeEntry) u).centroid);
                    // Half ball upper bound for a vector against an entry: with dist 5 and radius
                    // 12 the bounds are -7 and 13, where the max-distance branch gives 17.
                    return new MinAndMax(dist - ((NodeEntry) u).radius, Math.sqrt(dist * dist + ((NodeEntry) u).radius * ((NodeEntry) u).radius));
                }
            } else {
                if (u instanceof FeatureVector) {
                    double dist = dm.distance(((NodeEntry) o).centroid, (FeatureVector) u);
                    // With the node entry as first argument, both pruning modes use the same dist
                    // plus or minus radius bounds.
                    return new MinAndMax(dist - ((NodeEntry) o).radius, dist + ((NodeEntry) o).radius);
                } else {
                    double dist = dm.distance(((NodeEntry) o).centroid, ((NodeEntry) u).centroid);
                    // Example: dist 3, inner radius 4, outer radius 1 gives an upper bound of
                    // sqrt(9+16)+1 = 6 against 8 from the max-distance branch; the lower bound
                    // 3-1-4 = -2 is not clamped at zero.
                    return new MinAndMax(dist - ((NodeEntry) o).radius - ((NodeEntry) u).radius, Math.sqrt(dist * dist + ((NodeEntry) u).radius * ((NodeEntry) u).radius) + ((NodeEntry) o).radius);
                }
            }
        } else {//pruning == MAX_DIST_PRUNING
            if (o instanceof FeatureVector) {
                if (u instanceof FeatureVector) {
                    double dist = dm.distance((FeatureVector) o, (FeatureVector) u);
                    return new MinAndMax(dist, dist);
                } else {
                    double dist = dm.distance((FeatureVector) o, ((NodeEntry) u).centroid);
                    return new MinAndMax(dist - ((NodeEntry) u).radius, dist + ((NodeEntry) u).radius);
                }
            } else {
                if (u instanceof FeatureVector) {
                    double dist = dm.distance(((NodeEntry) o).centroid, (FeatureVector) u);
                    return new MinAndMax(dist - ((NodeEntry) o).radius, dist + ((NodeEntry) o).radius);
                } else {
                    double dist = dm.distance(((NodeEntry) o).centroid, ((NodeEntry) u).centroid);
                    return new MinAndMax(dist - ((NodeEntry) o).radius - ((NodeEntry) u).radius, dist + ((NodeEntry) u).radius + ((NodeEntry) o).radius);
                }
            }
        }
    }


    /**
     * Lower and upper distance bounds; minDist can be negative because no branch of distances
     * clamps it.
     */
    class MinAndMax {
        double minDist;
        double maxDist;

        public MinAndMax(double min, double max) {
            this.minDist = min;
            this.maxDist = max;
        }
    }

    @SuppressWarnings("rawtypes")
    public List getChildren(NodeEntry ne) {
        List list;
        // A data node yields vectors and any other node yields node entries; an ssnode of neither
        // type fails the cast.
        if (ne.ssnode instanceof SSDataNode) {
            list = ((SSDataNode) ne.ssnode).getData();
        } else {
            list = ((SSDirectoryNode) ne.ssnode).getNodeEntrys();
        }
        return list;
    }

    private void addResult(FeatureVector query, FeatureVector potentialNeighbor) {
        // Results are keyed by primary key, so outer vectors sharing a key also share one neighbor
        // queue.
        if (aknnJoinResult.containsKey(query.getPrimaryKey())) {
            PriorityQueue pq = aknnJoinResult.get(query.getPrimaryKey());
            // addSecure with k keeps the existing queue bounded to k neighbors.
            pq.addSecure(dm.distance(query, potentialNeighbor), potentialNeighbor, k);
            distanceCalculations++;
        } else {
            // First neighbor for this query creates its queue with room for k entries.
            PriorityQueue pq = new PriorityQueue(false, k);
            pq.add(dm.distance(query, potentialNeighbor), potentialNeighbor);
            distanceCalculations++;
            aknnJoinResult.put(query.getPrimaryKey(), pq);
        }
    }

}
