package ir.garnevik.lmu;

import ir.lorronia.SiftFeatureVector;
import ir.beldelix.ArrayUtils;
import ir.beldelix.Math2;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LmuVector extends SiftFeatureVector
{
	private static Logger log = Logger.getLogger(LmuVector.class.getName());
	private static final int STRETCH_FACTOR = 100;
	public static final int WIDTH = 32;
	public static final int DESC_WIDTH = 4;
	private static final int binSize = 8;
	boolean weighting = true;
	ArrayList<PixelData> pixelData = new ArrayList<PixelData>(1024);
	private int orientHistSize = 36;
	
	/**
	 * adds a point (with value) to the local patch of the keypoint
	 * @param x,y position relative to keypoint
	 * @param deg the gradient (degrees) at x,y
	 * @param value the gradient length at x,y
	 */
	public LmuVector addData(int x, int y, float deg, float value) {
		if (x < 0 || x >= WIDTH || y < 0 || y >= WIDTH)
			throw new IllegalArgumentException("x or y out of bounds: " + x + "," + y);
		
		if (weighting)
			value *= gauss(x, y);
		
		pixelData.add(new PixelData(x, y, deg, value, WIDTH));
		
		return this;
	}

	/**
	 * Finds most prominent dominant orientation (Highest vote over all pixel data)
	 * And rotates pixels that do not fit to the dominant orientation into the valid window
	 */
	public void normalizeRotation() {
		final int[] dirHistogram = getDirHistogram();
		int maxBin = 0;
		float max = dirHistogram[0];
		for (int i = 1; i < dirHistogram.length; i++) {
			if (dirHistogram[i] > max) {
				maxBin = i;max = dirHistogram[i];
			}
		}		
		
		//rotation necessary?		
		if (maxBin <= 0)
			return;
		
		float histBinWidth = 360f / dirHistogram.length;
		float theta = -1 * maxBin * histBinWidth;
		
		if (log.isLoggable(Level.FINE))
			log.fine("rot. histogram: " + ArrayUtils.join(dirHistogram, ",") + ". normalize rotation: " + theta + "°");
		
		//rotate and cut points that are outside of the valid area for rotation
		final int before = pixelData.size();
		ArrayList<PixelData> rotated = new ArrayList<PixelData>(pixelData.size());
		for (PixelData fd : pixelData)
		{
			fd.rot(theta);
			if (fd.inBounds())
				rotated.add(fd);
		}
		pixelData = rotated;
		
		if (log.isLoggable(Level.FINE))
		{
			String m = "remaining pixels: " + pixelData.size() + ". " + (pixelData.size() * 100 / before) + "%\n";
			m+= "rot. histogram after normalization: " + ArrayUtils.join(getDirHistogram(), ",");
			log.fine(m);
		}
	}

	private int[] getDirHistogram()
	{
		int[] hist = new int[orientHistSize];
		float binWidth = 360f / orientHistSize;
		for (PixelData fd : pixelData)
		{
			int bin = (int)(fd.rot / binWidth) % orientHistSize;
			hist[bin] += fd.length;
		}
		
		return hist;
	}

	/**
	 * Aggregates the gradients from the feature vector to a 128 dimensional vector
	 */
	public void aggregate()
	{
		float binWidth = 360f / binSize;
		values = new double[DESC_WIDTH * DESC_WIDTH * binSize];
		for (PixelData fd : pixelData)
		{
			int bin = (int)(fd.rot / binWidth) % binSize;
			
			fd.x = fd.x / (WIDTH/DESC_WIDTH);
			fd.y = fd.y / (WIDTH/DESC_WIDTH);
			
			int address = (fd.y * DESC_WIDTH * binSize) + (fd.x * binSize) + bin;
			 values[address] += (fd.length * STRETCH_FACTOR);
		}
		
		if (log.isLoggable(Level.FINE))
		{
			int num = 0;
			for (double v : values) { if (v > 0) { num++; } }
			log.fine("# of elements != 0: " + num + "/" + values.length);
		}
		
		
	}

	public void finish()
	{
		normalizeRotation();
		aggregate();
		pixelData.clear();
	}
	
	/**
	 * Calculates the gaussian weight for a point relative
	 * to the center of the patch
	 * @param x
	 * @param y
	 * @return gaussian weight for that point
	 */
	double gauss(double x, double y) {
		// shift x/y so that the center of the patch lies between the middle pixels
		x = x - (double)WIDTH/2 + 0.5;
		y = y - (double)WIDTH/2 + 0.5;
		double sigma = WIDTH * 0.2;
		return Math2.gauss(x, y, sigma);
	}
	
	public void setRotation(double rad) {
		if (Math.abs(rad) > 2 * Math.PI)
			throw new IllegalArgumentException("orientation out ouf bounds [0, 2*Pi]:" + rad);
		
		if (rad > Math.PI)
			rad = rad - 2 * Math.PI;
		
		rotation = rad;
	}

	@Override
	public String toString() {
		double[] vals = getValues();
		for (int i = 0; i < vals.length; i++) {
			vals[i] = Math.round(vals[i]);
		}
		return getPrimaryKey() + " " + getClassNr() +" " + getX() + " " + getY() + " " + getScale() + " " + getRotation() + " " + ArrayUtils.join(vals, " ");
	}
}
