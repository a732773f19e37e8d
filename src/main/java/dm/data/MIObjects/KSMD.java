/*
 * Computes a set distance between two multi-instance objects: each instance of one object is
 * matched to its nearest instance in the other, the minima go into a queue bounded by k, and the
 * kept minima are averaged. When symmetric, the same is done in the other direction and the two
 * means are averaged.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;
import dm.util.PriorityQueue;

import java.util.Iterator;

public class KSMD<T extends DataObject>  implements MIDistanceMeasure<MultiInstanceObject<T>> {

	private static final long serialVersionUID = -5385821511852871030L;
	
	/**
	 * Used when only k is given; the second constructor replaces it.
	 */
	private DistanceMeasure<T> distM = new EuclidianDistance<T>();
	private boolean symmetric = true;

	private int k = 1;

	public KSMD(int k) {
		this.k = k;
	}

	public KSMD(int k, DistanceMeasure<T> dist) {
		this.distM = dist;
		this.k = k;
	}

	public void setSymmetric(boolean symmetric){
		this.symmetric = symmetric;		
	}

	public double distance(MultiInstanceObject<T> o1,  MultiInstanceObject<T> o2) {
		PriorityQueue pq = new PriorityQueue<Double>(false, k); 
		Iterator<T> it1 =  o1.instances.iterator();
		while(it1.hasNext()){
			T do1 = it1.next();
			Iterator<T> it2 =  o2.instances.iterator();
			// Starts at Double.MAX_VALUE so the first real distance always wins; if o2 has no
			// instances this value is what gets queued.
			double minDist = Double.MAX_VALUE;
			while(it2.hasNext()){
				T do2 = it2.next();
				minDist = Math.min(this.distM.distance(do1,do2), minDist);
			}

			pq.addSecure(minDist, null, k);
		}

		int s1 = pq.size();
		double dist1 = 0;
		while(!pq.isEmpty()){
			dist1 += pq.firstPriority();
			pq.removeFirst();
		}
		dist1/=s1;
		
		if(!this.symmetric)
			return dist1;

		// Reuses pq, which the drain loop above has already emptied, so the reverse pass starts
		// from an empty queue.
		it1 =  o2.instances.iterator();
		while(it1.hasNext()){
			T do1 = it1.next();
			Iterator<T> it2 =  o1.instances.iterator();
			double minDist = Double.MAX_VALUE;
			while(it2.hasNext()){
				T do2 = it2.next();
				minDist = Math.min(this.distM.distance(do1,do2), minDist);
			}

			pq.addSecure(minDist, null, k);
		}

		s1 = pq.size();
		double dist2 = 0;
		while(!pq.isEmpty()){
			dist2 += pq.firstPriority();
			pq.removeFirst();
		}
		dist2/=s1;
		return (dist1+dist2)/2d;
	}

	public DistanceMeasure getInstanceDistance() {
		return this.distM;
	}

	public String getName() {
		return "KSMD";
	}
}
