/*
 * Holds a numeric vector with a primary key, class number and weight, and serves as both the data
 * object compared by the distance measures and the object indexed by bounding boxes. The getters
 * annotated with ArffData map the key, class and values to positions 0, 1 and 2. getMBR builds a
 * point-sized box from the values on first use and keeps it afterwards. makeArff writes whole
 * databases as ARFF text with one class per database.
 */
package dm.data.featureVector;

import dm.data.DataObject;
import dm.data.database.SequDB;
import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;
import ir.beldelix.ArrayUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

/**
 * Standard data object only containing number values
 */
@ArffRelation("FeatureVector")
public class FeatureVector implements DataObject, MbrObject, Serializable {
	private static final long serialVersionUID = 1L;

	public double values[]; 

	String key; 
	int classNr;
	String classAlias;	
	
	/**Normally there is no need to use another than 1*/
	double weight = 1.;
	
	/**Computed lazy*/
	private MBR mbr = null;
	
	public FeatureVector() {	
	}
	
	public FeatureVector(String key, double values[]) {
		setPrimaryKey(key);
		setValues(values);
		setClassNr(0);
	}

	public FeatureVector(String key, double values[], int classNr) {
		this(key,values);
		setClassNr(classNr);
	}
	
	/**
	 * Copies key, class number and the reference to the same values array; the weight falls back
	 * to the default 1 and classAlias is not copied.
	 */
	public FeatureVector(FeatureVector fv) {
		key = fv.key;
		values = fv.values;
		classNr = fv.classNr;
	}
	
	@ArffData(name="values", pos = 2, size=-1)
	public double[] getValues() {
		return values;
	}
	
	public void setValues(double values[]) {
		this.values = values;
	}

	@ArffData(name="id", pos = 0)
	public String getPrimaryKey() {
		return key;
	}
	
	public void setPrimaryKey(String newId) {
		key = newId;
	}
	
	/**
	 * Compares the values element by element over this vector's length; key, class number and
	 * weight play no part.
	 */
	public boolean equal(DataObject d) {
		if (!(d instanceof FeatureVector))
			return false;
		FeatureVector euc = (FeatureVector) d;
		for (int x = 0; x < values.length; x++) {
			if (values[x] != euc.values[x])
				return false;
		}
		return true;
	} 
	
	public double getWeight() {
		return weight;
	}
	
	public void setWeight(double w) {
		weight = w;
	}	
	
	public String toString() {
		return "[" + key + "; "+classNr+"] data: " + ArrayUtils.join(values, "; ");
	}
	
	/**
	 * Writes dim numeric attributes and a class attribute {0,...,n-1}, then every object of db[x]
	 * as its values followed by class x.
	 */
	@Deprecated
	public static void makeArff(int dim, SequDB db[], String name)
			throws IOException {
		FileWriter f = new FileWriter(name);

		f.write("@relation name \n");

		int classNumber = db.length;

		for (int x = 0; x < dim; x++) {
			f.write("@attribute att" + x + " numeric\n");
		}
		f.write("@attribute class {0 ");

		for (int x = 1; x < classNumber; x++) {
			f.write("," + x);
		}

		f.write("}\n@data\n\n");

		for (int x = 0; x < classNumber; x++) {
			Iterator<DataObject> iter = db[x].objectIterator();

			while (iter.hasNext()) {
				FeatureVector e = (FeatureVector) iter.next();

				for (int y = 0; y < e.values.length; y++) {
					f.write(Double.toString(e.values[y]) + ",");
				}

				f.write(x + "\n");
			}
		}

		f.close();
	}

	public MBR getMBR() {
		if (mbr == null) {
			// The same array serves as both corners, giving a box of zero extent at the vector's
			// point.
			mbr = new MBR(values,values);
		}
		return mbr;
	}

	@ArffData(name="classId", pos = 1)
	public int getClassNr() {
		return classNr;
	}
	public void setClassNr(int classNr) {
		this.classNr = classNr;
	}
}
