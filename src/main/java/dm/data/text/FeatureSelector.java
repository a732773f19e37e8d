package dm.data.text;

import dm.data.MIObjects.MultiInstanceObject;
import dm.data.database.Database;
import dm.data.texttype.TextDoc;
import dm.util.PriorityQueue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
    FeatureSelector returns the index of a string.
    it constructs its database out of different vectors with (doc,class)-pairs.
    Use the getterfunction, to right form of indexing.

*/

	public class FeatureSelector implements Serializable {

     public final static int MAXNUMBER=50000;
		/**
		 * returns a Hashmap with a mapping from Word<String> -> Results<double[]>.
		 * @param wordSet
		 * @return HashMap
		 */
		private HashMap calcX2(WordSet wordSet) {
			HashMap x2=new HashMap();
			Iterator iter = wordSet.GetAllEntries().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				String word = (String) me.getKey();
				Integer occs = (Integer) me.getValue();
				// Words counted MAXNUMBER (50000) times or more get no score, so the scoring
				// constructors can never select them.
				if (occs.intValue() < MAXNUMBER) {
					double[] xVal = wordSet.calcX2forWord(word);
					x2.put(word, xVal);
				}
			}
			return x2;
		}

	/**
        generate an arff header, for the selected words.
         */
    public String getArffHeader(){
        String result="";
        // Attributes come out in HashMap iteration order, not in the order of the indexes stored
        // as values.
        Iterator iter=resultNames.keySet().iterator();
		while (iter.hasNext()) {
			String word=(String)iter.next();
            result+="@attribute "+word+" numeric\n";
		}
        return result;
    }

		/*
	* private HashMap calcOne(WordSet wordSet)
	* returns a Hashmap with a mapping from Word<String> -> Results<double[]>.
	* @param wordSet
	* @return HashMap
	*/

		private HashMap calcOne(WordSet wordSet) {
			HashMap x2 = new HashMap();
			Iterator iter = wordSet.GetAllEntries().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				String word = (String) me.getKey();
				Integer occs = (Integer) me.getValue();
				if (occs.intValue() < MAXNUMBER) {
					double[] xVal = wordSet.calcOneforWord(word);
					x2.put(word, xVal);
				}
			}
			return x2;
		}

		/**
		 * calcIG will calculate the information Gain of all Words
		 * @return HashMap with a field Word<String> ->Infotheorigcal number<Double>
		 */
		private HashMap calcIG(WordSet wordSet) {
			HashMap x2 = new HashMap();
			Iterator iter = wordSet.GetAllEntries().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				String word = (String) me.getKey();
				Integer occs = (Integer) me.getValue();
				if (occs.intValue() < MAXNUMBER) {
					double d = wordSet.calcInfoGain(word);
					x2.put(word, new Double(d));
				}
			}
			return x2;
		}

		/**
		 * Score is the largest class value minus the class values weighted by each class's share
		 * of pages. d={4,2} with 1 and 3 of 4 pages gives 4-(1+1.5)=1.5. Because max starts at 0,
		 * all-negative values count max as 0, and an empty d gives 0.
		 */
		private double keyNumber(double[] d, WordSet wordSet) {
			double max = 0;
			double avg = 0;

			for (int x = 0; x < d.length; x++) {
				avg += (d[x]
					* ( (double) (wordSet.getPageInClass(x))
					   / (double) wordSet.getAllPages()));
				if (d[x] > max) {
					max = d[x];
				}
			}
			return (max - avg);
		}

		HashMap resultNames;

		/**
    * int wordcount      maximum number of words to return
		 * private void iGConstructor(WordSet, int)
		 * fills Struct resultNames
		 */
		private void iGConstructor(WordSet wordSet, int wordcount) {
			resultNames = new HashMap();
			HashMap ig = calcIG(wordSet);
			PriorityQueue pq = new PriorityQueue(false);
			Iterator iter = ig.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				double xVal = ((Double) me.getValue()).doubleValue();
				String word = (String) me.getKey();
				pq.add(xVal, word);
			}
			// Takes at most wordcount words in the queue's removal order, and fewer if fewer words
			// were scored. Every selected word maps to 0 until update assigns an index.
			for (int c = 0; !pq.isEmpty() && c < wordcount; c++) {
                String w=(String)pq.removeFirst();
				resultNames.put(w , new Integer(0));
			}
		}


		/**
    * int wordcount maximum number of words to be kept.
		 * private void  x2constructor(WordSet, int)
		 * fills the Structure resultNames.
		 */

		private void x2constructor(WordSet wordSet, int wordcount) {
			resultNames = new HashMap();
			HashMap x2 = calcX2(wordSet);
			PriorityQueue pq = new PriorityQueue(false);
			Iterator iter = x2.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				double[] xVal = (double[]) me.getValue();
				String word = (String) me.getKey();
				pq.add(keyNumber(xVal, wordSet), word);
			}
			for (int c = 0; !pq.isEmpty() && c < wordcount; c++) {
                       String w=(String)pq.removeFirst();
				resultNames.put(w, new Integer(0));
			}

		}

		/**
    * int wordCount maximum number of words to keep
    * int target    target class of the one vs all model
		 * void oneConstructor(WordSet, int, int)
		 * fills the Struct ResultNames
		 *
		 */
		private void oneConstructor(WordSet wordSet, int wordcount, int target) {
			resultNames = new HashMap();
			HashMap x2 = calcOne(wordSet);
			PriorityQueue pq = new PriorityQueue(false);
			Iterator iter = x2.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				double[] xVal = (double[]) me.getValue();
				String word = (String) me.getKey();
				// target must be a valid index into every word's calcOneforWord result, otherwise
				// ArrayIndexOutOfBoundsException is thrown.
				pq.add(xVal[target], word);
			}
			for (int c = 0; !pq.isEmpty() && c < wordcount; c++) {
                String w=(String)pq.removeFirst();
				resultNames.put(w, new Integer(0));
			}
		}
    /**
    * the constructor Vector[] data array of Vector with (WorldPage, Category) Pair
    * int wordCount how many words to keep
    */
		public FeatureSelector(Vector[] data, int wordCount) {
			WordSet wordSet = new WordSet(data);
			x2constructor(wordSet, wordCount);
		}

		public FeatureSelector(Vector[] data, int wordCount, int target) {
			WordSet wordSet = new WordSet(data);
			oneConstructor(wordSet, wordCount, target);
		}

		/**
		 * public FeatureSelector(String)
		 * constructor creates the FeatureSelector by loading it from a file.
		 */
		public FeatureSelector(String fileName) throws Exception {
			// Only the listed JDK types may appear in the stream. Any other class raises
			// InvalidClassException before it is loaded, so a map holding other key or value types
			// cannot be read back. A new type written by save must be added here too.
			FileInputStream file = new FileInputStream(fileName);
			ObjectInputStream in = new ObjectInputStream(file) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!(name.equals("java.util.HashMap")
							|| name.equals("java.lang.String")
							|| name.equals("java.lang.Number")
							|| name.equals("java.lang.Integer")
							|| name.equals("java.lang.Long")
							|| name.equals("java.lang.Short")
							|| name.equals("java.lang.Byte")
							|| name.equals("java.lang.Double")
							|| name.equals("java.lang.Float")
							|| name.equals("java.lang.Boolean")
							|| name.equals("java.lang.Character"))) {
						throw new InvalidClassException(name, "unexpected type in feature selection file");
					}
					return super.resolveClass(desc);
				}
			};
			this.resultNames = (HashMap) in.readObject();
			in.close();
			file.close();
		}

		public FeatureSelector(Database[] data) {
			resultNames = new HashMap();
			// Builds the union of the words of all instances, and for a repeated word putAll keeps
			// the value from the last TextDoc read. Every object must be a MultiInstanceObject
			// whose instances are TextDocs.
			for (int c = 0; c < data.length; c++) {
				Iterator iter = data[c].objectIterator();
				while (iter.hasNext()) {
					MultiInstanceObject t = (MultiInstanceObject) iter.next();
				    Iterator iter2=t.instances().iterator();
    				while (iter2.hasNext()){
     					TextDoc d=(TextDoc)iter2.next();
        				resultNames.putAll(d.words);
    				}
				}
			}
		}


		public FeatureSelector(Database data) {
			resultNames = new HashMap();
			Iterator iter = data.objectIterator();
			while (iter.hasNext()) {
				TextDoc d = (TextDoc) iter.next();
				resultNames.putAll(d.words);
			}
		}

		public FeatureSelector(HashMap words){
			// The map is kept, not copied, so later changes to words alter this selection.
			resultNames=words;
		}

		public void save(String fileName) throws IOException {
			FileOutputStream file;
			// ".fse" is appended here but not by the loading constructor, so when loading, callers
			// must pass the full name including the suffix.
			file = new FileOutputStream(fileName + ".fse");
			ObjectOutputStream out = new ObjectOutputStream(file);
			out.writeObject(resultNames);
			out.flush();
			out.close();
			file.flush();
			file.close();
		}

       public FeatureSelector(Vector[] data,double upper,int wordcount) {
        WordSet wordSet=new WordSet(data);
        resultNames=new HashMap();
        PriorityQueue pq=new PriorityQueue(false);
		Iterator iter = wordSet.GetAllEntries().iterator();
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry) iter.next();
			Integer xVal = (Integer) me.getValue();
			String word = (String) me.getKey();
			pq.add(xVal.doubleValue(), word);
		}
		// upper is a percentage of numberOfAllWords() and is truncated, e.g. 2000 words with upper
		// 2.5 skip 50. The queue keys here are raw occurrence counts, and MAXNUMBER is not
		// applied.
		int abUpper=(int)(wordSet.numberOfAllWords()*upper/100);
		// skip the first abUpper words, keep the following wordcount words
		for (int c = 0; !pq.isEmpty() && c < wordcount+abUpper; c++) {
		  if (c>=abUpper)
            resultNames.put(pq.removeFirst() , new Integer(0));
		  else
            pq.removeFirst();
		}
       }

		/**
		 * public boolean inSelection( String word )
		 * @return true if the Word word is selected in this FeatureSelector.
		 */
     public boolean inSelection(String word){
        return resultNames.containsKey(word);
     }

     public void reduceBOW(TextDoc pm){
      pm.getWords().size();
      // Words to drop are collected first because removing from the map while iterating its keySet
      // would throw ConcurrentModificationException.
      Iterator iter=pm.getWords().keySet().iterator();
      LinkedList rm=new LinkedList();
       while (iter.hasNext()){
         String word=(String)iter.next();
        if (!inSelection(word)) {
          rm.add(word);
        }
      }
      iter=rm.iterator();
      while (iter.hasNext()){
         String w=(String)iter.next();
         pm.getWords().remove(w);
      }
     }

		/**
		 * public int getWordNumber()
		 * @return the number of words
		 */

		public int getWordNumber() {
			return resultNames.size();
		}

		public Set getWords(){
			// This is a live view, so removing through it removes words from resultNames.
			return resultNames.keySet();
		}
		/**
		 ** public Integer getIndex( String word )
		 * @return the Index of the Word word in this FeatureSelector,
		 * if the Word is not known null is returned.
		 */
		public Integer getIndex(String word) {
           return (Integer)resultNames.get(word);
		}

		public void update(String w, int i) {
			this.resultNames.put( w, new Integer (i) );
		}

		/**
		 ** public String toString()
		 * lists the selected words, one per line... BUT be ware of spamming
		 * the console with megabytes of output.
		 */

		@Override
		public String toString() {
			Iterator iter = resultNames.keySet().iterator();
			String erg = "";
			while (iter.hasNext()) {
				String word = (String) iter.next();
				// Each word is preceded by a newline, so non-empty output starts with one and an
				// empty selection yields an empty string.
				erg += "\n" + word;
			}
			return erg;
		}
	}
