/*
 * Holds a 128-value descriptor, kept by the FeatureVector superclass, together with its own
 * position, scale and rotation fields. ArffData annotations on the getters give each property a
 * column position, with the descriptor last at position 6 and size 128. setValues accepts either
 * the bare descriptor or a 132-value array whose first four entries fill x, y, scale and rotation.
 * The location is available both as a double Point2d and as a rounded integer Point.
 */
package ir.lorronia;

import dm.data.featureVector.FeatureVector;
import dm.data.featureVector.LocationSource;

import ir.io.arff.ArffData;
import ir.io.arff.ArffRelation;

import java.awt.Point;

import javax.vecmath.Point2d;

/**
 * SIFT-Featurevektor mit Position, Skalierung und Rotation, der ueber
 * ArffData-Annotationen auf das Arff-Format abgebildet wird.
 */

@ArffRelation("SiftFeatureVector")
public class SiftFeatureVector extends FeatureVector implements LocationSource {

	private static final long serialVersionUID = 5L;

	protected double x;
	protected double y;
	protected double scale;
	protected double rotation;

	/**
	 * Leaves the descriptor unset and all four geometric fields at 0.
	 */
	public SiftFeatureVector(){};

	public SiftFeatureVector(String key, int classNr, double x, double y,
			double scale, double rotation, double vals[]) {
		setPrimaryKey(key);
		// A null vals array skips setValues, which would throw a NullPointerException, so the
		// vector then starts without a descriptor.
		if(vals!=null){
			setValues(vals);
		}
		setClassNr(classNr);
		// These assignments run after setValues, so with a 132-value array they replace the four
		// leading values with the explicit arguments.
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.rotation = rotation;
	}
	
	@ArffData(name="id",pos=0)
	public String getPrimaryKey() {
		return super.getPrimaryKey();
	}

	@ArffData(name="classId",pos=1)
	public int getClassNr() {
		return super.getClassNr();
	}

	@ArffData(pos=2)
	public double getX(){
		return x;
	}
	
	@ArffData(pos=3)
	public double getY(){
		return y;
	}
	
	/**
	 * Columns follow pos and not declaration order, so scale at 4 comes before rotation at 5.
	 */
	@ArffData(pos=5)
	public double getRotation(){
		return rotation;
	}
	
	@ArffData(pos=4)
	public double getScale(){
		return scale;
	}
	/**
	 * Setzt die Werte des Vektors. Bei 132 Werten werden die ersten vier
	 * als x, y, Skalierung und Rotation uebernommen, die restlichen 128 als Werte.
	 */
	public void setValues(double[] data) {
		if(data == null){
			throw new NullPointerException("data mus not be null");
		}else if(data.length == 128){
			super.setValues(data);
		}else if(data.length == 4+128){ // 4 Zusatzwerte gefolgt von 128 Deskriptorwerten
			x = data[0];
			y = data[1];
			scale = data[2];
			rotation = data[3];
			// For 132 values, indices 4 to 131 are copied to 0 to 127.
			double tmp[] = new double[128];
			System.arraycopy(data, 4, tmp, 0, 128);
			super.setValues(tmp);
		}else{
			throw new IllegalArgumentException("invalid depth. must be 128 or "+(4+128)+" but was "+data.length);
		}
		
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@ArffData(name="data", pos=6,size=128)
	public double[] getValues() {
		return super.getValues();
	}
	
	public Point2d getLocation2d() {
		return new Point2d(x,y);
	}
	
	/**
	 * Each coordinate is rounded half up, so (2.5, -2.5) becomes (3, -2).
	 */
	public java.awt.Point getLocation() {
		return new java.awt.Point((int)Math.round(x),(int)Math.round(y));
	}
}
