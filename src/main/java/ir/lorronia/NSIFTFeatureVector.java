/*
 * Splits a flat value array into leading coordinates, optional spatial information and the
 * remaining descriptor values, and keeps a class number beside them. genericVectorToSiftVector
 * does the split; attrString and toString print the parts in the same order, and equal compares
 * all three parts exactly.
 */
package ir.lorronia;

import dm.data.DataObject;
import dm.data.featureVector.FeatureVector;

public class NSIFTFeatureVector extends FeatureVector {

	private static final long serialVersionUID = 2760555244910812699L;
	
	private double[] coordinates;
	private double[] spatialInfo;
	private int classNr;
	
	/**
	 * Erzeugt einen Vektor ohne Koordinaten und raeumliche Informationen;
	 * die Klassennummer ist -1.
	 */
	public NSIFTFeatureVector(String identifier, double[] values){
		super(identifier,values);
		this.coordinates = null;
		this.spatialInfo = null;
		this.classNr = -1;
	}
	
	/**
	 * The arrays are kept by reference, not copied.
	 */
	public NSIFTFeatureVector(String identifier, double[] featureVector, double[] coordinates, double[] spatialInformation,int classID){
		super(identifier, featureVector);		
		this.coordinates = coordinates;
		this.spatialInfo = spatialInformation;
		this.classNr = classID;
	}
	
	public double[] getCoordinates() {
		return coordinates;
	}
	
	public double[] getSpatialInfo() {
		return spatialInfo;
	}

	@Override
	public int getClassNr() {
		return classNr;
	}
	
	/**
	 * Counts coordinates only, and gives 0 for vectors built with the two-argument constructor.
	 */
	public int getDimension(){
		return coordinates==null? 0 : coordinates.length;
	}

	/**
	 * Layout is [coordinates | spatial info | values]. For 10 values with dimension 2 and
	 * spatInfoSize 4: coordinates take indices 0–1, spatial info 2–5 and values 6–9.
	 */
	public static NSIFTFeatureVector genericVectorToSiftVector(FeatureVector fv, int classNr, int dimension, int spatInfoSize){
		// At least one descriptor value must remain: 6 values with dimension 2 and spatInfoSize 4
		// throw.
		if(dimension <=0 || spatInfoSize < 0 || fv.values.length<=dimension+spatInfoSize){
			throw new IllegalArgumentException("Cannot initialize NSIFTFeaturesVector with dimension="+dimension+" and additional spatial information of size "+spatInfoSize+" from a feature vector of size "+fv.values.length);
		}
		double[] newValues = new double[fv.values.length-dimension-spatInfoSize];
		double[] coordinates = new double[dimension];
		// Size 0 gives null, the same state the two-argument constructor leaves.
		double[] spatialInfo = spatInfoSize==0? null : new double[spatInfoSize];
		System.arraycopy(fv.values, 0, coordinates, 0, dimension);
		if(spatInfoSize>0){
			System.arraycopy(fv.values, dimension, spatialInfo, 0, spatialInfo.length);
		}
		System.arraycopy(fv.values, dimension+spatInfoSize, newValues, 0, newValues.length);
		return new NSIFTFeatureVector(fv.getPrimaryKey(),newValues,coordinates,spatialInfo,classNr);
	}
	
	/**
	 * Needs non-null coordinates; every part is followed by "; ".
	 */
	public String attrString(){
		String result="";
		result+=getPrimaryKey()+"; ";
		for(int i=0; i<coordinates.length; i++){
			result+=coordinates[i]+"; ";
		}
		if(spatialInfo!=null){
			for(int i=0; i<spatialInfo.length; i++){
				result+=spatialInfo[i]+"; ";
			}
		}
		return result;
	}
	
	@Override
	public String toString(){
		String result = attrString();
		// Descriptor values from the superclass follow the coordinates and spatial info, in the
		// same "; "-separated form.
		for(int x=0; x<values.length; x++){
			result += (values[x] + "; ");
		}
		return result;
	}
	
	@Override
	public boolean equal(DataObject d){
		NSIFTFeatureVector euc=null;
		try{
			// Any argument that is not an NSIFTFeatureVector makes the cast fail, and the method
			// returns false.
			euc = (NSIFTFeatureVector)d;
		} catch(Exception e){
			return false;
		}
		
		// Abgleich coordinates
		if(this.coordinates!=null){
			if(euc.coordinates==null){
				return false;
			} else{
				if(this.coordinates.length != euc.coordinates.length){
					return false;
				} else{
					for(int i=0; i<this.coordinates.length; i++){
						// Uses != on doubles, so NaN never matches itself while 0.0 matches -0.0.
						if(this.coordinates[i] != euc.coordinates[i]){
							return false;
						}
					}
				}
			}
		} else{
			if(euc.coordinates!=null){
				return false;
			}
		}
		
		// Abgleich spatial information
		if(this.spatialInfo!=null){
			if(euc.spatialInfo==null){
				return false;
			} else{
				if(this.spatialInfo.length != euc.spatialInfo.length){
					return false;
				} else{
					for(int i=0; i<this.spatialInfo.length;i++){
						if(this.spatialInfo[i] != euc.spatialInfo[i]){
							return false;
						}
					}
				}
			}
		} else{
			if(euc.spatialInfo!=null){
				return false;
			}
		}
		
		// Abgleich values
		if(this.values.length != euc.values.length){
			return false;
		}
		
		for(int x=0; x<this.values.length; x++){
			if(this.values[x] != euc.values[x]){
				return false;
			}
		}
		
		// Alle Vergleiche passen, Objekte identisch
		return true;
	}

}
