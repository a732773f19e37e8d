/*
 * Represents a text document as a named map from words to Double values, plus a weight and a class
 * number. Distances go through the shared static measure, which is cosine-based by default.
 * Equality compares word maps entry by entry in both directions. The melt method merges documents
 * into one prototype whose values are weighted and normalised to sum to 1.
 */
package dm.data.texttype;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TextDoc implements dm.data.DataObject, Serializable{
	private static final long serialVersionUID = 1L;
	double weight;
	public Map words;
	public String key;
	int classNr;
	/**
	 * This measure is static, so replacing it changes distance() for every TextDoc.
	 */
	public static DistanceMeasure DistanceM = new CosineCoefficient();

	public TextDoc(String key) {
		this.key = key;
		this.weight = 1.0;
		this.words = new TreeMap();
		this.classNr = 0;
	}

	public TextDoc(String key, Map t) {
		this.key = key;
		// The given map is stored as passed, not copied, and the weight starts as its entry count.
		this.weight = t.size();
		this.words = t;
		this.classNr = 0;
	}
			
	public void printWords() {
		Iterator i = this.words.keySet().iterator();
		while (i.hasNext()) {
			String word = (String) i.next();
			System.out.println(word);
		}
	}
	
	/**
	 * Two documents are equal only if their key sets match and every value matches exactly as a
	 * double; the keys of the documents themselves are ignored.
	 */
	public boolean equal(TextDoc d){
		if (d == null)
			return false;
		Iterator i = this.words.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry m = (Map.Entry) i.next();	
			String key = (String) m.getKey();
			if (!d.getWords().containsKey(key)) 
				return false;
			else {
				double v = (Double) d.getWords().get(key);
				if (v != ((Double)(m.getValue())).doubleValue())
					return false;	
			}
		}
		
		i = d.getWords().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry m = (Map.Entry) i.next();	
			String key = (String) m.getKey();
			if (!this.words.containsKey(key)) 
				return false;
			else {
				double v = (Double) this.words.get(key);
				if (v != ((Double)(m.getValue())).doubleValue())
					return false;	
			}
		}
		return true;
	}
				
	public String toString() {
		
		String out = this.key;
		out += "\n ";
		Iterator iter = this.words.entrySet().iterator();
		int counter = 0;
		while (iter.hasNext()) {
			java.util.Map.Entry me = (java.util.Map.Entry) iter.next();
			String a = (String) me.getKey();
			double d = ((Double) me.getValue()).doubleValue();
			out += a+ "="+d+" ";
			// The post-increment inserts a break after the 1st entry, then after the 16th, 31st,
			// and so on.
			if (counter++%15 == 0) out += "\n ";
		}
		return out;
	}
	
	/**
	 * Each word value is multiplied by its page's weight and summed across pages, then divided by
	 * the total. Example: page A with weight 2 and {x:1}, and page B with weight 1 and {x:1,y:2},
	 * give x=3 and y=2 out of 5, so x becomes 0.6 and y becomes 0.4. An empty list yields a
	 * document with no words. The fields of this instance are not used.
	 */
	public TextDoc melt(String clusterName, List pages) {
		TextDoc result = new TextDoc(clusterName);
		// Sum up all the vectors, find the norm
		Iterator iter = pages.iterator();
		double allValues = 0;
		
		while (iter.hasNext()) {
			TextDoc p = (TextDoc) iter.next();
			Iterator wIter = p.getWords().entrySet().iterator();
			while (wIter.hasNext()){
				Map.Entry me = (Map.Entry)wIter.next();	
				String word = (String) me.getKey();
				Double wc = (Double) me.getValue();
				wc = new Double(wc.doubleValue() * p.getWeight());
				Double count = (Double) result.words.get(word);
				if (count == null) {
					result.words.put(word, wc);
				} else {
					result.words.put(word, new Double(wc.doubleValue() + count.doubleValue()));	
				}	
				allValues += wc;			
			}	
		}
		//divide all values by the allValues:
		iter = result.words.entrySet().iterator();
		TreeMap t = new TreeMap();
		while (iter.hasNext()){
			Map.Entry me = (Map.Entry)iter.next();	
			String word = (String) me.getKey();
			Double wc = (Double) me.getValue();
			t.put(word, new Double(wc.doubleValue()/allValues));
		}
		result.words = t;
		return result;
	}

	public DataObject consolidate(List pages){
		return melt("Prototype", pages);	
	}

	public String getName() {
		return this.key;
	}

	public Map getWords() {
		// This returns the live map, so changes made through it alter this document.
		return this.words;
	}

	public int getWordNumber() {
		return this.words.size();
	}

	public String getPrimaryKey() {
		return this.key;
	}

	public boolean equal(DataObject d) {
		// Passing a non-TextDoc throws ClassCastException.
		return this.equal((TextDoc) d);
	}

	public double distance(DataObject d) {
		return DistanceM.distance(this, d);
	}

	public void setWeight(double w) {
		this.weight = w;
	}

	public double getWeight() {
		return this.weight;
	}

	public void setPrimaryKey(String newId) {
		this.key = newId;
	}

	public int getClassNr() {
		return this.classNr;
	}

}
