/*
 * Draws a list of rotated square marks on a transparent panel, each with a line from its centre
 * showing its direction. Mark coordinates and sizes are relative to a reference width set by
 * setInitialWidth. When scaling is on, each paint rescales them by the panel's current width over
 * that reference.
 */
package ir.brarezo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JPanel;

public class MarkPanel extends JPanel {

	
	private Vector<Square> markers;
	private double scale;
	private int initialWidth;
	private boolean enableScaling = true;
	
	
	public MarkPanel() {
		this.setOpaque(false);
		markers = new Vector<Square>();
		scale = 1f;
		
	}
	
	
	@Override
	protected void paintComponent(Graphics g) {
		if (this.isEnableScaling()) {
			// setInitialWidth must first receive a non-zero width, otherwise this division gives
			// an infinite or NaN scale.
			scale = (double)this.getWidth()/(double)initialWidth;
		}
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		for (int i = 0; i < markers.size(); i++) {
			paintSquare(g2,markers.get(i));
		}
		
		
		
	}
	
	
	protected void paintSquare(Graphics2D g, Square s) {
		
		g.setColor(s.color);
		
		
		// The square is built around the origin so the rotation turns it about its own centre, and
		// it is then moved to the scaled position. Size 10 at (50,50) with rotation 0 and scale 1
		// spans 45..55 on both axes.
		Rectangle2D rect = new Rectangle2D.Double(-s.size*scale/2, -s.size*scale/2, s.size*scale, s.size*scale);
		AffineTransform at = AffineTransform.getRotateInstance(s.rotation);
		Shape shape = at.createTransformedShape(rect);
		
		at = AffineTransform.getTranslateInstance(s.x*scale, s.y*scale);
		shape = at.createTransformedShape(shape);
		
		g.draw(shape);
		
		
		// The direction line runs half the size from the centre to the middle of an edge, from
		// (50,50) to (55,50) in that example. Each term is truncated to int separately.
		int end_x = (int)(Math.cos(s.rotation)*s.size*scale/2)+(int)(s.x*scale);
		int end_y = (int)(Math.sin(s.rotation)*s.size*scale/2)+(int)(s.y*scale);
		
		g.drawLine((int)(s.x*scale), (int)(s.y*scale), end_x, end_y);
		
	}
	
	
	public void addSquare(int x, int y, int size, double rotation, Color color) {
		markers.add(new Square(x, y, size, rotation, color));
		repaint();
	}
	
	public void setInitialWidth(int width) {
		this.initialWidth = width;
	}


	public boolean isEnableScaling() {
		return enableScaling;
	}


	public void setEnableScaling(boolean enableScaling) {
		this.enableScaling = enableScaling;
	}

	
	class Square {
		public int x,y,size,classNr;
		public double rotation;
		public Color color;
		
		public Square(int x, int y, int size, double rotation, Color color) {
			this.x = x;
			this.y = y;
			this.size = size;
			this.rotation = rotation;
			this.color = color;
		}
	}
	
}
