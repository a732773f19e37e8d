package ir.Seldenex.xtree;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.featureVector.FeatureVector;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Wandelt Multi-Instance-Datenbanken mit generischen Featurevektoren in Datenbanken
 * mit SiftFeatureVector-Instanzen um. Die ersten vier Werte jeder Instanz werden als
 * x, y, Skalierung und Rotation uebernommen, die folgenden 128 als Deskriptor.
 * 
 * @see DBLoader
 */
public class DataConverter {
	
	public static Database[] genericToSift(Database[] miDB){
		Database[] resultDB = new Database[miDB.length]; 
		int count = 0; // fortlaufender Zaehler ueber alle Klassen hinweg
		
		for(int classNr = 0; classNr < miDB.length;classNr++){
			Database classDB = new SequDB<MultiInstanceObject<SiftFeatureVector>>(miDB[classNr].getDistanceMeasure());
			
			for(Iterator<MultiInstanceObject> miObjectIter= miDB[classNr].objectIterator(); miObjectIter.hasNext();){
				MultiInstanceObject genericRepresentation = miObjectIter.next();
				String newKey = genericRepresentation.getPrimaryKey().substring(genericRepresentation.getPrimaryKey().indexOf(";")+1);
				List<FeatureVector> instances = genericRepresentation.instances();
				Vector<SiftFeatureVector> newInstances = new Vector<SiftFeatureVector>();
				for(int inst=0; inst<instances.size(); inst++){
					FeatureVector instance = instances.get(inst);
					double[] newValues = new double[128];
					System.arraycopy(instance.values, 4, newValues, 0, 128);
					SiftFeatureVector siftVector = new SiftFeatureVector(newKey + "-"+(count++),classNr,instance.values[0],instance.values[1],instance.values[2],instance.values[3],newValues);
					newInstances.add(siftVector);
				}
				classDB.insert(new MultiInstanceObject(newInstances,newKey));
			}
			resultDB[classNr]=classDB;
		}
		
		return resultDB;
	}
}
