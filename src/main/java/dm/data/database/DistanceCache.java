/*
 * Stores precomputed pairwise distances between data objects, keyed by both primary keys, so
 * repeated lookups avoid recomputing the measure. A cache is either built from databases, applying
 * the first database's measure to every pair across all of them, or loaded from a file written by
 * writeCacheToFile. testEntries recomputes entries that hold NaN. Any I/O failure prints the stack
 * trace and ends the JVM.
 */
package dm.data.database;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DistanceCache {
	DistanceMeasure distanceM;
	HashMap distances ;
	
	/**
	 * The larger key always comes first, so (a,b) and (b,a) share one entry; for keys "b" and "a"
	 * both orders give "b;a".
	 */
	private String generateCacheKey(DataObject d, DataObject d2){
		if(d.getPrimaryKey().compareTo(d2.getPrimaryKey())>0){
			return(d.getPrimaryKey()+";"+d2.getPrimaryKey());
		}
		return(d2.getPrimaryKey()+";"+d.getPrimaryKey());		
	}
	
	public void writeCacheToFile(String fileName){
		try {
			FileOutputStream file = new FileOutputStream(fileName);
			ObjectOutputStream out = new ObjectOutputStream(file);
			out.writeObject(distances);
			out.flush();
			out.close();
			file.flush();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public DistanceCache(String fileName){
		try {
			FileInputStream file = new FileInputStream(fileName);
			ObjectInputStream in = new ObjectInputStream(file);
			// distanceM stays null on this path, and testEntries fills it in lazily.
			distances = (HashMap) in.readObject();
			in.close();
			file.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public double distance(DataObject d, DataObject d2){
		String key=generateCacheKey(d,d2);
		Double dist =(Double) distances.get(key);
		if(dist==null){
			System.err.println("DistanceCacheError"+d.getPrimaryKey()+" "+d2.getPrimaryKey()+" "+key);
		}
		// Unboxing a missing entry throws NullPointerException after the error message is printed.
		return dist;
	}
	
	public DistanceCache(Database[] data){
		distances = new HashMap();
		// data must hold at least one database, and its measure is used for pairs from every
		// database.
		distanceM=data[0].getDistanceMeasure();
		int counter=0;
		for(int c=0;c<data.length;c++){
			Iterator iter = data[c].objectIterator();
			while(iter.hasNext()){
				DataObject d = (DataObject)iter.next();
				for(int c2=0;c2<data.length;c2++){
					Iterator iter2 = data[c2].objectIterator();
					while(iter2.hasNext()){
						DataObject d2 = (DataObject)iter2.next();
						String key = generateCacheKey(d,d2);
						if(distances.containsKey(key)){
							continue;
						}
						// Identical primary keys get 0 without calling the measure.
						if(d.getPrimaryKey().equals(d2.getPrimaryKey())){
							distances.put(key, new Double(0));
						}
						else{
							double distance=distanceM.distance(d, d2);
							distances.put(key, new Double(distance));
						}
						
						// Only newly stored pairs are counted, because cached pairs skip ahead via
						// continue.
						counter++;
						if(counter%10000==0){
							System.out.println("Counter : "+counter);
						}
					}
				}
			}
		}
		System.out.println("Generated Cache with "+distances.size()+" entries");
	}

	public void testEntries(Database[] data) {		
		System.out.println("Start testing entries having "+distances.size()+" entries");
		Iterator iter=distances.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry me=(Map.Entry)iter.next();
			String key=(String)me.getKey();
			Double d=(Double)me.getValue();
			// The key is split at its first ";" to recover both primary keys.
			String key1 = key.substring(0, key.indexOf(";"));
			String key2 = key.substring(key.indexOf(";")+1, key.length());
			
			if(d.isNaN()){
				System.err.println(key+" "+d);
				DataObject o1=null;
				DataObject o2=null;
				// Databases are searched in order, and the first one holding the key supplies the
				// object.
				for(int c=0;c<data.length;c++){
					o1=data[c].getInstance(key1);
					if(o1 !=null){
						break;
					}
				}
				for(int c=0;c<data.length;c++){
					o2=data[c].getInstance(key2);
					if(o2 !=null){
						break;
					}
				}
				if(distanceM==null){
					distanceM=data[0].getDistanceMeasure();
				}
				double dist = distanceM.distance(o1, o2);
				distances.put(key, new Double(dist));
				System.out.println("Repaired "+key+" distance = "+dist);
			}
		}
		System.out.println("End testing entries");
	}

}
