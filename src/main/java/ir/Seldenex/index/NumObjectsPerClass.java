/*
 * Loads a multi-instance database from an ARFF file and prints its object and instance totals,
 * overall and per class, gathered in one pass over the objects.
 */
package ir.Seldenex.index;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.featureVector.FeatureVector;

import ir.beldelix.statistics.SummaryItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NumObjectsPerClass {

	public static void main(String[] args) throws IOException {
		MMDTests.FILTER_4 = false;
		String filename = "P:/nfs/infdbs/WissProj/Theseus/Data/Stock4B/stock4B_0.25_sift.arff";
		Database<MultiInstanceObject<FeatureVector>> dbs = MMDTests.loadMISeqDB(filename, Integer.MAX_VALUE,128, null);
	
		Map<Integer, SummaryItem> classNrs = new HashMap<Integer, SummaryItem>();
		int numInstances = 0;
		SummaryItem si;
		for (Iterator<MultiInstanceObject<FeatureVector>> iterator = dbs.objectIterator(); iterator.hasNext();) {
			MultiInstanceObject<FeatureVector> obj = iterator.next();
			
			// The first object of a class creates its SummaryItem, and later objects of that class
			// reuse it through the assignment in the condition.
			if ((si = classNrs.get(obj.getClassNr())) == null) {
				si=new SummaryItem();
				classNrs.put(obj.getClassNr(), si);
			}
			// Each object adds its instance count once, so the item's count is the number of
			// objects in the class.
			si.add(obj.instances().size());
			numInstances += obj.instances().size();
		}
		
		System.out.println("#objects: " + dbs.getCount() + ", #instances: " + numInstances);
		for (Iterator<Map.Entry<Integer, SummaryItem>> iterator = classNrs.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, SummaryItem> entry = iterator.next();
			int classID = entry.getKey();
			// Prints the class number, the number of objects in the class, and the count times the
			// mean of the instance counts added.
			System.out.println(classID + ": " + entry.getValue().getCount() + ", " + (entry.getValue().getCount() * entry.getValue().getMean()));
		}
		
	}

}
