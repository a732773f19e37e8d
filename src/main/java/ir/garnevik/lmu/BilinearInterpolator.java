/*
 * Turns a point in a square grid of equal bins into weighted bin indices for bilinear
 * interpolation, each returned as a Point3d of (binX, binY, weight). interpolate takes the bin
 * holding the point and, through getBin2, the neighbour on the point's side of that bin's centre.
 * It weights each by its distance from the centres. Corner squares give one bin, edge strips two
 * and the interior four.
 */
package ir.garnevik.lmu;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

public class BilinearInterpolator {

	private final int binWidth;
	private final int width;
	private final double w2;
	
	public BilinearInterpolator(int max,int bins) {
		this.width=max;
		// Ceiling division: max 10 with 3 bins gives bin width 4.
		this.binWidth=(max+bins-1)/bins;
		this.w2=binWidth/2.0;
	}
	
	public List<Tuple3d> interpolate(double x,double y){
		if(x<0 || x>=width || y<0 || y>= width){
			throw new ArrayIndexOutOfBoundsException("x,y out of bounds: "+x+","+y+" should be in [0,"+width+"]");
		}
		int bin1X=getBin1(x);
		int bin2X=getBin2(bin1X,x);
		int bin1Y=getBin1(y);
		int bin2Y=getBin2(bin1Y,y);
		
		// Distance from x to its own bin's centre. With width 4 and x 5, |5-4-2| = 1, so weightX1
		// is 0.75.
		double deltaX=Math.abs(x-bin1X*binWidth-w2);
		double weightX1= 1-deltaX/binWidth;
		double weightX2= 1-weightX1;
		double deltaY=Math.abs(y-bin1Y*binWidth-w2);
		double weightY1= 1-deltaY/binWidth;
		double weightY2= 1-weightY1;

		List<Tuple3d>list = new ArrayList<Tuple3d>(4);
		if(x<=w2 && y<=w2){
			list.add(new Point3d(bin1X,bin1Y,1));
		}else if(x>=width-w2 && y <=w2){
			list.add(new Point3d(bin1X,bin1Y,1));
		}else if(x<=w2 && y >= width-w2 ){
			list.add(new Point3d(bin1X,bin1Y,1));
		}else if(x>=width-w2 && y>=width-w2){
			list.add(new Point3d(bin1X,bin1Y,1));
		}
		
		if(list.size()>0)
			return list;
		
		// Near the left or right edge, only y is blended.
		if(x<=w2 || x>=width-w2){
			list.add(new Point3d(bin1X,bin1Y,weightY1));
			list.add(new Point3d(bin1X,bin2Y,weightY2));
		}else if(y<=w2 || y>width-w2){
			list.add(new Point3d(bin1X,bin1Y,weightX1));
			list.add(new Point3d(bin2X,bin1Y,weightX2));
		}
		
		if(list.size()>0)
			return list;
			
		// The four products sum to 1.
		list.add(new Point3d(bin1X,bin1Y,weightX1*weightY1));
		list.add(new Point3d(bin2X,bin1Y,weightX2*weightY1));
		list.add(new Point3d(bin1X,bin2Y,weightX1*weightY2));
		list.add(new Point3d(bin2X,bin2Y,weightX2*weightY2));
		
		
		return list;
	}

	/**
	 * neighbouring bin on the side of the bin center where v lies
	 */
	private int getBin2(int bin, double v) {
		if(v>bin*binWidth+w2)
			return bin+1;
		else
			return bin-1;
	}

	private int getBin1(double v) {
		return (int) Math.floor(v/binWidth);
	}
}
