/*
 * Builds per-class document statistics from groups of text documents and scores words for feature
 * selection. The constructor walks each class's documents once and fills three shared tables:
 * entries per word and class holding page and scaled word counts, the number of documents
 * containing each word, and page totals overall and per class. The scoring methods and the two
 * selectors only read these tables, so they hold only after construction and only for words seen
 * during it.
 */
package dm.data.text;

import dm.data.texttype.TextDoc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WordSet  
{   
	
	
	/**
	 * Threshold for both selectors: minMaxSelector compares summed page counts against it,
	 * selector compares the largest chi-square value.
	 */
	public static final double BORDER = 3;
	public static final double MAXNUMBER = 50000;
	//Key: Wort#Klasse, Wert: WordEntry mit Vorkommen pro Klasse
	private HashMap wordsPerClass;
	//All known Words: key: Word, value: number of pages containing the word
	private HashMap allWords; 
	/**
	 * Total documents across all classes, incremented once per document in the constructor.
	 */
	private int allPages;
	
	//Pages Per Class: Position des Arrays: 0-n, Inhalt: Anzahl entsprechend Position n
	private int[] pageperclass;
	
	
	public int getAllPages(){
		return this.allPages;
	}
	/**
	 * cl must lie in 0 to classNumber()-1, otherwise the array access throws.
	 */
	public int getPageInClass(int cl){
		return this.pageperclass[cl];
	}
	
	public WordEntry getClassOccurence(int cl, String word){
		String key = WordSet.generateKey(word,cl);
		return (WordEntry)this.wordsPerClass.get(key);
	}
	
	public int getTotalOccurence(String word){
		// The word must be in allWords; for an unknown word the lookup yields null and unboxing
		// throws a NullPointerException.
		return ((Integer)this.allWords.get(word)).intValue();
	}
	
	
	/**
	 * Key for wordsPerClass, e.g. word "cat" in class 2 gives "cat#2".
	 */
	public static String generateKey(String w, int p){
		return w + "#" + p;
	}
	
	public int classNumber(){
		return this.pageperclass.length;
	}
	
	public int numberOfAllWords(){
		return this.allWords.size();
	}
	
	//TODO: Bestimmen der Ereignisse: in Klasse ja oder nein (Paare: 2xWort xKlasse n
	public double[] getClassProbs(){
		double[] rs = new double[this.classNumber()];
		for (int x = 0; x < this.classNumber(); x++){
			rs[x] = ((double)this.pageperclass[x])/this.allPages;
		}
		return rs;
	}
	
	
	/**
	 * Accepts a word when the pages containing it, summed over all classes, exceed BORDER and occs
	 * is below 1000; page counts 2 and 2 sum to 4, which passes.
	 */
	public boolean minMaxSelector(String word, int occs){
		double avg = 0;
		for (int cl = 0; cl < this.classNumber(); cl++){
			WordEntry we = (WordEntry)this.wordsPerClass.get(WordSet.generateKey(word,cl));
			if (we != null)
				avg += we.pageCount;
		}
		

		if (( avg > BORDER) && ( occs < 1000)){
			return true;
		}
		else 
			return false;
	}
	
		
	
	/**
	 * Keeps a word when its strongest per-class chi-square exceeds BORDER, so a word tied to one
	 * class passes even if weak elsewhere.
	 */
	public boolean selector(String word, int occs){
		
				
		double[] xWeights = this.calcX2forWord(word);
		double avg = 0;
		double max = -1;
		for (int x = 0; x < xWeights.length; x++){
			avg += xWeights[x];
			max = Math.max(xWeights[x], max);
		}
		avg = avg/xWeights.length;
				
		if (( max > BORDER) && ( occs < WordSet.MAXNUMBER)){
			return true;
		}
		else 
			return false;	
	}

	public Iterator GetAllWordIterator() {
		return this.allWords.keySet().iterator();
	}
	
	public Set GetAllEntries(){
		return this.allWords.entrySet();
	}
	
	
	/**
	 * Per class builds a 2x2 table: A pages in class with the word, B outside with it, C in class
	 * without it, D1 outside without it, and returns N(A*D1-C*B)^2/((A+C)(B+D1)(A+B)(C+D1)).
	 * Example: N=10, 4 pages in class, word on 3 pages with 2 in class, so C=2, B=1, D1=5 and the
	 * result is 640/504, about 1.27.
	 */
	public double[] calcX2forWord(String word){
		double[] xVal = new double[this.classNumber()];
		
		double tO = this.getTotalOccurence(word);
		
		for (int cl=0; cl < this.classNumber(); cl++){
			double ppc = this.getPageInClass(cl);
			WordEntry we = this.getClassOccurence(cl,word);
			double A = 0;
			if (we != null)
				A = we.pageCount;
			double C = ppc - A;
			double D1 = this.getAllPages() - ppc - tO + A;
			double B = tO - A;
			double N = this.getAllPages();
			double z = N*((A*D1)-(C*B))*((A*D1)-(C*B));
			double n = (A+C)*(B+D1)*(A+B)*(C+D1);
			xVal[cl]= z/n;
		}
		return xVal;	
	}
	
	public double[] calcOneforWord(String word){
		double[] xVal = new double[this.classNumber()];
		
		double tO = this.getTotalOccurence(word);
		// Sum of the word's scaled counts over all classes.
		double allOcc = 0;
		
		// Ignoriert die Tatsache, dass leere Dokumente eher unwichtig sind! TODO!
		for (int cl=0; cl < this.classNumber(); cl++){
			WordEntry we = this.getClassOccurence(cl,word);
			if (we != null)
				allOcc += we.wordCount;
		}
		
		for (int cl=0; cl < this.classNumber(); cl++){
			double ppc = this.getPageInClass(cl);
			WordEntry we = this.getClassOccurence(cl,word);
			if (we != null){
				// Class's share of the word's scaled count, times the pages in that class
				// containing it.
				xVal[cl] = (we.wordCount/allOcc) * we.pageCount; 
				}
			else xVal[cl] = 0D;
				
		}
		return xVal;	
	}
	
	
	
	/**
	 * Divides each class's scaled word count by the number of pages containing the word; classes
	 * without an entry get 0.000001 instead of zero.
	 */
	public double[] calcProbs(String word){
		double[] xVal = new double[this.classNumber()];
		
		for (int cl=0; cl < this.classNumber(); cl++){
			double to = this.getTotalOccurence(word);
			WordEntry we = this.getClassOccurence(cl,word);
			if (we != null){
				xVal[cl] = (double)we.wordCount/(double)to; 
			}
			else xVal[cl] = 0.000001;
		}
		
		return xVal;
	}
	
	public WordSet(Vector[] pmetas){
		this.wordsPerClass = new HashMap();
		this.allWords = new HashMap();
		
		
		this.pageperclass = new int[pmetas.length];
		for (int x = 0; x< pmetas.length; x++){
			
			//für alle PageMetas in x-ten 
			Iterator pIter = pmetas[x].iterator();
			while (pIter.hasNext()){
				TextDoc pm =(TextDoc) pIter.next();
								
				Iterator i = pm.getWords().entrySet().iterator();
				while (i.hasNext()){
					Map.Entry me = (Map.Entry)i.next();
					String str = (String) me.getKey();
					double num = ((Double) me.getValue()).doubleValue();
					// Word weights are scaled by 10000 and truncated to int so they can be summed
					// as integer counts.
					WordEntry we = new WordEntry(str,x, (int)(num*10000));
					// Later documents with the same word and class raise the stored entry's page
					// count and add their scaled weight.
					if (this.wordsPerClass.containsKey(we.generateKey())){
						WordEntry oldEntry = (WordEntry)this.wordsPerClass.get(we.generateKey());
						oldEntry.pageCount++;
						oldEntry.wordCount += we.wordCount;
					}
					else{
						this.wordsPerClass.put(we.generateKey(),we);
					}
					// Keys of one document's word map are unique, so this counts documents
					// containing the word.
					if (this.allWords.containsKey(str)){
						Integer oldEntry = ((Integer)this.allWords.get(str));
						this.allWords.put(str, new Integer(oldEntry.intValue()+1));
					}
					else{
						this.allWords.put(str, new Integer(1));
					}
				}
				
				this.allPages++;
				this.pageperclass[x]++;
				}			
			}
		
	}
		
	/**
	 * Computes H(C) - P(t)H(C|t) - P(not t)H(C|not t) with natural logarithms, where t is the word
	 * appearing on a page.
	 */
	public double calcInfoGain(String word){
		
		double [] cp = this.getClassProbs();
		//H(t)
		double ig = 0;
		for (int c=0; c< cp.length; c++)
			if (cp[c] > 0)
				ig += cp[c]*Math.log(cp[c]);
		ig *= -1; 
		
		//T
		double t = this.getAllPages();
		
		//t
		double tc = this.getTotalOccurence(word);
		
		//H(t|c)
		double e = 0;
		for (int c=0; c< cp.length; c++){
			WordEntry we = this.getClassOccurence(c,word);
			double n = 0.0;
			if (we != null)
				n = we.pageCount;
			double p = n/tc;
			// 0*log(0) is treated as 0
			if (p > 0)
				p *= Math.log(p);
			e -= p;
		}
		ig -= (tc/t)*e;
		
		//T-t
		tc = t-tc;
		//H(t|!c)
		e = 0;
		for (int c=0; c< cp.length; c++){
			WordEntry we = this.getClassOccurence(c,word);
			double n = 0.0;
			if (we != null)
				n = we.pageCount;
			// Pages in the class lacking the word, over all pages lacking it.
			double p = (this.getPageInClass(c)-n)/tc;
			if (p > 0)
				p *= Math.log(p);
			e -= p;
		}
		ig -= (tc/t)*e;
		
		return ig;
	}
}
