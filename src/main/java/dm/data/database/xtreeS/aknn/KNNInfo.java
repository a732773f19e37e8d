/*
 * Keeps a list of k-nearest-neighbour entries together with a bounding box over their objects and
 * a priority queue of each entry's current kNN distance. Every path that adds entries (the
 * constructors, both add methods and mergeMBRs) also inserts a key/distance pair into the queue,
 * so the queue mirrors the list. updateKNN offers a candidate object to one entry through the
 * configurable distance measure and re-inserts that entry's distance when its neighbours change.
 * globalDist and updateKNN both report the head of the queue, which callers use as the current
 * global kNN bound.
 */
package dm.data.database.xtreeS.aknn;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.index.mbrtree.MbrObject;
import dm.data.featureVector.SqEuclidianDistance;

import ir.beldelix.PriorityObject;
import ir.beldelix.UpdatablePriorityQueue;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of k nearest neighbor list entries
 *  
 * @see KNNData
 */
public class KNNInfo<T extends DataObject & MbrObject> extends MBRList<KNNData<T>> {
	private static final long serialVersionUID = -1012003176221186947L;

	/**The 1/k nn distance of all entries*/
	private UpdatablePriorityQueue<KNNInfo<T>.PO> kNNDists;
	private int k;
	
	/**A primary key with associated distance*/
	@SuppressWarnings("rawtypes")
	private class PO implements PriorityObject {
		/**
		 * Key/distance pair stored in the queue; the priority is the entry's kNN distance and can
		 * be changed through setPriority.
		 */
		private String key;
		private double priority;
		public PO(String key, double priority) {
			this.key = key;
			this.priority = priority;
		}
		@Override
		public Comparable<String> getKey() {
			return key;
		}
		@Override
		public double getPriority() {
			return priority;
		}
		@Override
		public void setPriority(double newPriority) {
			priority = newPriority;
		}
	}
	
	/**Distance function to find the nearest neighbor pairs*/
	private DistanceMeasure<T> dm = new SqEuclidianDistance();

	public KNNInfo(int k) {
		this.k = k;
		this.kNNDists = new UpdatablePriorityQueue<KNNInfo<T>.PO>(false, 10);
	}
	
	public KNNInfo(Collection<T> c, int k) {
		this.k = k;
		this.kNNDists = new UpdatablePriorityQueue<KNNInfo<T>.PO>(false, c.size());
		for (T obj : c) {
			// Every object is wrapped with the same k, and add also inserts its distance into the
			// queue, which is what the following assertion checks.
			add(new KNNData<T>(obj,k));
		}
		assert kNNDists.size() == size();
	}
	
	/**
	 * Both add variants insert the element's current kNN distance into the queue alongside the
	 * list insertion, so list and queue grow together.
	 */
	public void add(int index, KNNData<T> element) {
		super.add(index, element);
		kNNDists.insert(new PO(element.getObj().getPrimaryKey(),element.getKNNDist()));
	}
	public boolean add(KNNData<T> e) {
		kNNDists.insert(new PO(e.getObj().getPrimaryKey(),e.getKNNDist()));
		return super.add(e);
	}
	
	protected void mergeMBRs(Collection<? extends KNNData<T>> c) {
		Iterator<? extends KNNData<T>> it = c.iterator();
		if (!it.hasNext()) {
			return;
		}
		// A null box means nothing has been merged yet, so the list must be empty; the queue is
		// recreated with c's size and the first entry's box is cloned so mbr is a separate object
		// from that entry's own box.
		if (mbr == null) {
			assert size() == 0;
			kNNDists = new UpdatablePriorityQueue<KNNInfo<T>.PO>(false, c.size());
			KNNData<T> knnD = it.next();
			mbr = knnD.getMBR().clone();
			kNNDists.insert(new PO(knnD.getObj().getPrimaryKey(),knnD.getKNNDist()));
		} 
		// Each remaining entry widens the box and adds its distance to the queue.
		while (it.hasNext()) {
			KNNData<T> knnD = it.next();
			mbr.mergeInto(knnD.getMBR());
			kNNDists.insert(new PO(knnD.getObj().getPrimaryKey(),knnD.getKNNDist()));
		}
	}
		
	/**Returns the first value of the global kNN distance queue, or Double.MAX_VALUE if it is empty*/
	public double globalDist() {
		// An empty queue yields Double.MAX_VALUE, so callers see "no bound yet" rather than an
		// exception.
		return kNNDists.size()==0 ? Double.MAX_VALUE : kNNDists.firstValue();
	}
		
	public int getK() {
		return k;
	}
	public DistanceMeasure<T> getDm() {
		return dm;
	}
	public void setDm(DistanceMeasure<T> dm) {
		this.dm = dm;
	}
			
	/**
	 * Updates the kNNs and returns the new global kNN distance.
	 */
	public double updateKNN(int index, T candidate) {
		// With no entries there is nothing to update; this matches the globalDist value for an
		// empty queue.
		if (size() == 0) {
			return Double.MAX_VALUE;
		}
		
		KNNData<T> kNND = get(index);
		// updateNN measures the candidate with the current dm, which setDm may have replaced, and
		// reports whether the entry's neighbours changed.
		boolean updated = kNND.updateNN(candidate, dm);

		if (updated) {
			// Infinite kNN distances are never inserted, so the queue only ever holds finite
			// distances from this path.
			if (!Double.isInfinite(kNND.getKNNDist())) {
				kNNDists.insert(new PO(kNND.getObj().getPrimaryKey(),kNND.getKNNDist()));
				assert kNNDists.size() == size();
			}
		}
		
		// The head is returned whether or not this entry changed.
		return kNNDists.firstValue();
	}

}
