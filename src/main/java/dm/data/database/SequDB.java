/*
 * An in-memory database keeps data objects in a map sorted by key, so every iterator returns
 * objects in ascending key order. Each query computes the distance from the query to every stored
 * object: epsilon range, k nearest neighbours, core distance, and a step-by-step nearest-first
 * scan. insert and delete keep per-class counts current and clear the cached class list and class
 * grouping, which are rebuilt only when next requested. getNext keeps its sorted queue between
 * calls until the queue runs out or reset is called. Static helpers rescale feature vectors so
 * each attribute sums to one, either in place or into a new SequDB of deep copies.
 */
package dm.data.database;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.featureVector.FeatureVector;
import dm.util.PriorityQueue;
import dm.util.math.Sampler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The class counts, the sorted class list and the class grouping are all derived from data, so
 * every change to data must go through insert or delete for them to stay in step.
 */
public class SequDB<T extends DataObject> implements Database<T>, java.lang.Iterable<T>, java.io.Serializable {
    private transient Logger log = Logger.getLogger(SequDB.class.getName());

    static final long serialVersionUID = 518963174037153931L;

    /**
     * Maps each key to its object; sorted key order decides the order in which scans visit objects
     * and break ties.
     */
    protected TreeMap<String, T> data;
    protected DistanceMeasure<T> distanceM;
    /**
     * Number of stored objects per class number; delete removes a class once its count falls to
     * zero, so getNumClasses counts only classes that still have members.
     */
    protected Map<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
    /**
     * Sorted cache of the classCounts keys; null means it must be rebuilt by getClassIDs.
     */
    protected List<Integer> classIDs = null;
    /**
     * Ascending queue of the current getNext scan, or null when no scan is in progress.
     */
    protected PriorityQueue internalPQ = null;
    /**
     * Objects grouped by class number for getStratifiedSample; null means it must be rebuilt.
     */
    protected Map<Integer, List<T>> classMap = null;

    public SequDB(DistanceMeasure<T> d) {
        data = new TreeMap<String, T>();
        distanceM = d;
    }

    /**
     * Reads the map written by save; save adds ".fse" to its argument, so the name passed here
     * must already include that suffix. The distance measure is not read from the file.
     */
    public SequDB(String fileName) throws Exception {
        FileInputStream file = new FileInputStream(fileName);
        ObjectInputStream in = new ObjectInputStream(file);
        data = (TreeMap<String, T>) in.readObject();
        in.close();
        file.close();
        // Only the map is serialized, so the class counts are rebuilt from the objects that were
        // loaded.
        countClasses();
    }

    /**
     * Entries keep the caller's keys, which need not equal each object's getPrimaryKey.
     */
    public SequDB(Map<String, T> col) {
        data = new TreeMap<String, T>();
        data.putAll(col);
        countClasses();
    }

    /**
     * Adds to the existing counts instead of starting from zero, so it suits only constructors
     * where classCounts is still empty.
     */
    private void countClasses() {
        for (T obj : data.values()) {
            Integer count = classCounts.get(obj.getClassNr());
            if (count == null) {
                classCounts.put(obj.getClassNr(), 1);
            } else {
                classCounts.put(obj.getClassNr(), count.intValue() + 1);
            }
        }
    }

    /**
     * Each object goes through insert, so in the copy it is keyed by its getPrimaryKey and counted
     * per class.
     */
    public SequDB(Database<T> otherDB) {
        distanceM = otherDB.getDistanceMeasure();
        data = new TreeMap<String, T>();
        Iterator<T> it = otherDB.objectIterator();
        while (it.hasNext()) insert(it.next());
    }


    /**
     * Keys the object by its own primary key and clears both class caches, so the next getClassIDs
     * or getStratifiedSample rebuilds them.
     */
    public String insert(T newInstance) {
        data.put(newInstance.getPrimaryKey(), newInstance);
        Integer count = classCounts.get(newInstance.getClassNr());
        if (count == null) {
            classCounts.put(newInstance.getClassNr(), 1);
        } else {
            classCounts.put(newInstance.getClassNr(), count.intValue() + 1);
        }
        classIDs = null;
        classMap = null;
        return newInstance.getPrimaryKey();
    }

    public T getInstance(String key) {
        return data.get(key);
    }

    public Iterator<String> keyIterator() {
        return data.keySet().iterator();
    }

    public Iterator<T> objectIterator() {
        return data.values().iterator();
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Compares with the object's equal method, not the distance measure, and stops at the first
     * match.
     */
    public boolean isIN(DataObject query) {
        for (Iterator<T> o = objectIterator(); o.hasNext();) {
            T obj = o.next();
            if (obj.equal(query)) return true;
        }
        return false;
    }

    /**
     * returns the keys of all objects closer than range to the query object
     */

    public java.util.List<String> epsRange(String query, double range) {
        // The bound is strict, so an object at exactly range is left out; the query itself is
        // included whenever its distance to itself is below range.
        LinkedList<String> erg = new LinkedList<String>();

        T q = getInstance(query);

        Iterator<String> i = keyIterator();

        while (i.hasNext()) {
            String k = (String) i.next();
            T d = getInstance(k);
            if (distanceM.distance(q, d) < range)
                erg.add(k);
        }

        return erg;

    }

    public DistanceMeasure<T> getDistanceMeasure() {
        return distanceM;
    }

    /**
     * erg must hold two lists. Every key within range is added to erg[0] with its distance in
     * erg[1], while pq keeps the minpoints smallest distances. Each new distance replaces the head
     * only if it is smaller, so the head is the largest distance kept.
     */
    public double CoreDistance(String query, double range, int minpoints, java.util.List[] erg) {
        T q = getInstance(query);
        Iterator<String> i = keyIterator();
        PriorityQueue pq = new PriorityQueue(false, minpoints);

        while (i.hasNext()) {
            String k = i.next();
            T d = getInstance(k);
            double dist = (double) distanceM.distance(q, d);
            if (dist < range) {
                erg[0].add(k);
                erg[1].add(new Double(dist));
                if (pq.size() < minpoints) {
                    pq.add(dist, k);
                } else if (dist < pq.firstPriority()) {
                    pq.removeFirst();
                    pq.add(dist, k);
                }
            }
        }

        // Example: in-range distances 0, 1 and 3 with minpoints 2 keep {0, 1} and return 1. With
        // fewer than minpoints objects in range, the result is -1.
        if (pq.size() >= minpoints) return pq.firstPriority();
        else return -1;
    }

    /**
     * The raw cast lets the query be any DataObject, not only T.
     */
    public List<T> epsRange(DataObject query, double range) {
        LinkedList<T> erg = new LinkedList<T>();
        for (Iterator<T> it = objectIterator(); it.hasNext();) {
            T d = it.next();
            if (((DistanceMeasure) distanceM).distance(query, d) < range) {
                erg.add(d);
            }
        }
        return erg;
    }


    /**
     * returns keys sorted by distance
     */

    public List kNNQuery(String query, int k) {
        LinkedList<String> result = new LinkedList<String>();
        // Keeps the k smallest distances, with the largest at the head. Emptying the queue yields
        // the largest first, and addFirst reverses that to ascending order. If a later object ties
        // the k-th distance, it is not taken, because the test is strict.
        PriorityQueue pq = new PriorityQueue(false, k);

        T q = getInstance(query);
        Iterator<String> it = keyIterator();

        while (it.hasNext()) {
            String key = it.next();
            T d = getInstance(key);

            double distance = distanceM.distance(q, d);
            if (pq.size() < k) {
                pq.add(distance, key);
            } else {
                if (distance < pq.firstPriority()) {
                    pq.removeFirst();
                    pq.add(distance, key);
                }
            }
        }

        while (!pq.isEmpty()) result.addFirst((String) pq.removeFirst());

        return result;
    }

    /**
     * Every object is offered to addSecure with limit k, and the queue itself is returned, so
     * callers can read distances along with objects.
     */
    public PriorityQueue<T> kNNQuery2(T query, int k) {
        PriorityQueue<T> pq = new PriorityQueue<T>(false, k);
        for (Iterator<T> i = objectIterator(); i.hasNext();) {
            T d = i.next();
            double distance = distanceM.distance(query, d);
            pq.addSecure(distance, d, k);
        }
        return pq;
    }

    /**
     * returns the k nearest objects sorted by distance
     */

    public List<T> kNNQuery(DataObject query, int k) {
        List<T> result = new LinkedList<T>();
        // Same bounded queue as the key-based kNNQuery, but it stores the objects themselves
        // rather than their keys.
        PriorityQueue pq = new PriorityQueue(false, k);

        for (Iterator<T> i = objectIterator(); i.hasNext();) {
            T d = i.next();
            double distance = (double) ((DistanceMeasure) distanceM).distance(query, d);
            if (pq.size() < k) {
                pq.add(distance, d);
            } else {
                if (distance < pq.firstPriority()) {
                    pq.removeFirst();
                    pq.add(distance, d);
                }
            }
        }

        while (!pq.isEmpty()) ((LinkedList<T>) result).addFirst((T) pq.removeFirst());

        return result;
    }

    /**
     * Unlike insert(T), the caller picks the key. The class count and cache handling are the same.
     */
    public void insert(String key, T dataObject) {
        data.put(key, dataObject);
        Integer count = classCounts.get(dataObject.getClassNr());
        if (count == null) {
            classCounts.put(dataObject.getClassNr(), 1);
        } else {
            classCounts.put(dataObject.getClassNr(), count.intValue() + 1);
        }
        classIDs = null;
        classMap = null;
    }

    /**
     * One line per object, in key order.
     */
    public String toString() {
        Iterator<T> iter = objectIterator();
        String result = "";
        while (iter.hasNext()) {
            T d = iter.next();
            result = result + d.toString() + "\n";
        }
        return result;
    }

    /**
     * Writes only the data map, not the distance measure or class counts, to fileName with ".fse"
     * added.
     */
    public void save(String fileName) throws java.io.IOException {
        FileOutputStream file = new FileOutputStream(fileName + ".fse");
        ObjectOutputStream out = new ObjectOutputStream(file);
        out.writeObject(data);
        out.close();
        file.flush();
        file.close();
    }

    /**
     * Returns false for an unknown key. A class whose count reaches zero is removed from
     * classCounts. If the class count is missing, the exception is thrown after the object has
     * already left data.
     */
    public boolean delete(String key) {
        if (data.containsKey(key)) {
            T obj = data.remove(key);
            Integer count = classCounts.get(obj.getClassNr());
            if (count != null) {
                if (count.intValue() <= 1) {
                    classCounts.remove(obj.getClassNr());
                } else {
                    classCounts.put(obj.getClassNr(), count.intValue() - 1);
                }
                classIDs = null;
                classMap = null;
                return true;

            } else {
                throw new java.util.NoSuchElementException("ClassNr '" + obj.getClassNr() +
                        "' of element to be deleted not existing in this SequDB");
            }
        } else return false;
    }

    /**
     * Returns, in ascending distance, every key whose distance is below the k-th nearest distance
     * or exactly equal to it, so ties can make the result longer than k. pq1 holds all distances,
     * and pq2 finds the k-th one. Example: distances 1, 2, 2, 3 with k = 2 give pq2 = {1, 2} and
     * return the three keys at 1, 2, 2.
     */
    public List<String> savekNNQuery(String query, int k) {
        LinkedList<String> result = new LinkedList<String>();
        PriorityQueue pq1 = new PriorityQueue(true, getCount());
        PriorityQueue pq2 = new PriorityQueue(false, k);
        T q = getInstance(query);
        Iterator<String> i = keyIterator();
        while (i.hasNext()) {
            String key2 = i.next();
            T o = getInstance(key2);
            double distance = (double) distanceM.distance(q, o);
            pq1.add(distance, key2);

            if (pq2.size() < k) {
                pq2.add(distance, key2);
            } else {
                if (pq2.firstPriority() > distance) {
                    pq2.removeFirst();
                    pq2.add(distance, key2);
                }
            }
        }

        // An empty database leaves pq2 empty, and this return comes before its head is read.
        if (pq2.size() == 0) return result;
        // Boxing makes the tie test use Double.equals, which compares exact values.
        Double kNNdistance = new Double(pq2.firstPriority());
        while (!pq1.isEmpty()) {
            if ((pq1.firstPriority() < pq2.firstPriority()) || kNNdistance.equals(new Double(pq1.firstPriority()))) {
                result.addLast((String) pq1.removeFirst());
            } else break;
        }

        return result;
    }

    /**
     * returns all objects within the kNN distance
     */
    public List<T> savekNNQuery(DataObject query, int k) {
        // Same tie-inclusive bound as the key-based savekNNQuery, but returns objects.
        List<T> result = new LinkedList<T>();
        PriorityQueue pq1 = new PriorityQueue(true, getCount());
        PriorityQueue pq2 = new PriorityQueue(false, k);

        for (Iterator<T> i = objectIterator(); i.hasNext();) {
            T d = i.next();
            double distance = (double) ((DistanceMeasure) distanceM).distance(query, d);

            pq1.add(distance, d);

            if (pq2.size() < k) {
                pq2.add(distance, d);
            } else {
                if (pq2.firstPriority() > distance) {
                    pq2.removeFirst();
                    pq2.add(distance, d);
                }
            }
        }

        if (pq2.size() == 0) return result;
        Double kNNdistance = new Double(pq2.firstPriority());
        while (!pq1.isEmpty()) {
            if ((pq1.firstPriority() < pq2.firstPriority()) || kNNdistance.equals(new Double(pq1.firstPriority()))) {
                result.add((T) pq1.removeFirst());
            } else break;
        }
        if (result.size() == 0) {
            log.warning("Result Size" + result.size());
        }
        return result;

    }

    /**
     * An active getNext queue keeps the order computed with the earlier measure until reset is
     * called.
     */
    public void setDistanceMeasure(DistanceMeasure d) {
        distanceM = d;
    }

    /**
     * Unknown class numbers give 0.
     */
    public int getMemberCount(int classID) {
        Integer count = classCounts.get(classID);
        return (count == null) ? 0 : count.intValue();
    }

    public int getNumClasses() {
        return classCounts.size();
    }

    /**
     * The first call adds every object with distance at most maxDist, inclusive, to an ascending
     * queue. Later calls ignore query and maxDist and return the next nearest object. When the
     * queue is empty, the state is cleared so the next call starts a new scan, distance[0] becomes
     * Double.MAX_VALUE if given, and null is returned.
     */
    public T getNext(T query, double maxDist, double[] distance) {
        if (internalPQ == null) {
            internalPQ = new PriorityQueue(true, getCount());
            for (Iterator<T> i = objectIterator(); i.hasNext();) {
                T d = i.next();
                double dist = (double) distanceM.distance(query, d);

                if (maxDist >= dist) {
                    internalPQ.add(dist, d);
                }
            }
        }

        if (internalPQ.isEmpty()) {
            internalPQ = null;
            if (distance != null) {
                distance[0] = Double.MAX_VALUE;
            }
            return null;
        } else {
            if (distance != null) {
                distance[0] = internalPQ.firstPriority();
            }
            T next = (T) internalPQ.removeFirst();
            return next;
        }
    }

    /**
     * Drops any scan in progress, so the next getNext uses its new query and maxDist.
     */
    public void reset() {
        internalPQ = null;
    }

    /**
     * The whole map is handed to Sampler, which decides how the array is filled.
     */
    public void getInstanceSample(T[] sample) {
        Sampler.sample(sample, data);
    }

    public Iterator<T> iterator() {
        return objectIterator();
    }

    /**
     * Each class contributes ceil(classCount * size / getCount()) objects. Example: classes of 7
     * and 3 with size 5 take ceil(3.5) = 4 and ceil(1.5) = 2, so rounding up can return more than
     * size. An empty database has no classes, so the loop does not run and the list is empty.
     */
    public List<T> getStratifiedSample(int size) {
        if (classMap == null) {
            Iterator<T> it = objectIterator();
            classMap = new TreeMap<Integer, List<T>>();
            while (it.hasNext()) {
                T next = it.next();
                List<T> objects = classMap.get(next.getClassNr());
                if (objects == null) {
                    objects = new ArrayList<T>();
                    classMap.put(next.getClassNr(), objects);
                }
                objects.add(next);
            }
        }

        double sampleFactor = ((double) size) / getCount();

        List<T> sample = new ArrayList<T>();
        Iterator<Map.Entry<Integer, List<T>>> iterator = classMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<T>> entry = iterator.next();
            int subSampleSize = (int) Math.ceil(getMemberCount(entry.getKey()) * sampleFactor);
            // Rounding up can go above the class size only when size exceeds getCount(); the
            // request is then lowered by one before sampling.
            if (subSampleSize > entry.getValue().size()) {
                subSampleSize--;
            }
            sample.addAll((Collection) Sampler.sample(subSampleSize, entry.getValue()));
        }

        return sample;
    }

    /**
     * Returns the cached list itself, sorted ascending, until the next insert or delete clears it.
     */
    public List<Integer> getClassIDs() {
        if (classIDs == null) {
            classIDs = new ArrayList(classCounts.keySet());
            Collections.sort(classIDs);
        }
        return classIDs;
    }

    /**
     * Normalizes the instances such that each attribute sums up to 1 over all instances.
     */
    public static <T extends FeatureVector> void normalize(SequDB<T> db) {
        // Rescales in place. The dimension is taken from the first vector, and every vector must
        // have at least that many values. An attribute summing to zero or to infinity is left
        // unchanged. Example: one attribute with values 1 and 3 sums to 4 and becomes 0.25 and
        // 0.75. A negative value stops the method during the first pass, before any value is
        // changed.
        if (db.getCount() == 0) return;

        int dim = db.objectIterator().next().values.length;
        double[] instanceSums = new double[dim];

        Iterator<T> iterator = db.objectIterator();
        while (iterator.hasNext()) {
            double[] vals = iterator.next().values;
            for (int i = 0; i < instanceSums.length; i++) {
                if (vals[i] < 0.0) {
                    throw new IllegalArgumentException("This procedure can only normalize postive data");
                }
                // Runs only when assertions are enabled; it checks that the running sum cannot
                // overflow.
                assert Double.MAX_VALUE - instanceSums[i] > vals[i];
                instanceSums[i] += vals[i];
            }
        }

        {
            String s = Arrays.toString(instanceSums);
        }

        iterator = db.objectIterator();
        while (iterator.hasNext()) {
            T fv = iterator.next();
            for (int i = 0; i < instanceSums.length; i++) {
                if (instanceSums[i] != 0 && !Double.isInfinite(instanceSums[i])) {
                    fv.values[i] /= instanceSums[i];
                }
            }
        }
    }

    /**
     * Factory method. Normalizes the instances such that each attribute sums up to 1 over all instances.
     *
     * @param db the fvdb to normalize.
     * @return the normalized version of db.
     */
    public static <T extends FeatureVector> Database<T> getNormalized(Database<T> db) {
        // Same sums and rules as normalize, but the source is left as it is. An empty source is
        // returned itself; otherwise the result is a new SequDB keyed by getPrimaryKey that shares
        // the source's distance measure.
        if (db.getCount() == 0) return db;

        int dim = db.objectIterator().next().values.length;
        double[] instanceSums = new double[dim];

        SequDB<T> nDB = new SequDB<T>(db.getDistanceMeasure());
        Iterator<T> iterator = db.objectIterator();
        while (iterator.hasNext()) {
            double[] vals = iterator.next().values;
            for (int i = 0; i < instanceSums.length; i++) {
                if (vals[i] < 0.0) {
                    throw new IllegalArgumentException("This procedure can only normalize postive data");
                }
                assert Double.MAX_VALUE - instanceSums[i] > vals[i];
                instanceSums[i] += vals[i];
            }
        }

        {
            String s = Arrays.toString(instanceSums);
        }

        iterator = db.objectIterator();
        while (iterator.hasNext()) {
            // Dividing a copy keeps the vectors in db unchanged.
            T fv = copy(iterator.next());
            for (int i = 0; i < instanceSums.length; i++) {
                if (instanceSums[i] != 0 && !Double.isInfinite(instanceSums[i])) {
                    fv.values[i] /= instanceSums[i];
                }
            }
            nDB.insert(fv);
        }
        return nDB;
    }

    /**
     * @return a deep copy of fv (values and all), so that normalizing the copy leaves fv as it is
     */
    @SuppressWarnings("unchecked")
    private static <T extends FeatureVector> T copy(T fv) {
        // Copies through a serialization round trip, so fv and everything it references must be
        // serializable. Any failure is rethrown as IllegalStateException naming the key.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(fv);
            out.close();
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy " + fv.getPrimaryKey(), e);
        }
    }

}
