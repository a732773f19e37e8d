package dm.data.database.sstree.halfball;

import dm.util.PriorityQueue;

/**
 * An extended PriorityQueue that is able to store the maxd value.
 * The k smallest maximum distances seen so far are kept in distpq.
 *
 */
public class LocalPriorityQueue extends PriorityQueue {

    public Object owner;
    int k;//size of distpq
    public double maxd;

    private PriorityQueue distpq;

    public LocalPriorityQueue(Object owner, double maxd, int maxSize, int k) {
        super(maxSize);
        this.owner = owner;
        this.k = k;
        this.maxd = maxd;
        distpq = new PriorityQueue(false, k);
    }

    /**
     * Records newMaxd if it is smaller than maxd; once k values are held,
     * maxd becomes the first priority of distpq.
     *
     * @param newMaxd the new maximum distance
     */
    public void setMaxdIfSmaller(double newMaxd) {
        if (newMaxd < maxd) {
            distpq.addSecure(newMaxd, null, k);
            if (distpq.size() == k) {
                maxd = distpq.firstPriority();
            }
        }
    }
}
