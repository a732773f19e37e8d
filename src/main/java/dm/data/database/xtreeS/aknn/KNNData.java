package dm.data.database.xtreeS.aknn;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;
import dm.util.PriorityQueue;

/**
 * Holds all the object basic data and k nearest neighbor lists for the construction of the kNN-Join.
 * 
 * @see KNNInfo
 */
public class KNNData<T extends DataObject & MbrObject> implements MbrObject {
	private static final long serialVersionUID = -1790892073098741622L;

	/**The object and its local k nearest neighbor candidate list*/
	protected T obj;
	protected PriorityQueue knns;
	protected int k = 1;
	
	/**Current nearest neighbor and its distance, used if k = 1*/
	protected double nnDist = Double.MAX_VALUE;
	protected T nn = null;

	/**If only the 1NN should be joined. Holds the objects without memory overhead*/
	public KNNData(T obj) {
		this.obj = obj;
		knns = null;
	}
	/**If only the kNN should be joined. Holds k objects in a list*/
	public KNNData(T obj, int k) {
		this.obj = obj;
		this.knns = new PriorityQueue(false, k);
		this.k = k;
	}

	public boolean updateNN(T candidate, DistanceMeasure<T> ds) {
		double dist = ds.distance(obj,candidate);
		if (k==1) {
			if (dist < nnDist) {
				nnDist = dist;
				nn = candidate;
				return true;
			} 
		} else {
			if (knns.size() < k) {
				knns.add(dist, candidate);
				return true;
			} else if (dist < knns.firstPriority()) {
				knns.removeFirst();
				knns.add(dist, candidate);
				return true;
			}
		} 
		return false;
	}

	public PriorityQueue getKNNs() {
		if (k==1) {
			PriorityQueue pq = new PriorityQueue(false, k);
			pq.add(nnDist, nn);
			return pq;
		} else {
			return knns;
		}
	}
	
	public double getKNNDist() {
		if (k==1) {
			return nnDist;
		} else {
			if (knns.size() < k) {
				return Double.MAX_VALUE;
			}
			return knns.firstPriority();
		}
	}

	public T getObj() {
		return obj;
	}

	@Override
	public MBR getMBR() {
		return obj.getMBR();
	}

}
