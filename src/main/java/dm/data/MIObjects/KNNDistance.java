/*
 * Compares two multi-instance objects by computing the instance distance for every cross pair,
 * keeping up to k of those values in a bounded priority queue, and returning their mean. The
 * instance measure and k are fixed at construction and reused on every call.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.util.PriorityQueue;

import java.util.Iterator;

public class KNNDistance implements MIDistanceMeasure<MultiInstanceObject<DataObject>> {
    private static final long serialVersionUID = 4509582919114540540L;
    
    int k;
    DistanceMeasure<DataObject> distM;
    
    public KNNDistance(int k, DistanceMeasure<DataObject> dist) {
        this.k = k;
        this.distM = dist;
    }
    
    /**
     * Average of the k smallest distances over all instance pairs of the two objects.
     */
    public double distance(MultiInstanceObject o1,  MultiInstanceObject o2) {
        // The queue holds at most k distances; once it is full, its first element is replaced only
        // when a new distance is smaller than that element's priority.
        PriorityQueue queue = new PriorityQueue(false,k);
        
        Iterator<DataObject> othiter = o2.instances.iterator();
        while (othiter.hasNext()) {
            DataObject aktObj1 = othiter.next();
            Iterator<DataObject> iter = o1.instances.iterator();
            while (iter.hasNext()) {
                DataObject aktObj2 = iter.next();
                double val = distM.distance(aktObj2,aktObj1);
                if (queue.size() >= k) {
                    if (queue.firstPriority() > val) {
                        queue.removeFirst();
                        queue.add(val,aktObj2);
                    }
                } else {
                   queue.add(val,aktObj2);
                }
            }
        }
        // Drains the queue to sum the kept distances; if either object has no instances, num stays
        // 0 and the division yields NaN.
        double result =0;
        int num = 0;
        while (!queue.isEmpty()) {
            result += queue.firstPriority();
            num++;
            queue.removeFirst();
        }
        
        return result / num;
    }
    
	public String getName() {
		return "PartialSMD";
	}

	public DistanceMeasure<DataObject> getInstanceDistance() {
		return distM;
	}

}
