/*
 * Keeps tuples sorted by descending value: each add inserts before the first element with an equal
 * or smaller value, so ties put the newest first.
 */
package ir.Seldenex.ixbelix;

import java.util.Vector;

/* 
 * List of tuples kept sorted by descending value
 */
public class RankingList extends Vector <Tuple> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(Tuple t) {
		for(int i = 0; i < size(); i++) { 
			if(t.value < ((Tuple)get(i)).value){
				if(i == size()-1) {
					super.add(t);
					break;
				}
			}
			else if(t.value >= ((Tuple)get(i)).value) {
				super.add(i, t);
				break;
			}
		}
		// An empty list skips the loop, so its first tuple is appended here.
		if(size()==0)
			super.add(t);
		return true;
	}
}
