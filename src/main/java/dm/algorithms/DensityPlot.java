/*
 * Flattens every multi-instance object of the input database into its single instances, orders
 * those instances with an OPTICS-style scan under the instance distance, and keeps each ordered
 * position's reachability and core distance. The constructor builds the flat database, the
 * instance-to-bag key map and the two arrays, then runs scan, which calls expand for each key not
 * yet processed; expand asks coreDistance for the epsilon-neighbours and feeds them to an
 * UpdateQueue through addSeed. The shared counter count hands out positions in processing order,
 * recorded in keyIndex, reachDist and coreDist. density and writeOpticsPlot read that finished
 * ordering.
 */
package dm.algorithms;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.MIObjects.MIDistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.gui.ProgressBar;
import dm.util.PriorityQueue;
import dm.util.UpdateQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;


public class DensityPlot {
	Logger log = Logger.getLogger(DensityPlot.class.getName());
	
	private Database data;
	/**
	 * Maps an instance key to its core distance; a key's presence marks it as already placed in
	 * the ordering.
	 */
	private HashMap processed;
	private double[] reachDist;
	private double[] coreDist;
	/**
	 * Maps an instance key to its position in the ordering, the index into reachDist and coreDist.
	 */
	private HashMap keyIndex;
	/**
	 * Maps an instance key to the key of the bag it came from, so coreDistance can count bags
	 * instead of instances.
	 */
	private HashMap objKey2miObjKey;
	int count = 0;
	private double epsilon;
	
	int k = 0;
	

	
	public static double UNDEFINED = -1;
	
	public DensityPlot(Database d, int minPts, double epsilon, ProgressBar pb) {
		this.epsilon = epsilon;
		
		processed = new HashMap();
		keyIndex = new HashMap();
		this.objKey2miObjKey = new HashMap();

		// The database's distance measure must be an MIDistanceMeasure, and each stored object
		// must be a MultiInstanceObject, or the casts fail.
		data = new SequDB(((MIDistanceMeasure) d.getDistanceMeasure()).getInstanceDistance());
		Iterator iter = d.objectIterator();
		int counter = 0;
		while(iter.hasNext()){
			MultiInstanceObject mi = (MultiInstanceObject) iter.next();
			
			Iterator insIter = mi.iterator();
			while(insIter.hasNext()){
				DataObject obj = (DataObject) insIter.next();
				
				data.insert(obj);
				objKey2miObjKey.put(obj.getPrimaryKey(),mi.getPrimaryKey());
				counter++;
			}
			
		}
	
		reachDist = new double[data.getCount()];
		coreDist = new double[data.getCount()];
		k = minPts;
		this.count = 0;
		log.info("Instance OPTICS startet for "+counter+" instances!");
		scan(epsilon, k, pb);
	}
	
	
	public DensityPlot(Database d, int minPts, double eps) { 
		this(d, minPts, eps, null);
	}
	
	
	/**
	 * elements holds two parallel lists, keys and distances, which are consumed together until
	 * empty; each unprocessed key is queued with priority max(distance, core).
	 */
	public void addSeed(List[] elements, UpdateQueue seeds, double core) {
		while (!elements[0].isEmpty()) {
				String key = (String) elements[0].remove(0);
				double d = ((Double) elements[1].remove(0)).doubleValue();
				if (!processed.containsKey(key)) {
					seeds.insert(Math.max(d, core), core, key);
				}
		}
	}
	
	/**
	 * Returns false when the start key is not a core object; it still takes the next position,
	 * with UNDEFINED reachability.
	 */
	private boolean expand(String aktKey, double eps, int k, ProgressBar opb) {
		UpdateQueue seeds = new UpdateQueue(data.getCount());
		List[] epsErg = new LinkedList[2];
		epsErg[0] = new LinkedList();
		epsErg[1] = new LinkedList();
		double coreDistance = coreDistance(aktKey, eps, k, epsErg);
		coreDist[count] = coreDistance;
		processed.put(aktKey,new Double(coreDistance)); 
		
		reachDist[count] = UNDEFINED;
		keyIndex.put(aktKey,new Integer(count));
		count++;
		if(coreDistance == UNDEFINED) return false;
		addSeed(epsErg, seeds, coreDistance);
		while (!seeds.isEmpty()) {
			double dist = seeds.firstPriority();
			double core = seeds.firstCore();
			String o2 = (String) seeds.removeFirst();
			if (aktKey.equals(o2))
				continue;
			epsErg[0] = new LinkedList();
			epsErg[1] = new LinkedList();
			double newCore = coreDistance(o2, eps, k, epsErg);
			processed.put(o2, new Double(newCore));
			coreDist[count] = newCore;
			
			// The stored reachability is the larger of the queued priority and the core distance
			// that came with it.
			reachDist[count] = Math.max(dist, core);
			keyIndex.put(o2,new Integer(count));
			count++;
			
			if(opb == null) log.fine("OPTICs: "+count+"/"+data.getCount()+" = "+(count*100/(data.getCount()))+"% done\r");
			else opb.actualize(count);
				
			if(newCore != UNDEFINED)
				addSeed(epsErg, seeds, newCore);
		}
		return true;
	}
	
	
	/**
	 * Collects every instance within eps into erg, then returns the distance to the minPoints-th
	 * nearest distinct bag; e.g. minPoints 3 and bag distances 0, 0.2, 0.5, 0.7 keep 0, 0.2, 0.5,
	 * giving 0.5.
	 */
	private double coreDistance(String query, double eps, int minPoints, List[] erg) {
		

		DataObject q = data.getInstance(query);
		DistanceMeasure distance = data.getDistanceMeasure();
		Iterator i = data.objectIterator();
		PriorityQueue pq = new PriorityQueue(true);
		while (i.hasNext()) {
			DataObject d = (DataObject) i.next();
			double dist = distance.distance(q,d);
			if (dist <= eps) {
					pq.add(dist, d.getPrimaryKey());
			}
		}
		// only the nearest instance of each bag counts towards the core distance
		HashMap m = new HashMap(minPoints);
		PriorityQueue resultPq = new PriorityQueue(false);
		while (!pq.isEmpty()) {
			double dist = pq.firstPriority();
			String k = (String) pq.removeFirst();
			String aktBag = (String) objKey2miObjKey.get(k);
			erg[0].add(k);
			erg[1].add(new Double(dist));
			if (m.containsKey(aktBag))
				continue;
				m.put(aktBag,null);
			if (resultPq.size() < minPoints) {
				resultPq.add(dist, k);
			} else {
				// Once full, resultPq holds the minPoints smallest bag distances, with the largest
				// of them first, so a closer bag replaces it.
				if (dist < resultPq.firstPriority()) {
					resultPq.removeFirst();
					resultPq.add(dist, k);
				}
			}
		}
		double result = UNDEFINED;
		// Fewer than minPoints distinct bags within eps leaves the result UNDEFINED.
		if (resultPq.size() >= minPoints){
			result = resultPq.firstPriority();
			log.info("core distance of "+query+" "+resultPq.removeFirst()+" is "+result);
		}
		return result;
	}



	public void scan(double eps, int k, ProgressBar opb) {
		log.info("Started Optics for k = "+k + " and eps = "+eps);
		Iterator iter = data.keyIterator();
		
		if(opb != null) opb.setMaximum(data.getCount());
		while (iter.hasNext()) {
			String aktKey = (String) iter.next();
			if (!processed.containsKey(aktKey)){
				expand(aktKey, eps, k, opb);
			}
		}
	}
	
	
	/**
	 * Returns the largest reachability at positions after the earlier key, up to and including the
	 * later key; both keys must already be ordered. Indices 5 and 2 scan positions 3 to 5.
	 */
	public double density(String key1, String key2){

		int all = reachDist.length;
		int i1 = ((Integer) keyIndex.get(key1)).intValue();
		int i2 = ((Integer) keyIndex.get(key2)).intValue();
		if(i1 > i2){
			int tmp = i1;
			i1 = i2;
			i2 = tmp;
		}
		if(i2 > (all-1)) i2 = (all-1);
		if(i1 < (all-1)) i1 = i1+1;
		
		double result = 0;
		
		// Starting from 0 means UNDEFINED (-1) entries never raise the result.
		for(int x = i1; x <= i2; x++ ){
			result = Math.max(result,reachDist[x]);
		}
		

		return result;
	}
	
	
	/**
	 * Rebuilds the position-to-key array from keyIndex, then writes one line per position in
	 * order, flushing every 100 lines.
	 */
	public void writeOpticsPlot(File out) throws IOException
	{

		BufferedWriter file = new BufferedWriter(new FileWriter(out));
		int classNum;
		String[] keys = new String[reachDist.length];
		Iterator iter = keyIndex.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry me = (Map.Entry) iter.next();
			String key = (String) me.getKey();
			int index = ((Integer) me.getValue()).intValue();
			keys[index] = key;
		}
		for(int i = 0; i < reachDist.length;i++) {
			classNum = data.getInstance(keys[i]).getClassNr();
			String line = OPTICs.out(i, keys[i], classNum, reachDist[i], coreDist[i]);
			file.write(line);
			file.newLine();
			if(i%100 == 0) file.flush();
		}
		
		file.close();
		
	}
	
}
