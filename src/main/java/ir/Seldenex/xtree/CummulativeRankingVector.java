package ir.Seldenex.xtree;

import ir.Seldenex.ixbelix.Tuple;

import java.util.Vector;

/**
 * Vector von Tupeln, der beim Hinzufuegen die Werte von Tupeln mit
 * gleichem Objekt (ohne Beachtung der Gross-/Kleinschreibung) aufsummiert.
 * 
 * @see Vector, Tuple
 */

public class CummulativeRankingVector extends Vector<Tuple> {

	private static final long serialVersionUID = 1L;

	/**
	 * Die Standard add-Methode aus der Oberklasse
	 * Mit dem einen Unterschied, dass vor dem Hinzufuegen
	 * gesucht wird, ob fuer das Object bereits
	 * ein Tuple enthalten ist. Falls das gefunden wird, wird einfach
	 * der Wert dieses Tuples heraufgesetzt.
	 */
	@Override
	public boolean add(Tuple t) {
		boolean contained = false;
		for(int i =0; i< size(); i++){
			if(((String) get(i).object).equalsIgnoreCase((String) t.object)){
				get(i).value+=t.value;
				contained = true;
			}
		}
		if(!contained){
			super.add(t);
		}
		return true;
	}

	/**
	 * Mit dieser Methode wird der Inhalt absteigend nach Wert sortiert zurueckgegeben
	 * 
	 * @return Vector<Tuple> der das Ranking enthaelt
	 */
	public Vector<Tuple> getRanking(){
		
		Vector<Tuple> sorted = new Vector<Tuple>();
		for(int i = 0; i< size(); i++){
			if(sorted.size() == 0){
				sorted.add(get(i));
			}else{
				int pos = 0;
				while(pos < sorted.size() && get(i).value < sorted.get(pos).value){
					pos++;
				}
				sorted.add(pos,get(i));
				
			}
		}
		return sorted;
	}
}
