/*
 * Computes a cosine-based distance between two text documents from their word-to-value maps. The
 * numerator sums sqrt(v1)*sqrt(v2) over shared words. Each norm is the square root of that
 * document's summed values. The result is 1 minus their ratio, so it is the cosine of the two
 * square-root-transformed vectors. Example: {a:4} against {a:1,b:3} gives 2/(2*2), so the distance
 * is 0.5.
 */
package dm.data.texttype;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Iterator;
import java.util.Map;

/**
* Cosine coefficient for TextDoc
*/
public class CosineCoefficient implements DistanceMeasure  {


	public double distance(DataObject o, DataObject u) {
	TextDoc o1 = null, o2 = null;
	try  {
		o1 = (TextDoc) o;
		o2 = (TextDoc) u;
	} catch (ClassCastException e) {
		// If either argument is not a TextDoc, it is treated as maximally distant.
		return 1;
	}
					
	// With no words on either side the ratio is undefined, so the method returns 1 instead.
	if (o1.words.size() != 0 && o2.getWords().size() != 0) {
		double zaehler = 0;
		double d1 = 0;		
		
		Iterator iter = o1.words.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry) iter.next();	
			String aktWord = (String) me.getKey();
			Double n1 = (Double) me.getValue();
			double val1 = n1.doubleValue();	
			// Summing raw values yields the squared norm of the sqrt vector, since each sqrt(v)
			// squared is v.
			d1+=val1;
			
						
			Double n2 = (Double)o2.getWords().get(aktWord);			
			if (n2 != null){ 
				double val2 = n2.doubleValue();
				zaehler+= Math.sqrt(val2)* Math.sqrt(val1);
			}						
				
		}
		d1 = Math.sqrt(d1);
		
		// The second loop runs over every word of o2, including words absent from o1, to build its
		// norm.
		iter = o2.getWords().entrySet().iterator();
		double d2 = 0;
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry) iter.next();	
			String aktWord = (String) me.getKey();
			
			Double n1 = (Double) me.getValue();
			
			double val1= n1.doubleValue();
			d2+=val1;			

		}
	
		d2 = Math.sqrt(d2);
				
		double erg =(1-(zaehler/(d1*d2)));
		return erg;
	} else return 1;

		
	}

       /**
         * Returns name of distance name
         * @return Cosine distance for text document
         */
       public String getName() {
           return "CosinusDistance";
       }
}
