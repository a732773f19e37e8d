package ir.garnevik.lmu;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;

public class PixelData implements Cloneable
{
	private final int width;
	int x,y, rot; float length;
	
	PixelData(int x, int y, float deg, float value, int sideLength)
	{
		width = sideLength;
		this.x = x;this.y = y;
		this.rot = (int)deg % 360;
		this.length = value;	
	}
	
	/**
	 * check if this points coordinates lie within the valid window [0, width)^2
	 * @return true if coordinates are valid
	 */
	boolean inBounds() {
		if (x < 0 || x >= width || y < 0 || y >= width)
			return false;
		else
			return true;
	}
	
	/**
	 * Rotates angle and x/y position
	 * @param theta degree over which to rotate
	 */
	void rot(float theta)
	{
		rotAngle((int)Math.round(theta));
		rotPos(theta);
	}
	
	/**
	 * Rotates position by rotating x,y (x,y,0) vector by 3x3 rotation matrix
	 * @param theta angle of rotation
	 */
	void rotPos(float theta) {
	
		Point3d p = new Point3d(x, y, 0);
		
		final double d = (width / 2) - 0.5;
		p.x -= d;
		p.y -= d;
		Matrix3d m = new Matrix3d();
		m.rotZ(Math.toRadians(-theta));
		m.transform(p);
		p.x += d;
		p.y += d;
		x = (int)Math.round(p.x);
		y = (int)Math.round(p.y);
	}

	
	void rotAngle(int theta) {
		rot += theta;
		if (rot < 0)
			rot = 360 + rot;
		
		rot = rot % 360;
	}

	@Override
	public String toString() {
		return "[" + x + "," + y + "," + rot + "Â°," + length + "]";
	}

	@Override
	public PixelData clone() {
		return new PixelData(x, y, rot, length, width);
	}	
}
