package dm.data.database.sstree.rknn;

import dm.data.DistanceMeasure;
import dm.data.database.sstree.NodeEntry;
import dm.data.database.sstree.SSDataNode;
import dm.data.database.sstree.SSDirectoryNode;
import dm.data.database.sstree.SSNode;
import dm.data.database.sstree.SSTree;
import dm.data.featureVector.EuclidianDistance;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.PriorityList;

import java.util.List;

public class RKNN {
	DistanceMeasure dm;

	// statistics
	int pageAccesses;
	int distanceComputations;
	PriorityList candidates;
	PriorityList prunedEntries;
	PriorityList apl;
	int candi;

	public boolean pagePruning = true;

	/**
	 * Calculates all RKNN.
	 * 
	 */
	public List rknn(FeatureVector query, SSTree sstree, int k) {
		dm = new EuclidianDistance<FeatureVector>();

		pageAccesses = 0;
		distanceComputations = 0;
		candi = 0;

		candidates = new PriorityList<Object>();
		prunedEntries = new PriorityList<Object>();
		apl = new PriorityList<Object>();

		apl.add(sstree.root.accomdatingEntry, 0);

		while (this.apl.size() > 0) {

			double dp = this.apl.getPriority(0);
			Object ne = this.apl.removeFirst();
			
			// can it bruned?
			if (this.canBePruned(ne, dp, k)) {
				this.prunedEntries.add(ne, dp);
				continue;
			}

			// treat pointEntry
			if (ne instanceof FeatureVector) {
				this.candidates.add(ne, dp);
				// treat pageEntry
			} else 
			{
				SSNode temp = ((NodeEntry) ne).ssnode;
				pageAccesses++;
				if (temp instanceof SSDirectoryNode) {
					// read child--page and put all child NodeEntry with around
					// the minDist
					for (NodeEntry neTemp : ((SSDirectoryNode) temp)
							.getNodeEntrys()) {
						double mindist = minDist(query, neTemp);
						this.apl.add(neTemp, mindist);
					}
				} else {
					// read child page and put all point with around the
					// distance
					for (FeatureVector fvTemp : ((SSDataNode) temp).getData()) {
						this.apl.add(fvTemp, this.dm.distance(query, fvTemp));
						distanceComputations++;
					}
				}
			} 
		}

		// just for meassuring
		candi = candidates.size();

		// check the candidates in ascending order of their distance to _query_
		PriorityList result = new PriorityList<Object>();
		while (this.candidates.size() > 0) {
			FeatureVector candidate = (FeatureVector) this.candidates
					.removeFirst();
			double candiDist = dm.distance(candidate, query);

			// maintains, that objects in all known lists have ascending order with respect to their min-dist to the returnObjects
			result = this.reSort(result, candidate);
			this.prunedEntries = this.reSort(this.prunedEntries, candidate);
			this.candidates = this.reSort(this.candidates, candidate);

			int count = 0;

			// no FeatureVector with a smaller minDist to candidate exists in
			// "result"... is that so?
			for (int i = 0; i < result.size()
					&& result.getPriority(i) < candiDist && count < k; ++i, ++count)
				;

			// no FeatureVector with a smaller minDist to candidate exists in
			// "candidates"... is that so?
			for (int i = 0; i < candidates.size()
					&& candidates.getPriority(i) < candiDist && count < k; ++i, ++count)
				;

			int countBeforePruned = count;
			// no FeatureVector with a smaller minDist to candidate exists in
			// "prunedEntries"... is that so?
			for (int i = 0; i < this.prunedEntries.size()
					&& this.prunedEntries.getPriority(i) < candiDist
					&& count < k; ++i) {
				Object temp = this.prunedEntries.getObject(i);
				if (temp instanceof FeatureVector)
					++count;
			}

			// expand all NodeEntry in prunedEntries with minDist < "candiDist"
			count = countBeforePruned; // recount, including the objects that the expansions add
			for (int i = 0; i < this.prunedEntries.size()
					&& this.prunedEntries.getPriority(i) < candiDist
					&& count < k; ++i) {
				Object temp = this.prunedEntries.getObject(i);
				if (temp instanceof FeatureVector) {
					++count;
					continue;
				}

				// check if updeated count could be used...
				this.prunedEntries.removeObject(i);
				SSNode page = ((NodeEntry) temp).ssnode;
				pageAccesses++;

				// put subtree and add
				if (page instanceof SSDirectoryNode) {
					for (NodeEntry neTemp : ((SSDirectoryNode) page)
							.getNodeEntrys()) {
						this.prunedEntries.add(neTemp, this.minDist(candidate,
								neTemp));
					}
				} 
				else 
				{
					for (FeatureVector dataTemp : ((SSDataNode) page).getData()) {
						this.prunedEntries.add(dataTemp, this.dm.distance(
								candidate, dataTemp));
						distanceComputations++;
					}
				}

				// revisit the current index after the removal
				--i;
			}

			// final decition
			if (count < k) {
				result.add(candidate, candiDist);
			} else {
				this.prunedEntries.add(candidate, candiDist);
			}

		}

		return (List) result.getSortedObjects();
	}

	/**
	 * Calculates the maximum Distance of a FeatureVector from a directory entry
	 * 
	 * @param fv
	 *            FeatureVector
	 * @param ne
	 *            NodeEntry
	 * @return double, the maximum distance
	 */
	public double maxDist(FeatureVector fv, NodeEntry ne) {
		this.distanceComputations++;
		return this.dm.distance(fv, ne.centroid) + ne.radius;
	}

	/**
	 * Calculates the minimum Distance of a FeatureVector from a directory entry
	 * 
	 * @param fv
	 *            FeatureVector
	 * @param ne
	 *            NodeEntry
	 * @return double, the minimum Distance
	 */
	public double minDist(FeatureVector fv, NodeEntry ne) {
		this.distanceComputations++;
		return this.dm.distance(fv, ne.centroid) - ne.radius;
	}

	/**
	 * Calculates the minimum Distance of the query object _fv_ to a certain
	 * object _ob_. This function is designed for FeatureVector and NodeEntry.
	 * For each other type the returning value is 0.
	 * 
	 * @param fv
	 *            FeatureVector
	 * @param ob
	 *            Object
	 * @return double, the minDist
	 */
	public double minDist(FeatureVector fv, Object ob) {
		if (ob instanceof NodeEntry) {
			this.distanceComputations++;
			return dm.distance(fv, ((NodeEntry) ob).centroid)
					- ((NodeEntry) ob).radius;
		} else if (ob instanceof FeatureVector) {
			this.distanceComputations++;
			return this.dm.distance(fv, (FeatureVector) ob);
		} else
			return 0;
	}

	/**
	 * Calculates the distance of a FeatureVector to the rim of the half ball
	 * of a directory entry, sqrt(dist^2 + radius^2)
	 * 
	 * @param fv
	 *            FeatureVector
	 * @param ne
	 *            NodeEntry
	 * @return double, the half ball distance
	 */
	public double halfBallDist(FeatureVector fv, NodeEntry ne) {
		double dist = this.dm.distance(fv, ne.centroid);
		this.distanceComputations++;
		return Math.sqrt(dist * dist + ne.radius * ne.radius);
	}

	/**
	 * If _objectToPrune_ could be pruned by objects in prunedEntries,
	 * candidates or apl
	 * 
	 * @param objectToPrune
	 *            Object
	 * @param minDistOfObject
	 *            double
	 * @return true if _objectToPrune_ could be pruned, otherwise false
	 */
	public boolean canBePruned(Object objectToPrune, double minDistOfObject,
			int k) {
		int prunePower = 0;

		// check prunedEntries
		int index = 0;
		while (prunePower < k && index < this.prunedEntries.size()) {
			prunePower += this.prunePower(objectToPrune, minDistOfObject,
					this.prunedEntries.getObject(index), this.prunedEntries
							.getPriority(index++));
		}

		// check candidates
		index = 0;
		while (prunePower < k && index < this.candidates.size()) {
			prunePower += this.prunePower(objectToPrune, minDistOfObject,
					this.candidates.getObject(index), this.candidates
							.getPriority(index++));
		}

		// check apl
		index = 0;
		while (prunePower < k && index < this.apl.size()) {
			prunePower += this.prunePower(objectToPrune, minDistOfObject,
					this.apl.getObject(index), this.apl.getPriority(index++));
		}

		// selfPruning of NodeEntries

		if (this.pagePruning && prunePower < k
				&& objectToPrune instanceof NodeEntry) {
			NodeEntry ne = (NodeEntry) objectToPrune;
			if (2 * ne.radius < minDistOfObject && ne.totalDataPoints > k) {
				prunePower = k;
				System.out.println("selfpruning");
			}
		}

		if (prunePower >= k)
			return true;
		return false;
	}

	/**
	 * Prunes the Object _objectToPrune_ with the Object _pruningCandidate_
	 * 
	 * @param objectToPrune
	 * @param minDistOfObject
	 * @param pruningCandidate
	 * @param minDistOfPC
	 * @return int, the number of objects by which _objectToPrune_ is pruned
	 */
	public int prunePower(Object objectToPrune, double minDistOfObject,
			Object pruningCandidate, double minDistOfPC) {
		if (objectToPrune instanceof FeatureVector) {
			if (pruningCandidate instanceof FeatureVector) {
				double dist = this.dm.distance((FeatureVector) objectToPrune,
						(FeatureVector) pruningCandidate);
				this.distanceComputations++;
				if (dist < minDistOfObject)
					return 1;
			} else if (pruningCandidate instanceof NodeEntry) {
				if (this.pagePruning
						&& this.maxDist((FeatureVector) objectToPrune,
								(NodeEntry) pruningCandidate) < minDistOfObject)
					return ((NodeEntry) pruningCandidate).totalDataPoints;

				else if (this.pagePruning
						&& this.halfBallDist((FeatureVector) objectToPrune,
								(NodeEntry) pruningCandidate) < minDistOfObject)
					return 1;
			}
		} else if (objectToPrune instanceof NodeEntry) {
			if (pruningCandidate instanceof FeatureVector) {
				NodeEntry tmpNe = new NodeEntry();
				tmpNe.radius = 0;
				tmpNe.centroid = (FeatureVector) pruningCandidate;
				if (this.canBePruned((NodeEntry) objectToPrune, minDistOfObject,
						tmpNe, minDistOfPC))
					return 1;
			} else if (this.pagePruning
					&& pruningCandidate instanceof NodeEntry) {
				if (this.canBePruned((NodeEntry) objectToPrune, minDistOfObject,
						(NodeEntry) pruningCandidate, minDistOfPC))
					return ((NodeEntry) pruningCandidate).totalDataPoints;
			}
		}

		return 0;
	}

	/**
	 * Tests whether the NodeEntry _objectToPrune_ could be pruned by the
	 * FeatureVector _pruningCandidate_
	 * 
	 * @param objectToPrune
	 * @param minDistOfObject
	 * @param pruningCandidate
	 * @param minDistOfPC
	 * @return boolean, <b>true</b> if _objectToPrune_ could be pruned, <b>false</b>
	 *         otherwise
	 */
	public boolean test(Object objectToPrune, double minDistOfObject,
			Object pruningCandidate, double minDistOfPC) {
		NodeEntry ne = (NodeEntry) objectToPrune;
		FeatureVector pc = (FeatureVector) pruningCandidate;

		if (minDistOfObject < this.minDist(pc, ne))
			return false;

		// cosine-satz => alpha
		double b = this.minDist(pc, ne) + ne.radius;
		double c = minDistOfPC;
		double a = minDistOfObject + ne.radius;
		double alpha = Math.acos((a * a - b * b - c * c) / (-2 * b * c));

		// a2 and beta2
		double a2 = Math.sqrt(b * b + c * c / 4 - b * c * Math.cos(alpha));
		double beta2 = (alpha / a2) * b;

		// theta = Pi/2 - beta2
		double theta = Math.PI / 2 - beta2;

		// dist of pruningCandidate to farest boundary => Math.sin(theta) * a2;
		double dist = Math.sin(theta) * a2;

		if (dist < ne.radius)
			return false;
		return true;
	}

	/**
	 * Returns whether the NodeEntry ne is pruneable.
	 * 
	 * @param ne
	 *            NodeEntry
	 * @param neMinDist
	 *            double, the minimum distance of ne to the query object
	 * @param pc
	 *            NodeEntry, the pruningCandidate
	 * @param pcMinDist
	 *            double, the minimim distance of pc to the query object
	 * @return true if ne is pruneable, otherwise false
	 */
	private boolean canBePruned(NodeEntry ne, double neMinDist, NodeEntry pc,
			double pcMinDist) {
		// is ne inside pc
		double betweenDist = this.dm.distance(ne.centroid, pc.centroid);
		distanceComputations++;

		if (betweenDist + ne.radius + pc.radius < neMinDist)
			return true;

		// calculate delta
		double t = ((pcMinDist + pc.radius) * (pcMinDist + pc.radius)
				- betweenDist * betweenDist - (neMinDist + ne.radius)
				* (neMinDist + ne.radius))
				/ (-2 * betweenDist * (neMinDist + ne.radius));
		double delta = Math.acos(t);

		// calculate the angle-betwenn fv2 and fv3
		double phi1 = Math.atan((betweenDist * Math.sin(delta))
				/ (-betweenDist + (neMinDist + ne.radius) * Math.cos(delta)));

		// calculate the mindist of fv2 or fv4 intersect the boundary
		double d1 = Math.sqrt(ne.radius * ne.radius + betweenDist
				* betweenDist - 2 * ne.radius * betweenDist * Math.cos(phi1))
				+ pc.radius;
		double d2 = Math
				.sqrt(ne.radius
						* ne.radius
						+ (neMinDist + ne.radius)
						* (neMinDist + ne.radius)
						- 2 * ne.radius * (neMinDist + ne.radius)
						* Math.cos(phi1 - delta));

		if (d2 < d1)
			return false;

		double phi2 = phi1 + Math.PI;

		// calculate the mindist of fv2 or fv4 intersect the boundary
		d1 = Math.sqrt(ne.radius * ne.radius + betweenDist * betweenDist - 2
				* ne.radius * betweenDist * Math.cos(phi2))
				+ pc.radius;

		d2 = Math
				.sqrt(ne.radius
						* ne.radius
						+ (neMinDist + ne.radius)
						* (neMinDist + ne.radius)
						- 2 * ne.radius * (neMinDist + ne.radius)
						* Math.cos(phi2 - delta));

		if (d2 < d1)
			return false;

		return true;
	}

	/**
	 * For all Objects in "pl", the minDist from Object o to "candidate" will be set.
	 * 
	 * @param pl
	 *            PriorityList, with priorities relative to another object
	 * @param candidate
	 *            FeatureVector
	 * @return PriorityList, with the minDist of each object to "candidate" as
	 *         priority
	 */
	private PriorityList reSort(PriorityList pl, FeatureVector candidate) {
		PriorityList newPl = new PriorityList<Object>();
		for (int i = 0; i < pl.size(); i++) {
			Object o = pl.getObject(i);
			double minDist = this.minDist(candidate, o);
			newPl.add(o, minDist);
		}
		return newPl;
	}

}
