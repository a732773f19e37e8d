package dm.data.database.mtree;

import dm.data.DataObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** An MTree variation whose splits may assign the points inside a corridor
 * around the splitting hyperplane to both children.
 */
public class SpillTree<T extends FeatureVector> extends MTree<T> {

    /** approximation parameter for the corridor */
    private double tau = 0.2;
    /** boundary case parameter
     * 
     * In a large number of cases, the classic Tree splits the data into two
     * parts, one with a small amount of points and one with all the rest.
     * The SpillTree must not split above this threshold.
     */
    private double rho = 0.7;
    
    /** if set to true, the corridor is measured in fractions of the distances of the points in the corridor to the splitting line
     * if set to false, the corridor is measured in absolute distances. */
    public static boolean USE_FRACTIONAL_TAU = false;
    
    /** during split(), count the number of overlapping subsets */
    public int numOverlappingSplits = 0;

    
    
    /**
     * Builds with the default tau of 0.2 and rho of 0.7, then splits the root recursively.
     */
    public SpillTree(Database<T> db, int maxNodeSize) {
        super(db, maxNodeSize);
        split(root);
    }

    /**
     * tau must be non-negative, and in fractional mode also below 1. It is stored before
     * split(root) because split reads it.
     */
    public SpillTree(Database<T> db, int maxNodeSize, double tau) {
        super(db, maxNodeSize);
        if(tau < 0) {
            throw new IllegalArgumentException("tau must be positive");
        }
        if(USE_FRACTIONAL_TAU && tau >= 1) {
            throw new IllegalArgumentException("no use of having a fractional corridor of '"+tau+"'");
        }
        this.tau = tau;
        split(root);
    }

    /**
     * rho is accepted from 0.5 inclusive to 1 exclusive. Below 0.5 every spill split would fail
     * the rho test, because the two sides together hold at least all N points, so one side has at
     * least N/2. Below 1 each child is strictly smaller than its parent.
     */
    public SpillTree(Database<T> db, int maxNodeSize, double tau, double rho) {
        super(db, maxNodeSize);
        if(tau < 0) {
            throw new IllegalArgumentException("tau must be positive");
        }
        if(USE_FRACTIONAL_TAU && tau >= 1) {
            throw new IllegalArgumentException("no use of having a fractional corridor of '"+tau+"'");
        }
        this.tau = tau;
        if(rho < 0.5 || rho >= 1) {
            throw new IllegalArgumentException("rho must be in [0.5, 1]; is '"+rho+"'");
        }
        this.rho = rho;
        split(root);
    }
    
    /**
     * Passes center_approximation to the MTree constructor; rho keeps its default of 0.7.
     */
    public SpillTree(Database<T> db, int maxNodeSize, int center_approximation, double tau) {
        super(db, maxNodeSize, center_approximation);
        if(tau < 0) {
            throw new IllegalArgumentException("tau must be positive");
        }
        if(USE_FRACTIONAL_TAU && tau >= 1) {
            throw new IllegalArgumentException("no use of having a fractional corridor of '"+tau+"'");
        }
        this.tau = tau;
        split(root);
    }
    
    /**
     * Same checks as above, with center_approximation passed to the MTree constructor.
     */
    public SpillTree(Database<T> db, int maxNodeSize, int center_approximation, double tau, double rho) {
        super(db, maxNodeSize, center_approximation);
        if(tau < 0) {
            throw new IllegalArgumentException("tau must be positive");
        }
        if(USE_FRACTIONAL_TAU && tau >= 1) {
            throw new IllegalArgumentException("no use of having a fractional corridor of '"+tau+"'");
        }
        this.tau = tau;
        if(rho < 0.5 || rho >= 1) {
            throw new IllegalArgumentException("rho must be in [0.5, 1]; is '"+rho+"'");
        }
        this.rho = rho;
        split(root);
    }
    

    /**
     * Splits an overflowing node at the hyperplane halfway between two pivots. Points inside the
     * corridor around that hyperplane go to both children. Falls back to the plain MTree split
     * when the corridor is too wide or a side gets more than rho of the points.
     */
    @Override
    protected void split(MObject<T> node) {
        // Nodes of at most maxNodeSize points stay leaves.
        if(node.getLeafList().size() <= maxNodeSize) {
            return;
        }

        List<T> ll =  node.getLeafList();
        int[] pivots = (int[])null;
        if (EXACT_SPLIT)
            pivots = getPivots((ArrayList)ll);
        else
            pivots = getPivotsApprox(ll);
        T p0 = ll.get(pivots[0]);
        T p1 = ll.get(pivots[1]);
        int dim = node.getCenter().length;
        // Leaf sublists:
        List<T> objs = new ArrayList<T>();
        List<T> objs2 =  new ArrayList<T>();
        double[] center = new double[dim];
        double[] center2 = new double[dim];
        
        double[] upper = new double[dim];
    	double[] upper2 = new double[dim];
    	double[] lower = new double[dim];
    	double[] lower2 = new double[dim];
    	Arrays.fill(upper, Double.NEGATIVE_INFINITY);
    	Arrays.fill(lower, Double.POSITIVE_INFINITY);
    	Arrays.fill(upper2, Double.NEGATIVE_INFINITY);
    	Arrays.fill(lower2, Double.POSITIVE_INFINITY);
        // Each pivot is seeded into its own side, so neither side is ever empty.
        objs.add(p0);
        objs2.add(p1);
        // The MEAN sums and MBR bounds start at the pivot, so the pivot is counted in its side's
        // center.
        if (RE_CENTER_SPLIT) {
            for (int j = 0; j < dim; j++) {
                center[j] = upper[j] = lower[j] = p0.getValues()[j];
                center2[j] = upper2[j] = lower2[j] = p1.getValues()[j];
            }
        }
        int i = 0;
        double radius=0, radius2=0;
        double sProd = 0;
        double dist0 = 0;
        double dist1 = 0;
        //% Note: the calculation of the radius ought to be part
        //% of the classification because quite a few of the
        //% distances are computed as well as part of the classification!
        if (!RE_CENTER_SPLIT)  {
            // Without re-centering, the child center is the pivot's own values array, assigned
            // without a copy.
            center  = p0.values;
            center2 = p1.values;
        }
        // the splitting line will cut the segment p0p1 in two parts.
        double dist = distanceM.distance(p0,p1);
        // corridor border line of the splitting line
        double threshDist01 = dist/2;
        if(USE_FRACTIONAL_TAU) {
            threshDist01 *= 1 + tau;
        } else {
            // A corridor at least half the pivot distance wide would reach both pivots. With dist
            // 0 this always holds, because tau is never negative.
            if(tau >= dist/2) {
                super.split(node);
                return;
            }
            threshDist01 += tau;
        }
        
        // check for the distance from the splitting hyperplane
        // using the trick, that
        //     p is in the half space above the hyperplane
        // <=> <p-p0, p1-p0> > 0
        // this is just the scalar product of the normal vector of
        // the splitting hyperplane with the vector p0->p
        //
        // transformed into the corridor approach, p is above the
        // corridor if
        // <p-p0, p1-p0> > (||p1-p0||)/2 + tau
        
        // normal vector to the hyperplane, normalized below
        double[] norm_dist01 = new double[p0.getValues().length];
        double norm = 0;
        for(int j = 0; j < norm_dist01.length; j++) {
            norm_dist01[j] = p1.getValues()[j] - p0.getValues()[j];
            norm += norm_dist01[j]*norm_dist01[j];
        }
        norm = Math.sqrt(norm);
        // Identical pivots leave the node unsplit and larger than maxNodeSize. With dist 0 the
        // absolute mode has already fallen back above, so this path is taken in fractional mode.
        if(norm == 0) {
            // both splitting points are identical; node is overflowing
            numOverflowingNodes++;
            return;
        }
        // normalize
        for(int j = 0; j < norm_dist01.length; j++) {
            norm_dist01[j] = norm_dist01[j]/norm;
        }

        Iterator<T> elts = ll.iterator();
        while(elts.hasNext()) {
            T t = elts.next();
            // Pivots are skipped by identity, so points equal in value to a pivot are still
            // classified normally.
            if(t==p0 || t == p1) {
                // the pivots were already added to their subsets
                continue;
            }
            // Distances to the pivots are only needed for the radius when the centers are not
            // recomputed.
            if(!RE_CENTER_SPLIT) {
            	dist0 = distanceM.distance(t, p0);
            	dist1 = distanceM.distance(t, p1);
            }
            
            // we do not use the corridor normal vectors; based on them we
            // could test for (-\tau \le \langle p\_0>, norm\_dist01 \rangle \le \tau)
            // but wee know that \langle p\_0 , norm\_dist01 \rangle = 0
            // so the condition is equivalent to
            // ( |\langle p^* ,p^{(1)} \rangle| \leq \tau)
            // or, in terms of the plain sProd, which we gotta compute anyways for the
            // test itself, is equivalent to
            // ( \langle p^*, p^{(1)} \rangle + \tau \geq 0 ) 
            // and
            // ( \langle p^*, p^{(1)} \rangle - \tau \leq 0 )
            
            // \langle p - p^{(0)}, p^{(1)} \rangle 
            sProd = 0;
            // sProd is the signed length of the projection of t - p0 onto the unit vector from p0
            // to p1. It is 0 at p0 and dist at p1.
            for(int j = 0; j <  norm_dist01.length; j++) {
                sProd += (t.getValues()[j] - p0.getValues()[j])*norm_dist01[j];
            }
            // Worked example: with dist = 4 and a threshold of 2.2, t goes right when sProd > 1.8
            // and left when sProd <= 2.2. So sProd in (1.8, 2.2] goes to both sides.
            if(sProd > dist - threshDist01) {
                objs2.add(t);
                if(RE_CENTER_SPLIT) {
	                if(center_approximation == MEAN) {
	                    for(int j = 0; j < center2.length; j++) {
	                        center2[j] += t.getValues()[j];
	                    }
	                } else if (center_approximation == MBR) {
	                	for(int j = 0; j < center2.length; j++) {
	                		if (t.getValues()[j] > upper2[j]) {
	                			upper2[j] = t.getValues()[j];
	                		}
	                		if (t.getValues()[j] < lower2[j]) {
	                			lower2[j] = t.getValues()[j];
	                		}
	                	}
	                } else {
	                    throw new IllegalArgumentException("option "+center_approximation+" not yet implemented");
	                }
                } else {
                	if(dist1 > radius2) {
                        radius2 = dist1;
                	}
                }
            }
            
            // This is a separate if, not an else, so corridor points are added to both sides.
            if(sProd <= threshDist01) {
                objs.add(t);
                if(RE_CENTER_SPLIT) {
	                if(center_approximation == MEAN) {
	                    for(int j = 0; j < center.length;j++) {
	                        center[j]+= t.getValues()[j];
	                    }
	                } else if (center_approximation == MBR) {
	                	for(int j = 0; j < center.length; j++) {
	                		if (t.getValues()[j] > upper[j]) {
	                			upper[j] = t.getValues()[j];
	                		}
	                		if (t.getValues()[j] < lower[j]) {
	                			lower[j] = t.getValues()[j];
	                		}
	                	}
	                } else {
	                    throw new IllegalArgumentException("option "+center_approximation+" not yet implemented");
	                }
                } else {
                	if(dist0 > radius) {
                        radius = dist0;
                	}
                }
            } 
            i++;
        }
        
        // Since the threshold is at least dist/2, dist - threshold <= threshold, so every point
        // meets at least one of the two tests.
        assert objs.size() + objs2.size() >= node.leafList.size();
        // TODO: self test for overlapping regions...
        
        /*
         * TODO for the future!
         * Here, we could test for the number of overlapping points.
         * If there are too many, we should split into 
         * T1 = { <p, p^{(0)}> < \tau } \cap <p, p^{(1)}> > \tau }
         * T2 = { <p, p^{(0)}> < -\tau  } \cap <p, p^{(1)}> < -\tau }
         * and M = T1u(T^e\(T1uT2))
         * ||C1| - 0.5 N| minimal.
         * T1 and T2 are found.
         */
        
        
        
        if(objs.size() > node.leafList.size() * rho) {
            // rho test failed; split has miss-balanced subsets
            super.split(node);
        } else if(objs2.size() > node.leafList.size() * rho) {
            // Either side holding more than rho * N points falls back to the plain MTree split.
            super.split(node);
        } else {
        	// Reached only when both sides hold at most rho * N points. For example, N = 100 and
        	// rho = 0.7 allow at most 70 each, which guarantees the recursion ends.
        	if (RE_CENTER_SPLIT) {
        		double maxRadius = 0;
        		double maxRadius2 = 0;
        		for (i = 0; i < center.length; i++) {
        			if (center_approximation == MEAN) {
        				// Neither size is 0, because each side contains its pivot.
        				center[i] /= objs.size();
        				center2[i] /= objs2.size();
        			} else if (center_approximation == MBR) {
        				// The MBR center is the midpoint of the bounding box.
        				center[i] = 0.5 * (upper[i]+lower[i]);
        				center2[i] = 0.5 * (upper2[i]+lower2[i]);
        				maxRadius += (center[i])*(center[i]);
        				maxRadius2 += (center2[i])*(center2[i]);
        			}
        		}
        		maxRadius = Math.sqrt(maxRadius);
        		maxRadius2 = Math.sqrt(maxRadius2);

        		// determine center and radius of the new veValues
        		// compute radius:
        		T cv = (T)(new FeatureVector("", center));
        		Iterator<T> it = objs.iterator();
        		while(it.hasNext()) {
        			T t = it.next();
        			dist0 = distanceM.distance(t, cv);
        			if(dist0 > radius) {
        				radius = dist0;
        			}
        		}
        		cv = (T)(new FeatureVector("", center2));
        		Iterator<T> it2 = objs2.iterator();
        		while(it2.hasNext()) {
        			T t = it2.next();
        			dist0 = distanceM.distance(t, cv);
        			if(dist0 > radius2) {
        				radius2 = dist0;
        			}
        		}
        	}
            numSplits++;
            // Counts every spill split, whether or not any point lay in the corridor.
            numOverlappingSplits++;

            // create two new vecValues
            MObject<T> lc = new STObject<T>(center, radius, node, objs, true);
            MObject<T> rc = new STObject<T>(center2,radius2,node, objs2, true);
            node.setLc(lc);
            node.setRc(rc);

            // split newly created vecValues
            split(lc);
            split(rc);
        }
    }
    
    /**
     * Best-first kNN search. At overlapping nodes it descends only into the child with the lower
     * bound, so results can miss true neighbours. lastVisited counts expanded internal nodes and
     * lastTestedDOs counts points whose distance was computed.
     */
    public List approximate_kNNQuery(DataObject query, int k) {
        T q = (T) query;
        int candSize = getCount()*2;
        // BFQ for BestF
        // CQ for corridor
        PriorityQueue CQ = new PriorityQueue(true, candSize);
        
        PriorityQueue knn = new PriorityQueue(false, k);
        
        //% Put the root in the BFQ

        CQ.addSecure(distanceM.distance(q, root.getCenterFeature()), root, candSize);
        lastVisited = 0;
        lastTestedDOs = 0;
        while (!CQ.isEmpty()) {
            // Once k candidates are known, no queued node can beat the k-th distance, so the
            // search stops.
            if (knn.size() == k)
                if (CQ.firstPriority() >= knn.firstPriority())
                    break;

            MObject<T> t = (MObject<T>) CQ.removeFirst();
            
            if (t.getLc() == null) { // t is a leaf
                assert (t.getRc()==null);
                lastTestedDOs += t.getLeafList().size();

                Iterator<T> iterator = t.getLeafList().iterator();
                while(iterator.hasNext()) {
                    T p = iterator.next();
                    
                    // distance between q and p
                    double distance = distanceM.distance(q, p);
                    
                    // The set of points and distances is guaranteed to be shortest
                    if (knn.size() < k)
                        knn.add(distance, p);
                    else
                        if (distance < knn.firstPriority()) {
                            knn.removeFirst();
                            knn.add(distance, p);
                        }
                }
            } else { // t is an internal Node
                lastVisited++;
                // minimal distance between q and a point in the left child node
                double distance = distanceM.distance(q, t.getLc().getCenterFeature());
                // Center distance minus radius is a lower bound. It is negative when q lies inside
                // the ball, and it is clamped to 0 before enqueueing.
                distance = distance - t.getLc().getRadius();

                // minimal distance between q and a point in the right child node
                double distanceR = distanceM.distance(q, t.getRc().getCenterFeature());
                distanceR = distanceR - t.getRc().getRadius();

                // if the STree is overlapping, condition check is a little bit more complicated
                if(t instanceof STObject && ((STObject) t).isOverlapping()) {
                    // if the distance is below the distanceR, either
                    // both subsets are inserted or only the close one;
                    // this is necessary to ensure that the
                    // query also reaches the lower levels, which
                    // may contain the requested instances.
                    if (distance <= distanceR) {
                        // With k candidates known, a child is only queued if its bound is below
                        // the k-th distance.
                        if (distance < 0)
                            distance = 0;
                        
                        if (knn.size() < k)
                            CQ.add(distance, t.getLc());
                        else
                            if (distance < knn.firstPriority())
                                CQ.add(distance, t.getLc());
                    } 
                     // This is a separate test, so equal bounds queue both children. Because
                     // distance may already be clamped to 0, bounds of -1 (left) and -0.5 (right)
                     // also queue both. Bounds of -2 (right) and -1 (left) queue only the right
                     // child.
                     if (distance >= distanceR) {
                        if (distanceR < 0)
                            distanceR = 0;

                        if (knn.size() < k)
                            CQ.add(distanceR, t.getRc());
                        else
                            if (distanceR < knn.firstPriority())
                                CQ.add(distanceR, t.getRc());
                    }
                } else { // no overlapping!
                    // Without overlap both children are queued, each subject only to the k-th
                    // distance bound.
                    if (distance < 0)
                        distance = 0;
                    
                     // if there are no overlapping points, both subsets are put into the
                     // list, so that they get rated seperately. 
                    if (knn.size() < k)
                        CQ.add(distance, t.getLc());
                    else
                        if (distance < knn.firstPriority())
                            CQ.add(distance, t.getLc());
                    
                    if (distanceR < 0)
                        distanceR = 0;

                    if (knn.size() < k)
                        CQ.add(distanceR, t.getRc());
                    else
                        if (distanceR < knn.firstPriority())
                            CQ.add(distanceR, t.getRc());
                }
            }
        }
        // knn yields the farthest first, so addFirst leaves the list ordered nearest first.
        LinkedList<T> result = new LinkedList<T>();
        while (!knn.isEmpty())
            result.addFirst((T)knn.removeFirst());
        
        return result;
    }

    /**
     * Repeats the approximate search and counts visits against the exact kNN result. Slot 0 counts
     * internal nodes holding a true neighbour, slot 1 leaves holding one, slot 2 all internal
     * nodes and slot 3 all leaves visited.
     */
    @Override
    protected int[] getNumberOfNodes2BeVisitedInApproximateApproach(T query, int k) {
    	int[] internal_leaves = new int[4];
    	T q = query;
        // True neighbours are matched by identity, so kNNQuery must return the stored instances.
        List<T> kNNList = this.kNNQuery(query, k);
    	
        int candSize = getCount()*2;
        // BFQ for BestF
        // CQ for corridor
        PriorityQueue CQ = new PriorityQueue(true, candSize);
        
        PriorityQueue knn = new PriorityQueue(false, k);
        
        //% Put the root in the BFQ

        CQ.addSecure(distanceM.distance(q, root.getCenterFeature()), root, candSize);
        lastVisited = 0;
        lastTestedDOs = 0;
        while (!CQ.isEmpty()) {
            if (knn.size() == k)
                if (CQ.firstPriority() >= knn.firstPriority())
                    break;

            MObject<T> t = (MObject<T>) CQ.removeFirst();
            
            if (t.getLc() == null) { // t is a leaf
                boolean notFound = true;
            	assert (t.getRc()==null);

                Iterator<T> iterator = t.getLeafList().iterator();
                while (iterator.hasNext()) {
                    T p = iterator.next();
                    
                    // distance between q and p
                    double distance = distanceM.distance(q, p);
                    
                    // The set of points and distances is guaranteed to be shortest
                    if (knn.size() < k)
                        knn.add(distance, p);
                    else
                        if (distance < knn.firstPriority()) {
                            knn.removeFirst();
                            knn.add(distance, p);
                        }
                    
                    // Does not stop early. notFound only records whether any point of this leaf is
                    // a true neighbour.
                    Iterator<T> iter = kNNList.iterator();
                	while (iter.hasNext()) {
                		T kNN = iter.next();
                		if (p==kNN)
                			notFound = false;
                	}
                }
                internal_leaves[3]++;
                if (notFound==false)
                	internal_leaves[1]++;
                
            } else { // t is an internal Node
                boolean notFound = true;
                // Relies on internal nodes keeping their full leaf list, which split here never
                // clears.
                Iterator<T> iterator = t.getLeafList().iterator();
            	while (iterator.hasNext()) {
            		T entry = iterator.next();
                	Iterator<T> iter = kNNList.iterator();
                	while (iter.hasNext()) {
                		T kNN = iter.next();
                		if (entry==kNN) {
                			notFound = false;
                			break;
                		}
                	}
                	if (notFound==false)
                		break;
            	}
            	internal_leaves[2]++;
            	if (notFound==false)
            		internal_leaves[0]++;
            	
                
                // minimal distance between q and a point in the left child node
                double distance = distanceM.distance(q, t.getLc().getCenterFeature());
                distance = distance - t.getLc().getRadius();
                
                // minimal distance between q and a point in the right child node
                double distanceR = distanceM.distance(q, t.getRc().getCenterFeature());
                distanceR = distanceR - t.getRc().getRadius();

                // if the STree is overlapping, condition check is a little bit more complicated
                if(t instanceof STObject && ((STObject) t).isOverlapping()) {
                    // if the distance is below the distanceR, either
                    // both subsets are inserted or only the close one;
                    // this is necessary to ensure that the
                    // query also reaches the lower levels, which
                    // may contain the requested instances.
                    if (distance <= distanceR) {
                        if (distance < 0)
                            distance = 0;
                        
                        if (knn.size() < k)
                            CQ.add(distance, t.getLc());
                        else
                            if (distance < knn.firstPriority())
                                CQ.add(distance, t.getLc());
                    } 
                    if (distance >= distanceR) {
                        if (distanceR < 0)
                            distanceR = 0;

                        if (knn.size() < k)
                            CQ.add(distanceR, t.getRc());
                        else
                            if (distanceR < knn.firstPriority())
                                CQ.add(distanceR, t.getRc());
                    }
                } else { // no overlapping!
                    if (distance < 0)
                        distance = 0;
                    
                    // if there are no overlapping points, both subsets are put into the
                    // list, so that they get rated seperately. 
                    if (knn.size() < k)
                        CQ.add(distance, t.getLc());
                    else
                        if (distance < knn.firstPriority())
                            CQ.add(distance, t.getLc());
                    
                    if (distanceR < 0)
                        distanceR = 0;

                    if (knn.size() < k)
                        CQ.add(distanceR, t.getRc());
                    else
                        if (distanceR < knn.firstPriority())
                            CQ.add(distanceR, t.getRc());
                }
            }
        }
        LinkedList<T> result = new LinkedList<T>();
        while (!knn.isEmpty())
            result.addFirst((T)knn.removeFirst());
        
        return internal_leaves;
    }
    
    
    
    /**
     * An very lazy approach is introduced by this method. This is a fair speedup,
     * but if k is small, most of the time the hit rate is rather low. 
     */
    public List<T> very_lazy_approximate_kNNQuery(DataObject query, int k) {
        // Descends greedily along one path without backtracking and scans a single node.
        T q = (T) query;
        PriorityQueue knn = new PriorityQueue(false, k);
        
        MObject<T> node = root;
        lastVisited = 0;
        lastTestedDOs = 0;
        // Stops at the first node holding at most 2k points. For example, with k = 5 it stops at
        // 10 points or fewer.
        while (node.leafList.size()>2*k) {
            if (node.getLc() == null) { // t is a leaf
                assert (node.getRc()==null);
                lastTestedDOs += node.getLeafList().size();

                Iterator<T> iterator = node.getLeafList().iterator();
                while (iterator.hasNext()) {
                    T p = iterator.next();
                    
                    // distance between q and p
                    double distance = distanceM.distance(q, p);
                    
                    // The set of points and distances is guaranteed to be shortest
                    if (knn.size() < k)
                        knn.add(distance, p);
                    else
                    	if (distance < knn.firstPriority()) {
                            knn.removeFirst();
                            knn.add(distance, p);
                        }
                }
                // A leaf still larger than 2k is scanned here, and the loop ends.
                break;
            } else { // t is an internal Node
                lastVisited++;
                // minimal distance between q and a point in the left child node
                double distanceL = distanceM.distance(q, node.getLc().getCenterFeature());
                distanceL = distanceL - node.getLc().getRadius();

                // minimal distance between q and a point in the right child node
                double distanceR = distanceM.distance(q, node.getRc().getCenterFeature());
                distanceR = distanceR - node.getRc().getRadius();
                
            	// Ties go to the right child.
            	if (distanceL<distanceR)
            		node = node.getLc();
            	else
            		node = node.getRc();
            
            }
        }
        // Still empty means the loop stopped at a node of at most 2k points. Its whole leaf list
        // is scanned, and for an internal node that covers its entire subtree.
        if (knn.isEmpty()) {
            assert ((node.getLc()==null) == (node.getRc()==null));
            lastTestedDOs += node.getLeafList().size();

            Iterator<T> iterator = node.getLeafList().iterator();
            while (iterator.hasNext()) {
                T p = iterator.next();
                
                // distance between q and p
                double distanceL = distanceM.distance(q, p);
                
                // The set of points and distances is guaranteed to be shortest
                if (knn.size() < k) {
                    knn.add(distanceL, p);
                } else {
                	if (distanceL<knn.firstPriority()) {
                		knn.removeFirst();
                		knn.add(distanceL, p);
                	}
                }
            }
        }
        
        LinkedList<T> result = new LinkedList<T>();
        while (!knn.isEmpty())
            result.addFirst((T)knn.removeFirst());
        
        return result;
    }
    
}
