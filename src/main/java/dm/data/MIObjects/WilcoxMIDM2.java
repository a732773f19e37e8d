/*
 * Measures how far apart two multi-instance objects are, and gives each instance a weight from a
 * Wilcoxon test on its nearest-neighbour distances. The calculateWeights methods compare an
 * instance's closest distances to other objects of its own class with those to objects of other
 * classes, and store the test result as the instance's weight. The two distance methods then drop
 * any instance whose weight falls on the wrong side of its owning object's weight, so weights
 * should be set before distances are computed. Both distance methods add to the inherited pair
 * counters, and calculateDistances fills the inherited distanceMap instead of setting weights.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.util.math.WilcoxonTest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>Title: WilcoxMIDM</p>
 *
 * <p>Description: Weights instances by a Wilcoxon test on their nearest-neighbour distances
 * to objects of the same and of other classes, using a distance measure on the instances.</p>
 */

public class WilcoxMIDM2<S extends DataObject> extends PWilcoxMIDM<S> {

	  private static final long serialVersionUID = -186194639618224919L;

	public WilcoxMIDM2(DistanceMeasure<S>dm_a) {
		super(dm_a);
	}

	public WilcoxMIDM2(DistanceMeasure<S>dm_a, double aThresh) {
		 super(dm_a, aThresh);
	}

	/**
	 * One-sided distance: the mean, over the kept instances of o1, of each one's smallest distance
	 * to a kept instance of o2. For example, nearest distances of 2 and 4 give 3. An instance is
	 * dropped when upperThreshold is set and its weight is above its object's weight, or when
	 * upperThreshold is clear and its weight is below it.
	 */
	@Override
	public double distance(MultiInstanceObject<S> o1 , MultiInstanceObject<S> o2){

        if (useSMD) return distanceBothSides(o1 , o2);

        // Counts every instance pair, whether or not it is later filtered out.
        numInstancePairs += o1.instances.size()*o2.instances.size();

        boolean noUsefulInstances = true;
		double part1 = 0.0, weightSum1 = 0.0, weightSum2 = 0.0;

        Iterator<S> othiter = o1.instances.iterator();
        int valid1 = 0, valid2 = 0;

        while (othiter.hasNext()) {
		  S aktObj1 = (S) othiter.next();
		  double weight1 = aktObj1.getWeight();
		  if ((upperThreshold && weight1 > o1.getWeight()) || ((!upperThreshold) && weight1 < o1.getWeight()))
			  continue;
		  weightSum1 += weight1; valid1++;

          Iterator<S> iter = o2.instances.iterator();
          double minDist = Double.MAX_VALUE;
          while (iter.hasNext()) {
          	S aktObj2 = (S) iter.next();
          	double weight2 = aktObj2.getWeight();
            if (upperThreshold && weight2 > o2.getWeight() || (!upperThreshold) && weight2 < o2.getWeight()) continue;

            weightSum2 += weight2;
            // the valid instances of o2 are only counted during the first pass
            if (valid1 == 1)
              valid2++;
            noUsefulInstances = false;
            double tempDist = dm_2.distance(aktObj2, aktObj1);
            if (tempDist < minDist)
              minDist = tempDist;
          }
          // Each kept o1 instance sees the same set of kept o2 instances, so minDist is
          // Double.MAX_VALUE here only if o2 has none, and then noUsefulInstances stays true.
          part1 += minDist;
        }
		// Returns Double.MAX_VALUE when either object has no kept instance. Otherwise valid1 is at
		// least 1, so the division below cannot be by zero.
		if (noUsefulInstances) return Double.MAX_VALUE;
		numValidInstancePairs += valid1 * valid2;
		return part1 / valid1;
	}

	/**
	 * Symmetric distance: the mean of the o1-to-o2 and o2-to-o1 one-sided means, each computed as
	 * in distance. For example, part1 = 3 and part2 = 5 give 4.
	 */
	@Override
	public double distanceBothSides(MultiInstanceObject<S> obj1,MultiInstanceObject<S> obj2){
		numInstancePairs += obj1.instances.size()*obj2.instances.size();
		boolean noUsefulInstances = true;
		double part1 = 0.0, part2 = 0.0;

        Iterator<S> othiter = obj1.instances.iterator();
        int valid1 = 0, valid2 = 0;

        while (othiter.hasNext()) {
		  S aktObj1 = (S) othiter.next();
		  double weight1 = aktObj1.getWeight();
		  if (upperThreshold && weight1 > obj1.getWeight() || (!upperThreshold) && weight1 < obj1.getWeight()) continue;
		  valid1++;

          Iterator<S> iter = obj2.instances.iterator();
          double minDist = Double.MAX_VALUE;
          while (iter.hasNext()) {
          	S aktObj2 = (S) iter.next();
            double weight2 = aktObj2.getWeight();
            if (upperThreshold && weight2 > obj2.getWeight() || (!upperThreshold) && weight2 < obj2.getWeight()) continue;

            minDist = Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
			noUsefulInstances = false;
          }
          part1 += minDist;
        }
        // Returning here, before the second pass, means part2 is never divided by a zero valid2.
        // Reaching this point proves obj2 has at least one kept instance.
        if (noUsefulInstances) return Double.MAX_VALUE;
        part1 /= valid1;

        Iterator<S> iter = obj2.instances.iterator();
        while (iter.hasNext()) {
		  S aktObj1 = (S) iter.next();
		  double weight1 = aktObj1.getWeight();
		  if (upperThreshold && weight1 > obj2.getWeight() || (!upperThreshold) && weight1 < obj2.getWeight()) continue;
		  // valid2 counts only in this outer loop, so valid1 * valid2 below equals the number of
		  // kept pairs.
		  valid2++;

		  othiter = obj1.instances.iterator();
          double minDist = Double.MAX_VALUE;
          while (othiter.hasNext()) {
		  	S aktObj2 = (S) othiter.next();
		  	double weight2 = aktObj2.getWeight();
          	if (upperThreshold && weight2 > obj1.getWeight() || (!upperThreshold) && weight2 < obj1.getWeight()) continue;

           	minDist = Math.min(dm_2.distance(aktObj2, aktObj1), minDist);
          }
          part2 += minDist;
        }
        numValidInstancePairs += valid1 * valid2;
        part2 /= valid2;

	    return (part1+part2)/2.0;
	}

	/**
	 * For every instance and every other object, appends the instance's smallest distance to that
	 * object's instances to the instance's entry in distanceMap, keyed by the instance's primary
	 * key. List 0 holds distances to objects of the same class and list 1 holds distances to other
	 * classes. The lists are created on first use and are never cleared, so calling this again
	 * appends to them once more.
	 */
	@Override
	public void calculateDistances(Database<MultiInstanceObject<S>> mid){
		Iterator<MultiInstanceObject<S>> iter = mid.objectIterator();
		while (iter.hasNext()){
			MultiInstanceObject<S> mi = (MultiInstanceObject<S>)iter.next();
			List<S> v = mi.instances;
			Iterator<MultiInstanceObject<S>> oIter = mid.objectIterator();
			while (oIter.hasNext()){
				MultiInstanceObject<S> oMI = (MultiInstanceObject<S>)oIter.next();
				// Objects are matched by primary key, so an object is not compared with itself,
				// nor with any object that shares its key.
				if (oMI.getPrimaryKey().equals(mi.getPrimaryKey()))
					continue;
				List<S> v2 = oMI.instances;
				for (int i = 0; i < v.size(); i++){
					S s1 = (S)v.get(i);
					@SuppressWarnings("unchecked")
					List[] distances = (List[])distanceMap.get(s1.getPrimaryKey());
					if (distances == null){
						@SuppressWarnings("unchecked")
						List[] dists = new List[2];
						dists[0] = new ArrayList<Double>();
						dists[1] = new ArrayList<Double>();
						distances = dists;
						distanceMap.put(s1.getPrimaryKey(), distances);
					}
					// If the other object has no instances, Double.MAX_VALUE is recorded as its
					// distance.
					double minDist = Double.MAX_VALUE;
					for (int j = 0; j < v2.size(); j++){
						S s2 = (S)v2.get(j);
						double newDist = dm_2.distance(s1, s2);
						if (newDist < minDist)
							minDist = newDist;
					}
					if (mi.getClassNr() == oMI.getClassNr())
						distances[0].add(new Double(minDist));
					else
						distances[1].add(new Double(minDist));
				}
			} // next other object...
		}// next object...
	}
	/**
	 * Sets the weight of every instance in the database. The in-class and out-of-class distance
	 * lists are rebuilt for each instance here rather than read from distanceMap. The object-level
	 * weights, which the distance methods use as thresholds, are not changed.
	 */
	@Override
	public void calculateWeights(Database<MultiInstanceObject<S>> mid){
		mid.getNumClasses();
		Iterator<MultiInstanceObject<S>> iter = mid.objectIterator();
		while (iter.hasNext()){
			MultiInstanceObject<S> mi = (MultiInstanceObject<S>)iter.next();
			List<S> v = mi.instances;
			if (VERBOSE) System.out.println("\n" + mi.getPrimaryKey() + " (" + v.size() + " instances)");
			for (int i = 0; i < v.size(); i++){
				S s1 = (S)v.get(i);
				List<Double> distancesIn = new ArrayList<Double>();
				List<Double> distancesOut = new ArrayList<Double>();
				Iterator<MultiInstanceObject<S>> oIter = mid.objectIterator();
				while (oIter.hasNext()){
					MultiInstanceObject<S> oMI = (MultiInstanceObject<S>)oIter.next();
					if (oMI.getPrimaryKey().equals(mi.getPrimaryKey()))
						continue;
					List<S> v2 = oMI.instances;
					double minDist = Double.MAX_VALUE;
					for (int j = 0; j < v2.size(); j++){
						S s2 = (S)v2.get(j);
						double newDist = dm_2.distance(s1, s2);
						if (newDist < minDist)
							minDist = newDist;
					}
					if (mi.getClassNr() == oMI.getClassNr())
						distancesIn.add(new Double(minDist));
					else
						distancesOut.add(new Double(minDist));
				}
				// The result of the test overwrites any earlier weight on the instance.
				s1.setWeight(WilcoxonTest.wilcoxon(distancesIn, distancesOut, -1));
				if (VERBOSE){
					System.out.print(s1.getWeight()+" ");
					// In verbose mode, prints a line break after every 20 weights.
					if ((i+1) % 20 == 0)
						System.out.println();
				}
			}
		}
	}

	/**
	 * Works like calculateWeights, except that objects whose primary key is in excludeObjects are
	 * neither weighted nor used as neighbours. Their instances keep whatever weights they already
	 * had.
	 */
	@Override
	public void calculateWeights(Database<MultiInstanceObject<S>> mid, Set<String> excludeObjects){
		mid.getNumClasses();
		Iterator<MultiInstanceObject<S>> iter = mid.objectIterator();
		while (iter.hasNext()){
			MultiInstanceObject<S> mi = (MultiInstanceObject<S>)iter.next();
			if (excludeObjects.contains(mi.getPrimaryKey()))
				continue;
			List<S> v = mi.instances;
			if (VERBOSE) System.out.println("\n" + mi.getPrimaryKey() + " (" + v.size() + " instances)");
			for (int i = 0; i < v.size(); i++){
				S s1 = (S)v.get(i);
				List<Double> distancesIn = new ArrayList<Double>();
				List<Double> distancesOut = new ArrayList<Double>();
				Iterator<MultiInstanceObject<S>> oIter = mid.objectIterator();
				while (oIter.hasNext()){
					MultiInstanceObject<S> oMI = (MultiInstanceObject<S>)oIter.next();
					// Excluded objects are also left out of every other instance's in-class and
					// out-of-class lists, so they have no effect on its test.
					if (oMI.getPrimaryKey().equals(mi.getPrimaryKey()) ||
						excludeObjects.contains(oMI.getPrimaryKey()) )
						continue;
					List<S> v2 = oMI.instances;
					double minDist = Double.MAX_VALUE;
					for (int j = 0; j < v2.size(); j++){
						S s2 = (S)v2.get(j);
						double newDist = dm_2.distance(s1, s2);
						if (newDist < minDist)
							minDist = newDist;
					}

					if (mi.getClassNr() == oMI.getClassNr())
						distancesIn.add(new Double(minDist));
					else
						distancesOut.add(new Double(minDist));
				}
				s1.setWeight(WilcoxonTest.wilcoxon(distancesIn, distancesOut, -1));
				if (VERBOSE){
					System.out.print(s1.getWeight()+" ");
					if ((i+1) % 20 == 0)
						System.out.println();
				}
			}
		}
	}

	@Override
	public String getName() {
		return "WilcoxMIDM";
	}

}
