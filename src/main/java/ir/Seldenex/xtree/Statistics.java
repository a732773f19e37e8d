/*
 * Estimates a recall-precision curve by querying the XTree with every object of every class except
 * index 4 and printing averaged precision at the recall levels in steps. Each ranked hit is scored
 * against the query's class, and its precision goes into a recall bucket. Precision is first
 * averaged per query and bucket, then across queries.
 */
package ir.Seldenex.xtree;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.database.SequDB;
import dm.data.database.index.xtree.XTree;

import ir.Seldenex.ixbelix.Tuple;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Diese Klasse wurde geschrieben, um Statistiken zu exportieren, um Ergebnisse zu vergleichen.
 */

public class Statistics {
	
	/**
	 * Diese Methode berechnet die Daten eines Recall-Precision Graphen und gibt sie auf der Konsole aus.
	 * @param xtree
	 * @param classDB
	 * @throws IOException
	 */
	public static void getRecallPrecicionGraph(XTree xtree, Database[] classDB) throws IOException{

		double steps[]={(0.2),(0.4),(0.6),(0.8),(1)};
		int num[]=new int[steps.length];
		double precision[]=new double[steps.length];
		int counter =0;
		for(int classNr=0; classNr<classDB.length;classNr++){
			if(classNr==4){
				continue;
			}
			System.out.println("Processing Class: "+ classNr);
			Iterator<MultiInstanceObject> miObjectsIter = ((SequDB)classDB[classNr]).objectIterator();
			while(miObjectsIter.hasNext()){
				System.out.println("Processing Image: "+ (counter++));
				double hitCount = 0;
				double allCount = 0;
				int numLoc[]=new int[steps.length];
				double precisionLoc[]=new double[steps.length];
				
				MultiInstanceObject<SiftFeatureVector> mio = miObjectsIter.next();
				Vector<Tuple> output = XTreeExperiment.getRankingList(xtree, mio).getRanking();
				for(int i =0; i< output.size(); i++){
					
					String temp = (String) output.get(i).object;
					// Skips the query itself, whose entry key is its primary key, a hyphen and its
					// class number.
					if(temp.equals(mio.getPrimaryKey()+"-"+classNr)){
						continue;
					}
					int resultClass = Integer.parseInt(temp.substring(temp.indexOf("-")+1,temp.length()));
					if(resultClass == classNr){
						hitCount++;
					}

					allCount++;
					// The query is excluded from the relevant count: with 11 class objects and 5
					// hits, recall is 5/10 = 0.5.
					double rec =hitCount/(classDB[classNr].getCount()-1);
					double prec =hitCount/allCount;
					int intervalCount=0;
					// Picks the first step at or above recall, so 0.5 lands in bucket 2 (0.6) and
					// 0 in bucket 0.
					while(steps[intervalCount]<rec){
						intervalCount++;
					}
					numLoc[intervalCount]++;
					precisionLoc[intervalCount]+=prec;
					if(rec==1)break;
		
				}
				// num counts only queries that reached a bucket, so empty buckets do not lower the
				// average.
				for(int i=0; i<steps.length;i++){
					if(numLoc[i]>0){
						precisionLoc[i]/=numLoc[i];
						precision[i]+=precisionLoc[i];
						num[i]++;
					}
				}
			}
		}
		for(int i=0; i<steps.length;i++){
			if(num[i]>0){
				precision[i]/=num[i];
			}
		}
		System.out.println("Recall - Precision ");
		for(int r=0;r<steps.length;r++){
			System.out.println(steps[r]+ " ; "+ precision[r]);
		}
		// Prints precision at recall 0.4 and 1.0.
		System.out.println("Sim;"+precision[1]+"; "+precision[steps.length-1]);
	}
}
