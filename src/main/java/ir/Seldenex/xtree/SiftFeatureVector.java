package ir.Seldenex.xtree;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

public class SiftFeatureVector implements MbrObject {
	private static final long serialVersionUID = 1L;
	
	double x;
	double y;
	double scale;
	double rotation;
	
	double vals[];
	String key;
	int classNr;
	
	public SiftFeatureVector(String key, int classNr, double x, double y, double scale, double rotation, double vals[]){
		this.key = key;
		this.vals = vals;
		this.classNr = classNr;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.rotation = rotation;
	}
	
	@Override
	public MBR getMBR() {
		return new MBR(vals,vals);
	}

}
