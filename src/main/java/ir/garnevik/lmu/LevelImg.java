/*
 * Holds one image of a scale level, its x and y derivative images and the key points found on it.
 * getGradient turns the derivative values at a pixel into a magnitude and an angle in degrees, so
 * setDerivations must be called before it. addKeyPoint, which addPoints and addKeyPoints both use,
 * drops points equal to one already stored and throws for points outside the image bounds.
 */
package ir.garnevik.lmu;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LevelImg
{
	private Logger log = Logger.getLogger(LevelImg.class.getName());
	final int octave;
	final double scale;
	// position of this instance within octave
	final int octavePos;
	// sigma of this level, used for the orientation window
	double sigma = 1.6;
	Rectangle bounds;
	ImageProcessor ip;
	private List<KeyPoint> points = new ArrayList<KeyPoint>();
	// first order derivation
	ImageProcessor ipDx;
	// first order derivation
	ImageProcessor ipDy;
	
	/**
	 * Leaves bounds null, so getGradient and the bulk add methods rebuild it from ip before use.
	 */
	protected LevelImg() {
		ip = null;
		scale = 0.0;
		bounds = null;
		octave = 0;
		octavePos = 0;
	}
	public Rectangle getBounds() {
		return new Rectangle(ip.getWidth(), ip.getHeight());
	}
	
	/**
	 * Replaces every stored point with the single given one, skipping the duplicate and bounds
	 * checks.
	 */
	public void setCorner(Point p) {
		points.clear();
		points.add(new KeyPoint(p.x, p.y));
	}
	
	LevelImg(int octave, int octavePos, ImageProcessor ip, double scale)
	{
		this.octave = octave;
		this.ip = ip;
		this.scale = scale;
		this.octavePos = octavePos;
		bounds = new Rectangle(ip.getWidth(), ip.getHeight());
	}

	public ImageProcessor getIp() {
		return ip;
	}
	
	
	double[] getGradient(int x, int y) {
		
		if (bounds == null) {
			bounds = new Rectangle(ip.getWidth(), ip.getHeight());
		}
		
		// Pixels outside the image give a zero gradient instead of reading past the derivative
		// images.
		if (!bounds.contains(x, y))
			return new double[]{0, 0};
		
		final double dx = ipDx.getPixelValue(x, y);
		final double dy = ipDy.getPixelValue(x, y);
		
		final double length = Math.hypot(dx, dy);
		
		// Negating dy measures the angle as if y pointed up, e.g. dx=0, dy=1 gives -90, which
		// becomes 270.
		double orient = Math.atan2(-dy, dx);	
		
		orient = Math.toDegrees(orient);
		
		if (orient < 0)
			orient += 360;
		
		// Keeps a tiny negative angle that rounds to exactly 360 after the shift inside [0, 360).
		orient = orient % 360;
				
		double[] toReturn = new double[] {length, orient};
				
		return toReturn;
	}
	
	

	public void setIp(ImageProcessor ip) {
		// Only a same-sized processor is accepted, so bounds and the stored points stay valid.
		if (ip.getWidth() == this.ip.getWidth() && ip.getHeight() == this.ip.getHeight())
			this.ip = ip;
		else
			throw new IllegalArgumentException("size of imageprocessor does not match old size");
	}

	public void setDerivations(ImageProcessor dx, ImageProcessor dy) {
		ipDx = dx; ipDy = dy;
	}

	public void addPoints(List<Point> newPoints) {
		// Refreshes bounds because addKeyPoint checks against the field, which may still be null.
		bounds = getBounds();
		for (Point p : newPoints)
		{ addKeyPoint(new KeyPoint(p)); }
	}
	
	public void addKeyPoints(List<KeyPoint> newPoints) {
		bounds = getBounds();
		for (KeyPoint p : newPoints) { addKeyPoint(p); }
	}
	
	@SuppressWarnings("unchecked")
	public void addKeyPoint(KeyPoint kp) {
		Point p = kp.getPoint();
		for (Iterator iterator = points.iterator(); iterator.hasNext();) {
			KeyPoint aP = (KeyPoint) iterator.next();
			if (aP.equals(kp)) {
				log.log(Level.FINE, "Avoided duplication of point " + kp);
				return;
			}
		}
		
		if (!bounds.contains(p))
		{
			String error = String.format("Corner %d,%d out of image: ",p.x, p.y) + toString();
			log.log(Level.WARNING, error);	
			throw new IndexOutOfBoundsException(error);
		}
		
		points.add(kp);
	}
	
	
	public List<KeyPoint> getPoints() {
		return points;
	}


	@Override
	public String toString() {
		return String.format("Octave: %d, Pos: %d, scale: %1.3f, sigma: %1.3f, bounds: %dx%d", octave, octavePos, scale, sigma, ip.getWidth(), ip.getHeight());
	}
	public double getScale() {
		return scale;
	}
}
